/*
 * Draws a string as a split-flap card and animates a flip each time a new string is set. nextText
 * moves the pending text into the current slot and starts a 0-to-1 ValueAnimator with an overshoot
 * curve; each update stores the fraction in mValue and asks for a redraw. onDraw then paints the
 * top half with the new text, the bottom half with the old text while mValue is below 1, and last
 * the turning leaf. That leaf shows the old top half in the first half of the animation and the
 * new bottom half in the second. mCamera and mMatrix are shared by every draw step and reset on
 * each use.
 */
package com.ralroza.sansui.view

import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.animation.OvershootInterpolator
import com.ralroza.sansui.R

class FlipClockView : View, AnimatorUpdateListener {
    // 画笔
    private var mTextPaint: TextPaint = TextPaint()
    private var mPaint: Paint = Paint()

    // 背景
    private var mBackgroundColor = 0

    private var mTextSize = 0f

    private var mTextColor = Color.WHITE


    private var mTextHeight = 0f

    private var mTextMarginEnd = 0

    private var mTextMarginTop = 0

    // 翻牌的间隔
    private var mSpace = 0

    // 当前的数据
    private var mCurrentText: String = ""

    // 新的数据
    private var mNextText: String = ""

    private var mAnimationDuration = 800L

    /**
     * Flip progress: 0 before a flip and 1 at its end; the overshoot curve briefly pushes it above
     * 1.
     */
    private var mValue = 0f
    private lateinit var mAnimator: ValueAnimator

    // 数字宽度
    private var mCurrentTextWidth = 0f
    private var mNextTextWidth = 0f
    private var mCamera: Camera = Camera()
    private var mMatrix: Matrix = Matrix()

    /**
     * Card face decoded from the flipBackgroundDrawable resource; when it is null, each half is
     * filled with mBackgroundColor instead.
     */
    private var mBackgroundBitmap: Bitmap? = null

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a: TypedArray = context.obtainStyledAttributes(
            attrs, R.styleable.FlipClockView, defStyle, 0
        )

        // Margins and the gap are read as plain integers and used as pixel offsets; the text size
        // is a raw float given to the paint, 16 by default.
        mTextMarginEnd = a.getInteger(R.styleable.FlipClockView_flipTextMarginEnd, 0)
        mTextMarginTop = a.getInteger(R.styleable.FlipClockView_flipTextMarginTop, 0)
        mSpace = a.getInteger(R.styleable.FlipClockView_flipMidSpace, 0)
        mTextSize = a.getFloat(R.styleable.FlipClockView_flipTextSize, 16f)
        mTextColor = a.getColor(R.styleable.FlipClockView_flipTextColor, Color.WHITE)
        mBackgroundColor = a.getColor(R.styleable.FlipClockView_flipBackgroundColor, Color.BLACK)

        val backgroundDrawableId =
            a.getResourceId(R.styleable.FlipClockView_flipBackgroundDrawable, -1)
        // -1 is the default passed above and means the attribute was not set.
        if (backgroundDrawableId != -1) {
            Log.d("SHAWN", "backgroundDrawableId = $backgroundDrawableId")
            mBackgroundBitmap = BitmapFactory.decodeResource(context.resources, backgroundDrawableId)
        }
        a.recycle()

        // 0-1
        mAnimator = ValueAnimator.ofFloat(0f, 1f)
        // A single run from 0 to 1; OvershootInterpolator makes the leaf swing slightly past flat
        // before it settles.
        mAnimator.repeatCount = 0
        mAnimator.duration = mAnimationDuration
        mAnimator.addUpdateListener(this)
        mAnimator.interpolator = OvershootInterpolator()

        mPaint.color = mBackgroundColor

        mTextPaint.textSize = mTextSize
        mTextPaint.color = mTextColor
        mTextPaint.typeface = Typeface.createFromAsset(context.getAssets(), "font/D-DIN-PRO-700-Bold.otf")

