package com.ralroza.sansui.ui.widget.viewpage

import android.view.View
import androidx.viewpager2.widget.ViewPager2

class TransparentPageTransformer : ViewPager2.PageTransformer {
    private val MIN_ALPHA = 0.8f
    /**
     * Alpha floors at MIN_ALPHA: position 0.1 gives 0.9, and from 0.2 outward every page stays at
     * 0.8.
     */
    override fun transformPage(page: View, position: Float) {
        val alpha = Math.max(MIN_ALPHA, 1 - Math.abs(position))
        if (position < -1) { //左边完全404
            page.alpha = MIN_ALPHA
        } else if (position <= 0) { //左边404到中间
            page.alpha = alpha
        } else if (position <= 1) { // 中间到右边
            page.alpha = alpha
        } else { //右边完全404
            page.alpha = MIN_ALPHA
        }
    }
}
