/*
 * Receives the clicked row view and its adapter position.
 */
package com.ralroza.sansui.ui.widget.viewpage

import android.view.View

interface PagerOnClickListener {
    public fun onClick(view: View, position: Int)
}
