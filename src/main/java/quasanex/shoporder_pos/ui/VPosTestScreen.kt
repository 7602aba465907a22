/*
 * Renders a Compose test screen for card terminal transactions. It keeps the terminal, amount and
 * cancel fields as local state and hands their current strings to caller-supplied callbacks when a
 * button is pressed. It then displays whatever VPosResult the caller passes back in. Data flows
 * one way: the screen never builds or stores a result itself, so the result card changes only when
 * the caller recomposes it with a new lastResult. Approval and cancel requests share the tid,
 * posNo and amount fields, while the cancel-only fields feed just the cancel callback.
 */
package quasanex.shoporder_pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import quasanex.shoporder_pos.vpos.VPosResult

/**
 * All input state lives in this composable through remember, so it survives recomposition but
 * resets when the screen leaves composition or the activity is recreated. Callers that need the
 * values must take them from the callback arguments. No field is validated or trimmed here, and
 * each callback gets the text exactly as typed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VPosTestScreen(
    onReqAuth: (tid: String, posNo: String, amount: String, installment: String) -> Unit,
    onReqCancel: (tid: String, posNo: String, amount: String, cancelAuthNo: String, cancelAmount: String) -> Unit,
    onReqInfo: () -> Unit,
    lastResult: VPosResult?
) {
    // 가맹점 기본 테스트 세팅 값
    var tid by remember { mutableStateOf("1047546789") }
    var posNo by remember { mutableStateOf("A30200") } 
    var amount by remember { mutableStateOf("1000") }
    // installment starts at "00", which the field label marks as a lump-sum payment, and it is
    // forwarded only to onReqAuth, never to onReqCancel.
    var installment by remember { mutableStateOf("00") }
    
    // 취소 테스트용 데이터 (이전 승인 거래 내역 입력용)
    var cancelAuthNo by remember { mutableStateOf("") }
    // Both cancel fields start empty and are read only by the cancel button, so pressing it
    // without filling them still calls onReqCancel with empty strings.
    var cancelAmount by remember { mutableStateOf("") }

    // A single scroll state covers the whole column, so the result card that appears below the
    // buttons stays reachable when the form and the result together are taller than the screen.
    val scrollState = rememberScrollState()

    Scaffold(
        topBar = {
            TopAppBar(title = { Text("VPOS 테스트") })
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(16.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 1. 입력 정보 설정 카드
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text("📋 단말기 및 거래 정보 설정", fontSize = 16.sp, fontWeight = FontWeight.Bold)

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // weight(1f) on both fields splits the row width evenly.
                        // KeyboardType.Number only chooses the soft keyboard and does not stop
                        // other characters from being typed or pasted.
                        OutlinedTextField(
                            value = tid,
                            onValueChange = { tid = it },
                            label = { Text("가맹점 TID") },
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        // posNo has no keyboard option, so the full text keyboard appears for it.
                        OutlinedTextField(
                            value = posNo,
                            onValueChange = { posNo = it },
                            label = { Text("POS번호 (PON)") },
                            modifier = Modifier.weight(1f)
                        )
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // This one amount feeds both the approval and the cancel request, and the
                        // approval button label echoes it as it is typed.
                        OutlinedTextField(
                            value = amount,
                            onValueChange = { amount = it },
                            label = { Text("승인/취소금액 (원)") },
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        OutlinedTextField(
                            value = installment,
                            onValueChange = { installment = it },
                            label = { Text("할부 (00:일시불)") },
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }

                    // onReqAuth never receives the two fields below, so whatever they hold has no
                    // effect on an approval request.
                    Text("🔄 취소 거래용 정보 (승인시 비워둠)", color = Color.Gray, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        OutlinedTextField(
                            value = cancelAuthNo,
                            onValueChange = { cancelAuthNo = it },
                            label = { Text("원거래 승인번호") },
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        // cancelAmount is sent alongside amount, so a cancel request carries two
                        // amount strings that the caller must reconcile.
                        OutlinedTextField(
                            value = cancelAmount,
                            onValueChange = { cancelAmount = it },
                            label = { Text("원거래 취소액") },
                            modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                    }
                }
            }

            // 2. 액션 버튼 영역
            Card(
                modifier = Modifier.fillMaxWidth(),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text("💳 거래 테스트 실행", fontSize = 16.sp, fontWeight = FontWeight.Bold)

                    // [신용승인] 버튼
                    Button(
                        onClick = { onReqAuth(tid, posNo, amount, installment) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
                    ) {
                        // The label is rebuilt on each recomposition from the current amount text.
                        // For example, amount "1000" gives "(1000원)" at the end of the label, and
                        // an empty field gives "(원)".
                        Text("💳 신용 결제 승인 요청 ($amount" + "원)", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    }

                    // Cancel and info share this row at equal weight. The info button passes no
                    // field values, so any terminal data onReqInfo needs must come from the
                    // caller.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // [승인취소] 버튼
                        OutlinedButton(
                            onClick = { onReqCancel(tid, posNo, amount, cancelAuthNo, cancelAmount) },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
                        ) {
                            Text("🔄 결제 취소 (승인번호 입력 필수)")
                        }

                        // [가맹점 정보] 버튼
                        OutlinedButton(
                            onClick = { onReqInfo() },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("🏪 단말기 조회")
                        }
                    }
                }
            }

            // 3. 서버 응답 및 결과 디스플레이 카드
            if (lastResult != null) {
                // Shown only after a first result arrives. Background, title and badge colours all
                // follow isSuccess, so they must agree on the same result.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = if (lastResult.isSuccess) Color(0xFFE8F5E9) else Color(0xFFFFEBEE)
                    ),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // 제목 및 상태 코드
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The title text and its colour depend only on isSuccess, never on
                            // errCode.
                            val title = if (lastResult.isSuccess) "✅ 거래 승인 성공!" else "❌ 거래 실패 / 거절"
                            Text(
                                text = title,
                                modifier = Modifier.weight(1f),
                                color = if (lastResult.isSuccess) Color(0xFF2E7D32) else Color(0xFFC62828),
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Bold
                            )
                            // 상태 코드 배지
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = if (lastResult.isSuccess) Color(0xFF81C784) else Color(0xFFE57373)
                            ) {
                                // The badge shows errCode for successful results too, and an empty
                                // errCode renders as just "코드: ".
                                Text(
                                    text = "코드: ${lastResult.errCode}",
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                    color = Color.White,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        Divider(modifier = Modifier.padding(vertical = 4.dp))

                        // 기본 메시지
                        if (lastResult.serverMsg.isNotEmpty()) {
                            // Each detail row below is shown only when its field holds a
                            // non-empty string. A partial response therefore shows just the fields
                            // it carries.
                            Text("메시지: ${lastResult.serverMsg}", fontWeight = FontWeight.Medium)
                        }

                        // 상세 정보 (승인번호, 카드정보, 승인시간 등)
                        if (lastResult.authNo.isNotEmpty()) {
                            // The approval number is the value a later cancel needs. Nothing here
                            // fills the original approval number field from the result, so it must
                            // be copied into that field by hand.
                            Text("승인번호: ${lastResult.authNo}", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                        if (lastResult.cardBinNum.isNotEmpty()) {
                            // cardBinNum is printed exactly as received, with no masking or
                            // formatting on this screen.
                            Text("카드번호: ${lastResult.cardBinNum}")
                        }
                        if (lastResult.amount.isNotEmpty()) {
                            // Only amount gates this row, so install is printed even when it is
                            // empty. For example, amount "1000" with install "" gives "승인금액: 1000원
                            // (할부: )".
                            Text("승인금액: ${lastResult.amount}원 (할부: ${lastResult.install})")
                        }
                        if (lastResult.issuerName.isNotEmpty() || lastResult.purchaseName.isNotEmpty()) {
                            // Either name alone is enough to show the row. For example, issuerName
                            // "A" with an empty purchaseName prints "발급사/매입사: A / ".
                            Text("발급사/매입사: ${lastResult.issuerName} / ${lastResult.purchaseName}")
                        }
                        if (lastResult.sevDate.isNotEmpty()) {
                            // The "20" prefix assumes sevDate holds a two-digit year, so a
                            // six-digit yyMMdd value becomes yyyyMMdd. The time is printed as-is
                            // and is not checked for empty.
                            Text("승인일시: 20${lastResult.sevDate} ${lastResult.sevTime}")
                        }
                        if (lastResult.storeName.isNotEmpty()) {
                            // The TID shown here comes from the result, not from the tid input
                            // field, so it reflects what the response reported.
                            Text("가맹점: ${lastResult.storeName} (TID: ${lastResult.tid})")
                        }
                    }
                }
            }
        }
    }
}
