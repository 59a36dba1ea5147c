package com.example.mapnavigation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shows the last GNGGA sentence and the last RTCM data received over NTRIP.
@Composable
fun NtripDataDialog(lastGngga: String, lastRtcm: String, onDismissRequest: () -> Unit) {
    // Back press, outside tap and the button all call onDismissRequest; the dialog stays until the
    // caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {
            Button(onClick = onDismissRequest) {
                Text("확인")
            }
        },
        title = {
            Text("NTRIP 원본 데이터")
        },
        text = {
            Column {
                Text("마지막 GNGGA:", fontWeight = FontWeight.Bold)
                // Shown verbatim; an empty string leaves a blank line under the label.
                Text(lastGngga)
                Spacer(modifier = Modifier.height(16.dp))
                Text("마지막 RTCM:", fontWeight = FontWeight.Bold)
                Text(lastRtcm)
            }
        }
    )
}
