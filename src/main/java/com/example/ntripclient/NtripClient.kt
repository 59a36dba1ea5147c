/*
 * Links a Bluetooth receiver and an NTRIP caster through daemon threads. One thread reads NMEA
 * lines from the receiver, another streams corrections from the caster, and a third sends the
 * receiver's latest GGA back to the caster. The two sides share state only through the volatile
 * bluetoothSocket, into which the correction loop writes, and lastGga, which the GGA loop reads.
 * Either side can start first; corrections are simply not forwarded while no receiver is
 * connected.
 */
package com.example.ntripclient

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Base64
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

// 藍牙 RTK 接收器（NMEA）與 NTRIP 基準站（RTCM）之間的連線
class NtripClient {
    @Volatile private var bluetoothSocket: BluetoothSocket? = null
    @Volatile private var lastGga: String? = null

    /**
     * Returns at once; connecting and reading happen on the new thread. If connecting fails, only
     * a status is reported and onBluetoothDisconnected is not called.
     */
    fun connectBluetooth(device: BluetoothDevice, callbacks: ConnectionCallbacks) {
        thread(name = "bluetooth-nmea", isDaemon = true) {
            val socket = try {
                device.createRfcommSocketToServiceRecord(SPP_UUID).also { it.connect() }
            } catch (e: Exception) {
                callbacks.onStatusChanged("블루투스: 연결 실패 (${e.message})")
                return@thread
            }
            bluetoothSocket = socket
            callbacks.onStatusChanged("블루투스: 연결됨 (${device.name})")
            try {
                // Every line starting with $ is passed on. Only lines that parseGga accepts update
                // lastGga and produce onNmeaData. The loop ends when the stream ends or a read
                // throws.
                socket.inputStream.bufferedReader(Charsets.US_ASCII).forEachLine { line ->
                    val sentence = line.trim()
                    if (sentence.startsWith("$")) {
                        callbacks.onNmeaSentence(sentence)
                        NmeaData.parseGga(sentence)?.let {
                            lastGga = sentence
                            callbacks.onNmeaData(it)
                        }
                    }
                }
            } catch (e: IOException) {
                // 讀取失敗即視為連線中斷
            }
            // The field is cleared before the socket is closed, so the correction loop stops
            // writing to this socket.
            bluetoothSocket = null
            runCatching { socket.close() }
            callbacks.onBluetoothDisconnected()
        }
    }

    /**
     * Sends an NTRIP request over a plain socket, with a 10 s connect timeout and Basic
     * credentials. Both an HTTP 200 status line and an ICY 200 reply are accepted.
     */
    fun connect(server: String, port: Int, user: String, password: String, mountpoint: String, callbacks: ConnectionCallbacks) {
        thread(name = "ntrip-rtcm", isDaemon = true) {
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(server, port), 10_000)
                    val output = socket.getOutputStream()
                    val auth = Base64.encodeToString("$user:$password".toByteArray(), Base64.NO_WRAP)
                    output.write(("GET /$mountpoint HTTP/1.0\r\nUser-Agent: NTRIP MapNavigation\r\n" +
                        "Accept: */*\r\nAuthorization: Basic $auth\r\n\r\n").toByteArray())
                    output.flush()
                    val input = BufferedInputStream(socket.getInputStream())
                    val response = readLine(input)
                    // For an HTTP reply, headers are skipped up to the blank line, while an ICY
                    // reply goes straight to data. A reply such as HTTP/1.1 401 splits to status
                    // 401 and is rejected, with the whole line shown in the status.
                    if (response.startsWith("HTTP/") && response.split(" ").getOrNull(1) == "200") {
                        while (readLine(input).isNotEmpty()) { /* HTTP 標頭 */ }
                    } else if (!response.startsWith("ICY 200")) {
                        callbacks.onStatusChanged("NTRIP: 연결 거부 ($response)")
                        return@thread
                    }
                    callbacks.onNtripConnected()
                    callbacks.onStatusChanged("NTRIP: 연결됨")
                    // 每 5 秒把接收器最新的 GGA 傳給基準站
                    thread(name = "ntrip-gga", isDaemon = true) {
                        try {
                            while (!socket.isClosed) {
                                lastGga?.let { output.write("$it\r\n".toByteArray()); output.flush() }
                                Thread.sleep(GGA_INTERVAL_MS)
                            }
                        } catch (e: Exception) {
                            // 連線已關閉
                        }
                    }
                    val buffer = ByteArray(1024)
                    // Each block is copied to its exact length before it is forwarded, because
                    // buffer is reused on the next read.
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        val block = buffer.copyOf(n)
                        bluetoothSocket?.outputStream?.let { it.write(block); it.flush() }
                        callbacks.onRtcmData(block)
                    }
                    callbacks.onStatusChanged("NTRIP: 연결 종료")
                }
            } catch (e: IOException) {
                callbacks.onStatusChanged("NTRIP: 연결 종료 (${e.message})")
            }
        }
    }

    /**
     * Reads one byte at a time from the same stream that the data loop reads later, so no body
     * bytes are consumed past the header. CR is dropped. At end of stream, whatever was read is
     * returned, which may be empty.
     */
    private fun readLine(input: InputStream): String {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) line.append(c.toChar())
        }
        return line.toString()
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val GGA_INTERVAL_MS = 5_000L

        /**
         * A null value or any value outside 0..8 gives the unknown label.
         */
        fun getFixQualityDescription(fixQuality: Int?): String = when (fixQuality) {
            0 -> "측위 불가"
            1 -> "단독측위(GPS)"
            2 -> "DGPS"
            3 -> "PPS"
            4 -> "고정(FIX)"
            5 -> "부동(FLOAT)"
            6 -> "추정"
            7 -> "수동 입력"
            8 -> "시뮬레이션"
            else -> "알 수 없음"
        }
    }
}
