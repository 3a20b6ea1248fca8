/*
 * Sends image commands to a device over TCP, opening a new socket on a fixed port for each
 * request. Each public method launches a coroutine in GlobalScope, runs the blocking socket
 * exchange on the IO dispatcher, and passes a DeviceReqResult to reqImgListener on the main
 * thread. Each exchange writes one "command:argument\n" header line, followed by the raw file
 * bytes for an upload. It then half-closes its output and reads reply lines until the device
 * closes the stream. The listener is read only when a result is delivered, so replacing it during
 * a request sends that result to the new listener.
 */
package com.ralroza.sansui.http

import android.util.Log
import com.ralroza.sansui.utils.MD5Class
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DevicesReqHelper {
    private const val SERVER_PORT = 65002  //需跟服务端一致
    private const val BUFFER_SIZE = 1024
    /**
     * Used in milliseconds both as the connect timeout and as the socket read timeout. A device
     * that stays silent for more than 5000 ms during a single read causes a
     * SocketTimeoutException.
     */
    private const val OUT_TIME = 5000

    const val TAG = "DevicesReqHelper"

    /**
     * While this is null, every finished request is dropped without notice.
     */
    var reqImgListener: ReqImgListener? = null



    /**
     * Returns false without starting anything when ip is null or blank. A true result only means
     * the request was launched; the outcome arrives later through reqImgListener.uploadImg. Any
     * Exception thrown during the exchange becomes a default result with isSuccess false and data
     * null.
     */
    fun uploadImg(path: String, ip: String?): Boolean {
        Log.i(TAG, "uploadImg")
        if (ip.isNullOrBlank()) {
            Log.i(TAG, "ip.isNullOrBlank()")
            return  false
        }
        GlobalScope.launch(Dispatchers.Main) {
            Log.i(TAG, "Main")
            val result = withContext(Dispatchers.IO) {
                try {
                    uploadFile(path, ip)
                } catch (e: Exception) {
                    e.printStackTrace()
                    DeviceReqResult()
                }
            }
            Log.i(TAG, "result")
            withContext(Dispatchers.Main){
                reqImgListener?.uploadImg(result)
            }
        }
        return true
    }

    /**
     * Works like uploadImg, but launch has no dispatcher, so the outer coroutine runs on
     * Dispatchers.Default. Only the IO work and the callback switch threads.
     */
    fun getDevImgList(devIp: String?): Boolean{
        if (devIp.isNullOrBlank()) {
            Log.i(TAG, "ip.isNullOrBlank()")
            return  false
        }
        GlobalScope.launch{
            val result = withContext(Dispatchers.IO) {
                try {
                    getDeviceImageList(devIp)
                } catch (e: Exception) {
                    e.printStackTrace()
                    DeviceReqResult()
                }
            }
            withContext(Dispatchers.Main) {
                reqImgListener?.getImgList(result)
            }
        }
        return true
    }


    /**
     * Has no return value and no blank-address check. Only IOException is turned into a failed
     * result here; any other exception is not caught by this block.
     */
    fun deleteImg(mDevicesIp: String, imgName: String){
        GlobalScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    deleteDeviceImg(mDevicesIp, imgName)
                } catch (e: IOException) {
                    e.printStackTrace()
                    DeviceReqResult()
                }
            }
            withContext(Dispatchers.Main) {
                reqImgListener?.deleteImg(result)
            }
        }
    }

    /**
     * Follows the same pattern as deleteImg, and also catches only IOException.
     */
    fun settingDeviceImg(mDevicesIp: String, imgName: String) {
        GlobalScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    settingDeviceWallpaper(mDevicesIp, imgName)
                } catch (e: IOException) {
                    e.printStackTrace()
                    DeviceReqResult()
                }
            }

            withContext(Dispatchers.Main) {
                reqImgListener?.settingImg(result)
            }

        }

    }

    @Throws(IOException::class)
    private fun uploadFile(path: String, mDevicesIp: String): DeviceReqResult {
        Log.i(TAG, "uploadFile")
        val result  = DeviceReqResult()
        val socket = Socket().apply {
            connect(InetSocketAddress(mDevicesIp, SERVER_PORT), OUT_TIME)
            soTimeout = OUT_TIME
        }

        val outputStream: OutputStream = socket.getOutputStream()
        val file = File(path)
        val fileInputStream = FileInputStream(file)
        val buffer = ByteArray(BUFFER_SIZE)  //每批传送的字节数
        var length: Int
        val fileSize = file.length().toString() + ""
        outputStream.write("file:".toByteArray(Charset.forName("UTF8")))
        outputStream.write(file.name.toByteArray(Charset.forName("UTF8")))
        outputStream.write(":".toByteArray(Charset.forName("UTF8")))
        outputStream.write(fileSize.toByteArray(Charset.forName("UTF8")))
        outputStream.write("\n".toByteArray(Charset.forName("UTF8")))  //末尾加\n作为行结束

        while (fileInputStream.read(buffer).also { length = it } != -1) {
            outputStream.write(buffer, 0, length)
        }
        // Half-closes the socket, so the device sees end-of-stream after the file bytes while this
        // side can still read the reply.
        socket.shutdownOutput()

        val inputStream = socket.getInputStream()
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))
        var info: String?
        while (bufferedReader.readLine().also { info = it } != null) {
            println(info)
            if ("OK" == info) {
                result.isSuccess = true
            }
        }
        // data is set whether or not "OK" arrived. It holds the value MD5Class.conVertFileToMD5
        // returns for the local path, with ".jpeg" appended.
        result.data = MD5Class.conVertFileToMD5(path)+".jpeg"
        outputStream.close()
        fileInputStream.close()
        socket.close()
        inputStream.close()
        bufferedReader.close()
        return result
    }

    @Throws(IOException::class)
    private fun getDeviceImageList(mDevicesIp: String): DeviceReqResult {
        val result  = DeviceReqResult()
        Log.v("img", "mDevicesIp = $mDevicesIp")
        val socket = Socket().apply {
            connect(InetSocketAddress(mDevicesIp, SERVER_PORT), OUT_TIME)
            soTimeout = OUT_TIME
        }
        val outputStream: OutputStream = socket.getOutputStream()

        outputStream.write("img_list".toByteArray(Charset.forName("UTF8")))
        outputStream.write(":".toByteArray(Charset.forName("UTF8")))
        outputStream.write("\n".toByteArray(Charset.forName("UTF8")))  //末尾加\n作为行结束

        socket.shutdownOutput()

        val inputStream = socket.getInputStream()
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))

        //获取服务器返回的经过处理得数据
        var line: String? = null
        val sb = StringBuffer()

        // readLine strips line terminators, so the reply lines are joined with no separator. For
        // example, a reply of "a.jpeg\nb.jpeg" becomes data "a.jpegb.jpeg".
        while (bufferedReader.readLine().also { line = it } != null) {
            Log.v("img", "line = $line")
            sb.append(line)
        }
        outputStream.close()
        socket.close()
        inputStream.close()
        bufferedReader.close()
        Log.v("img", "result = $result")
        result.data = sb.toString()
        // Success here depends only on the reply being non-blank, not on an "OK" line.
        result.isSuccess = !sb.isBlank()

        return result
    }

    @Throws(IOException::class)
    private fun deleteDeviceImg(mDevicesIp: String, imgName: String): DeviceReqResult {
        val result  = DeviceReqResult()
        Log.v("img", "mDevicesIp = $mDevicesIp")
        val socket = Socket().apply {
            connect(InetSocketAddress(mDevicesIp, SERVER_PORT), OUT_TIME)
            soTimeout = OUT_TIME
        }
        val outputStream: OutputStream = socket.getOutputStream()

        outputStream.write("img_delete".toByteArray(Charset.forName("UTF8")))
        outputStream.write(":".toByteArray(Charset.forName("UTF8")))
        outputStream.write(imgName.toByteArray(Charset.forName("UTF8")))
        outputStream.write("\n".toByteArray(Charset.forName("UTF8")))
        socket.shutdownOutput()

        val inputStream = socket.getInputStream()
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))

        //获取服务器返回的经过处理得数据
        var line: String? = null
        while (bufferedReader.readLine().also { line = it } != null) {
            println(line)
            if ("OK" == line) {
                result.isSuccess = true
            }
        }
        outputStream.close()
        socket.close()
        inputStream.close()
        bufferedReader.close()
        Log.v(TAG, "deleteImg result = $result")
        return result
    }
    @Throws(IOException::class)
    private fun settingDeviceWallpaper(mDevicesIp: String, imgName: String): DeviceReqResult {
        val result  = DeviceReqResult()
        Log.v("img", "mDevicesIp = $mDevicesIp")
        val socket = Socket().apply {
            connect(InetSocketAddress(mDevicesIp, SERVER_PORT), OUT_TIME)
            soTimeout = OUT_TIME
        }
        val outputStream: OutputStream = socket.getOutputStream()

        outputStream.write("img_wallpaper".toByteArray(Charset.forName("UTF8")))
        outputStream.write(":".toByteArray(Charset.forName("UTF8")))
        outputStream.write(imgName.toByteArray(Charset.forName("UTF8")))
        outputStream.write("\n".toByteArray(Charset.forName("UTF8")))
        socket.shutdownOutput()

        val inputStream = socket.getInputStream()
        val bufferedReader = BufferedReader(InputStreamReader(inputStream))

        //获取服务器返回的经过处理得数据
        var line: String? = null
        while (bufferedReader.readLine().also { line = it } != null) {
            println(line)
            if ("OK" == line) {
                result.isSuccess = true
            }
        }
        outputStream.close()
        socket.close()
        inputStream.close()
        bufferedReader.close()
        Log.v(TAG, "deleteImg result = $result")
        return result
    }

    //data为自定义返回的数据，可以根据项目需要自定义
    class DeviceReqResult {
        var data: String? = null
        var isSuccess: Boolean = false
    }


    /**
     * Has one callback per public request method, each called on the main thread with that
     * request's result.
     */
    interface ReqImgListener{
        fun deleteImg(result: DeviceReqResult)
        fun settingImg(result: DeviceReqResult)
        fun uploadImg(result: DeviceReqResult)
        fun getImgList(result: DeviceReqResult)
    }



}