        mTextHeight = mTextPaint.fontMetrics.descent - mTextPaint.fontMetrics.ascent
        // Both texts start empty, so the first nextText call flips from a blank card.
        mCurrentTextWidth = mTextPaint.measureText(mCurrentText)
        mNextTextWidth = mTextPaint.measureText(mNextText)
    }

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                return drawable.bitmap
            }
        }

        val bitmap: Bitmap
        if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        } else {
            bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        }

        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Text equal to the pending one is ignored. Otherwise the pending text becomes the one
     * flipping away and keeps its stored width; only the new text is measured before the animation
     * starts.
     */
    fun nextText(text: String) {
        if (mNextText == text) {
            return
        }
        mCurrentText = mNextText
        // 旧的数字的宽度
        mCurrentTextWidth = mNextTextWidth

        mNextText = text
        mNextTextWidth = mTextPaint.measureText(mNextText)
        mAnimator.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val height = this.height.toFloat()
        val width = this.getWidth().toFloat()
        // 依照3D 进行旋转
        canvas.save()
        mCamera.save()
        // Moves the whole card back along the camera's z axis by half the view height; the pre and
        // post translations make this, and the leaf rotations, act about the view centre instead
        // of the top-left corner.
        mCamera.translate(0f, 0f, height / 2)
        mCamera.getMatrix(mMatrix)
        mCamera.restore()
        mMatrix.preTranslate(-width / 2, -height / 2)
        mMatrix.postTranslate(width / 2, height / 2)
        canvas.concat(mMatrix)

        // The still halves are drawn first so that the turning leaf is painted over them.
        drawTop(canvas)

        drawBottom(canvas)

        //绘制翻转的牌面
        drawFlip(canvas)
        canvas.restore()
    }

    private fun drawTop(canvas: Canvas) {
        val height = this.height.toFloat()
        val width = this.getWidth().toFloat()

        canvas.save()
        mPaint.color = mBackgroundColor
        // 上半部分 - 较终状态
        canvas.clipRect(0f, 0f, width, height / 2 - mSpace / 2f)
        // The bitmap is scaled to the full view and then clipped, so each half shows the matching
        // half of the image.
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap?.let {
                canvas.drawBitmap(
                    it, Rect(
                        0,
                        0,
                        it.getWidth(),
                        it.getHeight()
                    ), Rect(0, 0, width.toInt(), height.toInt()), mPaint
                )
            }
        } else {
            Log.d("SHAWN", "drawTop")
            canvas.drawRect(0f, 0f, width, height, mPaint)
        }

        // x centres the text and then shifts it left by mTextMarginEnd; y centres the glyph box
        // vertically, so ascent -30 and descent 8 put the baseline 11 pixels below the middle, and
        // mTextMarginTop then moves it further down.
        canvas.drawText(
            mNextText, ((width - mNextTextWidth) / 2 - mTextMarginEnd).toFloat(),
            height / 2 - (mTextPaint.fontMetrics.descent + mTextPaint.fontMetrics.ascent) / 2 + mTextMarginTop,
            mTextPaint
        )
        canvas.restore()
    }

    private fun drawBottom(canvas: Canvas) {
        val height = this.height.toFloat()
        val width = this.getWidth().toFloat()

        canvas.save()
        //mValue < 1  动画结束前
        if (mValue < 1) {
            mPaint.color = mBackgroundColor
            canvas.clipRect(0f, height / 2 + mSpace / 2f, width, height)
            if (mBackgroundBitmap != null) {
                mBackgroundBitmap?.let {
                    canvas.drawBitmap(
                        it, Rect(0, 0, it.getWidth(), it.getHeight()),
                        Rect(0, 0, width.toInt(), height.toInt()), mPaint
                    )
                }
            } else {
                canvas.drawRect(0f, 0f, width, height, mPaint)
            }
            canvas.drawText(
                mCurrentText,
                ((width - mCurrentTextWidth) / 2 - mTextMarginEnd).toFloat(),
                height / 2 - (mTextPaint.fontMetrics.descent + mTextPaint.fontMetrics.ascent)
                    / 2 + mTextMarginTop,
                mTextPaint
            )
        }
        canvas.restore()
    }

    // 绘制翻动中的牌
    private fun drawFlip(canvas: Canvas) {
        // 分两种状态绘制
        // 一 : 是 0-90时 变换视角  按旧数字绘制上部分
        // 二 : 是 90-180 时 按新数字绘制下部分
        if (mValue < 0.5f) {
            // Below 0.5 the top leaf with the old text falls from 0 to -90 degrees; from 0.5 on,
            // the bottom leaf with the new text comes down from 90 to 0, so the switch happens
            // while the leaf is edge-on.
            drawFlipTop(canvas)
        } else {
            drawFlipBottom(canvas)
        }
    }

    private fun drawFlipTop(canvas: Canvas) {
        val height = this.height.toFloat()
        val width = this.getWidth().toFloat()
        canvas.save()
        mCamera.save()
        mPaint.color = mBackgroundColor
        // mValue 0.25 gives -45 degrees.
        mCamera.rotateX(mValue * -180)
        mCamera.getMatrix(mMatrix)
        mCamera.restore()
        mMatrix.preTranslate(-width / 2, -height / 2)
        mMatrix.postTranslate(width / 2, height / 2)

        canvas.concat(mMatrix)

        //将画布裁剪成上半部分
        canvas.clipRect(0f, 0f, width, height / 2 - mSpace / 2f)

        if (mBackgroundBitmap != null) {
            mBackgroundBitmap?.let {
                canvas.drawBitmap(
                    it, Rect(0, 0, it.width, it.height),
                    Rect(0, 0, width.toInt(), height.toInt()), mPaint
                )
            }
        } else {
            canvas.drawRect(0f, 0f, width, height, mPaint)
        }

        //在画布上绘制现在要展示的数字，实现颠倒过来的效果

        canvas.drawText(
            mCurrentText, ((width - mCurrentTextWidth) / 2 - mTextMarginEnd).toFloat(),
            height / 2 - (mTextPaint.fontMetrics.descent + mTextPaint.fontMetrics.ascent) / 2 + mTextMarginTop,
            mTextPaint
        )
        canvas.restore()
    }

    private fun drawFlipBottom(canvas: Canvas) {
        val height = this.height.toFloat()
        val width = this.getWidth().toFloat()
        canvas.save()
        mCamera.save()
        mPaint.color = mBackgroundColor
        // mValue 0.75 gives 45 degrees and 1 gives 0; during the overshoot above 1 the angle turns
        // slightly negative.
        mCamera.rotateX(180 * (1 - mValue))
        mCamera.getMatrix(mMatrix)
        mCamera.restore()
        mMatrix.preTranslate(-width / 2, -height / 2)
        mMatrix.postTranslate(width / 2, height / 2)

        canvas.concat(mMatrix)
        //将画布裁剪成下半部分
        canvas.clipRect(0f, height / 2 + mSpace / 2f, width, height)
        if (mBackgroundBitmap != null) {
            mBackgroundBitmap?.let {
                canvas.drawBitmap(
                    it, Rect(0, 0, it.width, it.height),
                    Rect(0, 0, width.toInt(), height.toInt()), mPaint
                )
            }
        } else {
            canvas.drawRect(0f, 0f, width, height, mPaint)
        }

        //画出下半部分的数字

        canvas.drawText(
            mNextText,
            ((width - mNextTextWidth) / 2 - mTextMarginEnd).toFloat(), height / 2
                    - (mTextPaint.fontMetrics.descent + mTextPaint.fontMetrics.ascent) / 2 + mTextMarginTop,
            mTextPaint
        )
        canvas.restore()
    }

    override fun onAnimationUpdate(animation: ValueAnimator) {
        mValue = animation.animatedValue as Float
        // postInvalidate queues a redraw, so onDraw uses the new mValue.
        postInvalidate()
    }

    override fun onAnimationEnd() {
        super.onAnimationEnd()
    }
}
