/*
 * The four states UploadFeedback uses to separate waiting, running, done and attention.
 */
package local.pixelvault

enum class UploadSignal {
    WAITING,
    RUNNING,
    COMPLETE,
    ATTENTION
}
