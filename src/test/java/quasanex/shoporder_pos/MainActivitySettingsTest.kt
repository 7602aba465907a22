/*
 * Checks the URL settings dialog of MainActivity. A long press near the top-left corner opens it.
 * Whitespace-only input is discarded, while a padded URL is trimmed, saved under POS_URL and
 * loaded into the same WebView. Cancel closes the dialog. A rule writes the starting URL before
 * the activity launches, so the WebView begins on a known address.
 */
package quasanex.shoporder_pos

import android.content.Context
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivitySettingsTest {

    private val startUrl = "http://127.0.0.1:8080/shop_order/pos.php"
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("POS_SETTINGS", Context.MODE_PRIVATE)

    /**
     * Order 0 runs this before the order-1 compose rule launches MainActivity, which would
     * otherwise read preferences before the URL exists. commit() writes synchronously, so the
     * value is there in time.
     */
    @get:Rule(order = 0)
    val savedUrl = object : ExternalResource() {
        override fun before() {
            prefs.edit().putString("POS_URL", startUrl).commit()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun longPressAtTopLeftOpensUrlSettings() {
        // The WebView is looked up once and checked again after the URL change, so the reload must
        // happen on this same instance.
        val webView = findWebView(compose.activity.window.decorView)!!

        openDialog()
        // Whitespace-only input still closes the dialog, but neither the saved URL nor the loaded
        // page may change.
        compose.onNode(hasSetTextAction()).performTextReplacement("   ")
        compose.onNodeWithText("저장 및 변경").performClick()
        compose.onNodeWithText("포스 시스템 설정").assertDoesNotExist()
        assertEquals(startUrl, prefs.getString("POS_URL", null))
        assertEquals(startUrl, shadowOf(webView).lastLoadedUrl)

        openDialog()
        // The padding on both sides is expected to be stripped before the URL is saved and loaded.
        compose.onNode(hasSetTextAction()).performTextReplacement("  http://127.0.0.1:8081/pos.php  ")
        compose.onNodeWithText("저장 및 변경").performClick()
        // Lets pending UI work settle before the stored preference and the last loaded URL are
        // read.
        compose.waitForIdle()
        assertEquals("http://127.0.0.1:8081/pos.php", prefs.getString("POS_URL", null))
        assertEquals("http://127.0.0.1:8081/pos.php", shadowOf(webView).lastLoadedUrl)

        openDialog()
        compose.onNodeWithText("취소").performClick()
        compose.onNodeWithText("포스 시스템 설정").assertDoesNotExist()
    }

    private fun openDialog() {
        // The offset is in pixels from the root's top-left corner, which is where the long press
        // must land.
        compose.onRoot().performTouchInput { longClick(Offset(10f, 10f)) }
        compose.onNodeWithText("포스 시스템 설정").assertExists()
    }
}
