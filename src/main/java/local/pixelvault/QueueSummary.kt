/*
 * Holds queue row counts by status group, each defaulting to zero.
 */
package local.pixelvault

data class QueueSummary(
    val waiting: Long = 0,
    val done: Long = 0,
    val errors: Long = 0,
    val missing: Long = 0,
)
