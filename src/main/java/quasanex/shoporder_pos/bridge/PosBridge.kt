/*
 * Lets WebView script drive the POS through a bridge that takes JSON strings. Each request either
 * becomes a VPos intent handed to the listener's launchVPosIntent, or becomes a kitchen printer
 * job run through PrinterManager whose JSON result goes back to a named JavaScript callback via
 * sendJavascriptResult. Callback names come from an explicit argument first, then a "callback"
 * JSON field, then a default for each operation. postMessage is a single entry point that
 * dispatches on an "action" field into these same paths. Printer jobs are launched in a coroutine
 * scope on the main dispatcher, so their results reach the page later rather than as return
 * values.
 */
package quasanex.shoporder_pos.bridge

import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONObject

import quasanex.shoporder_pos.printer.PrinterManager
import quasanex.shoporder_pos.vpos.VPosManager

class PosBridge(
    private val context: Context,
    private val listener: VPosBridgeListener
) {
    /**
     * One manager instance, built from the bridge's context, serves both the device listing and
     * every kitchen print or test request.
     */
    private val printerManager = PrinterManager(context)
    private val coroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Implemented by the host: the first method starts a VPos intent and remembers which callback
     * should receive its outcome, the second delivers a JSON string to a named JavaScript
     * function.
     */
    interface VPosBridgeListener {
        fun launchVPosIntent(intent: Intent, callbackName: String?)
        fun sendJavascriptResult(jsonResultStr: String, callbackName: String)
    }

    @JavascriptInterface
    fun requestAuth(jsonStr: String, callbackName: String? = null) {
        // When the JSON is malformed or the intent cannot be built, the exception is only printed,
        // so the page receives no callback for this request.
        try {
            val json = JSONObject(jsonStr)
            val intent = VPosManager.createAuthIntentFromJson(json)
            val finalCallback = callbackName ?: json.optString("callback", "onVPosResult")
            listener.launchVPosIntent(intent, finalCallback)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun getPrinterDevices(): String {
        // Answers synchronously. On failure it builds the error JSON by hand, and JSONObject.quote
        // escapes the message, so a message like a"b becomes "a\"b"; a null message becomes the
        // text "null".
        return try {
            printerManager.getAvailableDevicesJson().toString()
        } catch (e: Exception) {
            """{"success":false,"error":${JSONObject.quote("${e.message}")},"bluetooth_devices":[]}"""
        }
    }

    @JavascriptInterface
    fun printKitchen(jsonStr: String, callbackName: String? = null) {
        coroutineScope.launch {
            try {
                val json = JSONObject(jsonStr)
                // Keys are tried in order with nested fallbacks: {"kitchen_port":"COM1"} gives
                // type "BT" and target "COM1", because neither "type" nor "kitchen_type", nor
                // "target" nor "kitchen_printer", is present.
                val type = json.optString("type", json.optString("kitchen_type", "BT"))
                val target = json.optString("target", json.optString("kitchen_printer", json.optString("kitchen_port", "")))
                val printText = json.optString("print_text", json.optString("kitchen_text", ""))
                val autoCut = json.optBoolean("auto_cut", true)

                val result = printerManager.printKitchen(type, target, printText, autoCut)
                val resultStr = result.toString()
                val finalCallback = callbackName ?: json.optString("callback", "onKitchenPrintResult")
                listener.sendJavascriptResult(resultStr, finalCallback)
            } catch (e: Exception) {
                val errorJson = JSONObject().apply {
                    put("success", false)
                    put("error", e.message ?: "주방 인쇄 오류")
                }
                // The error path skips the JSON "callback" field because the parse itself may be
                // what failed.
                val finalCallback = callbackName ?: "onKitchenPrintResult"
                listener.sendJavascriptResult(errorJson.toString(), finalCallback)
            }
        }
    }

    @JavascriptInterface
    fun testKitchenPrinter(jsonStr: String, callbackName: String? = null) {
        coroutineScope.launch {
            try {
                val json = JSONObject(jsonStr)
                val type = json.optString("type", json.optString("kitchen_type", "BT"))
                val target = json.optString("target", json.optString("kitchen_printer", json.optString("kitchen_port", "")))

                val result = printerManager.testKitchen(type, target)
                val resultStr = result.toString()
                val finalCallback = callbackName ?: json.optString("callback", "onKitchenTestResult")
                listener.sendJavascriptResult(resultStr, finalCallback)
            } catch (e: Exception) {
                val errorJson = JSONObject().apply {
                    put("success", false)
                    put("error", e.message ?: "테스트 인쇄 오류")
                }
                val finalCallback = callbackName ?: "onKitchenTestResult"
                listener.sendJavascriptResult(errorJson.toString(), finalCallback)
            }
        }
    }

    @JavascriptInterface
    fun testCounterPrinter(jsonStr: String, callbackName: String? = null) {
        // Same keys and code path as the kitchen test, so a counter test reports to
        // "onKitchenTestResult" unless a callback is given.
        testKitchenPrinter(jsonStr, callbackName)
    }

    @JavascriptInterface
    fun printReceipt(byActive: String, requestDataJsonStr: String, callbackName: String? = null) {
        // byActive selects the VPos print mode and the request JSON is passed on as a string; the
        // results arrive through the listener, defaulting to "onVPosResult".
        val intent = VPosManager.createReceiptIntent(byActive, requestDataJsonStr)
        listener.launchVPosIntent(intent, callbackName ?: "onVPosResult")
    }

    @JavascriptInterface
    fun printFixBill(requestDataJsonStr: String, callbackName: String? = null) {
        printReceipt("OutSideFIXBillPrinter", requestDataJsonStr, callbackName)
    }

    @JavascriptInterface
    fun printFixKitchen(requestDataJsonStr: String, callbackName: String? = null) {
        printReceipt("OutSideFIXKichenPrinter", requestDataJsonStr, callbackName)
    }

    @JavascriptInterface
    fun printCustomBill(requestDataJsonStr: String, callbackName: String? = null) {
        printReceipt("OutSideBillPrinter", requestDataJsonStr, callbackName)
    }

    @JavascriptInterface
    fun openCashDrawer(): Boolean {
        // 항상 성공으로 응답합니다.
        return true
    }

    @JavascriptInterface
    fun requestInfo(byActive: String = "OutSideinfodn", callbackName: String? = null) {
        val intent = VPosManager.createInfoIntent(byActive)
        listener.launchVPosIntent(intent, callbackName ?: "onVPosResult")
    }

    @JavascriptInterface
    fun postMessage(jsonStr: String) {
        try {
            val json = JSONObject(jsonStr)
            val action = json.optString("action")
            // This always yields a non-null name, so printKitchen and testKitchenPrinter reached
            // from here never use their own defaults: without a "callback" field their results go
            // to "onVPosResult".
            val callbackName = json.optString("callback", "onVPosResult")

            when (action) {
                "auth", "cancel", "approve" -> {
                    val intent = VPosManager.createAuthIntentFromJson(json)
                    listener.launchVPosIntent(intent, callbackName)
                }
                "printReceipt", "printBill" -> {
                    val byActive = json.optString("byActive", "OutSideFIXBillPrinter")
                    val reqData = json.optJSONObject("requestData")?.toString() ?: ""
                    // A "byRequest" string wins; otherwise the "requestData" object is serialized,
                    // and if both are absent an empty string is sent.
                    val byRequest = json.optString("byRequest", reqData)
                    
                    val intent = VPosManager.createReceiptIntent(byActive, byRequest)
                    listener.launchVPosIntent(intent, callbackName)
                }
                "info", "merchantInfo" -> {
                    val byActive = json.optString("byActive", "OutSideinfodn")
                    val intent = VPosManager.createInfoIntent(byActive)
                    listener.launchVPosIntent(intent, callbackName)
                }
                "testKitchenPrinter", "testKitchen" -> {
                    // The raw string is passed on and parsed again there, so the kitchen keys are
                    // read from the same message.
                    testKitchenPrinter(jsonStr, callbackName)
                }
                "printKitchen" -> {
                    printKitchen(jsonStr, callbackName)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
