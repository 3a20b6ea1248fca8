package com.ralroza.sansui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Draws three concentric circles that grow from the centre and fade out, looping every two
 * seconds.
 */
public class RadarView extends View implements ValueAnimator.AnimatorUpdateListener {
    /**
     * RGB only; the alpha byte is OR'd into the top bits on every frame.
     */
    private final int PAINT_COLOR = 0x29b6f6;
    private ValueAnimator mAnimator = null;
    private Paint mPaint = new Paint();
    private int mColor = PAINT_COLOR;
    private float mRadius = 0;
    int[] mColorArr = {0, 0, 0};
    float[] mRadiusArr = {0, 0, 0};

    public RadarView(Context context) {
        super(context);
        init(null, 0);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        initPaintAndAnimator();
    }

    private void initPaintAndAnimator() {

        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.FILL);
        mAnimator = ValueAnimator.ofFloat(0, 1);
        mAnimator.setDuration(2 * 1000);
        // Repeats forever; the animation starts from the constructor.
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setRepeatMode(ValueAnimator.RESTART);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(this);
        mAnimator.start();
    }

    /**
     * Runs the ring animation; does nothing while it is already running.
     */
    public void start() {
        if (!mAnimator.isStarted()) {
            mAnimator.start();
        }
    }

    /**
     * Halts the ring animation; the rings stay where they are until start() is called again.
     * Callers may be on another thread (MainActivity's scan timer), so the animator, which runs
     * only on its Looper thread, is stopped there.
     */
    public void stop() {
        post(mAnimator::cancel);
    }

    /**
     * The endless animator would keep running and hold this view once it leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        mAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        for (int i = 0; i < 3; i++) {
            mPaint.setColor(mColorArr[i]);
            canvas.drawCircle(width / 2, height / 2, mRadiusArr[i], mPaint);
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        float fraction = (float) animation.getAnimatedValue();
        float halfWidth = getWidth() / 2f;
        for (int i = 0; i < 3; i++) {
            // Offsets of 0, 1/3 and 2/3 keep the rings evenly spaced. Fraction 0.5 gives 0.5, 0.83
            // and 1.17 of the half width; the last wraps to 0.17.
            float curRadiusFraction = fraction + (i * 1f / 3);
            float radius = curRadiusFraction * halfWidth;
            if (radius > halfWidth) {
                radius -= halfWidth;
            }
            mRadiusArr[i] = radius;
            // Alpha falls from 255 at the centre to 0 at the edge; a radius of half gives 127.
            int alpha = (int) ((1 - radius / halfWidth) * 255);

            mColorArr[i] = (alpha << 24) | PAINT_COLOR;
        }
        postInvalidate();
    }
}
