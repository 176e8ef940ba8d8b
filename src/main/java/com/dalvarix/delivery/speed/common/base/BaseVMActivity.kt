/*
 * Sets the layout first, then creates the view model, then runs initView and initData in that
 * order, so both of those can rely on viewModel already being set.
 */
package com.dalvarix.delivery.speed.common.base

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel

abstract class BaseVMActivity<VM : ViewModel> : FragmentActivity() {
    var viewModel: VM? = null

    abstract fun getLayoutId(): Int
    abstract fun initView()
    abstract fun initData()
    abstract fun initViewModel(): VM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        viewModel = initViewModel()
        initView()
        initData()
    }
}
