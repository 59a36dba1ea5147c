package com.example.mapnavigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// DXF 색상 번호(1~7) 선택 드롭다운
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ColorPickerRow(
    label: String,
    selectedColor: Int,
    onColorSelected: (Int) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    val colorOptions = listOf(
        1 to "빨강 (1)",
        2 to "노랑 (2)",
        3 to "초록 (3)",
        4 to "하늘 (4)",
        5 to "파랑 (5)",
        6 to "보라 (6)",
        7 to "흰색 (7)"
    )

    Column(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(text = label, style = MaterialTheme.typography.labelMedium)
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = !expanded }
        ) {
            // A selectedColor outside 1..7 has no entry, so the field shows the bare number
            // instead, e.g. 9 shows "9".
            val selectedLabel = colorOptions.find { it.first == selectedColor }?.second ?: selectedColor.toString()

            // The field is read-only and ignores typing, so its text changes only when the caller
            // passes a new selectedColor back after onColorSelected.
            OutlinedTextField(
                value = selectedLabel,
                onValueChange = {},
                modifier = Modifier.menuAnchor().fillMaxWidth(),
                readOnly = true,
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) }
            )
            
            // Dismissing by tapping outside closes the menu without calling onColorSelected, so
            // the selection stays as it was.
            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Each item reports its DXF number, not its label, then closes the menu.
                colorOptions.forEach { (value, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            onColorSelected(value)
                            expanded = false
                        }
                    )
                }
            }
        }
    }
}
