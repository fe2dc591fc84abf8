/*
 * Draws the phone-side Compose screen for sending media to a paired PC: four tabs for the upload
 * queue, the source switches, the PC archive and pairing, plus the small widgets and text helpers
 * they share. PixelVaultScreen keeps the selected tab in saveable state, hands that same state to
 * PixelVaultUiNavItems, and renders one branch of its when for the current tab. Button and switch
 * actions leave through the on* callbacks; the only state changed locally is the tab index.
 * readableSize, readableDate, folderName and statusLabel turn byte counts, timestamps, tree URIs
 * and status codes into Russian labels for the rows. pixelVaultUiContent builds a smaller upload
 * view from the same widgets and runs it on a composer passed in by the caller.
 */
package local.pixelvault

import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

/**
 * Palette for the lightColorScheme built in PixelVaultScreen; the internal colours are also passed
 * straight to widgets below for accents, borders, muted text and errors.
 */
private val Paper = Color(0xFFF7F5EF)
internal val Ink = Color(0xFF202C2B)
internal val Green = Color(0xFF216351)
internal val Muted = Color(0xFF596661)
internal val Rule = Color(0xFFDDDCD4)
private val SoftGreen = Color(0xFFE6EEE7)
internal val Danger = Color(0xFF9B392B)

/**
 * Values under 1024 are printed as whole bytes. Larger ones are divided by 1024 until they drop
 * below 1024 or reach the last unit. For example, 1536 gives 1.5 in the first unit, and 1048576
 * reaches exactly 1024 after one pass, so it loops again and prints 1 in the second unit.
 */
fun readableSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes Б"
    val units = listOf("КиБ", "МиБ", "ГиБ", "ТиБ")
    var value = bytes.toDouble(); var unit = -1
    // The unit < lastIndex guard stops at the fourth unit, so anything from 1024 of that unit
    // upward stays in it with a number of 1024 or more instead of running past the list.
    do { value /= 1024; unit++ } while (value >= 1024 && unit < units.lastIndex)
    // Uses the default locale's number format, so the decimal separator can be a comma or a point,
    // with at most one fractional digit.
    val number = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }.format(value)
    return "$number ${units[unit]}"
}

/**
 * Expects an ISO-8601 date-time with an offset and shows it in the device's current time zone. A
 * string without an offset, or any parse failure, gives the fallback label instead of throwing.
 */
internal fun readableDate(value: String): String = runCatching {
    OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy · HH:mm"))
}.getOrDefault("Дата недоступна")

/**
 * Shows a readable name for a stored tree URI string. For an encoded tree id such as
 * primary%3ADCIM%2FCamera, decoding gives primary:DCIM/Camera and the text after the last colon is
 * DCIM/Camera.
 */
internal fun folderName(value: String): String {
    // Strings without a tree segment become empty here, which ends in the blank fallback label
    // below.
    val encoded = value.substringAfter("/tree/", "")
    val decoded = Uri.decode(encoded)
    return decoded.substringBefore("/document/").substringAfterLast(':')
        .trim('/').ifBlank { "Выбранная папка" }
}

/**
 * Any status not listed, including an empty string, is shown as the error label.
 */
internal fun statusLabel(status: String) = when (status) {
    "done" -> "Сохранён на ПК"; "ready" -> "Ожидает загрузки"
    "retry" -> "Ожидает повтора"; "disabled" -> "Источник выключен"
    "missing" -> "Нет на телефоне"; "uploading" -> "Загружается"
    else -> "Ошибка"
}

