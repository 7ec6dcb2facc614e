/*
 * Draws a text button with a fixed Russian label that runs the caller's onClick when tapped.
 */
package ru.selrira.mobile

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun ClearButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) { Text("Очистить") }
}
