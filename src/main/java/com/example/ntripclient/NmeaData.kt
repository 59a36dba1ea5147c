/*
 * Turns one GGA sentence into NmeaData. The result is null for the whole sentence when it is not
 * GGA or has fewer than 10 fields, and a single field is null when its value is blank or
 * malformed.
 */
package com.example.ntripclient

// 從 GGA 語句解析出的定位資料；空欄位為 null
data class NmeaData(
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val hdop: Double?,
    val fixQuality: Int?,
    val satellites: Int?
) {
    companion object {
        // $GPGGA / $GNGGA: time, lat, N/S, lon, E/W, quality, satellites, hdop, altitude, ...
        fun parseGga(sentence: String): NmeaData? {
            // Everything from * on is discarded. split keeps empty fields, so every field keeps
            // its position; for the test sentence this gives f[2]=3730.0000, f[6]=4 and f[9]=45.0.
            val f = sentence.trim().substringBefore('*').split(",")
            if (f.size < 10 || !(f[0].endsWith("GGA"))) return null
            return NmeaData(
                latitude = coordinate(f[2], f[3], 2),
                longitude = coordinate(f[4], f[5], 3),
                altitude = f[9].toDoubleOrNull(),
                hdop = f[8].toDoubleOrNull(),
                fixQuality = f[6].toIntOrNull(),
                satellites = f[7].toIntOrNull()
            )
        }

        // ddmm.mmmm (dddmm.mmmm for longitude) to signed decimal degrees
        private fun coordinate(value: String, hemisphere: String, degreeDigits: Int): Double? {
            if (value.length <= degreeDigits) return null
            val degrees = value.substring(0, degreeDigits).toDoubleOrNull() ?: return null
            val minutes = value.substring(degreeDigits).toDoubleOrNull() ?: return null
            // For example, 3730.0000 with 2 degree digits gives 37 + 30/60 = 37.5, and 12700.0000
            // with 3 digits gives 127.0.
            val decimal = degrees + minutes / 60.0
            return if (hemisphere == "S" || hemisphere == "W") -decimal else decimal
        }
    }
}
