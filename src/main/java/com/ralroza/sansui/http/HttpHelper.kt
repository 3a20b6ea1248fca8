/*
 * Checks for a newer app version. checkUpdate fetches update JSON over HTTP, parses it into
 * UpdaterApp with Gson, and compares its vercode with the installed version code. When the
 * server's code is higher, it posts to the main looper to show the update dialog, and that
 * dialog's confirm button opens a download dialog for the given file path. isToast decides whether
 * the user sees "already latest" when no update is shown; the request-error path only logs.
 */
package com.ralroza.sansui.http

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralroza.sansui.data.UpdaterApp
import com.ralroza.sansui.ui.widget.DownloaderDialog
import com.ralroza.sansui.ui.widget.Toast.Toasty
import com.ralroza.sansui.ui.widget.VersionUpdateDialog
import com.ralroza.sansui.utils.MyLog
import com.ralroza.sansui.utils.OKHttpUitls
import com.ralroza.sansui.utils.ToolAll

object HttpHelper {

    /**
     * 检查更新
     * @param context 上下文
     * @param isToast 是否有提示。前台true，静默false
     */
    fun checkUpdate(context: Context,isToast:Boolean = false) {
        val uitls = OKHttpUitls()
        uitls.get(Http.updateUrl)
        uitls.setOnOKHttpGetListener(object : OKHttpUitls.OKHttpGetListener {
            override fun error(error: String) {
                MyLog.e("更新接口出现异常")
            }

            override fun success(json: String) {
                MyLog.e("更新接口获取到的数据为:" + json)
                try {
                    val gson = Gson()
                    val updaterApp = gson.fromJson<UpdaterApp>(json, object :
                        TypeToken<UpdaterApp>(){}.type)
                    MyLog.e("获取的版本号是:" + updaterApp.vercode);
                    MyLog.e("获取的版本号是:" + updaterApp.version);
                    MyLog.e("获取的下载的路径是:" + updaterApp.file_path);

                    val versionCode = ToolAll.getVersionCode(context);
                    val versionName = ToolAll.getVersionName(context);
                    MyLog.e("当前版本号是:" + versionCode);
                    MyLog.e("当前版本号是:" + versionName);

                    // vercode is a string, and toInt throws on non-numeric text, which lands in
                    // the catch below. For example, server "12" against installed 11 shows the
                    // dialog; 11 or lower goes to the toast branch.
                    if (updaterApp.vercode.toInt()>versionCode) {
                        // Only the exact lowercase string "true" counts as forced.
                        val isForce:Boolean = updaterApp.force_upgrade=="true"
                        // Posting to the main looper builds and shows the dialog on the UI thread,
                        // whatever thread the callback runs on.
                        val mainHandler = Handler(Looper.getMainLooper())
                        mainHandler.post {
                            showVersionUpdateDialog(context, updaterApp.version, updaterApp.file_size, updaterApp.description, updaterApp.file_path, isForce)
                        }
                    } else if(isToast){ // 前台提示
                        Toasty.normal(context,"已是最新版本").show()
                    }
                }catch (e:Exception) {
                    if(isToast){ // 前台提示
                        Toasty.normal(context,"已是最新版本").show()
                    }
                }
            }
        })

    }

    /**
     * 显示版本更新对话框
     */
    private fun showVersionUpdateDialog(context: Context, versionName: String, packageSize: String, content: String, path: String, isForce: Boolean) {

        val builder = VersionUpdateDialog.Builder(context)
        builder.setVersionName(versionName)
        builder.setPackageSize(packageSize)
        builder.setMessage(content)
        builder.setCanceledOnTouchOutside(isForce)

        builder.setPositiveButtonClickListener({ dialog, which ->
            dialog.dismiss()
            DownloaderDialog(context, path).show()
        })
        builder.setNegativeButtonClickListener({ dialog, which ->
            dialog.dismiss()
        })
        val versionUpdateDialog = builder.create()
        versionUpdateDialog.show()
    }
}