// Glyphs are drawn on a 24-unit grid scaled to the canvas width
@Composable
private fun Mark(kind: Int, modifier: Modifier = Modifier, color: Color = Green) {
    // The size the caller passes comes earlier in the modifier chain and limits this 24.dp, so the
    // nav bar draws at 20.dp and EmptyState at 40.dp.
    Canvas(modifier.size(24.dp)) {
        // Both axes are scaled by the width, so the glyphs keep their shape only on a square
        // canvas.
        fun p(x: Float, y: Float) = Offset(size.width / 24 * x, size.width / 24 * y)
        // One stroke width in pixels, shared by every line and outlined rectangle in the glyph.
        val s = 1.7.dp.toPx()
        // Kind 1 is a tabbed outline with a line above it, 2 an upward arrow over a baseline, 0
        // three outlined squares with a corner stroke, and any other kind, such as 3 from the nav
        // bar, a box with two bars.
        when (kind) {
            1 -> { drawLine(color, p(2f, 7f), p(8f, 7f), s); drawLine(color, p(8f, 7f), p(10f, 10f), s); drawLine(color, p(10f, 10f), p(22f, 10f), s); drawLine(color, p(22f, 10f), p(22f, 21f), s); drawLine(color, p(22f, 21f), p(2f, 21f), s); drawLine(color, p(2f, 21f), p(2f, 7f), s); drawLine(color, p(3f, 4f), p(9f, 4f), s) }
            2 -> { drawLine(color, p(12f, 20f), p(12f, 4f), s); drawLine(color, p(6f, 10f), p(12f, 4f), s); drawLine(color, p(12f, 4f), p(18f, 10f), s); drawLine(color, p(4f, 21f), p(20f, 21f), s) }
            0 -> { drawRect(color, p(2f, 3f), Size(7f * size.width / 24, 7f * size.width / 24), style = Stroke(s)); drawRect(color, p(15f, 3f), Size(7f * size.width / 24, 7f * size.width / 24), style = Stroke(s)); drawRect(color, p(2f, 15f), Size(7f * size.width / 24, 7f * size.width / 24), style = Stroke(s)); drawLine(color, p(15f, 15f), p(21f, 15f), s); drawLine(color, p(21f, 15f), p(21f, 21f), s); drawLine(color, p(15f, 21f), p(17f, 21f), s) }
            else -> { drawRect(color, p(3f, 3f), Size(18f * size.width / 24, 18f * size.width / 24), style = Stroke(s)); drawLine(color, p(3f, 9f), p(21f, 9f), s); drawLine(color, p(9f, 14f), p(15f, 14f), s) }
        }
    }
}

/**
 * Full four-tab screen. Callers supply all data and callbacks, and the tab index lives here.
 * initialTab and the other defaults only matter on first composition, because the tab is restored
 * from saved state after that.
 */
