package quasanex.shoporder_pos.ui

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import quasanex.shoporder_pos.bridge.PosBridge

/**
 * 포스 웹페이지를 띄우는 전체 화면 WebView. URL은 생성 시 한 번만 로드하며,
 * URL 변경 시의 재로드는 onWebViewCreated로 받은 WebView로 MainActivity가 직접 합니다.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun PosWebViewContainer(
    url: String,
    posBridge: PosBridge,
    onWebViewCreated: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                addJavascriptInterface(posBridge, "PosBridge")
                // 포스 페이지 링크를 외부 브라우저가 아닌 앱 안에서 엽니다.
                webViewClient = WebViewClient()
                loadUrl(url)
                onWebViewCreated(this)
            }
        },
        modifier = modifier
    )
}
