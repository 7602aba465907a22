/*
 * Turns string printer settings into kitchen print jobs and returns JSONObject responses carrying
 * "success" plus either "message" or "error". Both print methods normalize type and target, reject
 * an empty target before any bytes are built, build ESC/POS bytes through EscPosHelper, then
 * dispatch by type to the Bluetooth or network driver created once per manager. A driver Result is
 * mapped to the response, so callers never receive exceptions.
 */
package quasanex.shoporder_pos.printer

import android.content.Context
import java.util.Locale
import org.json.JSONObject

class PrinterManager(private val context: Context) {

    private val bluetoothDriver = BluetoothPrinterDriver(context)
    private val networkDriver = NetworkPrinterDriver()

    /**
     * 페어링된 블루투스 장치 목록 반환
     */
    fun getAvailableDevicesJson(): JSONObject {
        val json = JSONObject()
        json.put("success", true)
        json.put("bluetooth_devices", bluetoothDriver.getPairedDevicesJson())
        return json
    }

    /**
     * 주방 유선 및 무선 통합 주문서 출력
     */
    suspend fun printKitchen(type: String, target: String, printText: String, autoCut: Boolean = true): JSONObject {
        val responseJson = JSONObject()
        
        // Locale.ROOT keeps matching locale-independent, e.g. " lan" becomes "LAN" and "ip"
        // becomes "IP" even on a Turkish-locale device.
        val printerType = type.trim().uppercase(Locale.ROOT)
        val printerTarget = target.trim()

        if (printerTarget.isEmpty()) {
            responseJson.put("success", false)
            responseJson.put("error", "주방 프린터 장치가 설정되지 않았습니다.")
            return responseJson
        }

        val rawBytes = EscPosHelper.createRawTicketBytes(printText, autoCut)
        
        val result = when (printerType) {
            "IP", "LAN", "NETWORK" -> {
                val parts = printerTarget.split(":")
                val ip = parts[0]
                val port = if (parts.size > 1) parts[1].toIntOrNull() ?: 9100 else 9100
                networkDriver.printBytes(ip, port, rawBytes)
            }
            "BT", "BLUETOOTH" -> {
                // The Bluetooth driver receives the whole trimmed target unchanged.
                bluetoothDriver.printBytes(printerTarget, rawBytes)
            }
            else -> {
                // The message echoes the type exactly as passed, before trimming and uppercasing.
                Result.failure(Exception("지원되지 않는 프린터 타입입니다: $type"))
            }
        }

        if (result.isSuccess) {
            responseJson.put("success", true)
            responseJson.put("message", "주방 주문서 출력 성공")
        } else {
            responseJson.put("success", false)
            // If the failure carries no message, a generic print-failure text is used.
            responseJson.put("error", result.exceptionOrNull()?.message ?: "출력 실패")
        }
        return responseJson
    }

    /**
     * 주방 테스트 출력 지시
     */
    suspend fun testKitchen(type: String, target: String): JSONObject {
        val responseJson = JSONObject()
        
        val printerType = type.trim().uppercase(Locale.ROOT)
        val printerTarget = target.trim()

        if (printerTarget.isEmpty()) {
            responseJson.put("success", false)
            responseJson.put("error", "테스트할 주방 프린터 장치를 선택/입력해주세요.")
            return responseJson
        }

        // The test ticket is built from the target string itself, after the empty check.
        val rawBytes = EscPosHelper.createTestKitchenTicket(printerTarget)
        
        // Same dispatch and port parsing as printKitchen, so a change to one should be mirrored in
        // the other.
        val result = when (printerType) {
            "IP", "LAN", "NETWORK" -> {
                val parts = printerTarget.split(":")
                val ip = parts[0]
                val port = if (parts.size > 1) parts[1].toIntOrNull() ?: 9100 else 9100
                networkDriver.printBytes(ip, port, rawBytes)
            }
            "BT", "BLUETOOTH" -> {
                bluetoothDriver.printBytes(printerTarget, rawBytes)
            }
            else -> {
                Result.failure(Exception("지원되지 않는 프린터 타입입니다: $type"))
            }
        }

        if (result.isSuccess) {
            responseJson.put("success", true)
            responseJson.put("message", "주방 프린터 테스트 인쇄 완료")
        } else {
            responseJson.put("success", false)
            responseJson.put("error", result.exceptionOrNull()?.message ?: "테스트 인쇄 실패")
        }
        return responseJson
    }
}
