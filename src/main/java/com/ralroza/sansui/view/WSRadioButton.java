/*
 * A RadioButton whose compound drawables are drawn at a fixed size taken from the drawableWidth
 * and drawableHeight attributes rather than at their intrinsic size. init reads those sizes and
 * the four android:drawable* attributes, then hands the drawables to the overridden
 * setCompoundDrawablesWithIntrinsicBounds. That method gives every non-null drawable the same
 * bounds box and installs it with setCompoundDrawables. Later calls to that method from code get
 * the same sizing.
 */
package com.ralroza.sansui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.ralroza.sansui.R;

/**
 * WSRadioButton
 * 封装自定义的RadioButton，重新写setCompoundDrawablesWithIntrinsicBounds方法
 * 使其能够设置compound Drawable 的大小
 */
public class WSRadioButton extends RadioButton {
    /**
     * Pixel sizes shared by all four sides. They stay 0 when the attribute is absent, which gives
     * a drawable empty 0x0 bounds.
     */
    private int mDrawableWidth = 0;
    private int mDrawableHeight = 0;

    public WSRadioButton(Context context) {
        super(context);
        init(null, 0);
    }

    public WSRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WSRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // defStyle is passed as the default style attribute, so theme or style values fill in
        // anything the XML omits. The array must be recycled, as is done after the loop.
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, R.styleable.WSRadioButton, defStyle, 0);
        Drawable left = null;
        Drawable top = null;
        Drawable right = null;
        Drawable bottom = null;
        // indices into the WSRadioButton styleable
        for (int i = 0, n = attributes.getIndexCount(); i < n; i++) {
            // Attributes arrive in any order, which is fine because bounds are applied only after
            // the loop.
            int attr = attributes.getIndex(i);
            // getDimensionPixelSize converts units. For example, 24dp on a density-2 screen yields
            // 48.
            if (attr == R.styleable.WSRadioButton_drawableWidth) {
                mDrawableWidth = attributes.getDimensionPixelSize(attr, 0);
            } else if (attr == R.styleable.WSRadioButton_drawableHeight) {
                mDrawableHeight = attributes.getDimensionPixelSize(attr, 0);
            } else if (attr == R.styleable.WSRadioButton_android_drawableLeft) {
                left = attributes.getDrawable(attr);
            } else if (attr == R.styleable.WSRadioButton_android_drawableRight) {
                right = attributes.getDrawable(attr);
            } else if (attr == R.styleable.WSRadioButton_android_drawableTop) {
                top = attributes.getDrawable(attr);
            } else if (attr == R.styleable.WSRadioButton_android_drawableBottom) {
                bottom = attributes.getDrawable(attr);
            }
        }
        attributes.recycle();
        // Called only after the loop, so the width and height are known before any bounds are set.
        setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Each side receives the box 0,0,mDrawableWidth,mDrawableHeight. Null sides are skipped
        // and stay empty.
        if (right != null) {
            right.setBounds(0, 0, mDrawableWidth, mDrawableHeight);
        }
        if (bottom != null) {
            bottom.setBounds(0, 0, mDrawableWidth, mDrawableHeight);
        }
        if (left != null) {
            left.setBounds(0, 0, mDrawableWidth, mDrawableHeight);
        }
        if (top != null) {
            top.setBounds(0, 0, mDrawableWidth, mDrawableHeight);
        }
        // setCompoundDrawables keeps the bounds set above. The superclass version would reset them
        // to each drawable's intrinsic size.
        setCompoundDrawables(left, top, right, bottom);
    }
}
