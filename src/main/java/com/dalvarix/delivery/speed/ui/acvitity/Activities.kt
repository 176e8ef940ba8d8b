/*
 * MainActivity hosts the query fragment and passes permission results on to PermissionHelper.
 * ExpressDetailActivity shows one parcel, either fetched through ExpressViewModel or read from the
 * ExpressManager cache. ScanActivity reads a barcode from camera preview frames and hands it back
 * as its activity result.
 */
package com.dalvarix.delivery.speed.ui.acvitity

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.*
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.dalvarix.delivery.speed.R
import com.dalvarix.delivery.speed.bean.Result
import com.dalvarix.delivery.speed.common.base.BaseVMActivity
import com.google.zxing.PlanarYUVLuminanceSource
import kotlinx.android.synthetic.main.activity_express_detail.*
import unnamed.*

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on first creation; after recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(android.R.id.content, ExpressQueryFragment()).commit()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionHelper runs the callback stored for this request code only when every
        // permission was granted.
        PermissionHelper.onRequestPermissionsResult(requestCode, grantResults)
    }
}

class ExpressDetailActivity : BaseVMActivity<ExpressViewModel>() {
    override fun getLayoutId() = R.layout.activity_express_detail

    override fun initViewModel() = ViewModelProvider(this).get(ExpressViewModel::class.java)

    /**
     * A successful result is cached under its number before it is shown; an error state opens
     * ErrorDialog, and a state with no result shows nothing.
     */
    override fun initView() = viewModel!!.uiState.observe(this) { state ->
        if (state.onError) ErrorDialog(this).show()
        else state.data?.result?.let { ExpressManager.cacheResult(it); show(it) }
    }

    override fun initData() {
        val number = intent.getStringExtra("number")
        // With needReq the number is fetched, and a missing extra becomes an empty query;
        // otherwise the cached entry with the same number is shown, and no match leaves the view
        // empty.
        if (intent.getBooleanExtra("needReq", false)) viewModel!!.queryExpress(number.orEmpty())
        else ExpressManager.getSignedExpressList().find { it.number == number }?.let(::show)
    }

    private fun show(result: Result) {
        // The header is followed by a blank line and then one trace line each: number SF1001,
        // status 2 and list [a, b] give the header, a blank line, then a and b on their own lines.
        // A null list leaves only the header.
        tv_detail.text = result.list.orEmpty().joinToString("\n", "${result.number}  ${result.statusText}\n\n")
    }
}

class ScanActivity : Activity(), SurfaceHolder.Callback {
    var camera: Camera? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SurfaceView(this).apply { holder.addCallback(this@ScanActivity) })
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera = Camera.open().apply {
            setPreviewDisplay(holder)
            val (w, h) = parameters.previewSize.run { width to height }
            // The source reads the leading w*h bytes of each frame as luminance; a frame with no
            // readable barcode gives null and is skipped.
            setPreviewCallback { data, camera ->
                BarcodeDecoder.decode(PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false))?.let {
                    // Cleared before finishing so that later frames are not decoded and cannot set
                    // a second result.
                    camera.setPreviewCallback(null)
                    setResult(RESULT_OK, Intent().putExtra("scanResult", it))
                    finish()
                }
            }
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.release()
    }
}