@Composable
fun PixelVaultScreen(
    paired: Boolean, pendingCode: String, message: String, queueItems: List<Item>,
    archive: List<JSONObject>, archiveLoaded: Boolean, sourcesVersion: Int,
    onScan: () -> Unit, onPoll: () -> Unit, onRefresh: () -> Unit,
    onLoadArchive: () -> Unit, onDownload: (JSONObject) -> Unit,
    onSource: (Int, Boolean) -> Unit, onSelectFolder: () -> Unit,
    onRemoveFolder: (String) -> Unit, onUpload: () -> Unit,
    onRetry: () -> Unit, initialTab: Int = 0,
    feedback: UploadFeedback? = null,
    summary: QueueSummary? = null
) {
    MaterialTheme(colorScheme = lightColorScheme(primary = Green, onPrimary = Color.White, secondary = Ink, onSecondary = Color.White, background = Paper, onBackground = Ink, surface = Paper, onSurface = Ink, surfaceVariant = SoftGreen, onSurfaceVariant = Muted, error = Danger, outline = Rule)) {
        // Saveable, so the chosen tab survives activity recreation; PixelVaultUiNavItems writes
        // the same MutableIntState.
        val tabState = rememberSaveableState(initialTab)
        val tab by tabState
        // A new Sources(ctx) is built only when sourcesVersion changes; between changes the same
        // instance is reused across recompositions.
        val ctx = LocalContext.current; val sources = remember(sourcesVersion) { Sources(ctx) }
        Scaffold(Modifier.fillMaxSize().systemBarsPadding(), containerColor = Paper, topBar = {
            Box(Modifier.border(1.dp, Rule, RectangleShape).padding(horizontal = 12.dp, vertical = 7.dp)) { Text("mp2pc устройство", fontFamily = FontFamily.Monospace, color = Green, fontSize = 11.sp) }
        }, bottomBar = {
            NavigationBar(containerColor = Paper, tonalElevation = 0.dp) { PixelVaultUiNavItems(tabState, onRefresh) }
        }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp, vertical = 12.dp)) {
                // The nav bar only sets 0 to 3, so the else branch is the pairing tab.
                when (tab) {
                    0 -> {
                        SectionTitle("01", "Устройство телефона")
                        Text(if (paired) "Связь с устройством настроена. Новые снимки будут загружаться на ПК по сигналу." else "Подключите устройство в разделе Связь", Modifier.padding(top = 6.dp, bottom = 8.dp), color = Muted, fontSize = 13.sp)
                        UploadAction(paired, feedback, onUpload)
                        SectionTitle("02", "Обзор очереди")
                        Row(Modifier.fillMaxWidth().padding(top = 16.dp), Arrangement.SpaceBetween) {
                            // With no summary yet, every metric shows 0.
                            Metric("${summary?.done ?: 0}", "Сохранено", Modifier)
                            Metric("${summary?.waiting ?: 0}", "В работе", Modifier)
                            Metric("${summary?.errors ?: 0}", "Повтор", Modifier)
                            Metric("${summary?.missing ?: 0}", "Нет файла", Modifier)
                        }
                        SectionTitle("03", "Последние файлы")
                        // Only the first 30 queue items are drawn. Retry rows get a button that
                        // calls onRetry with no argument, so the caller is not told which row was
                        // tapped.
                        if (queueItems.isEmpty()) EmptyState(0, "Очередь пуста", "Нажмите «Загрузить сейчас», если нужно отправить все ожидающие файлы.") else queueItems.take(30).forEach {
                            MediaItem(it, if (it.status == "retry") "Повторить" else null) { onRetry() }
                        }
                    }
                    1 -> {
                        SectionTitle("01", "Выбор частей для загрузки")
                        Text("Сохранённые папки не затрагиваются: приложение создаёт на ПК только новую папку загрузки.", Modifier.padding(top = 6.dp), color = Muted, fontSize = 13.sp)
                        // The first argument of onSource is the switch index 0 to 4 in this order,
                        // and the caller must read it with the same numbering.
                        SourceRow("Системная камера", "DCIM/Camera", sources.camera) { onSource(0, it) }
                        SourceRow("Скриншоты", "DCIM/Screenshots", sources.screenshots) { onSource(1, it) }
                        SourceRow("Видео", "MediaStore, все папки", sources.videos) { onSource(2, it) }
                        SourceRow("Аудио", "MediaStore, все папки", sources.audio) { onSource(3, it) }
                        SourceRow("Режим выбранной папки", "Всегда спрашивает папку и имя на ПК", sources.folderExport) { onSource(4, it) }
                        Text("Предыдущая папка будет забыта, потом выберите новую.", Modifier.padding(top = 14.dp), color = Muted, fontSize = 12.sp)
                        PrimaryAction("Выбрать папку для загрузки", onSelectFolder)
                        // One block per stored tree URI, showing its derived name, the raw string
                        // and a remove button that passes that exact string back.
                        sources.trees().forEachIndexed { i, value ->
                            Column(Modifier.fillMaxWidth().padding(vertical = 12.dp)) {
                                Text(folderName(value), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                                Text(value, Modifier.padding(top = 4.dp), color = Muted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                Text("Для загрузки ещё потребуется ввести название на ПК.", Modifier.padding(top = 5.dp), color = Muted, fontSize = 11.sp)
                                TextButton(onClick = { onRemoveFolder(value) }) { Text("Убрать из списка") }
                            }
                            // Draws dividers only between entries, not after the last one.
                            if (i < sources.trees().lastIndex) HorizontalDivider(color = Rule)
                        }
                    }
                    2 -> {
                        SectionTitle("01", "Открыть часть с ПК")
                        Text("Проводник ПК откроется только когда вы сами нажмёте кнопку.", Modifier.padding(top = 6.dp, bottom = 8.dp), color = Muted, fontSize = 13.sp)
                        // Refreshing the archive is disabled until the device is paired.
                        PrimaryAction("Обновить список", onLoadArchive, paired)
                        SectionTitle("02", "Файлы на ПК")
                        // The checks run in order: not paired, archive not loaded, archive empty,
                        // then the first 20 entries. Each entry must hold a string name and a
                        // numeric size, because getString and getLong throw when a key is missing.
                        if (!paired) EmptyState(2, "Нет ПК", "Подключитесь в разделе Связь.") else if (!archiveLoaded) EmptyState(2, "Архив ещё не открыт", "Нажмите «Обновить», когда захотите увидеть файлы.") else if (archive.isEmpty()) EmptyState(0, "Архив пуст", "На ПК пока нет сохранённых файлов.") else archive.take(20).forEach {
                            Row(Modifier.fillMaxWidth().heightIn(min = 76.dp).padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) { Text(it.getString("name"), fontSize = 15.sp, fontWeight = FontWeight.Medium); Text(readableSize(it.getLong("size")), Modifier.padding(top = 4.dp), color = Muted, fontSize = 12.sp) }
                                TextButton({ onDownload(it) }) { Text("Скачать") }
                            }
                            HorizontalDivider(color = Rule)
                        }
                    }
                    else -> {
                        SectionTitle("01", "Подключение устройства")
                        Text("Откройте на ПК страницу устройства, нажмите «Добавить телефон» и отсканируйте QR-код. Вход выполнится автоматически.", Modifier.padding(top = 6.dp), color = Muted, fontSize = 13.sp)
                        Step("01", "Добавьте устройство телефона", "На ПК откройте «Устройство телефона», нажмите «Добавить телефон» и оставьте страницу открытой.")
                        Step("02", "Отсканируйте QR-код", "Сканирование идёт сразу в защищённое соединение ПК — без кода в адресной строке, буфере обмена и истории.")
                        Step("03", "Связь настроена автоматически", "Обе стороны устанавливают уникальные случайные ключи, не покидающие устройства.")
                        PrimaryAction("Сканировать QR-код", onScan)
                        Spacer(Modifier.height(14.dp))
                        // A plain status row with no click handler; its glyph only changes with
                        // paired, and the actual checks are the two buttons below.
                        Row(Modifier.fillMaxWidth().heightIn(min = 52.dp).border(1.dp, Rule, RectangleShape).padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) { Text("Проверить подключение"); Text(if (paired) "⌕" else "+", fontSize = 24.sp, fontFamily = FontFamily.Monospace) }
                        Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) { OutlinedButton(onPoll, enabled = true) { Text("Проверить") }; OutlinedButton(onRefresh, enabled = true) { Text("Обновить связь") } }
                        // Notice draws nothing for blank text, so an empty message or pendingCode
                        // adds no box.
                        Notice(message); Notice(pendingCode)
                    }
                }
            }
        }
    }
}

