/*
 * Shared helpers: a fragment base, dialogs, view and intent utilities, permission handling, the
 * query view model, the result cache, the list adapter and barcode decoding. ExpressViewModel
 * fetches on a worker thread and posts a UIState. ExpressManager keeps results in a preferences
 * store keyed by number. PermissionHelper holds each callback until MainActivity passes the
 * matching result back to it.
 */
package unnamed

import android.Manifest.permission.*
import android.app.*
import android.content.*
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.*
import android.net.Uri
import android.os.*
import android.view.*
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.*
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.*
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dalvarix.delivery.speed.R
import com.dalvarix.delivery.speed.bean.*
import com.dalvarix.delivery.speed.bean.Result
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import java.net.*
import kotlin.concurrent.thread

abstract class BaseFragment<VM : ViewModel> : Fragment() {
    var viewModel: VM? = null

    abstract fun createViewModel(): VM
    abstract fun getLayoutRes(): Int
    abstract fun observeState()
    abstract fun initViews()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(getLayoutRes(), container, false)

    /**
     * The view model is created before initViews and observeState, so both of them can use it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = createViewModel()
        initViews()
        observeState()
    }
}

class ErrorDialog(activity: Activity) : AlertDialog(activity) {
    init {
        setMessage("查询失败")
    }
}

class InputDialog(activity: Activity, number: String, recognised: Boolean) : AlertDialog(activity) {
    private val input = EditText(activity).apply { setText(number) }

    init {
        setTitle(if (recognised) "识别到单号" else "请输入单号")
        setView(input)
    }

    /**
     * The listener gets the text in the field at the moment the button is pressed, which may
     * differ from the number the dialog opened with.
     */
    fun setOnConfirmListener(listener: (String) -> Unit) = setButton(BUTTON_POSITIVE, "查询") { _, _ -> listener(input.text.toString()) }
}

object StatusBarHelper {
    fun adaptStatusBar(activity: Activity, view: View) = adjustTopPadding(activity, view)

    /**
     * Adds the status bar height to the existing top padding, so calling this twice on one view
     * pads it twice.
     */
    fun adjustTopPadding(activity: Activity, view: View) =
        view.setPadding(view.paddingLeft, view.paddingTop + BarUtils.getStatusBarHeight(), view.paddingRight, view.paddingBottom)
}

object ViewClickHelper {
    interface OnViewClickListener {
        fun onViewClick()
    }

    fun setClickListener(view: View, action: () -> Unit) = view.setOnClickListener { action() }

    fun setOnViewClick(view: View, listener: OnViewClickListener) = setClickListener(view, listener::onViewClick)
}

object BrowserHelper {
    fun openUrl(context: Context, url: String, title: String) =
        context.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse(url)), title))
}

object DensityUtil {
    fun dp2px(dp: Float) = SizeUtils.dp2px(dp)
}

object PermissionHelper {
    /**
     * A second request with the same code replaces the earlier callback.
     */
    private val pending = mutableMapOf<Int, () -> Unit>()

    fun getScanPermissions() = arrayOf(CAMERA)

    /**
     * By default asks for image reading: READ_MEDIA_IMAGES from API 33, READ_EXTERNAL_STORAGE
     * below that.
     */
    fun requestPermission(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String> = arrayOf(if (Build.VERSION.SDK_INT >= 33) READ_MEDIA_IMAGES else READ_EXTERNAL_STORAGE),
        onGranted: () -> Unit
    ) {
        // When every permission is already held, the callback runs at once and nothing is stored
        // or requested.
        if (permissions.all { activity.checkSelfPermission(it) == PERMISSION_GRANTED }) return onGranted()
        pending[requestCode] = onGranted
        activity.requestPermissions(permissions, requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        // The entry is removed whatever the outcome, so a denied or cancelled request (empty
        // grantResults) drops its callback without running it.
        val onGranted = pending.remove(requestCode)
        if (grantResults.isNotEmpty() && grantResults.all { it == PERMISSION_GRANTED }) onGranted?.invoke()
    }
}

class ExpressViewModel(app: Application) : AndroidViewModel(app) {
    val uiState = MutableLiveData<UIState>()

    fun queryExpress(number: String) {
        // The number is URL-encoded and appended to the api prefix; for example "SF 1001" becomes
        // "SF+1001".
        val url = getApplication<Application>().getString(R.string.express_api) + URLEncoder.encode(number, "UTF-8")
        thread {
            val data = runCatching { GsonUtils.fromJson(URL(url).readText(), ExpressData::class.java) }.getOrNull()
            // A network or parse failure, or a response with no result, posts an error state;
            // postValue is used because this runs off the main thread.
            uiState.postValue(if (data?.result != null) UIState(data = data) else UIState(onError = true))
        }
    }
}

object ExpressManager {
    private val cache get() = SPUtils.getInstance("express")

    /**
     * Stored as JSON under the parcel number, so caching the same number again overwrites the
     * earlier entry.
     */
    fun cacheResult(result: Result) = cache.put(result.number, GsonUtils.toJson(result))

    /**
     * Decodes every stored entry whatever its status; the values are expected to be the strings
     * written by cacheResult.
     */
    fun getSignedExpressList() = cache.all.values.map { GsonUtils.fromJson(it as String, Result::class.java) }
}

class ExpressAdapter : BaseQuickAdapter<Result, BaseViewHolder>(R.layout.item_express) {
    init {
        addChildClickViewIds(R.id.tv_refresh)
    }

    override fun convert(holder: BaseViewHolder, item: Result) {
        holder.setText(R.id.tv_number, "${item.number}  ${item.statusText}")
    }
}

class SpaceItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) = outRect.set(0, 0, 0, space)
}

object BarcodeDecoder {
    fun decodeFile(path: String) = BitmapFactory.decodeFile(path)?.run {
        // Copies ARGB pixels row by row, with a stride equal to the width; a file that
        // BitmapFactory cannot decode makes the whole call return null.
        val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
        decode(RGBLuminanceSource(width, height, pixels))
    }

    /**
     * Any exception, including no barcode being found, becomes null, so callers only need to test
     * for null.
     */
    fun decode(source: LuminanceSource) = runCatching { MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text }.getOrNull()
}
