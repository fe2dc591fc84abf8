package local.pixelvault

import java.io.IOException

/**
 * A non-2xx answer of the PC: code is the HTTP status, reason the body's "error" field.
 */
class ApiFailure(val code: Int, val reason: String) : IOException(reason)
