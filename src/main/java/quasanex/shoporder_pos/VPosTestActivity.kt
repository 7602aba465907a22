/*
 * Runs a Compose test screen that sends approval, cancel and terminal-info requests to an external
 * VPOS app and shows the answer. Each screen callback builds an Intent through VPosManager and
 * passes it to launchVPos. launchVPos starts it through a result launcher, and the launcher turns
 * the returned code and extras into a VPosResult with VPosManager.parseResult. That result is
 * stored in lastResult, which is Compose state, so storing it redraws VPosTestScreen. If starting
 * the Intent throws, a failed result with errCode NO_VPOS is stored instead.
 */
package quasanex.shoporder_pos

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import quasanex.shoporder_pos.ui.VPosTestScreen
import quasanex.shoporder_pos.ui.theme.SHOP_ORDER_POSTheme
import quasanex.shoporder_pos.vpos.VPosManager
import quasanex.shoporder_pos.vpos.VPosResult

/**
 * VPOS 연동 테스트 화면(VPosTestScreen)을 띄우는 Activity
 */
class VPosTestActivity : ComponentActivity() {

    /**
     * Stays null until the first answer or launch failure, so the screen starts with no result
     * shown.
     */
    private var lastResult by mutableStateOf<VPosResult?>(null)

    /**
     * Registered as a property initializer, so registration happens before the activity is
     * started, as registerForActivityResult requires.
     */
    private val vposLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        lastResult = VPosManager.parseResult(result.resultCode, result.data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            SHOP_ORDER_POSTheme {
                // A cancel sends tranType S1 with the original approval number as orgAuth. It uses
                // cancelAmount unless that is empty, in which case it falls back to the full
                // amount; for example, amount "1000" with an empty cancel amount sends "1000". A
                // whitespace-only cancel amount is not empty and is sent as typed.
                VPosTestScreen(
                    // posNo는 createAuthIntent에 넣을 자리가 없어 쓰지 않습니다.
                    onReqAuth = { tid, _, amount, installment ->
                        launchVPos(VPosManager.createAuthIntent(amount = amount, install = installment, tid = tid))
                    },
                    onReqCancel = { tid, _, amount, cancelAuthNo, cancelAmount ->
                        launchVPos(
                            VPosManager.createAuthIntent(
                                tranType = "S1",
                                amount = cancelAmount.ifEmpty { amount },
                                orgAuth = cancelAuthNo,
                                tid = tid
                            )
                        )
                    },
                    onReqInfo = { launchVPos(VPosManager.createInfoIntent()) },
                    lastResult = lastResult
                )
            }
        }
    }

    private fun launchVPos(intent: Intent) {
        // Failures to start the Intent, such as no installed app handling it, land in the catch
        // below.
        try {
            vposLauncher.launch(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            // The failure goes into the same lastResult state, so the screen shows it like any
            // other failed answer, with the exception message appended.
            lastResult = VPosResult(false, -1, errCode = "NO_VPOS", serverMsg = "VPOS 앱이 설치되어 있지 않거나 호출에 실패했습니다: ${e.message}")
        }
    }
}
