/*
 * Adapter for picking pictures: each row decodes its image from the file path and is tinted red
 * when its adapter position is marked as chosen.
 */
package com.dalvarix.delivery.speed.ui.adapter

import android.content.Context
import android.graphics.*
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalvarix.delivery.speed.R
import com.dalvarix.delivery.speed.bean.PhotoChoosePicBean

class ChoosePicAdapter(context: Context, data: MutableList<PhotoChoosePicBean>) :
    BaseQuickAdapter<PhotoChoosePicBean, BaseViewHolder>(R.layout.item_choose_pic, data) {
    /**
     * Holds adapter positions, not items; adding a position twice, or removing one that was never
     * marked, changes nothing.
     */
    private val chosen = mutableSetOf<Int>()

    init {
        addChildClickViewIds(R.id.iv_choose_pic)
    }

    /**
     * Only updates the set; the row shows its new colour the next time it is bound.
     */
    fun setChoose(position: Int, choose: Boolean) {
        if (choose) chosen += position else chosen -= position
    }

    fun clearChoose() = chosen.clear()

    override fun convert(holder: BaseViewHolder, item: PhotoChoosePicBean) {
        holder.setImageBitmap(R.id.iv_choose_pic, BitmapFactory.decodeFile(item.url))
            .setBackgroundColor(R.id.iv_choose_pic, if (holder.layoutPosition in chosen) Color.RED else 0)
    }
}
