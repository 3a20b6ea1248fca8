/*
 * Shows a non-cancelable dialog that downloads an APK from pathUrl into the app's files directory
 * as app.apk, then offers to install it. Each start runs downloadPackage, which downloads on a
 * worker thread through HttpDownloader and posts progress and the result to the main thread. The
 * install button then reads as install or retry depending on isDownloadOk. The cancel view stops
 * the connection, deletes the file and dismisses.
 */
package com.ralroza.sansui.ui.widget

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import com.ralroza.sansui.HttpDownloader
import com.ralroza.sansui.R
import java.io.File

class DownloaderDialog(context: Context, private var pathUrl: String) : Dialog(context, R.style.Dialog) {
    private val tvProcessVal: TextView
    private val vProgressBar: SeekBar
    private val vInstallBtn: TextView

    private val appName = "app.apk"
    /**
     * Written on the main thread and read by the worker, hence volatile; once set, the worker
     * posts no result.
     */
    @Volatile private var cancelDownload = false
    private var isDownloadOk = false

    @Volatile private var httpDownloader: HttpDownloader? = null

    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_download, null)
        tvProcessVal = rootView.findViewById(R.id.tv_progress_val)
        vProgressBar = rootView.findViewById(R.id.seek_bar_down)

        rootView.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            cancelDownload = true
            httpDownloader?.disConnect()
            // 删除下载完成的
            deletePackage()
            dismiss()
        }
        vInstallBtn = rootView.findViewById(R.id.tv_install)
        vInstallBtn.setOnClickListener {
            if (isDownloadOk) { // 进行安装下载的包
                gotoInstallPackage()
            } else{ // 进行重新下载
                downloadPackage()
            }
        }
        setContentView(rootView)
        // Back and outside touches cannot close the dialog, so the cancel view is the only way out
        // and runs the cleanup.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the dialog is shown, so every show begins a new download.
        downloadPackage()
    }

    // 删除存在的包
    private fun deletePackage() {
        val apkPath = context.getFilesDir().getPath() + "/" + appName
        val file = File(apkPath)
        if (file.exists()) {
            file.delete()
        }
    }

    // 进行下载包
    private fun downloadPackage() {
        vInstallBtn.visibility = View.GONE
        vProgressBar.progress = 0
        tvProcessVal.text = "0%"

        Thread {
            // Clears any app.apk left from an earlier attempt before downloading again.
            deletePackage()
            httpDownloader = HttpDownloader(context)
            httpDownloader?.setOnCallBack { progress: Int ->
                Handler(Looper.getMainLooper()).post {
                    vProgressBar.progress = progress
                    tvProcessVal.text = "$progress%"
                }
            }
            val result = httpDownloader?.downFile(pathUrl, context.getFilesDir().getPath(), appName)
            httpDownloader?.disConnect() // 需要释放
            // 取消下载
            if (cancelDownload) {
                Log.d("DownloaderDialog", "cancelDownload")
                return@Thread // 如果已经取消下载，就不后续了
            }

            // 通知
            httpDownloader = null
            Handler(Looper.getMainLooper()).post {
                // A null result or any non-zero code counts as failure; only 0 makes the package
                // installable.
                if (result == null || result != 0) {
                    isDownloadOk = false
                    vInstallBtn.setText("重试")
                    Toast.makeText(context, "下载错误，请重试。", Toast.LENGTH_SHORT).show()
                } else {
                    isDownloadOk = true
                    vInstallBtn.setText("立即安装")
                }
                vInstallBtn.setVisibility(View.VISIBLE)
            }
        }.start()
    }

    // 进行安装包
    private fun gotoInstallPackage() {
        // 进行打开安装包
        val apkPath = context.getFilesDir().getPath() + "/" + appName
        val file = File(apkPath)
        if (file.exists()) {
            val apkUri: Uri
            // From Android N on, file URIs cannot be passed to other apps, so a content URI from
            // the FileProvider under packageName plus ".provider" is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file)
            } else {
                apkUri = Uri.fromFile(file)
            }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // NEW_TASK lets a non-Activity context start the installer, and the read grant lets it
            // open the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            context.startActivity(intent)
        } else {
            // A missing file falls back to the retry state, so the next tap downloads again.
            isDownloadOk = false
            vInstallBtn.setText("重试")
            Toast.makeText(context, "文件错误，请重试。", Toast.LENGTH_SHORT).show()
        }
    }
}
