/*
 * Sends raw byte payloads to paired Bluetooth serial printers, and lists bonded devices as JSON so
 * one can be chosen. Both paths use the same lazily fetched default adapter, which is null on
 * hardware without Bluetooth. printBytes runs on the IO dispatcher and opens a new RFCOMM socket
 * on every call. It writes and flushes the data, then closes the stream and socket in finally, and
 * returns each failure as a Result instead of throwing.
 */
package quasanex.shoporder_pos.printer

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 블루투스 시리얼(SPP) 소켓 프린터 드라이버
 * - 표준 SPP UUID(00001101-0000-1000-8000-00805F9B34FB)를 사용
 */
@SuppressLint("MissingPermission")
class BluetoothPrinterDriver(private val context: Context) {

    companion object {
        private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    @Suppress("DEPRECATION")
    private val bluetoothAdapter: BluetoothAdapter? by lazy {
        BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * 현재 페어링된(Bonded) 기기 목록을 JSONArray로 반환
     * @return [{"name": "기기명", "address": "MAC주소", "type": "BT"}]
     */
    fun getPairedDevicesJson(): JSONArray {
        val arr = JSONArray()
        // A missing adapter, disabled Bluetooth or a thrown error all yield the same empty array,
        // so callers cannot tell them apart.
        val adapter = bluetoothAdapter ?: return arr
        
        try {
            if (adapter.isEnabled) {
                val pairedDevices = adapter.bondedDevices
                pairedDevices?.forEach { device ->
                    val obj = JSONObject()
                    obj.put("name", device.name ?: "알 수 없는 기기")
                    obj.put("address", device.address) // MAC 주소
                    obj.put("type", "BT")
                    arr.put(obj)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return arr
    }

    /**
     * 지정한 MAC 주소 장치에 로우 바이트 배열 전송
     */
    suspend fun printBytes(macAddress: String, data: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        val adapter = bluetoothAdapter ?: return@withContext Result.failure(Exception("블루투스를 지원하지 않는 기기입니다."))
        
        if (!adapter.isEnabled) {
            return@withContext Result.failure(Exception("태블릿의 블루투스가 비활성화되어 있습니다. 블루투스를 켜주세요."))
        }

        // Input like " 00:11:22:aa:bb:cc " becomes "00:11:22:AA:BB:CC", because getRemoteDevice
        // rejects lowercase hex with IllegalArgumentException.
        val cleanMac = macAddress.trim().uppercase()
        val device: BluetoothDevice = try {
            adapter.getRemoteDevice(cleanMac)
        } catch (e: Exception) {
            return@withContext Result.failure(Exception("유효하지 않은 블루투스 MAC 주소입니다: $macAddress"))
        }

        var socket: BluetoothSocket? = null
        var outputStream: OutputStream? = null

        try {
            // An active discovery slows RFCOMM connections, so it is cancelled first.
            adapter.cancelDiscovery()
            
            // 소켓 연결
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
            socket.connect()

            outputStream = socket.outputStream
            outputStream.write(data)
            outputStream.flush()
            
            // 전송 후 약간 대기
            Thread.sleep(150)
            
            Result.success(Unit)
        } catch (e: Exception) {
            e.printStackTrace()
            // The message uses the device name when one is reported, otherwise the normalized
            // address.
            Result.failure(Exception("블루투스 프린터 연결 실패 (${device.name ?: cleanMac}): ${e.message}"))
        } finally {
            // Errors on close are swallowed so they never replace the result already chosen.
            try { outputStream?.close() } catch (e: Exception) {}
            try { socket?.close() } catch (e: Exception) {}
        }
    }
}
