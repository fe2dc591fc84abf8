package local.pixelvault

import java.security.MessageDigest

/**
 * 64 uppercase hex characters, as Sources.digest writes a file's hash.
 */
fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
