package quasanex.shoporder_pos.printer

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * ESC/POS 명령어 구성을 도와주는 유틸리티 클래스
 */
object EscPosHelper {
    // EUC-KR 인코딩을 기본으로 하고, 사용할 수 없으면 UTF-8을 사용합니다.
    private val CHARSET_EUCKR: Charset = try {
        // Without EUC-KR, Korean text goes out as UTF-8, three bytes per syllable instead of two.
        Charset.forName("EUC-KR")
    } catch (e: Exception) {
        Charset.forName("UTF-8")
    }

    // ESC/POS 표준 명령어 상수
    val ESC_INIT = byteArrayOf(0x1B, 0x40) // 초기화
    val ALIGN_LEFT = byteArrayOf(0x1B, 0x61, 0x00) // 왼쪽 정렬
    val ALIGN_CENTER = byteArrayOf(0x1B, 0x61, 0x01) // 가운데 정렬
    val ALIGN_RIGHT = byteArrayOf(0x1B, 0x61, 0x02) // 오른쪽 정렬
    val BOLD_ON = byteArrayOf(0x1B, 0x45, 0x01) // 굵게 켬
    val BOLD_OFF = byteArrayOf(0x1B, 0x45, 0x00) // 굵게 끔
    /**
     * GS ! n: the high nibble sets width and the low nibble height, each as multiplier minus one;
     * 0x11 is 2x both, 0x00 resets.
     */
    val DOUBLE_SIZE = byteArrayOf(0x1D, 0x21, 0x11) // 2배 크기
    val DOUBLE_HEIGHT = byteArrayOf(0x1D, 0x21, 0x01) // 2배 높이
    val DOUBLE_WIDTH = byteArrayOf(0x1D, 0x21, 0x10) // 2배 너비
    val NORMAL_SIZE = byteArrayOf(0x1D, 0x21, 0x00) // 보통 크기
    /**
     * GS V 66 n feeds to the cut position plus n units, then partially cuts; n is 0 because blank
     * lines are fed before it.
     */
    val CUT_PAPER = byteArrayOf(0x1D, 0x56, 0x42, 0x00) // 용지 자르기 (Partial Cut + Feed)
    
    // 캐시 드로어 열기 펄스 신호
    val DRAWER_KICK = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())

    /**
     * 프린터 연결 테스트 로컬 티켓 생성
     */
    @Throws(IOException::class)
    fun createTestKitchenTicket(deviceName: String = "주방 프린터"): ByteArray {
        val out = ByteArrayOutputStream()
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.KOREA)
        val timeStr = sdf.format(Date())

        // Clears modes left over by an earlier job on the same printer.
        out.write(ESC_INIT)
        out.write(ALIGN_CENTER)
        out.write(DOUBLE_SIZE)
        out.write(BOLD_ON)
        out.write("[ 주방 주문서 테스트 ]\n".toByteArray(CHARSET_EUCKR))
        out.write(NORMAL_SIZE)
        out.write(BOLD_OFF)
        out.write("--------------------------------\n".toByteArray(CHARSET_EUCKR))
        out.write(ALIGN_LEFT)
        out.write("연결 장치 : $deviceName\n".toByteArray(CHARSET_EUCKR))
        out.write("테스트일시: $timeStr\n".toByteArray(CHARSET_EUCKR))
        out.write("상태      : 정상 연결 완료 (OK)\n".toByteArray(CHARSET_EUCKR))
        out.write("--------------------------------\n".toByteArray(CHARSET_EUCKR))
        out.write(ALIGN_CENTER)
        out.write(BOLD_ON)
        out.write("서빙 태블릿 주방 프린터 연동 성공\n".toByteArray(CHARSET_EUCKR))
        out.write(BOLD_OFF)
        out.write("\n\n\n\n".toByteArray(CHARSET_EUCKR)) // 용지 여유 길이
        out.write(CUT_PAPER)

        return out.toByteArray()
    }

    /**
     * 원시 텍스트 형식의 주방 주문서를 ESC/POS 포맷으로 변환 및 인코딩 바이트 배열 생성
     */
    @Throws(IOException::class)
    fun createRawTicketBytes(rawText: String, autoCut: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        
        // 1. 초기화
        out.write(ESC_INIT)
        out.write(ALIGN_LEFT)
        out.write(NORMAL_SIZE)

        // 2. 텍스트 라인별 분석하며 스타일 적용
        val lines = rawText.split("\n")
        for (line in lines) {
            // The trimmed copy is used only for prefix matching; the printed line keeps its
            // indentation and any trailing carriage return.
            val cleanLine = line.trim()
            
            // 주방 제목줄 판별 ([주방... 으로 시작하는 경우)
            if (cleanLine.startsWith("[주방") || cleanLine.startsWith("[ 주방") || cleanLine.startsWith("■ [주방") || cleanLine.startsWith("★ [주방")) {
                out.write(ALIGN_CENTER)
                out.write(DOUBLE_SIZE)
                out.write(BOLD_ON)
                out.write("$line\n".toByteArray(CHARSET_EUCKR))
                // Size and bold are reset right after the title, otherwise every following line
                // would inherit them.
                out.write(NORMAL_SIZE)
                out.write(BOLD_OFF)
                out.write(ALIGN_LEFT)
            }
            // 테이블/주문번호 관련 판별
            else if (cleanLine.startsWith("테이블 :") || cleanLine.startsWith("주문번호 :") || cleanLine.startsWith("테이블:") || cleanLine.startsWith("주문번호:")) {
                out.write(BOLD_ON)
                out.write(DOUBLE_HEIGHT) // 테이블 번호는 시인성을 위해 높이 2배 확장
                out.write("$line\n".toByteArray(CHARSET_EUCKR))
                out.write(NORMAL_SIZE)
                out.write(BOLD_OFF)
            }
            // 일반 텍스트
            else {
                out.write("$line\n".toByteArray(CHARSET_EUCKR))
            }
        }

        // 3. 하단 여백 부여 및 커팅
        out.write("\n\n\n\n".toByteArray(CHARSET_EUCKR))
        // With autoCut false the blank feed is still sent; only the cut is omitted.
        if (autoCut) {
            out.write(CUT_PAPER)
        }

        return out.toByteArray()
    }
}
