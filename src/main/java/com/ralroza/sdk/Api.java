package com.ralroza.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.os.UserManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import org.json.JSONObject;

public class Api {

	/**
	 * Every log line from this class, including those from printLine, uses this tag.
	 */
	private static final String TAG = "Sdk";

	
	/**
	 * 获取设备型号
	 */
	public static String getAndroidModel() {
		return Build.MODEL;
	}
	
	/**
	 * 获取操作系统的版本号
	 */
	public static String getAndroidVersion() {
		return  SystemProperties.get("ro.build.version.release");
	}
	
	/**
	 * 获取供应商信息字符串
	 */
	public static String getVendorString() {
		return SystemProperties.get("ro.product.vendor");
	}
	
	/**
	 * 获取设备序列号
	 */
	public static String getSerialNo() {
		return SystemProperties.get("ro.serialno");
	}
	
	/**
	 * 获取运行内存大小
	 */
	public static String getRunningMemory() {
		String result = "--";
		try {
			// readLine returns only the first line of the file, so the loop below sees a single
			// item and finds a value only if that line holds MemTotal:.
			String info = readLine("/proc/meminfo");
			Log.v(TAG, "text = "+info);
			String[] items = info.split("\n");
			Log.v(TAG, "sub.length = "+items.length);
			for (int i = 0; i < items.length; i++) {
				String item = items[i];
				if (item.contains("MemTotal:")) {
					long total_memory = 0;
					double last_memory = 0.0;
					// substring(9) drops the nine characters of "MemTotal:"; the first
					// space-separated token is the kB figure, e.g. "MemTotal:  2048000 kB" gives
					// 2048000.
					total_memory = Long.parseLong(item.substring(9).trim().split(" ")[0]);
					last_memory = (double)total_memory;
					// Dividing by 1000 twice turns kB into decimal GB, so 2048000 becomes 2.048
					// and is formatted as "2.0GB"; the storage getters below divide by 1024
					// instead.
					last_memory /= 1000.0;
					last_memory /= 1000.0;
					result = new DecimalFormat("0.0").format(last_memory)+"GB";
					break;
				}
			}
		} catch (IOException e) {
			Log.v(TAG, "IOException = " + Log.getStackTraceString(e));
		}
		return result;
	}
	
	/**
	 * 获取内部存储大小
	 */
	public static String getInternalStorageMemory() {
		StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
		long total_memory = 0;
		double last_memory = 0.0;
		// Both factors are widened to long before multiplying so large partitions do not overflow
		// int; e.g. 4096 × 7864320 = 32212254720 bytes, which the next line turns into 30.0GB.
		total_memory = (long)fs.getBlockSize()*(long)fs.getBlockCount();
		last_memory = (double)total_memory/1024/1024/1024;
		return new DecimalFormat("0.0").format(last_memory)+"GB";
	}
    
	/**
	 * 获取内部存可用容量
	 */
	public static String getFreeMemory() {
		StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
		long free_memory = 0;
		double last_memory = 0.0;
		// Free blocks include those reserved for the system, so this can be larger than the space
		// an app is able to use.
		free_memory = (long)fs.getFreeBlocks()*(long)fs.getBlockSize();
		last_memory = (double)free_memory/1024/1024/1024;
		return new DecimalFormat("0.0").format(last_memory)+"GB";
	}
	
	/**
	 * 获取内核版本信息
	 */
	public static String getFormattedKernelVersion() {
		return SystemProperties.get("ro.kernel.version");
	}

	/**
	 * 获取固件版本信息
	 */
	public static String getFirmwareVersion() {
		return SystemProperties.get("ro.product.version");
	}
	
	/**
	 * 获取系统版本信息
	 */
	public static String getAndroidDisplay() {
		return SystemProperties.get("ro.build.display.id");
	}
	
	/**
	 * 获取默认显示屏的宽度和高度
	 * @param context
	 * @return [width,height]
	 */
	public static int[] getScreenSize(Context context) {
		int[] r_value = new int[2];
		WindowManager wm = (WindowManager) context
	            .getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		// getMetrics reports the area available to apps, which can be smaller than the physical
		// panel while system bars take up space.
		wm.getDefaultDisplay().getMetrics(metrics);
		r_value[0] = metrics.widthPixels;
		r_value[1] = metrics.heightPixels;
		return r_value;
	}
	
