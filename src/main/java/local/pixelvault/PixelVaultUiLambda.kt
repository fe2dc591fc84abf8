/*
 * Wraps the screen's state and callbacks as a Compose function value over a Composer and change
 * flags, so the whole screen can be passed around as one object; invoking it hands everything to
 * pixelVaultUiContent.
 */
package local.pixelvault

import androidx.compose.runtime.Composer

class PixelVaultUiLambda(
    val loading: Boolean,
    val title: String,
    val subtitle: String,
    val items: List<Item>,
    val uploads: List<Item>,
    val refreshing: Boolean,
    val tab: Int,
    val onRefresh: () -> Unit,
    val onRetry: () -> Unit,
    val onClear: () -> Unit,
    val onSettings: () -> Unit,
    val onTabSelected: (Int) -> Unit,
    val onItemAction: (Long, String) -> Unit,
    val onPick: () -> Unit,
    val onDismiss: (Long) -> Unit,
    val onUploadAll: () -> Unit,
    val onRetryAll: () -> Unit,
    val selectedIndex: Int,
    val feedback: UploadFeedback,
    val summary: QueueSummary,
    val waitingCount: Int,
    val doneCount: Int,
    val errorCount: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Argument order must match the parameter list of pixelVaultUiContent, since many
        // neighbours share a type and a swap would still compile.
        pixelVaultUiContent(loading, title, subtitle, items, uploads, refreshing, tab, onRefresh, onRetry, onClear, onSettings, onTabSelected, onItemAction, onPick, onDismiss, onUploadAll, onRetryAll, selectedIndex, feedback, summary, waitingCount, doneCount, errorCount, composer, changed)
    }
}
