/*
 * Starts MainActivity under Robolectric with a saved URL and calls its PosBridge directly, then
 * checks the Intents sent to the VPOS app, the bytes that reach kitchen printers and the JSON
 * handed back to the page. Answers to the page are read by pageResult from the last script the
 * WebView evaluated, polling until a script calls the named callback. LanPrinter plays a network
 * printer as a one-connection local server, and pairPrinter sets up a bonded Bluetooth printer
 * through Robolectric shadows.
 */
package quasanex.shoporder_pos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsetsController
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.Charset
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import quasanex.shoporder_pos.bridge.PosBridge
import quasanex.shoporder_pos.printer.EscPosHelper

/** Starts MainActivity as the app does and drives its PosBridge as the POS web page would. */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    private val url = "http://127.0.0.1:8080/shop_order/pos.php"
    private val mac = "00:11:22:33:44:55"
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var bridge: PosBridge

    @Before
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Written with commit() before the activity is built, so MainActivity loads exactly this
        // URL.
        app.getSharedPreferences("POS_SETTINGS", Context.MODE_PRIVATE).edit().putString("POS_URL", url).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the work queued during setup before the view tree is searched for the WebView.
        shadowOf(Looper.getMainLooper()).idle()
        webView = findWebView(activity.window.decorView)!!
        // Fetched under the name "PosBridge", the one PosWebViewContainer registers, so the test
        // calls the very object the page would.
        bridge = shadowOf(webView).getJavascriptInterface("PosBridge") as PosBridge
    }

    @Test
    fun startLoadsSavedUrlWithBridgeAndHidesSystemBars() {
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertNotNull(shadowOf(webView).webViewClient)
        // System bar behaviour is checked only after a window focus change is delivered by hand
        // and the looper has run.
        activity.onWindowFocusChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.window.insetsController!!.systemBarsBehavior
        )
    }

    @Test
    fun cardPaymentGoesThroughVposAndBackToThePage() {
        // Request fields map to extras as amount to byAmt, install to byInstall and tid to byTID,
        // and an approval carries byTran S0.
        bridge.requestAuth("""{"amount":"1000","install":"03","tid":"1047546789"}""", "onPay")
        val auth = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("newvpos_app://vpos_auth_activity", auth.dataString)
        assertEquals("S0", auth.getStringExtra("byTran"))
        assertEquals("1000", auth.getStringExtra("byAmt"))
        assertEquals("03", auth.getStringExtra("byInstall"))
        assertEquals("1047546789", auth.getStringExtra("byTID"))
        // Result code 1 with LED code "0000" is expected to reach the page as success carrying the
        // auth number. LED code "8035" below is expected to come back as failure with that
        // errCode.
        shadowOf(activity).receiveResult(auth, 1, Intent().putExtra("rtn_LEDCode", "0000").putExtra("rtn_Authno", "30012345"))
        val approved = pageResult("onPay")
        assertTrue(approved.getBoolean("isSuccess"))
        assertEquals("30012345", approved.getString("authNo"))

        // The cancel goes through the generic postMessage entry with action "cancel", and orgAuth
        // is expected as byOrgAuth.
        bridge.postMessage("""{"action":"cancel","byTran":"S1","orgAuth":"30012345","amount":"1000","callback":"onCancel"}""")
        val cancel = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("S1", cancel.getStringExtra("byTran"))
        assertEquals("30012345", cancel.getStringExtra("byOrgAuth"))
        shadowOf(activity).receiveResult(cancel, 1, Intent().putExtra("rtn_LEDCode", "8035"))
        val declined = pageResult("onCancel")
        assertFalse(declined.getBoolean("isSuccess"))
        assertEquals("8035", declined.getString("errCode"))

        // With activity checking on, starting an Intent no installed app resolves throws. The page
        // is expected to get errCode NO_VPOS and the user a toast.
        shadowOf(activity.application).checkActivities(true)
        bridge.requestAuth("""{"amount":"1000"}""", "onNoVpos")
        assertEquals("NO_VPOS", pageResult("onNoVpos").getString("errCode"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("VPOS 앱 호출 실패"))
    }

    @Test
    fun receiptsStartTheVposReceiptScreen() {
        bridge.printFixBill("""{"orderNo":"17"}""", "onBill")
        val fix = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("newvpos_app://vpos_receipt_activity", fix.dataString)
        assertEquals("OutSideFIXBillPrinter", fix.getStringExtra("byActive"))
        // The receipt request JSON is expected to pass to the VPOS app unchanged as byRequest.
        assertEquals("""{"orderNo":"17"}""", fix.getStringExtra("byRequest"))
        bridge.printCustomBill("""{"lines":[]}""", "onBill")
        assertEquals("OutSideBillPrinter", shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra("byActive"))
    }

    @Test
    fun terminalInfoStartsTheVposInfoScreen() {
        bridge.requestInfo("OutSideinfodn", "onInfo")
        val info = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("newvpos_app://vpos_info_activity", info.dataString)
        assertEquals("OutSideinfodn", info.getStringExtra("byActive"))
    }

    @Test
    fun printerListShowsPairedBluetoothPrinters() {
        pairPrinter()
        val devices = JSONObject(bridge.getPrinterDevices())
        assertTrue(devices.getBoolean("success"))
        val device = devices.getJSONArray("bluetooth_devices").getJSONObject(0)
        assertEquals(mac, device.getString("address"))
        assertEquals("KITCHEN", device.getString("name"))
    }

    @Test
    fun kitchenTicketReachesLanAndBluetoothPrinters() {
        val text = "[주방 주문서]\n테이블 : 5\n김치찌개 x2"
        // The expected bytes come from EscPosHelper with the same text and flag, so the test
        // checks delivery, not ticket layout.
        val expected = EscPosHelper.createRawTicketBytes(text, true)
        val printer = LanPrinter()
        // A LAN target is "host:port", here the loopback port of the fake printer.
        bridge.printKitchen(JSONObject().put("type", "LAN").put("target", "127.0.0.1:${printer.port}").put("print_text", text).toString(), "onLan")
        assertTrue(pageResult("onLan").getBoolean("success"))
        assertArrayEquals(expected, printer.received())

        pairPrinter()
        // The bytes are read from this socket's output sink, relying on the shadow device handing
        // the app the same socket for this UUID.
        val socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
            .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        bridge.printKitchen(JSONObject().put("type", "BT").put("target", mac).put("print_text", text).toString(), "onBt")
        assertTrue(pageResult("onBt").getBoolean("success"))
        assertArrayEquals(expected, shadowOf(socket).outputStreamSink.readBytes())
    }

    @Test
    fun kitchenTicketFailuresReachThePage() {
        // A blank target, an unknown type such as USB and a refused connection are each expected
        // to come back as a callback with an error text.
        bridge.printKitchen("""{"type":"LAN","target":" ","print_text":"x"}""", "onBlank")
        assertEquals("주방 프린터 장치가 설정되지 않았습니다.", pageResult("onBlank").getString("error"))
        bridge.printKitchen("""{"type":"USB","target":"COM1","print_text":"x"}""", "onUsb")
        assertEquals("지원되지 않는 프린터 타입입니다: USB", pageResult("onUsb").getString("error"))
        // Opening a server on port 0 and closing it at once yields a port with no listener, so the
        // connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        bridge.printKitchen("""{"type":"LAN","target":"127.0.0.1:$closedPort","print_text":"x"}""", "onClosed")
        val closed = pageResult("onClosed")
        assertFalse(closed.getBoolean("success"))
        assertTrue(closed.getString("error").startsWith("네트워크 프린터 연결 실패 (127.0.0.1:$closedPort)"))
    }

    @Test
    fun testPrintReachesTheKitchenPrinter() {
        val printer = LanPrinter()
        bridge.testKitchenPrinter("""{"type":"LAN","target":"127.0.0.1:${printer.port}"}""", "onTest")
        assertTrue(pageResult("onTest").getBoolean("success"))
        val ticket = printer.received()
        // The ticket is decoded as EUC-KR to find the test heading. Its last four bytes must equal
        // CUT_PAPER, so the paper cut is the final command.
        assertTrue(String(ticket, Charset.forName("EUC-KR")).contains("[ 주방 주문서 테스트 ]"))
        assertArrayEquals(EscPosHelper.CUT_PAPER, ticket.copyOfRange(ticket.size - 4, ticket.size))
    }

    @Test
    fun cashDrawerAnswersTrue() {
        // Answers synchronously through the return value; no page callback is involved.
        assertTrue(bridge.openCashDrawer())
    }

    private fun pairPrinter() {
        // The permission grant and the enabled adapter let the app query bonded devices. The
        // device gets a name, so the listing has both address and name.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        shadowOf(device).setName("KITCHEN")
        shadowOf(adapter).setBondedDevices(setOf(device))
    }

    /** What reached window[callback] on the page, once the app has answered. */
    private fun pageResult(callback: String): JSONObject {
        // The 10-second deadline makes a missing answer fail the test with the callback name
        // instead of hanging.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Idling runs posted main-thread work, but printing may finish on another thread,
            // hence the sleep between polls.
            shadowOf(Looper.getMainLooper()).idle()
            val script = shadowOf(webView).lastEvaluatedJavascript
            // JSONObject.quote builds the exact call text, so onPay matches window["onPay"](data).
            // A script for another callback is ignored, and the JSON between "var data = " and the
            // next ";\n" is parsed.
            if (script != null && script.contains("window[${JSONObject.quote(callback)}](data)")) {
                return JSONObject(script.substringAfter("var data = ").substringBefore(";\n"))
            }
            check(System.currentTimeMillis() < deadline) { "no answer for $callback" }
            Thread.sleep(20)
        }
    }

    /** A LAN ESC/POS printer on this machine: takes one connection and keeps what arrives. */
    private class LanPrinter {
        /**
         * Port 0 picks a free port, the backlog of one suits the single expected connection, and
         * binding to loopback keeps it local.
         */
        private val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val port = server.localPort
        private var bytes = ByteArray(0)
        /**
         * The thread accepts one connection, reads until the sender closes it, and then closes the
         * connection and the server.
         */
        private val reader = thread { server.use { s -> s.accept().use { bytes = it.getInputStream().readBytes() } } }

        fun received(): ByteArray {
            // Waits at most 10 seconds. If the sender never closes, the still-empty array is
            // returned and the byte assertion fails instead of blocking.
            reader.join(10_000)
            return bytes
        }
    }
}

/** The WebView that PosWebViewContainer put in the activity's view tree. */
internal fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}
