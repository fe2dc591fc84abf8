/*
 * Draws a bottom navigation bar in the Ink colour with no elevation and zero window insets, and
 * fills it with PixelVaultUiNavItems, driven by the shared tab state and the refresh callback.
 */
package local.pixelvault

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.unit.dp

private class PixelVaultUiNavBar(private val tab: MutableIntState, private val onRefresh: () -> Unit) {

    @Composable
    operator fun invoke() {
        NavigationBar(containerColor = Ink, tonalElevation = 0.dp, windowInsets = WindowInsets(0, 0, 0, 0)) {
            PixelVaultUiNavItems(tab, onRefresh)
        }
    }
}
