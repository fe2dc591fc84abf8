package local.pixelvault

data class UploadFeedback(
    val signal: UploadSignal,
    val title: String,
    val detail: String
) {
    /**
     * Only WAITING and RUNNING count as busy.
     */
    val busy: Boolean get() = signal == UploadSignal.WAITING || signal == UploadSignal.RUNNING

    companion object {
        fun requested() = UploadFeedback(
            UploadSignal.WAITING,
            "Запрос принят",
            "Готовим проверку выбранных папок…"
        )
    }
}
