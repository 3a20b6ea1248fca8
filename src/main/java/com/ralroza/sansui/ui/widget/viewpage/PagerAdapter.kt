/*
 * Shows a list of PagerData items as RecyclerView rows inflated from pager_list, with each item's
 * drawable, an optional card stroke and a marker for selected items. Binding each row also records
 * the selected position in selectedIndex and forwards clicks, with the row's position, to an
 * optional PagerOnClickListener.
 */
package com.ralroza.sansui.ui.widget.viewpage

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.ralroza.sansui.R

class PagerAdapter : RecyclerView.Adapter<PagerAdapter.ViewHolder> {
    var list: List<PagerData>

    var context: Context
    var pagerOnClickListener: PagerOnClickListener? = null
    /**
     * Only set while binding a row whose item is selected, so it holds the last such row bound. It
     * stays null until that happens and is not cleared when an item is later unselected.
     */
    var selectedIndex:kotlin.Int? = null
    var isShowFrame:Boolean

    public constructor(
        list: List<PagerData>,
        context: Context,
        isShowFrame: Boolean,
    ) {
        this.list = list
        this.context = context
        this.isShowFrame = isShowFrame
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.pager_list, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        var pagerData = list[position]
       if( !isShowFrame){
           // The stroke is only zeroed here and never set back, so the layout's stroke is shown
           // only while isShowFrame is true.
           holder.cardView.strokeWidth =0
       }
        holder.imageView.setImageDrawable(
            context.getResources().getDrawable(
                pagerData.imageId!!
            )
        )
        if( pagerData.isSelected){
            holder.selectedView.visibility = View.VISIBLE
            selectedIndex = position
        }else{
            holder.selectedView.visibility = View.GONE
        }
        holder.itemView.setOnClickListener {
            Log.d(TAG,"setOnClickListener")
            // The position is captured when the row is bound, not read when it is clicked.
            pagerOnClickListener?.onClick(it,position)
        }


    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView: ImageView = itemView.findViewById(R.id.iv_image)
        var selectedView: View = itemView.findViewById(R.id.tv_select)
        var cardView : MaterialCardView = itemView.findViewById(R.id.card_view)
    }

    companion object {
         const val TAG = "PagerAdapter"
    }
}
