/*
 * Tracking-number query screen where the number can be typed, scanned with the camera, or decoded
 * from a picked image, and a list shows stored entries. Typed numbers go straight to the view
 * model's queryExpress. Scanned and decoded numbers first come back through onActivityResult under
 * request codes 1001 and 1002, then open a confirm dialog that calls queryExpress. Each state from
 * uiState either shows an error dialog or caches the result and opens ExpressDetailActivity. The
 * list is refilled from ExpressManager on every resume.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Vibrator
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.dalvarix.delivery.speed.R
import com.dalvarix.delivery.speed.bean.UIState
import com.dalvarix.delivery.speed.bean.Result
import com.dalvarix.delivery.speed.ui.acvitity.ExpressDetailActivity
import com.dalvarix.delivery.speed.ui.acvitity.ScanActivity
import com.dalvarix.delivery.speed.ui.acvitity.SelectPictureActivity
import kotlinx.android.synthetic.main.frag_main.*

class ExpressQueryFragment : BaseFragment<ExpressViewModel>() {

    // Stays null until initViews creates it, so loadSignedExpress does nothing before then because
    // it uses a safe call.
    var adapter: ExpressAdapter? = null

    // Scoped to this fragment through ViewModelProvider, so the same ExpressViewModel is returned
    // across configuration changes.
    override fun createViewModel(): ExpressViewModel {
        return ViewModelProvider(this).get(ExpressViewModel::class.java)
    }

    override fun getLayoutRes(): Int = R.layout.frag_main

    override fun observeState() {
        // Every emitted state is routed to handleStateChange, which is the only place query
        // results leave the view model.
        viewModel!!.uiState.observe(this) { state ->
            handleStateChange(state)
        }
    }

    override fun initViews() {
        // 设置状态栏
        StatusBarHelper.adjustTopPadding(requireActivity(), ll_top)
        
        // 初始化点击事件
        initClickListeners()

        // 初始化列表
        rcv_fastmail
            .addItemDecoration(SpaceItemDecoration(DensityUtil.dp2px(8f)))
        
        rcv_fastmail
            .layoutManager = LinearLayoutManager(requireActivity())
        
        adapter = ExpressAdapter()
        
        rcv_fastmail.adapter = adapter
        
        // Shown by the adapter whenever the filtered list is empty.
        adapter!!.setEmptyView(R.layout.empty_view)
        // A row tap sends needReq false. A tap on a child view of the row goes to
        // openDetailAndRequest, which sends needReq true.
        adapter?.setOnItemClickListener { adapter, view, position ->
            openDetail(adapter, view, position)
        }
        adapter?.setOnItemChildClickListener { adapter, view, position ->
            openDetailAndRequest(adapter, view, position)
        }

    }

    private fun initClickListeners() {
        // 查询按钮
        ViewClickHelper.setClickListener(tv_query) {
            // Only an empty field is rejected; a whitespace-only number still reaches
            // queryExpress.
            if (edt_fastmail_number.text.toString().isEmpty()) {
                ToastUtils.showShort("请输入快递单号")
                return@setClickListener
            }
            viewModel!!.queryExpress(edt_fastmail_number.text.toString())
        }

        // 扫描按钮
        ViewClickHelper.setClickListener(iv_xcsmmd) {
            // ScanActivity starts only inside the grant callback. Its result comes back under
            // request code 1001.
            PermissionHelper.requestPermission(
                requireActivity(),
                1,
                PermissionHelper.getScanPermissions()
            ) {
                val intent = Intent(requireActivity(), ScanActivity::class.java)
                startActivityForResult(intent, 1001)
            }
        }

        // 选择图片按钮
        ViewClickHelper.setClickListener(iv_sbtptxm) {
            // No explicit permission list is passed here, unlike the scan button. The picture
            // result returns under 1002.
            PermissionHelper.requestPermission(
                requireActivity(),
                2
            ) {
                val intent = Intent(requireActivity(), SelectPictureActivity::class.java)
                startActivityForResult(intent, 1002)
            }
        }
        
        // 备案按钮
        ll_beian.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        ViewClickHelper.setClickListener(ll_beian) {
            BrowserHelper.openUrl(requireContext(), "https://beian.miit.gov.cn/#/Integrated/recordQuery", "备案")
        }
    }

    private fun handleStateChange(state: UIState) {
        // An error wins over data: when onError is set, any data in the same state is ignored.
        if (state.onError) {
            ErrorDialog(requireActivity()).show()
        } else if (state.data != null) {
            // 缓存结果
            ExpressManager.cacheResult(state.data!!.result!!)
            
            // 跳转到详情页面
            startActivity(
                Intent(requireActivity(), ExpressDetailActivity::class.java)
                    .putExtra("number", state.data!!.result!!.number)
                    .putExtra("needReq", false)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the list each time the fragment resumes, so entries cached by a query appear
        // after returning from the detail screen.
        loadSignedExpress()
    }

    private fun openDetail(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // The cast assumes every adapter item is a Result.
        val item = adapter.getItem(position) as Result
        startActivity(
            Intent(requireActivity(), ExpressDetailActivity::class.java)
                .putExtra("number", item.number)
                .putExtra("needReq", false)
        )
    }

    private fun openDetailAndRequest(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item = adapter.getItem(position) as Result
        startActivity(
            Intent(requireActivity(), ExpressDetailActivity::class.java)
                .putExtra("number", item.number)
                .putExtra("needReq", true)
        )
    }

    fun loadSignedExpress() {
        adapter?.setList(
            ExpressManager.getSignedExpressList().filter {
                // Keeps only entries whose deliverystatus equals 2, so other stored entries never
                // reach the list.
                it.deliverystatus == 2
            }
        )
    }

    // recognised is false when nothing was decoded, so the dialog opens with an empty number for
    // manual entry.
    private fun showQueryDialog(number: String, recognised: Boolean = true) {
        InputDialog(requireActivity(), number, recognised).apply {
            // The confirmed number, possibly edited by the user, goes through the same
            // queryExpress path as a typed one.
            setOnConfirmListener { newNumber ->
                viewModel!!.queryExpress(newNumber)
            }
        }.show()
    }

    private fun vibrateDevice() {
        val vibrator = requireActivity()
            .getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrates for 200 ms once image decoding finishes, whether or not a code was found.
        vibrator.vibrate(200)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // Results with any other request code, or not RESULT_OK, are ignored, and a null data
        // intent is skipped by the safe apply.
        when {
            requestCode == 1001 && resultCode == Activity.RESULT_OK -> {
                data?.apply {
                    // ScanActivity returns its text under the "scanResult" extra.
                    val scanResult = getStringExtra("scanResult").toString()
                    if (scanResult.isNotEmpty()) {
                        showQueryDialog(scanResult)
                    } else {
                        showQueryDialog("", false)
                    }
                }
            }
            requestCode == 1002 && resultCode == Activity.RESULT_OK -> {
                data?.apply {
                    // The picked image's location arrives under "imageUri". A null or empty decode
                    // falls through to manual entry.
                    val scanResult = BarcodeDecoder.decodeFile(getStringExtra("imageUri").toString())
                    vibrateDevice()
                    if (!scanResult.isNullOrEmpty()) {
                        showQueryDialog(scanResult)
                    } else {
                        showQueryDialog("", false)
                    }
                }
            }
        }
    }
}
