/*
 * Downloads a URL into a file, first blocking the calling thread until the device reports an
 * available network, then streaming the HTTP body to disk while reporting whole-percent progress
 * through an optional callback. downFile drives the sequence: it waits, then calls
 * getInputStreamFromUrl, which stores the connection in urlCon and the declared length in mLength.
 * It then hands the stream to write2SDFromInput, which divides by that mLength. disConnect, called
 * from another thread, clears isCheckNetWork to end the wait and disconnects the stored
 * connection. getInputStream offers the same wait without the cancel flag.
 */
package com.ralroza.sansui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloader {

	private final String TAG = "HttpDownloader";
    private Context context;
	private URL url = null;

    /**
     * Content length from the last getInputStreamFromUrl call; HttpURLConnection reports -1 when
     * the server sends none, which downFile treats as failure.
     */
    private int mLength = 0;

    /**
     * Volatile because disConnect writes it from another thread while downFile polls it. Nothing
     * sets it back to true, so after disConnect every downFile on this instance returns -1 without
     * connecting.
     */
    private volatile boolean isCheckNetWork = true;

    private OnCallBack mOnCallBack = null;

    public interface OnCallBack {
        public void setDownloadProgress(int progress_value);
    }

    public void setOnCallBack(OnCallBack onCallBack) {
        mOnCallBack = onCallBack;
    }

    /**
     * Two minutes (120000 ms), applied to both the connect and the read timeout.
     */
    private static final int CONNECTION_TIME_OUT = 1000 * 60 * 2;

    /**
     * Holds only the most recent connection, so disConnect can abort only the latest request.
     */
    private HttpURLConnection urlCon;

    public HttpDownloader(Context context) {
        this.context = context;
    }

    /**
     * True when an active network exists and reports itself available; whether the URL is
     * reachable is not checked.
     */
    private boolean CheckNetWork(){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.isAvailable())
        {
            return true;
        }
        return false;

    }

	/**
     * 根据URL下载文件并保存到指定路径
     * 1.创建一个URL对象
     * 2.通过URL对象，创建一个HttpURLConnection对象
     * 3.得到InputStream
     * 4.从InputStream当中读取数据
     * @param urlStr
     * @return 成功返回0，失败返回-1
     */
    public int downFile(String urlStr, String path, String fileName){
        Log.d(TAG, "in downFile");
        Log.d(TAG, "urlStr = " + urlStr);
        Log.d(TAG, "path = " + path);
        InputStream inputStream = null;
        boolean isSleep = false;
        int ret = -1;
        try
        {
            try
            {
                // Polls once a second until a network appears or disConnect clears the flag; an
                // interrupt during the sleep jumps to the catch and the method returns -1.
                while( isCheckNetWork && !CheckNetWork())
                {
                    Log.d(TAG, "Thread.sleep(1000)");
                    Thread.sleep(1000);
                    isSleep = true;
                }
                // After having to wait for a network, pauses 5 more seconds before connecting;
                // there is no pause when the network was already up.
                if( isSleep )
                {
                    Log.d(TAG, "Thread.sleep(1000 * 10)");
                    Thread.sleep(1000 * 5);
                }
                // Success needs the flag still set, a positive declared length and a non-null file
                // from the write. Example: a server sending no Content-Length gives mLength -1, so
                // ret becomes -1 and nothing is written.
                ret = 0;
                if( isCheckNetWork )
                {
                    inputStream = getInputStreamFromUrl(urlStr);
                    if( mLength>0 )
                    {
                        if (write2SDFromInput(path, fileName, inputStream) == null)
                        {
                            ret = -1;
                        }
                    }
                    else
                    {
                        ret = -1;
                    }
                }
                else
                {
                    ret = -1;
                }
            }
            catch ( Exception e )
            {
                ret = -1;
                Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
                e.printStackTrace();
            }
        } finally {
            try
            {
                // If connecting failed, inputStream is still null; the resulting exception from
                // close is only logged.
                inputStream.close();
            } catch (Exception e) {
                Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
            }
        }
        Log.v(TAG, "ret = " + ret);
        return ret;
    }

    /**
     * Waits in 500 ms steps for a network, with no way to cancel, then sleeps 10 s if it had to
     * wait. Returns the open stream, or null when the wait is interrupted or connecting throws.
     * The caller must close the stream.
     */
    public InputStream getInputStream(String urlStr){
        Log.d(TAG, "in getInputStream");
        boolean isSleep = false;
        InputStream inputStream = null;
        try
        {
            while( !CheckNetWork() )
            {
                Thread.sleep(500);
                isSleep = true;
            }
            if( isSleep )
            {
                Thread.sleep(1000 * 10);
            }
            inputStream = getInputStreamFromUrl(urlStr);
        } catch (Exception e) {
            Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
        }

        return inputStream;
    }
	
	/**
     * 根据URL得到输入流
     * @param urlStr
     * @return 连接的输入流
     */
    public InputStream getInputStreamFromUrl(String urlStr)
            throws MalformedURLException, IOException {
        InputStream inputStream = null;
        // Overwrites url, urlCon and mLength on every call, so downloads running at once on one
        // instance share these fields.
        url = new URL(urlStr);
		urlCon = (HttpURLConnection) url.openConnection();
        urlCon.setConnectTimeout(CONNECTION_TIME_OUT);
        urlCon.setReadTimeout(CONNECTION_TIME_OUT);

        // getInputStream sends the request, so getContentLength is read after the response headers
        // have arrived.
        inputStream = urlCon.getInputStream();
        mLength = urlCon.getContentLength();
                
        return inputStream;
	}

    /**
     * 把数据写入到文件当中
     * @param path
     * @param inputStream
     * @return 写入的文件，失败返回null
     */
    public File write2SDFromInput(String path, String fileName, InputStream inputStream){
        File file = null;
        OutputStream os = null;
        try {
            // 创建文件
            file = new File(path, fileName);
            // 文件已经存在
            if (file.exists()) {
                // Any existing file is replaced. If the directory is missing, createNewFile throws
                // and the method returns null.
                file.delete();
            }
            file.createNewFile();
            os = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int len = 0 ;
            int per = 0 ;
            int per_temp = -1 ;
            long all_len = 0 ;
            while((len = inputStream.read(buffer)) != -1)
            {
                all_len += len;
                // Long arithmetic keeps all_len * 100 from overflowing. Example: with mLength
                // 8192, the first 4096-byte read gives 50. The callback fires on the downloading
                // thread, only when the whole percent changes. A zero mLength throws here, and the
                // catch deletes the file and returns null.
                per = (int) ((all_len * 100) / mLength);
                if (per_temp != per )
                {
                    per_temp = per;

                    if(mOnCallBack != null) {
                        mOnCallBack.setDownloadProgress(per_temp);
                    }

	    		    Log.v(TAG, "total = " + mLength + ",all_size = " + all_len + ",write size = " + len + ",[" + per + "%]");
                } 
                os.write(buffer, 0, len);
            }
            Log.v(TAG, "xxxx　local os.flush!!!!");
            os.flush();
        } catch (Exception e) {
            // 删除未下载完成的文件
            file.delete();
            Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
            return null;
        } finally {
            try {
                // os is still null when creating the file failed; the exception from close is then
                // only logged.
                os.close();
            } catch (Exception e) {
                Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
            }
        }
    	
        return file;
    }

    /**
     * Clears the flag before disconnecting, so a downFile still waiting for a network leaves its
     * loop and returns -1.
     */
    public void disConnect() {
        isCheckNetWork = false;
        if( urlCon != null )
        {
            urlCon.disconnect();
        }
    }

}
