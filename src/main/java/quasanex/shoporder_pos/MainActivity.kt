/*
 * Shows a web-based POS page full screen in a WebView and passes payment requests from the page to
 * an external VPOS app, then returns each result to the page as a JavaScript call. PosBridge calls
 * launchVPosIntent, which stores the callback name in pendingCallbackName and starts the intent
 * through vposLauncher. When that activity returns, VPosManager converts its result to JSON and
 * sendResultToWeb runs it in the WebView. The page URL is loaded from SharedPreferences and can be
 * changed in a hidden dialog opened by long-pressing the top-left corner. System bars are hidden
 * again whenever the window regains focus.
 */
package quasanex.shoporder_pos

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import quasanex.shoporder_pos.bridge.PosBridge
import quasanex.shoporder_pos.ui.PosWebViewContainer
import quasanex.shoporder_pos.ui.theme.SHOP_ORDER_POSTheme
import quasanex.shoporder_pos.vpos.VPosManager

/**
 * Implements VPosBridgeListener so the bridge can hand both launch requests and ready-made results
 * back to this activity.
 */
class MainActivity : ComponentActivity(), PosBridge.VPosBridgeListener {

    /**
     * Set only through PosWebViewContainer's onWebViewCreated callback and null until then; every
     * use goes through ?., so results sent before the view exists are dropped.
     */
    private var webView: WebView? = null
    /**
     * Backed by Compose state, so assigning a new URL recomposes PosWebViewContainer with it;
     * onCreate replaces this default with any non-blank saved value.
     */
    private var targetUrl by mutableStateOf("http://203.0.113.10/shop_order/pos.php")
    /**
     * Holds the callback name of the most recent launch only; the launcher's result callback reads
     * it when the VPOS activity returns.
     */
    private var pendingCallbackName: String = "onVPosResult"

