/*
 * Drives VPosTestActivity through its text fields and buttons, answers each started Intent with
 * Robolectric's receiveResult, and checks the result text the screen shows. Only the installment
 * and the original approval number are typed in. The amount 1000 and terminal id 1047546789 that
 * the test checks therefore come from the screen's own defaults.
 */
package quasanex.shoporder_pos

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class VPosTestActivityTest {

    @get:Rule
    val compose = createAndroidComposeRule<VPosTestActivity>()

    @Test
    fun approveAndCancelGoThroughVposAndShowItsAnswer() {
        val vpos = shadowOf(compose.activity)
        compose.onNodeWithText("할부 (00:일시불)").performTextReplacement("03")
        // The buttons may sit below the visible area, so each is scrolled into view before being
        // clicked.
        compose.onNodeWithText("신용 결제 승인 요청", substring = true).performScrollTo().performClick()
        val auth = vpos.nextStartedActivityForResult.intent
        assertEquals("newvpos_app://vpos_auth_activity", auth.dataString)
        assertEquals("1000", auth.getStringExtra("byAmt"))
        assertEquals("03", auth.getStringExtra("byInstall"))
        assertEquals("1047546789", auth.getStringExtra("byTID"))
        // LED code "0000" is expected to show the success text with the auth number, and "8035"
        // below the failure text with that code.
        vpos.receiveResult(auth, 1, Intent().putExtra("rtn_LEDCode", "0000").putExtra("rtn_Authno", "30012345"))
        compose.onNodeWithText("✅ 거래 승인 성공!").assertExists()
        compose.onNodeWithText("승인번호: 30012345").assertExists()

        compose.onNodeWithText("원거래 승인번호").performTextReplacement("30012345")
        compose.onNodeWithText("🔄 결제 취소 (승인번호 입력 필수)").performScrollTo().performClick()
        val cancel = vpos.nextStartedActivityForResult.intent
        assertEquals("S1", cancel.getStringExtra("byTran"))
        assertEquals("30012345", cancel.getStringExtra("byOrgAuth"))
        // byAmt is 1000 even though no cancel amount was typed.
        assertEquals("1000", cancel.getStringExtra("byAmt"))
        vpos.receiveResult(cancel, 1, Intent().putExtra("rtn_LEDCode", "8035"))
        compose.onNodeWithText("❌ 거래 실패 / 거절").assertExists()
        compose.onNodeWithText("코드: 8035").assertExists()
    }

    @Test
    fun terminalInfoWithoutVposAppShowsNoVpos() {
        // With activity checking on, starting the info Intent throws, so launchVPos stores its
        // NO_VPOS result and the screen shows that code.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("🏪 단말기 조회").performScrollTo().performClick()
        compose.onNodeWithText("코드: NO_VPOS").assertExists()
    }
}
