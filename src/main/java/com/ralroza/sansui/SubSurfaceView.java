/*
 * Redraws a centred counter text as fast as the loop runs, on a translucent SurfaceView, from a
 * dedicated thread. The holder callback ties that thread's life to the surface: surfaceCreated
 * starts a new DrawingThread holding the holder, and surfaceDestroyed sets its quit flag. mCount
 * belongs to the outer view, and only the drawing thread writes it. It is never reset, so a
 * recreated surface continues from the previous count. Each frame clears the canvas to transparent
 * before drawing the text and posting it.
 */
package com.ralroza.sansui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class SubSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "SubSurfaceView";

    private Context mContext = null;
    private SurfaceHolder mSurfaceHolder = null;
    private DrawingThread mDrawingThread = null;

    private int mCount = 0;

    public SubSurfaceView(Context context) {
        super(context);
        initSubSurfaceView(context);
    }

    public SubSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSubSurfaceView(context);
    }

    private void initSubSurfaceView(Context context) {
        mContext = context;
        setFocusable(true);
        /*初始化SurfaceHolder*/
        mSurfaceHolder = getHolder();
        /*添加回调*/
        mSurfaceHolder.addCallback(this);
        /*设置透明*/
        mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG,"surfaceCreated");
        /*开启线程*/
        mDrawingThread = new DrawingThread();
        // The holder is assigned before start, so run never reads a null holder.
        mDrawingThread.mSurfaceHolder = mSurfaceHolder;
        mDrawingThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG,"surfaceChanged width = " + width + ",height = " + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG,"surfaceDestroyed");
        // Only sets the flag and returns without waiting for the thread to finish its current
        // frame.
        mDrawingThread.mQuit = true;
    }

    class DrawingThread extends Thread {
        /**
         * Volatile so the write from the UI thread is seen by the drawing loop without locking.
         */
        volatile boolean mQuit = false;
        SurfaceHolder mSurfaceHolder = null;

        @Override
        public void run() {
            Paint p = new Paint();
            //创建画笔
            p.setColor(0xfff4ea2a);
            p.setAntiAlias(true);
            p.setTextAlign(Paint.Align.LEFT);
            p.setTextSize(112);
            //计算字体的高度
            Paint.FontMetricsInt fontMetrics = p.getFontMetricsInt();
            String value = "";
            long lastTickTime = 0;
            while (!mQuit) {
                /*画布上锁*/
                Canvas canvas = mSurfaceHolder.lockCanvas();
                /*判断是否上锁*/
                if (canvas == null) {
                    Log.i(TAG,"Failure locking canvas");
                    // A failed lock retries at once without sleeping, so the loop spins until a
                    // canvas is available or mQuit is set.
                    continue;
                }
                value = "义勇军进行曲[" + mCount + "]";
                long now = System.currentTimeMillis();
                // mCount advances at most once per second, and the first frame always advances it
                // because lastTickTime starts at 0. value is built before the increment, so the drawn
                // text lags one behind mCount.
                if( now - lastTickTime > 1000 ) {
                    mCount++;
                    Log.v(TAG,"value = " + value);
                    lastTickTime = now;
                }
                // Logs the text on every frame, in addition to the once-a-second log inside the
                // tick branch.
                Log.v(TAG,"value = " + value);
                /*绘画*/
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                // Centres on the surface. On 1280x800 with top -100 and bottom 25 the baseline is
                // (800 - 25 + 100) / 2 = 437, and a text 600 wide starts at x 340.
                canvas.drawText(value, (canvas.getWidth() - (int)p.measureText(value)) / 2, (canvas.getHeight() - fontMetrics.bottom - fontMetrics.top) / 2, p);
                /*解锁*/
                mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

    }

}
