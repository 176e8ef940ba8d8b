/*
 * Shows pictures from PictureModel in a four-column grid, lets the user select exactly one, and
 * returns its URL to the caller. initData collects the view model's selectPicState, toggling a
 * loading dialog and, whenever data arrives, building a new ChoosePicAdapter and wiring its span
 * lookup and click handler. Selection lives in three places that change together: choosePicture,
 * chooseOnePicUrlList and the adapter's own chosen flags. The confirm button reads
 * chooseOnePicUrlList and finishes with RESULT_OK, while the close button finishes without setting
 * a result.
 */
package com.dalvarix.delivery.speed.ui.acvitity

import android.app.Activity
import android.content.Intent

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.ToastUtils
import com.dalvarix.delivery.speed.R
import com.dalvarix.delivery.speed.bean.PhotoChoosePicBean
import com.dalvarix.delivery.speed.common.base.BaseVMActivity
import com.dalvarix.delivery.speed.dialog.LodingDialog
import com.dalvarix.delivery.speed.ui.acvitity.vm.PictureModel
import com.dalvarix.delivery.speed.ui.adapter.ChoosePicAdapter

import kotlinx.android.synthetic.main.activity_choose_picture.*
import kotlinx.coroutines.launch

import unnamed.StatusBarHelper
import unnamed.ViewClickHelper

class SelectPictureActivity : BaseVMActivity<PictureModel>() {

    var lodingDialog: LodingDialog? = null
    var choosePicAdapter: ChoosePicAdapter? = null

    /**
     * Maps the selected adapter position to true; it holds at most one entry because every tap
     * clears it first.
     */
    var choosePicture = mutableMapOf<Int, Boolean>()
    val chooseOnePicUrlList = mutableListOf<String>()

    override fun getLayoutId(): Int = R.layout.activity_choose_picture

    override fun initView() {
        StatusBarHelper.adaptStatusBar(this, rl)

        initLisenter()

        val layoutManager = GridLayoutManager(this, 4).apply {
            orientation = RecyclerView.VERTICAL
        }
        rv.layoutManager = layoutManager
        // With no item animator, notifyItemChanged and notifyDataSetChanged redraw the selection
        // marks without change animations.
        rv.itemAnimator = null

    }

    override fun initData() {
        lodingDialog = LodingDialog(this)

        lifecycleScope.launch {
            viewModel!!.selectPicState.collect { state ->
                if (state.isLoading) {
                    lodingDialog!!.show()
                } else {
                    lodingDialog!!.dismiss()
                }
                // Each non-null data emission replaces the adapter, and initAdapter must run
                // afterwards because it dereferences the new choosePicAdapter.
                state.data?.let { data ->
                    choosePicAdapter = ChoosePicAdapter(this@SelectPictureActivity, data)
                    rv.adapter = choosePicAdapter
                    initAdapter()
                }
            }
        }
    }

    override fun initViewModel(): PictureModel =
        ViewModelProvider(this).get(PictureModel::class.java)

    private fun initLisenter() {
        iv_close.setOnClickListener {
            finish()
        }

        ViewClickHelper.setOnViewClick(tv_sure, object : ViewClickHelper.OnViewClickListener {
            override fun onViewClick() {
                tosure()
            }
        })
    }

    private fun tosure() {
        if (chooseOnePicUrlList.isNotEmpty()) {
            val resultIntent = Intent().apply {
                // Only index 0 is read, since the list never holds more than one URL.
                putExtra("imageUri", chooseOnePicUrlList[0])
            }
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else {
            ToastUtils.showShort("未选择照片")
        }
    }

    private fun initAdapter() {
        // Position 2 spans three of the four columns; every other position, for example 0 or 5,
        // spans one.
        choosePicAdapter!!.setGridSpanSizeLookup { gridLayoutManager, position, viewType ->
            when (position) {
                1 -> {
                    1
                }
                2 -> {
                    3
                }
                else -> 1
            }
        }
        // single choice: tapping the chosen picture clears it, tapping another replaces it
        choosePicAdapter!!.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.data[position] as PhotoChoosePicBean
            when (view.id) {
                R.id.iv_choose_pic -> {
                    // When the already selected position is tapped again, only that row changes,
                    // so a single-item refresh is enough.
                    if (choosePicture.containsKey(position)) {
                        choosePicture.clear()
                        choosePicAdapter!!.clearChoose()
                        chooseOnePicUrlList.clear()
                        adapter.notifyItemChanged(position)
                    } else {
                        choosePicture.clear()
                        choosePicAdapter!!.clearChoose()
                        chooseOnePicUrlList.clear()
                        choosePicture[position] = true
                        // The !! throws if the tapped item has a null url.
                        chooseOnePicUrlList.add(item.url!!)
                        choosePicAdapter!!.setChoose(position, true)
                        // A full refresh is needed because the previously selected row, whose
                        // position is not kept after the clear, must also redraw as unselected.
                        adapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

}
