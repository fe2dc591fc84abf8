/*
 * Maps a job state string and progress counts to the signal, title and detail shown to the user;
 * the signal drives the busy flag and the tone of each message.
 */
package local.pixelvault

data class UploadFeedback(
    val signal: UploadSignal,
    val title: String,
    val detail: String
) {
    /**
     * True while work is waiting or running, and false once it has ended in any way.
     */
    val busy: Boolean get() = signal == UploadSignal.WAITING || signal == UploadSignal.RUNNING

    companion object {
        /**
         * Builds the waiting message without needing a state string or any counts.
         */
        fun requested() = UploadFeedback(
            UploadSignal.WAITING,
            "Запрос принят",
            "Готовим проверку выбранных папок…"
        )
    }
}

/**
 * Only the arguments read by the matched branch matter: attempts for ENQUEUED or BLOCKED, phase
 * for RUNNING, and the counts and requiresPair for SUCCEEDED.
 */
fun uploadFeedback(
    state: String,
    phase: String = "",
    attempts: Int = 0,
    completed: Int = 0,
    issues: Int = 0,
    requiresPair: Boolean = false
): UploadFeedback = when (state) {
    "ENQUEUED", "BLOCKED" -> UploadFeedback(
        UploadSignal.WAITING,
        if (attempts > 0) "Ожидаем повторной попытки" else "Загрузка в очереди",
        if (attempts > 0) {
            "Android повторит работу автоматически. Проверьте Wi-Fi и доступность ПК."
        } else {
            "Ожидаем Wi-Fi без тарификации, достаточного заряда и разрешения Android на запуск."
        }
    )
    "RUNNING" -> UploadFeedback(
        UploadSignal.RUNNING,
        when (phase) {
            "scan" -> "Проверяем выбранные папки"
            "transfer" -> "Подготавливаем и загружаем файлы"
            else -> "Проверка и загрузка выполняются"
        },
        "Прогресс файлов — в разделе «Очередь»."
    )
    "SUCCEEDED" -> if (requiresPair) {
        // A needed pairing outranks everything else, so the counts are ignored when requiresPair
        // is set.
        UploadFeedback(
            UploadSignal.ATTENTION,
            "Сначала подключите ПК",
            "Откройте раздел «Связь»."
        )
    } else if (issues > 0) {
        // Issues outrank completed files: issues 2 with completed 5 still gives ATTENTION,
        // reporting the 5 saved.
        UploadFeedback(
            UploadSignal.ATTENTION,
            "Проверка завершена, есть незагруженные файлы",
            "Сохранено за этот запуск: $completed. Подробности — в разделе «Очередь»."
        )
    } else if (completed > 0) {
        UploadFeedback(
            UploadSignal.COMPLETE,
            "Загрузка завершена",
            "Сохранено на ПК за этот запуск: $completed."
        )
    } else {
        UploadFeedback(
            UploadSignal.COMPLETE,
            "Проверка завершена",
            "Новых файлов для загрузки нет."
        )
    }
    "CANCELLED" -> UploadFeedback(
        UploadSignal.ATTENTION,
        "Загрузка остановлена",
        "Можно нажать «Загрузить сейчас» повторно. Архив на ПК сохранён."
    )
    else -> UploadFeedback(
        UploadSignal.ATTENTION,
        "Загрузка не завершена",
        "Проверьте доступ к папкам и раздел «Очередь». Затем повторите попытку."
    )
}