	/**
	 * Sends a broadcast with no extras and returns at once; whether the bar changes depends on a
	 * receiver for these actions, and no result comes back.
	 */
	public static void setNavgationBarShow(Context context,boolean status) {
		String action = "";
		if (status) {
			action = "com.systemui.navigationbar.show";
		}else {
			action = "com.systemui.navigationbar.hide";
		}
		Intent intent = new Intent(action);
		context.sendBroadcast(intent);
	}
	public static void setStatusBarShow(Context context,boolean status) {
		String action = "";
		if (status) {
			action = "com.systemui.statusbar.show";
		}else {
			action = "com.systemui.statusbar.hide";
		}
		Intent intent = new Intent(action);
		context.sendBroadcast(intent);
	}

	public static boolean getNavgationBarIsShow() {
		boolean result = false;
		// Only the exact string "true" counts as shown; any other property value yields false.
		if (SystemProperties.get("persist.sys.navigationbar.enable").equals("true")) {
			result = true;
		}
		return result;
	}
	
	public static boolean getStatusBarIsShow() {
		boolean result = false;
		if (SystemProperties.get("persist.sys.statusbar.enable").equals("true")) {
			result = true;
		}
		return result;
	}
	
	/**
	 * 设备关机
	 * @param time 倒计时时间
	 */
	public static void shutDownMachine(int time) {
		// time is a delay in seconds spent in the worker thread before the command is sent; the
		// call itself returns immediately and no reply is delivered.
		RootCommandWithResult("poweroff_machine",time,null,1);
	}
	
	/**
	 * 设备重启
	 * @param time 倒计时时间
	 */
	public static void rebootMachine(int time) {
		RootCommandWithResult("reboot_machine",time,null,1);
	}
	
	/**
	 * 设备重启进入recovery模式
	 */
	public static void rebootEnterRecovery() {
		RootCommandWithResult("enter_recovery",0,null,1);
	}
	
	/**
	 * 打开屏显及音频输出等设置的HDMI设置界面
	 * @param context
	 * @return true 成功 false 失败
	 */
	public static boolean luncherHdmiSettings(Context context) {
		boolean result = false;
	    Intent intent = new Intent();
	    intent.setAction("com.android.settings.HDMI_SETTINGS_UI");
	    try {
	      // startActivity throws if no activity handles the action, or when the context is not an
	      // Activity and no new-task flag is set; either case returns false instead of
	      // propagating.
	      context.startActivity(intent);
	      result = true;
	    } catch (Exception e) {
	    	Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
	    }
	    return result;
	  }
	
	   /**
	    * 打开系统WiFi连接UI
	    * @param context
	    * @return true 成功  false 失败
	    */
	  public static boolean luncherWiFiSettings(Context context){
	    boolean result = false;
	    Intent intent = new Intent();
	    intent.setAction("android.settings.WIFI_SETTINGS");
	    try {
	      context.startActivity(intent);
	      result = true;
	    } catch (Exception e) {
	    	Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
	    }
	    return result;
	  }

	  
	  /**
	   * 打开系统热点连接UI
	   * @param context
	   * @return true 成功  false 失败
	   */
	  public static boolean luncherWiFiTetherSettings(Context context){
		    boolean result = false;
		    Intent intent = new Intent();
		    // Targets an explicit settings component instead of an action, so it fails if that
		    // class is absent from the settings app.
		    intent.setClassName("com.android.settings","com.android.settings.TetherSettings");
		    try {
		      context.startActivity(intent);
		      result = true;
		    } catch (Exception e) {
		    	Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
		    }
		    return result;
		  }
	  
	  /**
	   * 打开ADB调试UI界面
	   * @param context
	   * @return true 成功  false 失败
	   */
	  public static boolean luncherAdbSettings(Context context){
		    boolean result = false;
		    Intent intent = new Intent();
		    intent.setAction("com.android.settings.DEVELOPMENT_SETTINGS_UI");
		    try {
		      context.startActivity(intent);
		      result = true;
		    } catch (Exception e) {
		    	Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
		    }
		    return result;
	  }
	  
