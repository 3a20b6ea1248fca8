/*
 * Binds each CustomTheme to an item view: Glide loads its imgUrl, isWaitDelete shows the delete
 * button, and the item at curSelectIndex gets a 1dp card border. Each ViewHolder passes taps, long
 * presses and delete taps, with its adapter position, to adapter lambdas. Those lambdas check the
 * position against curSelectIndex before calling the public listeners. selectIndexView and
 * deleteIndexView keep curSelectIndex and the rebinding in step after the caller changes the
 * selection or the data.
 */
package com.ralroza.sansui.ui.widget

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.ralroza.sansui.R
import com.ralroza.sansui.ui.activty.MainActivity
import com.ralroza.sansui.ui.widget.Toast.Toasty
import com.ralroza.sansui.utils.ToolAll

class AdapterThemeImg(
    var list: ArrayList<CustomTheme>,
    val context: Context
) : RecyclerView.Adapter<AdapterThemeImg.ViewHolder>() {

    /**
     * testCustomTheme holds eight default-constructed themes, all sharing CustomTheme's default
     * imgUrl.
     */
    companion object {
        const val TAG = "AdapterThemeImg"

        // 设置一个进行展示的列表
        var testCustomTheme: ArrayList<CustomTheme> = arrayListOf(
            CustomTheme(),
            CustomTheme(),
            CustomTheme(),
            CustomTheme(),
            CustomTheme(),
            CustomTheme(),
            CustomTheme(),
            CustomTheme(),
        )
    }

    // 当前选中图片的下标
    var curSelectIndex : Int? = null

    // 点击事件设置
    var onItemClickListener: OnThemeItemClickListener? = null
    /**
     * Taps on the item already at curSelectIndex are ignored, so only a change of selection
     * reaches onItemClickListener.
     */
    private val onMyItemClickListener = MainActivity.OnItemClickListener { position ->
        if (curSelectIndex == null || curSelectIndex != position) {
            if (onItemClickListener != null) {
                onItemClickListener!!.onItemClick(position)
            }
        }
    }

    // 长按事件设置
    private var onItemLongClickListener: OnThemeItemClickListener? = null
    /**
     * Toggles the item's isWaitDelete flag and rebinds that position, so onBindViewHolder shows or
     * hides its delete button; a second long press hides it again.
     */
    private val onMyItemLongClickListener = MainActivity.OnItemClickListener { position ->
        if (onItemLongClickListener != null) {
            onItemLongClickListener!!.onItemClick(position)
        }
        list[position].isWaitDelete = !list[position].isWaitDelete
        notifyItemChanged(position)
        Log.i(TAG, "刷新了")
    }

    // 点击删除按钮的处理
    var onItemDeleteClickListener: OnThemeItemClickListener? = null
    /**
     * The theme at curSelectIndex cannot be deleted: its delete tap only shows a toast, while any
     * other position goes to onItemDeleteClickListener.
     */
    private val onMyItemDeleteClickListener = MainActivity.OnItemClickListener { position ->
        if (curSelectIndex == null || curSelectIndex != position) {
            if (onItemDeleteClickListener != null) {
                onItemDeleteClickListener!!.onItemClick(position)
            }
        } else {
            Toasty.normal(context, "不可删除正在使用的主题").show()
        }
    }

    // 设置新的列表更新视图，清空进行展示的主题下标处理
    fun setListThemeImg(list: ArrayList<CustomTheme>) {
        // Swaps the backing list and clears the selection; nothing is notified here, so the view
        // refreshes only on a later notify call.
        this.list = list
        curSelectIndex = null
    }

    // 点击选中的图片的下标
    fun selectIndexView(index: Int) {
        // Rebinds the old selection first so its border is cleared, then the new one; e.g. moving
        // from 2 to 5 rebinds positions 2 and 5.
        if (curSelectIndex != null) {
            notifyItemChanged(curSelectIndex!!)
        }
        curSelectIndex = index
        notifyItemChanged(index)
    }

    // 删除指定位置，建议使用这种删除，比直接进行数据更新效率高点
    fun deleteIndexView(index: Int) {
        // Expects the item to be gone from list already. A selection after the removed index
        // shifts down one, e.g. selected 4, delete 1 gives 3; a selection before it is unchanged.
        curSelectIndex?.let { selectIndex ->
            if (selectIndex > index) {
                curSelectIndex = selectIndex - 1
            }
        }
        notifyItemRemoved(index)
        // Rebinds from index to the end of the shortened list, e.g. 5 items left and index 2
        // rebinds 2 to 4, so shifted items redraw their border and delete button.
        notifyItemRangeChanged(index, list.size-index)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var onClickListener: MainActivity.OnItemClickListener? = null
        var onDeleteClickListener: MainActivity.OnItemClickListener? = null
        var onLongClickListener: MainActivity.OnItemClickListener? = null
        var imageView: ImageView = itemView.findViewById(R.id.v_img)
        var deleteView: View = itemView.findViewById(R.id.v_delete)
        var cardView: MaterialCardView = itemView.findViewById(R.id.card_view_img)

        init {
            itemView.setOnClickListener { // 处理点击事件
                // adapterPosition is NO_POSITION while the item is being removed or not yet laid
                // out, so such taps are dropped.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onClickListener?.onItemClick(position)
                }
            }
            itemView.setOnLongClickListener { // 处理长按事件
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onLongClickListener?.onItemClick(position)
                }
                // Returning true consumes the long press so it is not also delivered as a normal
                // click.
                true
            }

            deleteView.setOnClickListener { // 处理删除按钮事件
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onDeleteClickListener?.onItemClick(position)
                }
            }
        }
    }

    //创建ViewHolder
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_theme, parent, false)
        val holder = ViewHolder(view)
        holder.onClickListener = onMyItemClickListener
        holder.onDeleteClickListener = onMyItemDeleteClickListener
        holder.onLongClickListener = onMyItemLongClickListener
        return holder
    }

    //获取数据的数量
    override fun getItemCount(): Int {
        return list.size
    }

    //绑定ViewHolder
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // 设置删除按钮是否显示
        holder.deleteView.visibility = if (list[position].isWaitDelete) View.VISIBLE else View.GONE

        // 设置图片
        Glide.with(holder.itemView.context)
            .load(list[position].imgUrl)
            .into(holder.imageView)

        // 如果是选中的要设置边框让他醒目一点
        holder.cardView.strokeWidth = if (curSelectIndex != null && position == curSelectIndex)
            // Holders are recycled, so every unselected position must reset the border to 0, not
            // only the selected one set it.
            ToolAll.dp2px(holder.itemView.context, 1f) else 0
    }

}