/**
 * The four tab items; choosing one also calls onRefresh.
 */
@Composable
internal fun RowScope.PixelVaultUiNavItems(tab: MutableIntState, onRefresh: () -> Unit) {
    // The index is the tab id and also the Mark kind for the icon, so the order here must match
    // the branches of PixelVaultScreen's when.
    listOf("Загрузка" to 0, "Источники" to 1, "Архив ПК" to 2, "Связь" to 3).forEach { (l, i) ->
        NavigationBarItem(tab.intValue == i, { tab.intValue = i; onRefresh() }, { Mark(i, Modifier.size(20.dp), if (tab.intValue == i) Green else Muted) }, label = { Text(l, fontSize = 10.sp) }, colors = NavigationBarItemDefaults.colors(indicatorColor = Color.Transparent))
    }
}

/**
 * rememberSaveable uses initial only on first composition; afterwards the restored value wins.
 */
@Composable
private fun rememberSaveableState(initial: Int): MutableIntState = rememberSaveable { mutableIntStateOf(initial) }

@Composable
fun UploadAction(
    paired: Boolean, feedback: UploadFeedback?, onUpload: () -> Unit
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The label switches to the accepted text while busy, and the button is enabled only when
        // paired and not busy. For example, paired with busy true shows the accepted label
        // disabled, and paired with no feedback shows the upload label enabled.
        PrimaryAction(
            if (feedback?.busy == true) "Запрос принят" else "Загрузить сейчас",
            onUpload,
            paired && feedback?.busy != true
        )
        // The status panel appears only once feedback exists.
        if (feedback != null) UploadStatusIndicator(feedback)
    }
}

