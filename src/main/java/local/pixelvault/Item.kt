package local.pixelvault

/**
 * One queue row, with the columns in the order Queue.items reads them.
 */
data class Item(
    val id: Long,
    val uri: String,
    val path: String,
    val length: Long,
    val modified: Long,
    val sha: String,
    val upload: String,
    val offset: Long,
    val status: String,
    val error: String,
)
