/*
 * Fetches and posts small text payloads over HTTP and reads the app's own version data.
 * getUrlString hands a URL to HttpDownloader, which writes the body to a timestamp-named file
 * under the app's files directory. The file is then read back into one string through
 * readFileContent and deleted. PostUrlString sends a JSON body with Apache HttpClient and returns
 * the reply body only for a 200 status. The version helpers query PackageManager for the calling
 * package and fall back to empty or zero values when the lookup fails.
 */
package com.ralroza.sansui.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ralroza.sansui.HttpDownloader;
import com.ralroza.sansui.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Utils {
    private static final String TAG = "UtilsFunc";

    public static String getUrlString(Context context, String url){
        String filePath = context.getFilesDir().getPath();
        // The current epoch milliseconds prefix the name, e.g. 12345config.txt, so calls made in
        // different milliseconds never share a file.
        String fileName = new Date().getTime() + "config.txt";
        String fullPath = filePath + "/" + fileName;
        File tempFile = new File(fullPath);

        // Removing any leftover file first means the read below sees only what this download
        // wrote.
        if (tempFile.exists()) {
            tempFile.delete();
        }

        HttpDownloader downloader = new HttpDownloader(context);
        downloader.downFile(url, filePath, fileName);
        downloader.disConnect();

        // If the download wrote nothing, readFileContent catches the FileNotFoundException thrown
        // by FileReader and the result is an empty string rather than null.
        String readContent = readFileContent(fullPath);

        // Deleting after the read keeps downloaded content from piling up in internal storage.
        File readTempFile = new File(fullPath);
        if (readTempFile.exists()) {
            readTempFile.delete();
        }

        return readContent;
    }

    public static String PostUrlString(String addr, String jsonBody){
        String responseBody = null;

        try  {
            HttpParams params = new BasicHttpParams();
            // Connect timeout is 3000 ms and socket read timeout 5000 ms, so a stalled server ends
            // the call with an exception that the catches below log.
            HttpConnectionParams.setConnectionTimeout(params, 3000);
            HttpConnectionParams.setSoTimeout(params, 5000);

            HttpClient httpClient = new DefaultHttpClient(params);
            HttpPost post = new HttpPost(addr);
            post.setHeader("Accept", "application/json");
            post.setHeader("Content-Type", "application/json");

            StringEntity entity = new StringEntity(jsonBody, "UTF-8");
            post.setEntity(entity);

            HttpResponse httpResponse = httpClient.execute(post);

            //获取成功的情况
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                try {
                    // A failure to set the property is swallowed so it cannot stop the response
                    // body from being returned.
                    SystemProperties.set("ro.ralroza.report", "1");
                } catch (Exception e) {

                }
                responseBody = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
                Log.v(TAG, "ret = " + responseBody);
            }
            httpClient.getConnectionManager().shutdown();
        } catch (ClientProtocolException e) {
            Log.i(TAG, "ClientProtocolException = " + Log.getStackTraceString(e));
        } catch (IOException e) {
            Log.i(TAG, "IOException = " + Log.getStackTraceString(e));
        } catch (Exception e) {
            Log.i(TAG, "Exception = " + Log.getStackTraceString(e));
        }

        // Null means either a non-200 status or an exception, so callers must check for it.
        return responseBody;
    }

    // 获取版本名
    public static String getAppVersionName( Context context )
    {
        // Stays empty when the package lookup throws NameNotFoundException.
        String versionName = "";

        try{
            PackageInfo pi = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            versionName = pi.versionName;
        }
        catch( PackageManager.NameNotFoundException e )
        {}
        return versionName;
    }

    // 获取版本号
    public static long getAppVersionCode(Context context)
    {
        // Stays 0 when the package lookup fails.
        long appVersionCode = 0;

        try{
            PackageInfo pi = context.getApplicationContext().getPackageManager().getPackageInfo( context.getPackageName(), 0 );
            // From API 28 getLongVersionCode is used, which also carries versionCodeMajor in its
            // upper 32 bits; older releases only offer the int versionCode.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                appVersionCode = pi.getLongVersionCode();
            } else {
                appVersionCode = pi.versionCode;
            }
        }
        catch( PackageManager.NameNotFoundException e )
        {}
        return appVersionCode;
    }

    public static String readFileContent(String filename) {
        File file = new File(filename);
        BufferedReader reader = null;
        StringBuffer buff = new StringBuffer();
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            // Lines are appended without separators, so a file holding "a" and "b" on two lines
            // yields "ab".
            while ((tempString = reader.readLine()) != null) {
                buff.append(tempString);
            }
            reader.close();
        } catch (IOException e) {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return buff.toString();
    }

}
