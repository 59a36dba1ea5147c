package com.example.mapnavigation

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale

private fun onDxfConfirmed(
    saveDxfLauncher: ManagedActivityResultLauncher<String, *>,
    dxfEpsg: MutableState<String>,
    dxfTrackColor: MutableState<Int>,
    dxfPointColor: MutableState<Int>,
    dxfTextColor: MutableState<Int>,
    dxfTextSize: MutableState<Float>,
    showDxfSettingsDialog: MutableState<Boolean>,
    epsg: String,
    tCol: Int,
    pCol: Int,
    txtCol: Int,
    tSize: Float
) {
    // The chosen settings are copied into the shared state before the save launcher starts, so the
    // export sees the values just confirmed.
    dxfEpsg.value = epsg
    dxfTrackColor.value = tCol
    dxfPointColor.value = pCol
    dxfTextColor.value = txtCol
    dxfTextSize.value = tSize
    showDxfSettingsDialog.value = false
    
    // Locale.US keeps ASCII digits whatever the device locale is. The result is 15 characters plus
    // ".dxf", for example "yyyyMMdd_HHmmss" expands to something like 20xxMMdd_HHmmss.dxf.
    val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
    val filename = sdf.format(java.util.Date()) + ".dxf"
    saveDxfLauncher.launch(filename)
}

private fun onCalibrationReset(
    sharedPrefs: SharedPreferences,
    context: Context,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>
) {
    // This clears both the in-memory state and the persisted preferences, so the reset still holds
    // after a restart.
    isCalibrationEnabled.value = false
    calOffsetX.value = 0f
    calOffsetY.value = 0f
    sharedPrefs.edit()
        .putBoolean("is_calibrated", false)
        .putFloat("cal_offset_x", 0f)
        .putFloat("cal_offset_y", 0f)
        .apply()
    Toast.makeText(context, "점보정 해제되었습니다.", Toast.LENGTH_SHORT).show()
}

private fun onCalibrationPoiSelected(
    sharedPrefs: SharedPreferences,
    context: Context,
    currentLocation: MutableState<Location?>,
    isCalibrationEnabled: MutableState<Boolean>,
    calOffsetX: MutableState<Float>,
    calOffsetY: MutableState<Float>,
    showCalibrationPoiDialog: MutableState<Boolean>,
    targetPoi: PoiPoint
) {
    val loc = currentLocation.value
    if (loc != null) {
        val offset = calculateMeterOffset(loc, targetPoi.location)
        // 기존 보정 중이면 추가 보정, 아니면 새로 보정
        val newCalX = offset.first + if (isCalibrationEnabled.value) calOffsetX.value else 0f
        val newCalY = offset.second + if (isCalibrationEnabled.value) calOffsetY.value else 0f
        
        calOffsetX.value = newCalX
        calOffsetY.value = newCalY
        isCalibrationEnabled.value = true
        
        // These keys must match the ones written in onCalibrationReset, or a reset would leave an
        // old offset persisted. apply() writes in the background, so the in-memory state above is
        // what the current session uses.
        sharedPrefs.edit()
            .putFloat("cal_offset_x", calOffsetX.value)
            .putFloat("cal_offset_y", calOffsetY.value)
            .putBoolean("is_calibrated", true)
            .apply()
            
        Toast.makeText(context, "점보정 완료: ${targetPoi.name}에 맞춰졌습니다.", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "현재 위치를 수신할 수 없어 보정할 수 없습니다.", Toast.LENGTH_SHORT).show()
    }
    // The dialog closes on both paths, including when no location fix exists yet.
    showCalibrationPoiDialog.value = false
}

@Composable
fun DxfSettingsDialog(
    initialEpsg: String,
    initialTrackColor: Int,
    initialPointColor: Int,
    initialTextColor: Int,
    initialTextSize: Float,
    onDismissRequest: () -> Unit,
    onConfirm: (String, Int, Int, Int, Float) -> Unit
) {
    // remember has no keys, so the initial values are read only on first composition. Later
    // changes to the arguments do not reset these fields while the dialog stays shown.
    var selectedEpsg by remember { mutableStateOf(initialEpsg) }
    var trackColorInt by remember { mutableStateOf(initialTrackColor) }
    var pointColorInt by remember { mutableStateOf(initialPointColor) }
    var textColorInt by remember { mutableStateOf(initialTextColor) }
    // Text size is edited as a string so that partial input such as "" or "1." can be typed.
    var textSizeStr by remember { mutableStateOf(initialTextSize.toString()) }
    
    val epsgs = listOf("5174", "5175", "5176", "5177", "5181", "5185", "5186", "5187", "5188", "5189")
    var epsgExpanded by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismissRequest,
        title = { Text("DXF 저장 설정") },
        text = {
            LazyColumn {
                // 1. EPSG Setting
                item {
                    Text("EPSG 설정")
                    Box {
                        OutlinedButton(onClick = { epsgExpanded = true }) {
                            // This shows initialEpsg even when it is not one of the listed codes.
                            Text(selectedEpsg)
                        }
                        DropdownMenu(
                            expanded = epsgExpanded,
                            onDismissRequest = { epsgExpanded = false }
                        ) {
                            epsgs.forEach { code ->
                                DropdownMenuItem(
                                    text = { Text(code) },
                                    onClick = {
                                        selectedEpsg = code
                                        epsgExpanded = false
                                    }
                                )
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                }
                
                // 2. Text Size
                item {
                    OutlinedTextField(
                        value = textSizeStr,
                        onValueChange = { textSizeStr = it },
                        label = { Text("텍스트 크기") },
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                }
                
                // 3. Track Color
                item {
                    ColorPickerSection("주행 경로(Track) 색상", trackColorInt) { trackColorInt = it }
                    Spacer(modifier = Modifier.height(8.dp))
                }
                
                // 4. Point Color
                item {
                    ColorPickerSection("생성 위치(Point) 색상", pointColorInt) { pointColorInt = it }
                    Spacer(modifier = Modifier.height(8.dp))
                }
                
                // 5. Text Color
                item {
                    ColorPickerSection("텍스트(Text) 색상", textColorInt) { textColorInt = it }
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val sizeVal = textSizeStr.toFloatOrNull() ?: 2.0f
                onConfirm(selectedEpsg, trackColorInt, pointColorInt, textColorInt, sizeVal)
            }) { Text("감정") }
        },
        dismissButton = {
            TextButton(onClick = onDismissRequest) { Text("취소") }
        }
    )
}
