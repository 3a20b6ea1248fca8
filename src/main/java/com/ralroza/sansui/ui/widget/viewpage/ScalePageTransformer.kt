/*
 * Scales each ViewPager2 page from full size at the centre down to 0.9.
 */
package com.ralroza.sansui.ui.widget.viewpage

import android.view.View
import androidx.viewpager2.widget.ViewPager2

class ScalePageTransformer : ViewPager2.PageTransformer {
    private val MIN_SCALE = 0.9f
    override fun transformPage(page: View, position: Float) {
        // The floor applies once |position| reaches 0.1. For example, 0.05 gives 0.95, while 0.1
        // and anything farther out give 0.9. The outer branches therefore set the same value this
        // line computes.
        val scale = Math.max(MIN_SCALE, 1 - Math.abs(position))
        if (position < -1) { //左边完全404
            page.scaleX = MIN_SCALE
            page.scaleY = MIN_SCALE
        } else if (position <= 0) { //左边404到中间
            page.scaleX = scale
            page.scaleY = scale
        } else if (position <= 1) { // 中间到右边
            page.scaleX = scale
            page.scaleY = scale
        } else { //右边完全404
            page.scaleX = MIN_SCALE
            page.scaleY = MIN_SCALE
        }
    }
}
