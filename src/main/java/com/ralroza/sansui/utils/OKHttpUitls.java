/*
 * Sends GET, POST and PUT requests with OkHttp and hands each result to one listener on the thread
 * that built the object. Every request method enqueues an asynchronous call. The callback runs on
 * an OkHttp worker thread and posts a Message to MyHandler: what 0 carries a fixed failure text
 * and what 1 carries the whole response body. MyHandler then calls error or success. When an
 * activity was given, it first checks the body's code field, and on the expired code it clears the
 * stored token and shows a re-login dialog instead of calling success.
 */
package com.ralroza.sansui.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ralroza.sansui.BaseActivity;
import com.ralroza.sansui.app.App;
import com.ralroza.sansui.app.AppManager;
import com.ralroza.sansui.common.HTTPCode;
import com.ralroza.sansui.http.Http;
import com.ralroza.sansui.ui.activty.LoginAct;
import com.ralroza.sansui.ui.activty.MainActivity;
import com.ralroza.sansui.ui.widget.DefaultDialog;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OKHttpUitls {

    /**
     * Set only by the second constructor. While it is non-null, responses are checked for the
     * expired code. It is cleared after the user confirms the login dialog, which turns the check
     * off for later responses.
     */
    private BaseActivity activity;
    private MyHandler myHandler;
    private static final String TAG = "OKHttpUitls";

    /**
     * The Handler binds to the calling thread's Looper, so the constructor must run on a thread
     * that has one, such as the main thread; listener callbacks then run on that thread.
     */
    public OKHttpUitls() {
        myHandler = new MyHandler();
    }

    public OKHttpUitls(BaseActivity activity) {
        myHandler = new MyHandler();
        this.activity = activity;
    }

    public void get(String url) {
        OkHttpClient okHttpClient = new OkHttpClient();
        final Request request = new Request.Builder()
                .url(url)
                .build();
        final Call call = okHttpClient.newCall(request);
        MyLog.e("get请求到的地址: " + url);
        call.enqueue(new Callback() {
            /**
             * 请求失败时调用
             * @param call
             * @param e
             */
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers network and timeout failures only; the IOException is dropped and the
                // listener gets the fixed failure text.
                Message msg = myHandler.obtainMessage();
                msg.obj = "请求失败";
                msg.what = 0;
                myHandler.sendMessage(msg);
            }

            /**
             * 请求成功时调用此方法
             * @param call
             * @param response
             * @throws IOException
             */
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = myHandler.obtainMessage();
                // The body is read in full on the OkHttp thread, so the handler only receives a
                // String; any HTTP status, 4xx and 5xx included, arrives as what 1.
                msg.obj = response.body().string();
                msg.what = 1;
                myHandler.sendMessage(msg);
            }
        });
    }


    /**
     * Must be set before a response arrives, since MyHandler calls it without a null check.
     */
    private OKHttpGetListener onOKHttpGetListener;

    /**
     * POSTs the map as a JSON object; unlike put and pos, it never adds an Authorization header.
     */
    public void post(HashMap<String, String> data, String url) {
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType type = MediaType.parse("application/json;charset=utf-8");
        // Example: the map {phone=123} becomes the body {"phone":"123"}, with every value sent as
        // a JSON string.
        JSONObject params = new JSONObject(data);
        MyLog.e("{请求了地址:" + url + "\n请求参数:" + params + "}");
        RequestBody body = RequestBody.create(type, String.valueOf(params));

        Call call = okHttpClient.newCall(new Request.Builder().addHeader("content-type", "application/json").url(url).post(body).build());
        MyLog.i(TAG, "post() returned: " + call + "------------");
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = myHandler.obtainMessage();
                msg.obj = "请求失败";
                msg.what = 0;
                myHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = myHandler.obtainMessage();
                msg.obj = response.body().string();
                msg.what = 1;
                myHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Sends the same JSON body as post using PUT, plus an Authorization header made of
     * Http.tokenHead, a space and the saved token.
     */
    public void put(HashMap<String, String> data, String url) {
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType type = MediaType.parse("application/json;charset=utf-8");
        JSONObject params = new JSONObject(data);
        Log.d(TAG, "{请求了地址:" + url + "\n请求参数:" + params + "}");
        RequestBody body = RequestBody.create(type, String.valueOf(params));
        Request.Builder requestBuilder = new Request.Builder().addHeader("content-type", "application/json").url(url).put(body);
        // Only an exact string match with the login URL skips the header; any other URL gets it
        // even when the stored token is empty, leaving tokenHead and a lone space.
        if(!url.equals(Http.loginUrl)){
            requestBuilder.addHeader("Authorization", Http.tokenHead+" "+App.getSP().getSharedPreference(SharedPreferencesNameFile.token, ""));
        }
        Call call = okHttpClient.newCall(requestBuilder.build());
        Log.d(TAG, "post() call.request(): " + call.request() + "------------");
        Log.d(TAG, "post() returned: " + call + "------------");
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = myHandler.obtainMessage();
                msg.obj = "请求失败";
                msg.what = 0;
                myHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = myHandler.obtainMessage();
                msg.obj = response.body().string();
                msg.what = 1;
                myHandler.sendMessage(msg);
            }
        });
    }


    /**
     * Same as put but with POST, so this is the form of post that sends the token; it also logs
     * the raw body before passing it on.
     */
    public void pos(HashMap<String, String> data, String url) {
        OkHttpClient okHttpClient = new OkHttpClient();
        MediaType type = MediaType.parse("application/json;charset=utf-8");
        JSONObject params = new JSONObject(data);
        Log.d(TAG, "{请求了地址:" + url + "\n请求参数:" + params + "}");
        RequestBody body = RequestBody.create(type, String.valueOf(params));
        Request.Builder requestBuilder = new Request.Builder().addHeader("content-type", "application/json").url(url).post(body);
        if(!url.equals(Http.loginUrl)){
            requestBuilder.addHeader("Authorization", Http.tokenHead+" "+App.getSP().getSharedPreference(SharedPreferencesNameFile.token, ""));
        }
        Call call = okHttpClient.newCall(requestBuilder.build());
        Log.d(TAG, "post() call.request(): " + call.request() + "------------");
        Log.d(TAG, "post() returned: " + call + "------------");
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message msg = myHandler.obtainMessage();
                msg.obj = "请求失败";
                msg.what = 0;
                myHandler.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Message msg = myHandler.obtainMessage();
                String json = response.body().string();
                Log.d(TAG,"json"+"===="+json);
                msg.obj = json;
                msg.what = 1;
                myHandler.sendMessage(msg);
            }
        });
    }


    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            MyLog.i(TAG, "handleMessage() returned: " + msg);
            if (what == 0) {
                String obj = (String) msg.obj;
                onOKHttpGetListener.error(obj);
            }
            if (what == 1) {
                String obj = (String) msg.obj;
                // Without an activity no dialog can be shown, so the code check is skipped and
                // every body goes to success.
                if (activity != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(obj);
                        String code = jsonObject.getString("code");
                        if (isSpecialErrorCode(code)) {
                            // On the expired code the listener gets neither success nor error; the
                            // dialog takes over.
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                onOKHttpGetListener.success(obj);

            }
        }
    }

    public void setOnOKHttpGetListener(OKHttpGetListener onOKHttpGetListener) {
        this.onOKHttpGetListener = onOKHttpGetListener;
    }

    /**
     * Returns true only for HTTPCode.EXPIRED's code; the token is blanked first so later put and
     * pos calls carry no old token.
     */
    private boolean isSpecialErrorCode(String code) {
        boolean expired = HTTPCode.EXPIRED.getCode().equals(code);
        if (expired) {
            App.getSP().put(SharedPreferencesNameFile.token, "");
            // The dialog can't be closed by back or an outside tap, so its positive button is the
            // only way on.
            new DefaultDialog.Builder(activity)
                    .setCancelable(false)
                    .setCancelOutside(false)
                    .setPositive(true)
                    .setShowTitle(true)
                    .setTitle("登录过期")
                    .setMessage("请重新登录")
                    .setOnPositiveClickListener(v -> {
                        // The login screen starts before this activity and MainActivity are
                        // finished; nulling the field stops this helper from showing the dialog
                        // again for later responses.
                        activity.goTo(LoginAct.class);
                        if (!activity.isFinishing()) {
                            activity.finish();
                        }
                        activity = null;
                        AppManager.getAppManager().finishActivity(MainActivity.class);
                    }).create()
                    .show();
            return true;
        }

        return false;
    }


    /**
     * Both methods run on the handler's thread: success gets the raw body text, error the fixed
     * failure text.
     */
    public interface OKHttpGetListener {
        void success(String data);

        void error(String msg);
    }

}
