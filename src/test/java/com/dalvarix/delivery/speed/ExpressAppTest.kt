/*
 * Robolectric tests that drive the screens: typing or scanning a number, reading a barcode from a
 * file, opening cached parcels, refreshing a detail and following the record link. One CODE_128
 * image of SF1001 is built once and feeds both the camera test and the file test.
 */
package com.dalvarix.delivery.speed

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.*
import android.widget.TextView
import com.dalvarix.delivery.speed.bean.Result
import com.dalvarix.delivery.speed.ui.acvitity.*
import com.google.zxing.*
import kotlinx.android.synthetic.main.frag_main.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import unnamed.*
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class ExpressAppTest {
    /**
     * Bars become opaque black (-0x1000000) and spaces opaque white (-1), laid out row by row:
     * index i maps to x = i % 640 and y = i / 640.
     */
    private val pixels = MultiFormatWriter().encode("SF1001", BarcodeFormat.CODE_128, 640, 480)
        .let { code -> IntArray(640 * 480) { if (code[it % 640, it / 640]) -0x1000000 else -1 } }

    /**
     * Tries up to 201 times, idling the main looper and sleeping 25 ms after each failed check,
     * which is about five seconds in all; it returns whether any check passed.
     */
    private fun waitUntil(check: () -> Boolean) = (0..200).any { check() || shadowOf(Looper.getMainLooper()).idle().let { Thread.sleep(25); false } }

    private fun main() = Robolectric.setupActivity(MainActivity::class.java)

    /**
     * nextStartedActivity removes the intent it returns, so the next call waits for a newer
     * launch.
     */
    private fun opened(activity: MainActivity) = waitUntil { shadowOf(activity).peekNextStartedActivity() != null }.let { shadowOf(activity).nextStartedActivity }

    private fun detail(needReq: Boolean) = Intent(RuntimeEnvironment.getApplication(), ExpressDetailActivity::class.java)
        .putExtra("number", "SF1001").putExtra("needReq", needReq)

    @Test
    fun typedNumberOpensItsDetail() =
        assertEquals(detail(false).toUri(0), opened(main().apply { edt_fastmail_number.setText("SF1001"); tv_query.performClick() }).toUri(0))

    @Test
    fun scanReturnsTheBarcode() {
        val scan = Robolectric.setupActivity(ScanActivity::class.java).apply { surfaceCreated(SurfaceView(this).holder) }
        // As bytes, black pixels become 0 and white ones -1 (255), forming the 640x480 luminance
        // plane; the rest of the NV21-sized frame (640*720 = 640*480*3/2) is filled with 128.
        shadowOf(scan.camera).invokePreviewCallback(ByteArray(640 * 720) { pixels.getOrElse(it) { 128 }.toByte() })
        assertEquals("SF1001", shadowOf(scan).resultIntent.getStringExtra("scanResult"))
    }

    @Test
    fun pictureBarcodeIsRead() {
        Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, FileOutputStream("target/code.png"))
        assertEquals("SF1001", BarcodeDecoder.decodeFile("target/code.png"))
    }

    @Test
    fun startListsSignedParcelsThatOpenTheirDetail() {
        ExpressManager.cacheResult(Result("SF1001", 2, null))
        ExpressManager.cacheResult(Result("YT2002", 1, null))
        val activity = main()
        // Two parcels are cached, but the test expects a single row, the one with status 2.
        waitUntil { activity.rcv_fastmail.childCount == 1 }
        val item = activity.rcv_fastmail.getChildAt(0).apply { performClick() }
        assertEquals(detail(false).toUri(0), opened(activity).toUri(0))
        // The refresh button on that row must open the detail with needReq set.
        item.findViewById<View>(R.id.tv_refresh)!!.performClick()
        assertEquals(detail(true).toUri(0), opened(activity).toUri(0))
    }

    @Test
    fun detailQueriesAgainAndShowsFreshParcel() {
        val detail = Robolectric.buildActivity(ExpressDetailActivity::class.java, detail(true)).setup().get()
        assertTrue(waitUntil { detail.findViewById<TextView>(R.id.tv_detail)!!.text.contains("已签收\n\n2026-12-01 09:12  已揽收") })
    }

    @Test
    fun recordLinkOpensBrowser() = assertEquals("https://beian.miit.gov.cn/#/Integrated/recordQuery",
        opened(main().apply { ll_beian.performClick() }).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
}