	  /**
	   * 获取ADB调试状态
	   * @param context
	   * @return true ADB调试已开启  false ADB调试已关闭
	   */
	  public static boolean adbDebugStatus(Context context) {
		  // Besides reporting developer-settings state, this writes adb_enabled so it matches that
		  // state; the return value is the developer-settings state, not the ADB flag read before
		  // the write.
		  boolean result = false;
		  result = isDevelopmentSettingsEnabled(context);
		  if (!result) {
			  if(isAdbEnabled(context))
				  Settings.Global.putInt(context.getContentResolver(), "adb_enabled",0);
		  }else{
			  if(!isAdbEnabled(context))
				  Settings.Global.putInt(context.getContentResolver(), "adb_enabled",1);
		  }
		  return result;
	  }

	private static boolean isAdbEnabled(Context context) {
	    // An absent adb_enabled setting is treated as 0, i.e. ADB off.
	    return Settings.Global.getInt(context.getContentResolver(),
	        "adb_enabled", 0) != 0;
	}

	private static boolean isDevelopmentSettingsEnabled(Context context) {
	    UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);
	    // When the setting is absent it defaults to enabled only on eng builds.
	    final boolean settingsEnabled = Settings.Global.getInt(context.getContentResolver(),
	        "development_settings_enabled", (Build.TYPE.equals("eng"))
	        ? 1 : 0) != 0;
	    // Developer settings count as enabled only for an admin user with no debugging
	    // restriction, even if the global setting is 1.
	    final boolean hasRestriction = um.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES);
	    return um.isAdminUser() && !hasRestriction && settingsEnabled;
	  }

	/**
	 * 打开ADB调试功能接口
	 * @param context
	 */
	public static void adbDebugOpen(Context context) {
		// The USB mode switch happens only when developer settings were off; usbModeSet sends its
		// command on a background thread, so the mode may change after this method returns.
		if (!isDevelopmentSettingsEnabled(context)) {
			Settings.Global.putInt(context.getContentResolver(),"development_settings_enabled",1);
			usbModeSet("otg");
		}
		if (!isAdbEnabled(context)) {
			Settings.Global.putInt(context.getContentResolver(), "adb_enabled", 1);
		}
	}

	/**
	 * 关闭ADB调试功能接口
	 * @param context
	 */
	public static void adbDebugClose(Context context) {
		// Mirror of adbDebugOpen: the mode reverts to host only when developer settings were
		// reported enabled.
		if (isDevelopmentSettingsEnabled(context)) {
			Settings.Global.putInt(context.getContentResolver(),"development_settings_enabled",0);
			usbModeSet("host");
		}
		if (isAdbEnabled(context)) {
			Settings.Global.putInt(context.getContentResolver(), "adb_enabled", 0);
		}
	}


	public static void watchDogStart(int time,onCallBackResult callbackResult) {
		// Here time is sent inside the command text, not used as a delay; the command goes out
		// without waiting.
		RootCommandWithResult("watch_dog_start,"+time,0,callbackResult,1);
	}
	
	public static void watchDogStop(onCallBackResult callbackResult) {
		RootCommandWithResult("watch_dog_stop",0,callbackResult,1);
	}
	
	public static void watchDogFeed(onCallBackResult callbackResult) {
		RootCommandWithResult("watch_dog_feed",0,callbackResult,1);
	}
	
	public static void watchDogStatus(onCallBackResult callbackResult) {
		RootCommandWithResult("watch_dog_status",0,callbackResult,1);
	}
	
	/**
	 * exitFinishedBack runs on the worker thread started by RootCommandWithResult, not on the
	 * caller's thread; the reply is the raw service text, or an empty string when every attempt
	 * got nothing.
	 */
	public interface onCallBackResult{
		public void exitFinishedBack(String shellReply);
	}
	
	public static void installApk(String name,onCallBackResult callbackResult) {
		RootCommandWithResult("apk_install,"+name,0,callbackResult,1);
	}
	
	public static void uninstallApk(String name,onCallBackResult callbackResult) {
		RootCommandWithResult("apk_uninstall,"+name,0,callbackResult,1);
	}
	
	/**
	 * file and sign are joined with commas into one command, so a value containing a comma changes
	 * how the fields line up.
	 */
	public static void otaUpgrade(String file,String sign,onCallBackResult callbackResult) {
		RootCommandWithResult("ota_upgrade,"+file+","+sign,0,callbackResult,1);
	}

	  public static boolean pointLocationStatus(Context context) {
	    boolean result = false;
	    // A missing pointer-location setting reads as 0, which reports the overlay as off.
	    int state = android.provider.Settings.System.getInt(
	      context.getContentResolver(),
	      android.provider.Settings.System.POINTER_LOCATION, 0);
	    result = state != 0;
	    return result;
	  }
	  
	  public static void pointLocationOpen(Context context) {
		  // Writes only when the current state differs, so repeated calls do not touch the
		  // setting.
		  if (!pointLocationStatus(context)) {
			  android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.POINTER_LOCATION, 1);
		  }
	  }
	  
	  
	  public static void pointLocationClose(Context context) {
		  if (pointLocationStatus(context)) {
			  android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.POINTER_LOCATION, 0);
		  }
	  }

	  public static void takeScreenshot(String path,onCallBackResult callbackResult) {
		  RootCommandWithResult("takeshotscreen,"+path,0,callbackResult,1);
	  }
	  
	  /**
	   * Starts three independent threads, so the callback can fire up to three times, once per
	   * interface, in no guaranteed order.
	   */
	  public static void getNetInfo(onCallBackResult callbackResult) {
		  RootCommandWithResult("net_device_info,"+"eth0",0,callbackResult,1);
		  RootCommandWithResult("net_device_info,"+"eth1",0,callbackResult,1);
		  RootCommandWithResult("net_device_info,"+"wlan0",0,callbackResult,1);
	  }

    public static String getDeviceId(){
        String result = null;
        String reply;
        // Runs the socket exchange on the calling thread, so this can block through all retries
        // and read timeouts of sendCmdSocketWithResult.
        reply = sendCmdSocketWithResult("funset:"+"net_device_info,"+"eth0");
        if((reply != null) && (reply.length()>0)){
            try {
                JSONObject jsonObject = new JSONObject(reply);
                if (jsonObject.has("msgType")) {
                    if (jsonObject.getString("msgType").equals("net_device_info")) {
                        // name, status and ip are read but unused; if any of them, or mac, is
                        // missing, getString throws and the method returns null.
                        String netName = jsonObject.getString("name");
                        String netStatus = jsonObject.getString("status");
                        String netIpAddress = jsonObject.getString("ip");
                        String netMacAddress = jsonObject.getString("mac");
                        result = netMacAddress;
                    }
                }
            }catch (Exception e){
                Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
            }
        }
        return result;
    }
	  
	  public static String getClockTime() {
		  String result = null;
		  String reply;
		  // Returns the "value" field only when the reply parses as JSON and its msgType matches;
		  // an empty reply, bad JSON or another msgType gives null.
		  reply = sendCmdSocketWithResult("funset:cpu_clock_time");
		  if((reply != null) && (reply.length()>0)){
			  try {
				  Log.v(TAG, "result = ["+reply+"]");
				  JSONObject jsonObject = new JSONObject(reply);
					if (jsonObject.has("msgType")) {
						if (jsonObject.getString("msgType").equals("cpu_clock_time")) {
							result = jsonObject.getString("value");
						}
					}
				} catch (Exception e) {
					Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
				}
		  }
		  return result;
	  }
	  
	  /**
	   * Same request-and-parse pattern as getClockTime, with last_run_time as both the command and
	   * the expected msgType.
	   */
	  public static String getLastRunTime() {
		  String result = null;
		  String reply;
		  reply = sendCmdSocketWithResult("funset:last_run_time");
		  if((reply != null) && (reply.length()>0)){
			  try {
				  Log.v(TAG, "result = ["+reply+"]");
				  JSONObject jsonObject = new JSONObject(reply);
					if (jsonObject.has("msgType")) {
						if (jsonObject.getString("msgType").equals("last_run_time")) {
							result = jsonObject.getString("value");
						}
					}
				} catch (Exception e) {
					Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
				}
		  }
		  return result;
	  }
	  
	  /**
	   * Reconciles adb_enabled with developer settings as adbDebugStatus does, but also sets the
	   * USB mode on every call rather than only on a change.
	   */
	  public static void syncSystemStatus(Context context) {
		if (!isDevelopmentSettingsEnabled(context)) {
			if(isAdbEnabled(context))
				android.provider.Settings.Global.putInt(context.getContentResolver(), "adb_enabled",0);
			usbModeSet("host");
		}else{
			if(!isAdbEnabled(context))
				android.provider.Settings.Global.putInt(context.getContentResolver(), "adb_enabled",1);
			usbModeSet("otg");
		}
		// The pointer-location overlay is always turned off here, whatever its earlier state.
		pointLocationClose(context);
		// The result of delete is ignored, so a missing file or a failed delete is silent.
		new File("/cache/backup/update.zip").delete();
		Log.v(TAG, "syncSystemStatus");
	}
	  
	/**
	 * method 1 prefixes the command with "funset:", any other value with "shell:"; every caller in
	 * this class passes 1.
	 */
	static private void RootCommandWithResult(final String cmd,final int time,final onCallBackResult callback,final int method) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// time is in seconds; an interrupt or other exception during the sleep is
					// swallowed and the command is still sent.
					Thread.sleep(time*1000);
				}catch(Exception e) {}
				String reply = null;
				if(method==1) {
					reply = sendCmdSocketWithResult("funset:"+cmd);
					if(callback!=null)callback.exitFinishedBack(reply);
				}else {
					reply = sendCmdSocketWithResult("shell:"+cmd);
					if(callback!=null)callback.exitFinishedBack(reply);
				}
			}
        }).start();
	}
	
	
	/**
	 * Each attempt opens a new connection, sends one length byte plus the UTF-8 command, then does
	 * a single read of at most 2048 bytes, so longer replies are cut to what that read returns.
	 */
	static private String sendCmdSocketWithResult(String cmd) {
		String result = null;
		int i;
		int j;
		int bufferSize = 2048;
		byte[] receiveBuffer=new byte[bufferSize];
		for(i=0;i<bufferSize;i++)receiveBuffer[i] = (byte)0;
		Socket socket=null;
		int number = 0;
		// up to 20 attempts until a non-empty reply arrives
		for(i=0;i<20;i++) {
			try {
				socket=new Socket("127.0.0.1",65002);
				// A read waiting longer than 120 s throws a SocketTimeoutException, which is
				// handled as an IOException and counts as an empty attempt.
				socket.setSoTimeout(120*1000);
				DataOutputStream socketOutWriter=new DataOutputStream(socket.getOutputStream());
				DataInputStream socketInReader = new DataInputStream(socket.getInputStream());
				// the length byte counts the UTF-8 bytes that follow
				byte[] cmdBytes = cmd.getBytes("UTF8");
				// write(int) emits only the low eight bits, so this one-byte prefix can express
				// command lengths up to 255.
				socketOutWriter.write(cmdBytes.length);
				socketOutWriter.flush();
				socketOutWriter.write(cmdBytes);
				socketOutWriter.flush();
				// read returns -1 at end of stream and 0 or more otherwise; only a positive count
				// is treated as a reply.
				number = socketInReader.read(receiveBuffer);
				socket.shutdownOutput();
				socket.shutdownInput();
				socketOutWriter.close();
				socketInReader.close();
				socket.close();
			}catch(IOException e) {
				// number is declared outside the loop and never reset, so this branch sees the
				// count from the last successful read, if any.
				if(number > 0) {
					try {
						byte[] tempData = new byte[number];
						for(j=0;j<number;j++)tempData[j] = receiveBuffer[j];
						result = new String(tempData,"UTF8");
					}catch(IOException e1) {}
				}else{
					result = "";
				}
				try {if(socket!=null)socket.close();}catch(IOException e1) {};
			}catch(Throwable e) {
				try {
					if(number > 0){
						byte[] tempData = new byte[number];
						for(j=0;j<number;j++)tempData[j] = receiveBuffer[j];
						String headString = new String(tempData,"UTF8");
						try {if(socket!=null)socket.close();}catch(IOException e1) {}
						if((headString != null)&&(headString.length()>0))result = headString;
					}else {
						result = "";
					}
				}catch(IOException e1) {}
				// Errors that are not IOExceptions are rethrown after salvaging any partial reply;
				// in a RootCommandWithResult thread this ends the thread before the callback runs.
				throw e;
			}
			try {
				// A positive byte count becomes the reply; otherwise the attempt yields an empty
				// string and the loop below retries.
				if(number > 0) {
					byte[] tempData = new byte[number];
					for(j=0;j<number;j++)tempData[j] = receiveBuffer[j];
                    result = new String(tempData, "UTF8");
                    socket.close();
                }else {
                    result = "";
            	}
            }catch(IOException e) {}
            // Each empty attempt waits 200 ms before retrying, so the worst case is about 20 ×
            // (120 s + 0.2 s) before an empty string is returned.
            if((result == null) || (result.length() <= 0)){
                try {
                    Thread.sleep(200);
                }catch(Exception e) {}
                continue;
            }else{
                break;
            }
		}
		return result;
	}
	
	static private String readLine(String filename) throws IOException {
		// Returns only the first line, or null for an empty file; the reader is closed even when
		// reading throws.
		BufferedReader reader = new BufferedReader(new FileReader(filename), 256);
		try {
			return reader.readLine();
        } finally {
        	reader.close();
        }
	}
	
	static private void usbModeSet(String usbmode) {
		String type = null;
		// A null mode or any string other than "otg" or "host" sends nothing.
		if (usbmode != null) {
			type = usbmode;
		}
		if (type != null) {
			if (type.equals("otg")) {
				RootCommandWithResult("set_otg_mode,1",0,null,1);
			}else if (type.equals("host")) {
				RootCommandWithResult("set_otg_mode,0",0,null,1);
			}
		}
	}

	public static String readFileContent(String filePath){
		File file=new File(filePath);
		BufferedReader reader = null;
		StringBuffer sbf = new StringBuffer();
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempStr;
			// readLine drops line separators, so the lines are joined with nothing between them; a
			// missing file yields an empty string.
			while ((tempStr = reader.readLine()) != null) {
				sbf.append(tempStr);
			}
			reader.close();
			return sbf.toString();
		} catch (IOException e) {
			// return whatever was read so far
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return sbf.toString();
	}

	public static void printLine(String tag,Throwable t){
		String trcString = Log.getStackTraceString(t);
		int firstIndex = trcString.indexOf('(');
		int secondIndex = trcString.indexOf(')');
		// Keeps the text from the first '(' to the first ')' of the trace, typically the source
		// file and line of the top frame, and logs it after the caller's prefix.
		trcString = trcString.substring(firstIndex,secondIndex+1);
		Log.v(TAG,tag+trcString);
	}

	private static String conVertTextToMD5(String plainText) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so the digest depends on it for
			// non-ASCII input.
			md.update(plainText.getBytes()); // 输入的字符串进行md5加密
			byte[] digest = md.digest(); // 加密后的字符串
			StringBuffer sb = new StringBuffer("");
			for (byte b : digest) {
				// Bytes are signed, so adding 256 maps e.g. -1 to 255, which prints as "ff";
				// values below 16 get a leading zero, so 10 prints as "0a" and the digest is
				// always 32 hex characters.
				int i = (int) b;
				if (i < 0) {
					i += 256;
				}
				if (i < 16) { // 长度不足 2 位，高位补零
					sb.append("0");
				}
				sb.append(Integer.toHexString(i)); // 转化为16进制
			}
			return sb.toString(); // 返回16进制的字符串
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String createSign( Long timestamp){
		String salt = "SIGN_SALT_PLACEHOLDER";
		// The signed text is the salt, "&", the timestamp in decimal and a fixed trailing part; a
		// null timestamp becomes the text "null".
		return conVertTextToMD5(salt+"&"+timestamp+"&SIGN_SECRET_PLACEHOLDER").toLowerCase();
	}

	/**
	 * The comparison is exact and case-sensitive, so sign must be the 32 lowercase hex characters
	 * that createSign produces; a null sign returns false.
	 */
	public static boolean signCheck(Long timestamp,String sign){
		if(createSign(timestamp).equals(sign)) return true;
		return false;
	}

	public static String getReportInfo(String msgType,
									   String mac,
									   String sn,
									   String firmwareVersion,
									   String hardwareVersion,
									   String language,
									   String vendor,
									   String model,
									   String networkType,
									   String lastRunningTime,
									   String screenType,
									   String screenSize,
									   String emmcSize,
									   String emmcAvail,
									   String openUseTime,
									   Long timestamp
									   ){
		// Values are inserted between quotes without escaping, so callers must pass strings
		// without quotes or backslashes for the output to stay valid JSON.
		StringBuilder result = new StringBuilder();
		String tSign = createSign(timestamp);
		String tMsgType = "\"msgType\":\""+msgType+"\",";
		String tMac = "\"mac\":\""+mac+"\",";
		String tSn = "\"sn\":\""+sn+"\",";
		String tFirmwareVersion = "\"firmware\":\""+firmwareVersion+"\",";
		String tHardwareVersion = "\"hardware\":\""+hardwareVersion+"\",";
		String tLanguage = "\"language\":\""+language+"\",";
		String tVendor = "\"vendor\":\""+vendor+"\",";
		String tModel = "\"model\":\""+model+"\",";
		// The key written for networkType is "networeType", and anything reading this JSON must
		// use that key.
		String tNetworkType = "\"networeType\":\""+networkType+"\",";
		String tLastRunningTime = "\"lastRunningTime\":\""+lastRunningTime+"\",";
		String tScreenType = "\"screenType\":\""+screenType+"\",";
		String tScreenSize = "\"screenSize\":\""+screenSize+"\",";
		String tEmmcSize = "\"emmcSize\":\""+emmcSize+"\",";
		String tEmmcAvail = "\"emmcAvail\":\""+emmcAvail+"\",";
		String tOpenTime = "\"openUseTime\":\""+openUseTime+"\",";
		// The timestamp is written as a quoted string, and sign is the last entry, so it has no
		// trailing comma.
		String tTimeStamp = "\"timestamp\":\""+timestamp+"\",";
		String tSignString = "\"sign\":\""+tSign+"\"";
		result.append("{");
		result.append(tMsgType);
		result.append(tMac);
		result.append(tSn);
		result.append(tFirmwareVersion);
		result.append(tHardwareVersion);
		result.append(tLanguage);
		result.append(tVendor);
		result.append(tModel);
		result.append(tNetworkType);
		result.append(tLastRunningTime);
		result.append(tScreenType);
		result.append(tScreenSize);
		result.append(tEmmcSize);
		result.append(tEmmcAvail);
		result.append(tOpenTime);
		result.append(tTimeStamp);
		result.append(tSignString);
		result.append("}");
		return result.toString();
	}


	public static String getScreenDisplay(){
		String FILE_PATH="/d/dri/0/summary";
		String replyString = readFileContent(FILE_PATH);

		String result = "@@@@";
		String TAG_START= "Display mode: ";
		int firstIndex = replyString.indexOf(TAG_START);
		// 9 is the tab character: the value runs from just after "Display mode: " to the next tab,
		// e.g. "Display mode: 1920x1080p60\t" gives "1920x1080p60".
		int lastIndex = replyString.indexOf(9,firstIndex);
		// An unreadable or empty file yields "", both indexes are -1, the test fails, and "@@@@"
		// is returned.
		if(lastIndex>firstIndex + TAG_START.length()) {
			result = replyString.substring(firstIndex + TAG_START.length(), lastIndex);
		}
		Log.v(TAG, "result = ["+result+"]");
		return result;
	}

	public static String getScreenType(){
		String FILE_PATH="/d/dri/0/summary";
		String replyString = readFileContent(FILE_PATH);

		String result = "@@@@";
		String TAG_START= "Connector: ";
		int firstIndex = replyString.indexOf(TAG_START);
		int lastIndex = replyString.indexOf(9,firstIndex);
		// Same extraction as getScreenDisplay, using the 11-character "Connector: " marker; the
		// result is not logged here.
		if(lastIndex>firstIndex + TAG_START.length()) {
			result = replyString.substring(firstIndex + TAG_START.length(), lastIndex);
		}
		return result;
	}

	public static String getAPIVersion(){
		// Returns a fixed string built into the class; nothing is read from the device.
		return "RK01-V1-20230328";
	}

	public static String getHardwareVersion(){
		// Fixed string as well; it does not come from any system property.
		return "v1.0.0";
	}

}
