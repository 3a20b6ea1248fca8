/*
 * Callback receiving the adapter position of a tapped theme item.
 */
package com.ralroza.sansui.ui.widget

interface OnThemeItemClickListener {
    /**
     * 点击的下标
     */
    fun onItemClick(index: Int): Boolean
}