    // 등록된 Activity Result Launcher
    private val vposLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        val jsonResultStr = VPosManager.parseResultToJson(result.resultCode, result.data).toString()
        // The result goes to whatever callback name was stored at the time the launch was made.
        sendResultToWeb(jsonResultStr, pendingCallbackName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // SharedPreferences에서 이전에 저장한 URL(구성 설정) 로드
        val sharedPreferences = getSharedPreferences("POS_SETTINGS", Context.MODE_PRIVATE)
        // The default matches the initial targetUrl, so a missing key changes nothing, and the
        // blank check ignores a stored empty value.
        val savedUrl = sharedPreferences.getString("POS_URL", "http://203.0.113.10/shop_order/pos.php")
        if (!savedUrl.isNullOrBlank()) {
            targetUrl = savedUrl
        }

        // The activity is passed as both constructor arguments; as a VPosBridgeListener it
        // receives the bridge's launch and result calls.
        val posBridge = PosBridge(this, this) // PosBridge 객체 생성

        setContent {
            SHOP_ORDER_POSTheme {
                var showSettingsDialog by remember { mutableStateOf(false) }
                // Seeded from targetUrl only on first composition and not reset on cancel, so text
                // typed before cancelling is still shown the next time the dialog opens.
                var urlInputValue by remember { mutableStateOf(targetUrl) }

                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // PosWebViewContainer
                        PosWebViewContainer(
                            url = targetUrl,
                            posBridge = posBridge,
                            onWebViewCreated = { view ->
                                webView = view
                            },
                            modifier = Modifier.fillMaxSize()
                        )

                        // 좌측 상단 모서리를 길게 누르면 설정 다이얼로그가 열립니다.
                        Box(
                            modifier = Modifier
                                .size(80.dp)
                                .pointerInput(Unit) {
                                    // This 80dp box is declared after the WebView inside the same
                                    // Box, so it sits on top and receives long presses in that
                                    // corner.
                                    detectTapGestures(onLongPress = { showSettingsDialog = true })
                                }
                        )

                        // 설정 변경 다이얼로그
                        if (showSettingsDialog) {
                            AlertDialog(
                                onDismissRequest = { showSettingsDialog = false },
                                title = { Text("포스 시스템 설정") },
                                text = {
                                    Column {
                                        Text("접속할 포스 웹페이지 URL을 입력하세요:")
                                        Spacer(modifier = Modifier.height(8.dp))
                                        OutlinedTextField(
                                            value = urlInputValue,
                                            onValueChange = { urlInputValue = it },
                                            modifier = Modifier.fillMaxWidth(),
                                            singleLine = true
                                        )
                                    }
                                },
                                confirmButton = {
                                    Button(onClick = {
                                        if (urlInputValue.isNotBlank()) {
                                            // Input is trimmed, saved and loaded directly into the
                                            // held WebView; blank input leaves the URL unchanged,
                                            // but the dialog still closes.
                                            targetUrl = urlInputValue.trim()
                                            sharedPreferences.edit().putString("POS_URL", targetUrl).apply()
                                            // 웹뷰를 강제로 새로운 URL 로드
                                            webView?.loadUrl(targetUrl)
                                        }
                                        showSettingsDialog = false
                                    }) {
                                        Text("저장 및 변경")
                                    }
                                },
                                dismissButton = {
                                    TextButton(onClick = { showSettingsDialog = false }) {
                                        Text("취소")
                                    }
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // --- PosBridge.VPosBridgeListener 인터페이스 구현 ---
    override fun launchVPosIntent(intent: Intent, callbackName: String?) {
        // A null callback name falls back to the same default that the field starts with.
        pendingCallbackName = callbackName ?: "onVPosResult"
        // launch throws when no app can handle the intent. The catch sends a made-up failure
        // result (isSuccess false, rc and resultCode -1, errCode NO_VPOS) so the page's callback
        // still fires.
        try {
            // 런처를 활용하여 POS 단말기 VPOS 화면 기동
            vposLauncher.launch(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // VPOS 미설치 등의 예외 처리 시 브라우저에 가상/에러 응답 전달
            val errorJson = "{\"isSuccess\":false, \"rc\":-1, \"resultCode\":-1, \"errCode\":\"NO_VPOS\", \"serverMsg\":" +
                JSONObject.quote("VPOS 앱이 설치되어 있지 않거나 호출에 실패했습니다: ${e.message}") +
                ", \"msg1\":\"VPOS 앱 호출 실패\"}"
            sendResultToWeb(errorJson, pendingCallbackName)
            Toast.makeText(this, "VPOS 앱 호출 실패: KOVAN VPOS 앱이 설치되어 있는지 확인하세요.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Lets the bridge deliver results it built itself through the same path as launcher results.
     */
    override fun sendJavascriptResult(jsonResultStr: String, callbackName: String) {
        sendResultToWeb(jsonResultStr, callbackName)
    }

    private fun sendResultToWeb(jsonResultStr: String, callbackName: String) {
        // 콜백 이름은 JS 문자열 리터럴로 이스케이프하여 삽입
        val quotedCallbackName = JSONObject.quote(callbackName)
        // The JSON text is inserted unquoted, so it becomes a JS object literal and must be valid
        // JSON. Lookup order is the named callback, then onVPosResult, then onVPosCashResult; for
        // example, callbackName "payDone" calls window["payDone"](data) if it exists. If none
        // exists, the result is dropped, and errors thrown by the callback are only logged to the
        // console.
        val script = """
            (function() {
                try {
                    var data = $jsonResultStr;
                    if (typeof window[$quotedCallbackName] === 'function') {
                        window[$quotedCallbackName](data);
                    } else if (typeof window.onVPosResult === 'function') {
                        window.onVPosResult(data);
                    } else if (typeof window.onVPosCashResult === 'function') {
                        window.onVPosCashResult(data);
                    }
                } catch (e) {
                    console.error('VPos Result Callback Error:', e);
                }
            })();
        """.trimIndent()

        // 웹뷰가 메인스레드임을 보장하는 per-post 실행
        webView?.post {
            // evaluateJavascript is queued through post so it runs on the view's UI thread;
            // webView is checked for null again because the post runs later.
            webView?.evaluateJavascript(script, null)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // 윈도우에 다시 포커스가 올 때(안드로이드 홈 버튼 또는 VPOS 창 되돌아올 때) 다시금 시스템 UI를 강제로 숨깁니다!
        if (hasFocus) {
            // Bars can reappear while another activity such as VPOS is in front, so they are
            // hidden again each time focus returns.
            hideSystemUI()
        }
    }

    private fun hideSystemUI() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11 (API 30) 이상
                window.decorView.post {
                    try {
                        val controller = window.insetsController
                        if (controller != null) {
                            controller.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                            controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            } else {
                // Android 10 (API 29) 이하
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN)
            }
        } catch (e: Exception) {
            // Failures are only logged, and the system bars stay as they were.
            e.printStackTrace()
        }
    }
}
