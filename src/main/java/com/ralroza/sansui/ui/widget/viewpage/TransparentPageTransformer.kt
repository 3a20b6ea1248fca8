package com.ralroza.sansui.ui.widget.viewpage

import android.view.View
import androidx.viewpager2.widget.ViewPager2

class TransparentPageTransformer : ViewPager2.PageTransformer {
    private val MIN_SCALE = 0.8f
    /**
     * Alpha floors at MIN_SCALE: position 0.1 gives 0.9, and from 0.2 outward every page stays at
     * 0.8.
     */
    override fun transformPage(page: View, position: Float) {
        val scale = Math.max(MIN_SCALE, 1 - Math.abs(position))
        if (position < -1) { //左边完全404
            page.alpha = MIN_SCALE
        } else if (position <= 0) { //左边404到中间
            page.alpha = scale
        } else if (position <= 1) { // 中间到右边
            page.alpha = scale
        } else { //右边完全404
            page.alpha = MIN_SCALE
        }
    }
}
