package com.galnoro.net

import java.security.MessageDigest

/**
 * Kotlin's toByteArray encodes UTF-8, so equal text always gives equal hashes.
 */
fun String.md5(): String {
    val digest = MessageDigest.getInstance("MD5")
    val result = digest.digest(this.toByteArray())
    return result.joinToString(separator = "") {
        // "%02x" keeps leading zeros, so 16 bytes always give 32 lowercase hex characters.
        String.format("%02x", it)
    }
}
