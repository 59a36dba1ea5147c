/*
 * Checks plain helpers without Android: GGA parsing into NmeaData, fix-quality labels and the
 * receiver name test.
 */
package com.example.mapnavigation

import com.example.ntripclient.NmeaData
import com.example.ntripclient.NtripClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiverRulesTest {
    @Test
    fun ggaGivesSignedDegreesAndNullForEmptyFields() {
        // 3330.000,S becomes -(33 + 30/60) = -33.5 and 07015.000,W -(70 + 15/60) = -70.25; empty
        // fields give null, quality and satellites 0.
        assertEquals(NmeaData(-33.5, -70.25, 12.5, 1.2, 5, 9), NmeaData.parseGga("\$GPGGA,010203,3330.000,S,07015.000,W,5,09,1.2,12.5,M,,M,,*00"))
        assertEquals(NmeaData(null, null, null, null, 0, 0), NmeaData.parseGga("\$GNGGA,,,,,,0,00,,,M,,M,,*66"))
        assertNull(NmeaData.parseGga("\$GNRMC,010203,A,3730.000,N,12700.000,E,0.0,0.0,010125,,,A*00"))
        assertEquals("부동(FLOAT)", NtripClient.getFixQualityDescription(5))
        assertEquals("알 수 없음", NtripClient.getFixQualityDescription(null))
    }

    @Test
    fun onlyNamesBeginningWithMyGpsAreReceivers() {
        // The MYGPS prefix is matched ignoring case, and only at the start.
        assertTrue(isMyGpsDevice("mygps-200"))
        assertFalse(isMyGpsDevice("GPS MYGPS"))
        assertFalse(isMyGpsDevice(null))
    }
}
