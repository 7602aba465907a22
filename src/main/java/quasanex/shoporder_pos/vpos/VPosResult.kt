package quasanex.shoporder_pos.vpos

/**
 * VPos 결제 실행 결과값
 */
data class VPosResult(
    val isSuccess: Boolean = false,
    val resultCode: Int = 0,
    val activeType: String = "",
    val errCode: String = "",        // 오류 코드
    val serverMsg: String = "",      // 서버 응답 메시지
    val tranType: String = "",       // 거래 구분명
    val cardBinNum: String = "",     // BIN 번호
    val install: String = "",        // 할부 개월 수
    val amount: String = "",         // 거래 금액
    val authNo: String = "",         // 승인 번호
    val sevDate: String = "",
    val sevTime: String = "",
    val issuerName: String = "",     // 발급사명
    val purchaseName: String = "",   // 매입사명
    val tid: String = "",
    val storeName: String = "",      // 가맹점명
    val rawJsonStr: String = ""      // 전체 결과 JSON 텍스트
)
