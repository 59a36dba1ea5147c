/*
 * Events that NtripClient raises from its Bluetooth and NTRIP threads; implementations must move
 * to the UI thread themselves.
 */
package com.example.ntripclient

// NtripClient 的回呼；皆在背景執行緒上呼叫
interface ConnectionCallbacks {
    fun onStatusChanged(status: String)
    fun onNtripConnected()
    fun onNmeaSentence(sentence: String)
    fun onNmeaData(nmeaData: NmeaData)
    fun onRtcmData(data: ByteArray)
    fun onBluetoothDisconnected()
}
