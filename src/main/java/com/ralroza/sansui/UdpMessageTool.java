/*
 * Runs one UDP socket, bound to local port 65001, that both receives and sends datagrams.
 * getInstance lazily creates the shared instance. Recv(true) starts a thread that polls receive
 * with a 50 ms timeout and logs msgType and data from JSON packets. After each poll, that thread
 * sends at most one message queued by sendMessage to mServerIp on port 65001. The queue is a fixed
 * array of 20 guarded by reentrantLock, while send and receive synchronize on the instance.
 * Recv(false) makes the thread return on its next pass.
 */
package com.ralroza.sansui;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class UdpMessageTool {

    private final static String TAG = "UdpMessageTool";
    /**
     * Target host for queued messages; it is public and static, so callers can redirect the sender
     * at any time.
     */
    public static String mServerIp = "192.168.0.61";
    private static UdpMessageTool instance = null;
    /**
     * Receive buffer reused across calls; DatagramSocket truncates a datagram longer than 2048
     * bytes to this size.
     */
    private byte bytes[] = new byte[2048];
    private DatagramSocket mDatagramSocket = null;


    private String mRemoteIp = null;
    private int mRemotePort = 0;

    /**
     * Volatile because Recv writes it on the caller's thread and the receive thread reads it on
     * every pass.
     */
    private volatile boolean mRecvFlag = false;

    /**
     * FIFO queue: the pending messages occupy indices 0 to mMsgCnt - 1, oldest at 0.
     */
    private String[] mSendMsg = new String[20];
    private int mMsgCnt = 0;
    private final ReentrantLock reentrantLock = new ReentrantLock();

    /**
     * If the constructor throws, for example because port 65001 is already bound, the exception is
     * logged and null is returned; a later call tries again.
     */
    public static UdpMessageTool getInstance(){
        try {
            if(instance == null){
                instance = new UdpMessageTool();
            }
        } catch (Exception e) {
            Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
        }
        return instance;
    }

    /**
     * Bound to a fixed port, so a second instance cannot be constructed while another socket in
     * the process holds 65001.
     */
    public UdpMessageTool() throws Exception {
        mDatagramSocket = new DatagramSocket(65001); //本地监听65001
    }

    /**
     * Timeout in milliseconds for each receive; 0 makes receive block without limit.
     */
    public final void setTimeOut(int time) throws Exception{
        mDatagramSocket.setSoTimeout(time);
    }

    public final DatagramSocket getDatagramSocket(){
        return mDatagramSocket;
    }

    /**
     * Resolves the host by name on every call. Sharing the instance monitor with receive means a
     * send from another thread waits until a pending receive returns.
     */
    public final synchronized void send(String ip, int port, byte[] buf) throws IOException{
        // 创建DatagramPacket 发送端 SocketAddress
        DatagramPacket datagramPackets = new DatagramPacket(
                buf,
                buf.length,
                InetAddress.getByName(ip), //目的地址
                port    //目的端口
        );

        mDatagramSocket.send(datagramPackets);
    }

    public final synchronized String receive(){
        // Blocks up to the socket timeout. A timeout or any other failure returns "" rather than
        // null.
        DatagramPacket datagramPackets = new DatagramPacket(bytes, bytes.length);
        try {
            mDatagramSocket.receive(datagramPackets);  //包里面有地址和端口号

            // Records the sender of the latest packet only; the send path uses mServerIp instead.
            mRemoteIp = datagramPackets.getAddress().getHostAddress();
            mRemotePort = datagramPackets.getPort();

            Log.v(TAG, "mRemoteIp = " + mRemoteIp);
            Log.v(TAG, "mRemotePort = " + mRemotePort);
        }
        catch (Exception e) {
            return "";
        }

        System.out.println(datagramPackets.getPort());
        // Decodes with the platform default charset, whereas queued messages are sent as UTF-8.
        return new String(datagramPackets.getData(),0, datagramPackets.getLength());
    }

    /**
     * Afterwards the field is null, so setTimeOut and send throw and receive returns "";
     * getInstance keeps returning this same instance.
     */
    public final void close(){
        if(mDatagramSocket !=null){
            try {
                mDatagramSocket.close();
            } catch (Exception e) {
                 Log.v(TAG, "Exception = " + Log.getStackTraceString(e));
            }
            mDatagramSocket = null;
        }
    }

    //开启或停止接收线程
    public void Recv(boolean bEnable) {
        // Acts only on a change of state, so enabling while already enabled starts no second
        // thread.
        if( mRecvFlag != bEnable )
        {
            mRecvFlag = bEnable;
            if (mRecvFlag) {
                //接收线程
                new Thread(new Runnable() {
                    public void run() {
                        boolean bInit = false;
                        try {
                            // The short timeout lets the loop notice mRecvFlag turning false and
                            // drain the send queue between packets. If setting it fails, bInit is
                            // set to true on the next pass anyway, and the socket keeps its
                            // previous timeout.
                            setTimeOut(50);
                            bInit = true;
                        } catch (Exception e) {

                        }

                        while (true) {
                            if( bInit ) {
                                if( mRecvFlag )
                                {
                                    try {
                                        // Uses the static instance rather than the enclosing
                                        // object; the two are the same when the tool was obtained
                                        // through getInstance.
                                        String rescult = instance.receive();
                                        if( null!= rescult ) {
                                            if( rescult.length() > 0 ) {
                                                //根据数据包建立JSON对象
                                                try {
                                                    // Only JSON objects carrying both msgType and data
                                                    // are logged; other text is ignored without a trace.
                                                    // Example: {"msgType":"ping","data":"x"} logs type
                                                    // ping and data x.
                                                    JSONObject jsonObject = new JSONObject(rescult);
                                                    if (jsonObject.has("msgType") && jsonObject.has("data")) {
                                                        String type = jsonObject.getString("msgType");
                                                        String data = jsonObject.getString("data");
                                                        Log.v(TAG, "rescult == type = " + type);
                                                        Log.v(TAG, "rescult == data = " + data);
                                                    }
                                                } catch (Exception e) {

                                                }
                                            }
                                        }else {
                                            Thread.sleep(10);
                                        }


                                        // At most one queued message goes out per pass, oldest
                                        // first, and the rest shift down one slot. A message whose
                                        // send fails is dropped, and the lock is released whatever
                                        // happens.
                                        reentrantLock.lock();
                                        try {
                                            if( mMsgCnt > 0 ) {
                                                mMsgCnt--;
                                                String send_msg = mSendMsg[0];
                                                for(int i=0;i<mMsgCnt;i++) {
                                                    mSendMsg[i] = mSendMsg[i+1];
                                                }
                                                // Always sent to mServerIp and port 65001, not to
                                                // the sender recorded by receive.
                                                send(mServerIp, 65001, send_msg.getBytes(StandardCharsets.UTF_8));
                                            }
                                        } finally {
                                            reentrantLock.unlock();
                                        }
                                    } catch (Exception e1) {
                                         // Any failure, including a send IOException or a closed
                                         // socket, is absorbed with a 10 ms pause, and the loop
                                         // continues.
                                         try {
                                             Thread.sleep(10);
                                         } catch (Exception e) {
                                         }
                                    }
                                }
                                else
                                {
                                    Log.v(TAG, "receive　exit！");
                                    return;
                                }
                            }else{
                                bInit = true;
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Enqueues under the lock; when 20 messages are already pending, the new one is dropped
     * without notice.
     */
    public void sendMessage(String msg) {
        reentrantLock.lock();
        if( mMsgCnt < mSendMsg.length ) {
            mSendMsg[mMsgCnt] = msg;
            mMsgCnt++;
        }
        reentrantLock.unlock();
    }

}
