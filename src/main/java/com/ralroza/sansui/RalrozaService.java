/*
 * Runs as a sticky background service that reports device details to a server when connectivity
 * comes up on a recognised network type. It applies the lock status the server sends back, then
 * checks once per boot for a firmware update. The connectivity receiver sets the network label and
 * calls ReportInfo. ReportInfo's worker thread calibrates time through getTime, posts the report,
 * checks the reply's timestamp and signature, and shows or updates LimitActivity through
 * start_lock_activity, which also saves the status in the "lock_data" preferences. onStartCommand
 * replays that saved status and records the boot clock time on a first-boot start. System
 * properties carry the boot time, the server time offset and a "reported" flag across service
 * instances.
 */
package com.ralroza.sansui;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.ralroza.sansui.ui.activty.LimitActivity;
import com.ralroza.sansui.ui.activty.UpdateActivity;
import com.ralroza.sdk.Api;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RalrozaService extends Service {
	private static final String TAG = "RalrozaService";
	/**
	 * Filled on a boot_first start from Api.getClockTime, or read back from a system property on
	 * later starts; ReportInfo parses it as a long and sends it divided by 1000.
	 */
	private String mBootUseTime = "";//开机时间
	private String mLanguageInfo = "";//语言信息
	/**
	 * Set by getTime as wall-clock milliseconds minus the Api.getClockTime value; getTime1 uses it
	 * only to log drift.
	 */
	private Long mLocalTimeDiff = 0L;//本地时间与 时间1 的差值
	/**
	 * Static so the worker threads and helpers can reach the service; assigned in onCreate before
	 * anything uses it.
	 */
	private static Context mContext = null;
	/**
	 * Guard so only one report worker runs: set before the thread starts, cleared only after that
	 * thread finishes its update check.
	 */
	private static boolean mThreadTag = false;//线程锁
	/**
	 * Null when there is no usable network; it is passed to the report as networkType and gates
	 * whether a report starts at all.
	 */
	private String mNetWorkName = null;// 网络名称
	/**
	 * Set only by a boot_first start and cleared once a complete update config has been read, so
	 * later reports skip the update check until the next boot_first.
	 */
	private static boolean mCheckUpdateFlag = false;	// 检查升级标志
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		netRegisterReceiver();
		// Joins language, default locale and country with slashes, for example "zh/zh_CN/CN" for a
		// Chinese device.
		mLanguageInfo = getResources().getConfiguration().locale.getLanguage() + "/"
				+ Locale.getDefault().toString() + "/"
				+ getResources().getConfiguration().locale.getCountry();
	}

    /**
     * 注册网络监听广播
     */
    private void netRegisterReceiver() {
        IntentFilter netFilter = new IntentFilter();
        netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered here and unregistered in onDestroy; onReceive runs on the main thread, so the
        // network work is pushed to ReportInfo's thread.
        this.registerReceiver(netStatReceiver, netFilter);
    }
    
    private BroadcastReceiver netStatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = connectMgr.getActiveNetworkInfo();
                if (info == null || !info.isAvailable()) {
                    Log.v(TAG, "没有可用网络");
                    mNetWorkName = null;
                } else {
                    String name = info.getTypeName();
                    // Maps the type name case-insensitively to "eth", "wifi" or "mobile"; any
                    // other type name leaves the previous label in place.
                    if (name.equalsIgnoreCase("Ethernet")) {
                        mNetWorkName = "eth";
                    } else if (name.equalsIgnoreCase("WIFI")) {
                    	mNetWorkName = "wifi";
                    }
                    if (name.equalsIgnoreCase("MOBILE")) {
                    	mNetWorkName = "mobile";
                    }
                    Log.v(TAG, "当前网络 name = " + name);
                    // A report starts only when a label is set; ReportInfo itself returns early if
                    // a worker is already running.
                    if (mNetWorkName != null) {
                    	ReportInfo();
                    }
                }
            }
        }
    };
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is what a START_STICKY restart delivers, so in that case nothing is read
		// or replayed.
		if (intent != null) {
			String boot_first = intent.getStringExtra("boot_first");
			if (boot_first != null) {
				// Only the value "true" arms the update check and captures the clock time; any
				// other non-null value changes neither.
				if (boot_first.equals("true")) {
					mCheckUpdateFlag = true;
					// The clock read runs off the main thread; the value is also stored as a
					// system property so later starts without the extra can read it back.
					Thread t = new Thread() {						
						@Override
						public void run() {
							mBootUseTime = Api.getClockTime();
							try {
								SystemProperties.set("ro.ralroza.bootusetime", mBootUseTime);
							} catch (Exception e) {
							}
							Log.v(TAG, "mBootUseTime 1 = " + mBootUseTime);
						}
					};
					t.start();
				}
				Log.v(TAG, "boot_first = " + boot_first);
			}			
			else {
				// Starts without the extra reuse the boot time stored at first boot, which keeps
				// the reported boot time stable across service restarts.
				mBootUseTime = SystemProperties.get("ro.ralroza.bootusetime");
				Log.v(TAG, "boot_first = null");
			}
			// Replays the last status written by sava_data, so a lock or prompt is shown again
			// after the service restarts.
			SharedPreferences m_SharedPreferences = mContext.getSharedPreferences("lock_data",Context.MODE_PRIVATE);
			String status = m_SharedPreferences.getString("status", "");
			String id = m_SharedPreferences.getString("id", "");
			String lockReason = m_SharedPreferences.getString("lockReason", "");
			String lockTime = m_SharedPreferences.getString("lockTime", "");
			// Only "prompt" or "lock" reopens LimitActivity; "normal", an empty value when nothing
			// was saved, or anything else hides it if it is showing.
			if (status.equals("prompt") || status.equals("lock")) {
				start_lock_activity(status,id,lockReason,lockTime);
				Log.v(TAG, "lock from sava data");
			}
			else {
				if (LimitActivity.isRunning()) {
					LimitActivity.Hidden();
				}
			}
		}
		else {
			Log.v(TAG, "intent is null");
		}
		Log.v(TAG, "onStartCommand() Thread " + Thread.currentThread().getName());
		// Asks the system to recreate the service after it is killed, which brings it back with a
		// null intent.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.v(TAG, "onBind Thread " + Thread.currentThread().getName());
		return null;
	}
	
    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind Thread " + Thread.currentThread().getName());
        return super.onUnbind(intent);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// After unregistering, the service immediately starts itself again.
		unregisterReceiver(netStatReceiver);
		Intent intent = new Intent();
		intent.setClass(this, RalrozaService.class);
		this.startService(intent);
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage (Message msg) {//此方法在ui线程运行			
			switch(msg.what) {
			case 0:
				break;
			}
		}
	};
    
    /**
     * 检查更新
     * 
     */
	private void downloadUpdateConfig() {		
		boolean retry = true;
		// Runs only when armed by a first-boot start and when no LimitActivity is showing;
		// otherwise it returns without downloading.
		if (mCheckUpdateFlag && !LimitActivity.isRunning()) {
			Log.v(TAG, "检查升级!");
		} else {
			Log.v(TAG, "不要检查升级 [" + mCheckUpdateFlag +"]");
			Log.v(TAG, "LimitActivity isRunning [" + LimitActivity.isRunning() +"]");
			return;
		}
		String url = null;
		String path = null;
		String filePath = null;
		// Loops until a config with every required key has been parsed; each failed pass waits
		// about ten seconds, and there is no limit on passes.
		while (retry) {
			url = ConstData.mServerAddress;
			path = mContext.getFilesDir().getPath();
			filePath = path + "/update_config1.txt";
			File tmp = new File(filePath);
			// Deleting first makes sure the file read below comes from this download and not an
			// earlier one.
			if (tmp.exists()) {
				tmp.delete();
			}
			HttpDownloader httpDownloader = new HttpDownloader(mContext);
			httpDownloader.downFile(url, path, "update_config1.txt");
			httpDownloader.disConnect();
			String json = Api.readFileContent(filePath);
			if (json != null && json.length() > 0) {
				try {
					JSONObject obj = new JSONObject(json);
					if (obj.has("msg_type") && obj.has("min_version")
							&& obj.has("max_version")
							&& obj.has("target_version")
							&& obj.has("file_size")
							&& obj.has("description")
							&& obj.has("force_upgrade")
							&& obj.has("file_path")) {
						// A complete config is the server's answer, whatever it says: no retry.
						retry = false;
						String msg_type = obj.getString("msg_type");
						String min_version = obj.getString("min_version");
						String max_version = obj.getString("max_version");
						String target_version = obj.getString("target_version");
						String file_size = obj.getString("file_size");
						String file_path = obj.getString("file_path");						
						String description = obj.getString("description");
						String force_upgrade = obj.getString("force_upgrade");
						// Acts only on an "update" message with a non-empty force_upgrade value;
						// other complete configs still end the loop.
						if (msg_type.equals("update")
								&& force_upgrade != null
								&& force_upgrade.length() > 0) {
							String fingperprint = SystemProperties.get("ro.build.fingerprint");
							// Takes the text from the last "eng." up to the last colon, e.g.
							// "x/y:9/z/eng.ab.12:user/keys" gives "eng.ab.12"; if either marker is
							// absent, substring throws and the catch below logs it with retry
							// already false.
							String cur_version = fingperprint.substring(
									fingperprint.lastIndexOf("eng."),
									fingperprint.lastIndexOf(":"));
							// Uses plain String.compareTo, so versions are ordered as text:
							// current and target must both lie in [min, max] and the target must
							// sort after current.
							if (cur_version.compareTo(min_version) >= 0
									&& cur_version.compareTo(max_version) <= 0
									&& target_version.compareTo(min_version) >= 0
									&& target_version.compareTo(max_version) <= 0
									&& target_version.compareTo(cur_version) > 0) {
								// "disable" suppresses the prompt; any other value is passed on to
								// UpdateActivity unchanged.
								if (!force_upgrade.equals("disable")) {
									Intent intent = new Intent(mContext, UpdateActivity.class);
									// NEW_TASK is required because the activity is started from a
									// service context, not from an activity.
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.putExtra("file_path", file_path);
									intent.putExtra("description", description);
									intent.putExtra("version", cur_version + " / " + target_version);
									intent.putExtra("force_upgrade", force_upgrade);
									mContext.startActivity(intent);
									Log.v(TAG, "发现新版本 " + force_upgrade);
								}
								else {
									Log.v(TAG, "发现新版本,禁止弹窗提示");
								}
							} else {
								Log.v(TAG,"已经是最新版本");
							}
						}
					}
				} catch (Exception e) {
					Log.v(TAG,"update Exception = " + Log.getStackTraceString(e));
				}
			} else {
				Log.v(TAG, "json == null || json.length() == 0");
			}
			if (retry) {
				// Sleeps ten times for one second before the next download attempt.
				for (int ii = 0; ii < 10; ii++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					if (retry == false) {
						break;
					}
				}
				Log.v(TAG, "DownloadUpdateConfig");
			} else {
				Log.v(TAG, "DownloadUpdateConfig Exit");
				// Clearing the flag makes later reports skip the update check.
				mCheckUpdateFlag = false;
				break;
			}
		}
	}
	
	/**
	 * 上报数据
	 * 
	 */
	private void ReportInfo() {	
		if (!mThreadTag) {
			mThreadTag = true;
			Thread t = new Thread() {	
				public void run() {
					// Calibration comes first so getTime1 can add the stored server offset to the
					// report and reply checks.
					getTime();
					String repeat = SystemProperties.get("ro.ralroza.report");
					// After one accepted report the property is "1" and the report is skipped, but
					// the update check below still runs.
					if (repeat != null && repeat.equals("1")) {

					}else {
						if (mBootUseTime == null || mBootUseTime.length() == 0) {
							mBootUseTime = Api.getClockTime();
						}
						Log.v(TAG, "mBootUseTime 2 = " + mBootUseTime);
						String id = Api.getDeviceId();
						String deviceSerialNo = Api.getSerialNo();
						String firmwareVersion = Api.getFirmwareVersion();
						String hardwareVersion = Api.getHardwareVersion();
						String languageInformation = mLanguageInfo;
						String vendor = Api.getVendorString();
						String model = Api.getAndroidModel();
						String networkType = mNetWorkName;
						String lastRunningTime = Api.getLastRunTime();
						String screenType = Api.getScreenType();
						String screenInfo = Api.getScreenDisplay();
						String memInfo = Api.getInternalStorageMemory();
						String storageInfo = Api.getFreeMemory();
						// Stays 0 if the boot time does not parse; it is then sent as seconds by
						// integer division, e.g. 123456789 becomes "123456".
						Long bootTime = 0L;
						try {
							bootTime = Long.parseLong(mBootUseTime);
						} catch (Exception e) {
						}
						
						String reportInfo = Api.getReportInfo(
								"report", 
								id, 
								deviceSerialNo, 
								firmwareVersion, 
								hardwareVersion, 
								languageInformation, 
								vendor,
								model, 
								networkType,
								lastRunningTime, 
								screenType, 
								screenInfo, 
								memInfo,
								storageInfo, 
								String.valueOf(bootTime / 1000),
								getTime1());
						try {  
							HttpParams httpParams = new BasicHttpParams();  
							// Three-second connect and five-second read timeouts keep a dead
							// server from holding the worker for long.
							HttpConnectionParams.setConnectionTimeout(httpParams, 3000);   
							HttpConnectionParams.setSoTimeout(httpParams,5000);
							HttpClient httpClient  = new DefaultHttpClient(httpParams);  
							String url= getResources().getString(R.string.string_get_url);
							HttpPost httpPost=new HttpPost(url);  
							httpPost.setHeader("Accept", "application/json");  
							httpPost.setHeader("Content-Type", "application/json"); 
							
							StringEntity se = new StringEntity(reportInfo);  
							httpPost.setEntity(se);  
							HttpResponse response = httpClient.execute(httpPost); 
							// Only HTTP 200 is processed; other codes leave everything unchanged,
							// and network exceptions are only logged.
							if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
								try {
									// The reported flag is set before the reply is parsed, so a
									// reply that later fails verification still marks the device
									// as reported.
									SystemProperties.set("ro.ralroza.report", "1");
								} catch (Exception e) {
								}
								String retSrc = EntityUtils.toString(response.getEntity(), "utf-8");  
								if (isDebuged()) {
									Log.v(TAG, "ret = " + retSrc);
								}
								try {
									JSONObject message = new JSONObject(retSrc);				
									JSONObject data = message.getJSONObject("data");
									if (data != null) {
										Long time1 = getTime1();//时间1
										Long time2 = 0L;//时间2
										String msgType = data.getString("msgType");//消息类型
										// Any missing key throws and lands in the catch below,
										// which locks the device.
										String mac = data.getString("mac").toUpperCase();//设备mac地址
										String status = data.getString("status");//设备当前状态
										String lockReason = data.getString("lockReason");
										String lockTime = data.getString("lockTime");
										String timestamp = data.getString("timestamp");//得到时间戳
										String sign = data.getString("sign");//签名
										// An empty status or timestamp is treated like a bad reply
										// and locks with the string_lock06 reason.
										if (status.length() != 0 && timestamp.length() != 0) {
											try {
												time2 = Long.parseLong(timestamp);//得到时间戳
											} catch (Exception e) {
											}
											boolean signtime = false;
											// The server timestamp must be within 60,000 ms of
											// getTime1. For example, 90 s apart locks with
											// string_lock05, while 30 s apart goes on to the
											// signature check. An unparseable timestamp stays 0
											// and so always locks.
											if (Math.abs(time2 - time1) > 60 * 1000) {//判断时间差
												lockReason = getResources().getString(R.string.string_lock01);
												lockTime = getResources().getString(R.string.string_lock05);
												start_lock_activity("lock",id,lockReason,lockTime);
											}
											else {
												// Api.signCheck is given the parsed timestamp and
												// the sign field; failing it locks with the
												// string_lock06 reason.
												if (Api.signCheck(time2, sign)) {//判断签名
													signtime = true;
												}else {
													lockReason = getResources().getString(R.string.string_lock01);
													lockTime = getResources().getString(R.string.string_lock06);
													start_lock_activity("lock",id,lockReason,lockTime);
												}
											}
											if (signtime) {
												// A status is applied only when the reply's
												// upper-cased mac equals the device id and the type
												// is "report"; otherwise nothing changes.
												if (id.equals(mac) && msgType.equals("report")) {
													if (status.equals("normal")) {
														Log.v(TAG, "status = " + status);
														// Saving "normal" means a later onStartCommand hides
														// the limit screen instead of replaying an old lock.
														sava_data("normal",mac,"","");
														if (LimitActivity.isRunning()) {
															LimitActivity.Hidden();
														}
													} else if (status.equals("prompt")) {
														if (lockReason == null || lockReason.length() == 0) {
															lockReason = getResources().getString(R.string.string_lock03);
														}
														// The literal text "null" is treated like an empty
														// lock time and replaced by the default string.
														if (lockTime == null || lockTime.length() == 0 || lockTime.equals("null")) {
															lockTime = getResources().getString(R.string.string_lock04);
														}
														if (isDebuged()) {
															Log.v(TAG, "prompt lockReason = [" + lockReason + "]");
															Log.v(TAG, "prompt lockTime = [" + lockTime + "]");
															Log.v(TAG, "lock from network1 data");
														}
														start_lock_activity("prompt",mac,lockReason,lockTime);
													} else if (status.equals("lock")) {
														if (lockReason == null || lockReason.length() == 0) {
															lockReason = getResources().getString(R.string.string_lock01);
														}
														if (lockTime == null || lockTime.length() == 0 || lockTime.equals("null")) {
															lockTime = getResources().getString(R.string.string_lock02);
														}
														if (isDebuged()) {
															Log.v(TAG, "prompt lockReason = [" + lockReason + "]");
															Log.v(TAG, "prompt lockTime = [" + lockTime + "]");
															Log.v(TAG, "lock from network2 data");
														}
														start_lock_activity("lock",mac,lockReason,lockTime);
													}
												}
											}
										}
										else {
											lockReason = getResources().getString(R.string.string_lock01);
											lockTime = getResources().getString(R.string.string_lock06);
											start_lock_activity("lock",id,lockReason,lockTime);
										}
									}
								} catch (Exception e) {
									Log.i(TAG, "Exception = " + Log.getStackTraceString(e));
									String lockReason = getResources().getString(R.string.string_lock01);
									String lockTime = getResources().getString(R.string.string_lock06);
									start_lock_activity("lock",id,lockReason,lockTime);
								}
							}
						} catch (ClientProtocolException e) {  
							Log.i(TAG, "ClientProtocolException = " + Log.getStackTraceString(e));
						} catch (IOException e) {
							Log.i(TAG, "IOException = " + Log.getStackTraceString(e));
						} catch (Exception e) {
							Log.i(TAG, "Exception = " + Log.getStackTraceString(e));
						}		
					}
					// Runs after every report attempt, including skipped or failed ones; the guard
					// is released only afterwards.
					downloadUpdateConfig();
					mThreadTag = false;
				}
			};
			t.start();
		}
		else {
			Log.v(TAG, "mThreadTag = " + mThreadTag);
		}
	}
	
	/**
	 * commit writes synchronously; onStartCommand reads back these same four keys.
	 */
	private void sava_data(String status,String id,String lockReason,String lockTime) {
		SharedPreferences m_SharedPreferences = mContext.getSharedPreferences("lock_data",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = m_SharedPreferences.edit();//编辑 
		editor.putString("status", status);
		editor.putString("id", id);
		editor.putString("lockReason", lockReason);
		editor.putString("lockTime", lockTime);
		editor.commit();
	}
	
	/**
	 * Either launches LimitActivity or, if it is already showing, updates its text; both paths
	 * then save the status so it replays on the next start.
	 */
	private void start_lock_activity(String status,String id,String lockReason,String lockTime) {
		if (!LimitActivity.isRunning()) {
			Intent intent = new Intent(mContext,LimitActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);	
			intent.putExtra("status", status);
			intent.putExtra("id", id);
			intent.putExtra("lockReason", lockReason);
			intent.putExtra("lockTime", lockTime);
			mContext.startActivity(intent);
		}else {
			LimitActivity.setTextTip(status,id, lockReason, lockTime);
			Log.v(TAG, "lock,ui is show");
		}		
		sava_data(status,id,lockReason,lockTime);
	}
	
	/**
	 * 得到 时间2-时间1 之间的时间差值
	 * 
	 */
	private void getTime() {
		// An empty property means time has not been calibrated since boot; once set, later calls
		// only reload the local difference.
		String isOk = SystemProperties.get("ro.ralroza.realtime");
		if (isOk == null || isOk.length() == 0) {
			Log.v(TAG, "get time");
			Long time1 = 0L;//时间1
			Long time2 = 0L;//时间2
			// Retries every ten seconds until the server answers 200, blocking the report thread
			// until then.
			while(true){
				try {  
					HttpParams httpParams = new BasicHttpParams();  
					HttpConnectionParams.setConnectionTimeout(httpParams, 3000);   
					HttpConnectionParams.setSoTimeout(httpParams,5000);
					HttpClient httpClient  = new DefaultHttpClient(httpParams);  
					String url= getResources().getString(R.string.string_post_url);
					HttpGet httpGet=new HttpGet(url);  
					httpGet.setHeader("Accept", "application/json");  
					httpGet.setHeader("Content-Type", "application/json"); 
	
					HttpResponse response = httpClient.execute(httpGet); 
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String retSrc = EntityUtils.toString(response.getEntity(), "utf-8");  
						try {
							// The clock is read right after the response so the offset reflects
							// the reply time.
							time1 = Long.parseLong(Api.getClockTime());
						} catch (Exception e) {
						}
						String data = null;
						try {
							JSONObject message = new JSONObject(retSrc);
							data = message.getString("data");
						} catch (Exception e) {
							Log.i(TAG, "Exception = " + Log.getStackTraceString(e));
						}
						try {
							// If the reply has no parsable "data", time2 stays 0 and the stored
							// offset becomes minus time1.
							time2 = Long.parseLong(data);
						} catch (Exception e) {
						}
						Long time = new Date().getTime();
						// Wall clock minus the clock time, e.g. 1000500 - 400000 gives 600500.
						mLocalTimeDiff = time - time1;
						Log.v(TAG, "服务器时间差 = [" + Math.abs((time2 - time) / 1000) + "]秒");
						Log.v(TAG, "初始本地时间1 = [" + mLocalTimeDiff + "]");
						break;
					}
				} catch (ClientProtocolException e) {  
					Log.i(TAG, "ClientProtocolException = " + Log.getStackTraceString(e));
				} catch (IOException e) {
					Log.i(TAG, "IOException = " + Log.getStackTraceString(e));
				} catch (Exception e) {
					Log.i(TAG, "Exception = " + Log.getStackTraceString(e));
				}
				try {
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
				}
			}
			try {
				// Stores the server offset time2 - time1, e.g. 1000000 - 400000 gives 600000,
				// which getTime1 adds to later clock readings.
				SystemProperties.set("ro.ralroza.realtime", String.valueOf(time2 - time1));
				SystemProperties.set("ro.ralroza.localdifftime", String.valueOf(mLocalTimeDiff));
			} catch (Exception e) {
			}						
		}
		else {
			String localTimeDiff = SystemProperties.get("ro.ralroza.localdifftime");
			try {
				// If the stored difference does not parse, the previous field value is kept.
				mLocalTimeDiff = Long.parseLong(localTimeDiff);
			} catch (Exception e) {
			}
			Log.v(TAG, "初始本地时间2 = [" + mLocalTimeDiff + "]");
			Log.v(TAG, "getTime not need get time");
		}
	}
	
	/**
	 * 返回 时间1 加上保存的服务器时间差值
	 * 并打印当前系统时间与 时间1 的误差
	 * 
	 */
	private Long getTime1() {
		// Returns the current Api.getClockTime value plus the stored server offset, e.g. 400000 +
		// 600000 = 1000000. With an empty or unparseable offset, it returns the raw clock time.
		Long currentTime = new Date().getTime();//当前时间
		Long time1 = 0L;//时间1
		Long time21 = 0L;//时间2
		String clockTime = Api.getClockTime();//时间1
		try {
			time1 = Long.parseLong(clockTime);
		} catch (Exception e) {
		}
		String data = SystemProperties.get("ro.ralroza.realtime");
		try {
			time21 = Long.parseLong(data);
		} catch (Exception e) {
		}
		Long time = time1 + time21;//时间2
		Long time2 = time - currentTime;
		// Logs how far the wall clock has drifted from the clock time since calibration, relative
		// to mLocalTimeDiff.
		Log.v(TAG, "本地时间差 [" + Math.abs((currentTime - time1) - mLocalTimeDiff) + "]");
		return time;
	}
	
	
	private boolean isDebuged() {
		// Returns true when a file exists at the path held in a string resource; this gates
		// logging of server replies and lock strings.
		File file = new File(getResources().getString(R.string.string_debug_path));
		if (file.exists()) {
			return true;
		}
		return false;
	}
}
