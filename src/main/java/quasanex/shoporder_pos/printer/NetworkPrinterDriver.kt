/*
 * Sends an already prepared byte array to a printer over a raw TCP connection on the IO dispatcher
 * and reports the outcome as a Result instead of throwing. Each call opens its own socket, writes
 * and flushes the whole payload, pauses briefly, then closes everything in finally, so no
 * connection is kept between calls.
 */
package quasanex.shoporder_pos.printer

import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 네트워크 프린터 (랜 / IP) 제어 드라이버 (TCP/IP RAW 9100 Port)
 */
class NetworkPrinterDriver {

    suspend fun printBytes(ipAddress: String, port: Int = 9100, data: ByteArray): Result<Unit> {
        return withContext(Dispatchers.IO) {
            val targetIp = ipAddress.trim()
            // A blank address after trimming fails at once, before any socket is created.
            if (targetIp.isEmpty()) {
                return@withContext Result.failure(Exception("프린터 IP 주소가 입력되지 않았습니다."))
            }

            var socket: Socket? = null
            var outputStream: OutputStream? = null

            try {
                socket = Socket()
                // 3.5초 접속 타임아웃으로 포트 접속
                socket.connect(InetSocketAddress(targetIp, port), 3500)
                socket.soTimeout = 4000

                outputStream = socket.getOutputStream()
                outputStream.write(data)
                outputStream.flush()

                // 전송 후 150ms 대기
                Thread.sleep(150)
                
                Result.success(Unit)
            } catch (e: Exception) {
                e.printStackTrace()
                Result.failure(Exception("네트워크 프린터 연결 실패 ($targetIp:$port): ${e.message}"))
            } finally {
                // Close errors are swallowed so they cannot replace the result already produced.
                try {
                    outputStream?.close()
                } catch (e: Exception) {}
                try {
                    socket?.close()
                } catch (e: Exception) {}
            }
        }
    }
}
