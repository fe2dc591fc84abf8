/*
 * Shows a title on one unwrapped line, cut off with an ellipsis and sized from the system font
 * scale.
 */
package local.pixelvault

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

private class PixelVaultUiTitle(private val title: String) {

    @Composable
    operator fun invoke() {
        // For example, a scale of 1.5 gives 10sp and a scale of 1.0 gives 12sp.
        val fontScale = LocalDensity.current.fontScale
        // Smaller label text when the system font scale is large
        val sp = if (fontScale > 1.3f) 10 else 12
        Text(text = title, fontSize = sp.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
    }
}