@Composable
fun UploadStatusIndicator(status: UploadFeedback) {
    // ATTENTION is drawn in the danger colour, and every other signal in green.
    val accent = if (status.signal == UploadSignal.ATTENTION) Danger else Green
    val spacing = 14
    Row(
        Modifier.fillMaxWidth()
            .padding(top = spacing.dp)
            .border(1.dp, Rule, RectangleShape)
            .padding(spacing.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // While busy, a spinner is shown whatever the signal; the drawn glyph only appears once
        // busy is false.
        if (status.busy) {
            CircularProgressIndicator(
                Modifier.size(22.dp),
                color = accent,
                strokeWidth = 2.dp
            )
        } else {
            // Drawn on a 22-unit grid scaled by width. COMPLETE gives two strokes forming a tick,
            // and any other signal a vertical bar with a dot below it.
            Canvas(Modifier.size(22.dp)) {
                fun p(x: Float, y: Float) =
                    Offset(size.width / 22 * x, size.width / 22 * y)
                val stroke = 2.dp.toPx()
                if (status.signal == UploadSignal.COMPLETE) {
                    drawLine(accent, p(3f, 11f), p(9f, 17f), strokeWidth = stroke)
                    drawLine(accent, p(9f, 17f), p(19f, 5f), strokeWidth = stroke)
                } else {
                    drawLine(accent, p(11f, 3f), p(11f, 13f), strokeWidth = stroke)
                    drawCircle(accent, radius = 1.2f * size.width / 22, center = p(11f, 18f))
                }
            }
        }
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(status.title, color = accent, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Text(status.detail, Modifier.padding(top = 4.dp), color = Muted, fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}

@Composable internal fun SectionTitle(number: String, title: String) = Row(Modifier.padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) { Text(number, color = Green, fontSize = 12.sp, fontFamily = FontFamily.Monospace); Text(title, Modifier.padding(start = 12.dp), fontSize = 23.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.5).sp) }
@Composable internal fun Caption(text: String, modifier: Modifier = Modifier) = Text(text, modifier, color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Medium, letterSpacing = 1.2.sp)
@Composable internal fun PrimaryAction(text: String, onClick: () -> Unit, enabled: Boolean = true) = Button(onClick, Modifier.fillMaxWidth().heightIn(min = 52.dp), enabled = enabled, shape = RoundedCornerShape(3.dp), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 13.dp)) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
@Composable internal fun Step(number: String, title: String, detail: String) = Row(Modifier.fillMaxWidth().padding(bottom = 18.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text(number, Modifier.width(30.dp).padding(top = 3.dp), color = Green, fontSize = 14.sp, fontFamily = FontFamily.Monospace); Column { Text(title, fontSize = 15.sp, fontWeight = FontWeight.Medium); Text(detail, Modifier.padding(top = 4.dp), color = Muted, fontSize = 13.sp) } }
/**
 * Blank text renders nothing at all, not even the border or spacing.
 */
@Composable internal fun Notice(text: String) { if (text.isNotBlank()) Row(Modifier.fillMaxWidth().padding(top = 20.dp).border(1.dp, Rule, RectangleShape).padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) { Text("i", Modifier.width(24.dp), color = Green, fontSize = 18.sp, fontFamily = FontFamily.Serif); Text(text, color = Muted, fontSize = 13.sp, lineHeight = 19.sp) } }
/**
 * Each row ends with its own divider, so consecutive SourceRows are separated without extra code.
 */
@Composable internal fun SourceRow(title: String, detail: String, checked: Boolean, onChange: (Boolean) -> Unit) = Column { Row(Modifier.fillMaxWidth().heightIn(min = 76.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f).padding(end = 10.dp)) { Text(title, fontSize = 17.sp, fontWeight = FontWeight.Medium); Text(detail, Modifier.padding(top = 4.dp), color = Muted, fontSize = 12.sp) }; Switch(checked, onChange) }; HorizontalDivider(color = Rule) }
@Composable internal fun Metric(value: String, label: String, modifier: Modifier) = Column(modifier) { Text(value, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace); Text(label, color = Muted, fontSize = 12.sp) }
/**
 * Splits on the last slash. For a/b/c.jpg the bold line is c.jpg and the grey line is a/b. A path
 * with no slash shows only the name, since the folder part is then empty and skipped.
 */
@Suppress("FunctionName")
@Composable internal fun FileName(value: String) { Text(value.substringAfterLast('/'), fontSize = 15.sp, fontWeight = FontWeight.Medium); value.substringBeforeLast('/', "").takeIf { it.isNotEmpty() }?.let { Text(it, Modifier.padding(top = 3.dp), color = Muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) } }
/**
 * kind picks the Mark glyph drawn at 40.dp above the title, using the same numbering as the nav
 * icons.
 */
@Composable internal fun EmptyState(kind: Int, title: String, detail: String) = Column(Modifier.fillMaxWidth().padding(vertical = 38.dp), horizontalAlignment = Alignment.Start) { Mark(kind, Modifier.size(40.dp)); Text(title, Modifier.padding(top = 18.dp, bottom = 8.dp), fontSize = 21.sp, fontWeight = FontWeight.Medium); Text(detail, color = Muted, fontSize = 14.sp, lineHeight = 21.sp) }
/**
 * One queue row: the file name and folder, its status and size, its error when there is one, and
 * the action's button when action is not null.
 */
@Composable internal fun MediaItem(item: Item, action: String?, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().heightIn(min = 76.dp).padding(vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            FileName(item.path)
            // Status label and readable size share one caption line, separated by a middle dot.
            Caption("${statusLabel(item.status)} · ${readableSize(item.length)}", Modifier.padding(top = 4.dp))
            // The error line is shown only when the error text is not empty.
            if (item.error.isNotEmpty()) Text(item.error, Modifier.padding(top = 3.dp), color = Danger, fontSize = 12.sp)
        }
        if (action != null) TextButton(onAction) { Text(action) }
    }
    HorizontalDivider(color = Rule)
}

/**
 * The upload view that PixelVaultUiLambda describes, drawn into the composer it is handed.
 */
@Suppress("UNUSED_PARAMETER")
fun pixelVaultUiContent(
    loading: Boolean, title: String, subtitle: String, items: List<Item>, uploads: List<Item>,
    refreshing: Boolean, tab: Int, onRefresh: () -> Unit, onRetry: () -> Unit, onClear: () -> Unit,
    onSettings: () -> Unit, onTabSelected: (Int) -> Unit, onItemAction: (Long, String) -> Unit,
    onPick: () -> Unit, onDismiss: (Long) -> Unit, onUploadAll: () -> Unit, onRetryAll: () -> Unit,
    selectedIndex: Int, feedback: UploadFeedback, summary: QueueSummary, waitingCount: Int,
    doneCount: Int, errorCount: Int, composer: Composer, changed: Int
) {
    // The queue list joins items and uploads without a limit. Retry rows pass their id and status
    // to onItemAction, and the upload button is enabled by not loading rather than by pairing.
    val content: @Composable () -> Unit = {
        Column(Modifier.fillMaxWidth()) {
            SectionTitle("01", title)
            Text(subtitle, Modifier.padding(top = 6.dp, bottom = 8.dp), color = Muted, fontSize = 13.sp)
            UploadAction(!loading, feedback, onUploadAll)
            Row(Modifier.fillMaxWidth().padding(top = 16.dp), Arrangement.SpaceBetween) {
                Metric("$doneCount", "Сохранено", Modifier)
                Metric("$waitingCount", "В работе", Modifier)
                Metric("$errorCount", "Повтор", Modifier)
            }
            (items + uploads).forEach {
                MediaItem(it, if (it.status == "retry") "Повторить" else null) { onItemAction(it.id, it.status) }
            }
        }
    }
    // The lambda is called as a plain two-argument function with the given composer and changed
    // bits, so it draws into whatever composition that composer belongs to.
    @Suppress("UNCHECKED_CAST")
    (content as (Composer, Int) -> Unit)(composer, changed)
}
