/*
 * Makes random passwords and stores passwords as salted PBKDF2 hashes. A password is checked by
 * hashing it again with the stored salt. One SecureRandom serves both.
 */
package jetbrains.youtrack.core.user

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

private val random = SecureRandom()

object PasswordGenerator {
    // Letters and digits easy to confuse, such as I, O, l, 0 and 1, are left out.
    private const val CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"

    // Twelve characters, each drawn on its own from CHARS.
    @JvmStatic
    fun generate() = String(CharArray(12) { CHARS[random.nextInt(CHARS.length)] })
}

/** "salt:hash", both in Base64, the hash by PBKDF2 with SHA-256. */
fun hashPassword(password: String): String {
    val salt = ByteArray(16).also { random.nextBytes(it) }
    return encode(salt) + ":" + encode(pbkdf2(password, salt))
}

fun passwordMatches(password: String, hashed: String?): Boolean {
    // A null value, or one not of exactly two colon-separated parts, never matches.
    val parts = hashed?.split(':')?.takeIf { it.size == 2 } ?: return false
    return encode(pbkdf2(password, Base64.getDecoder().decode(parts[0]))) == parts[1]
}

/**
 * Uses 10000 iterations and a 256-bit key. Hashes already stored only match while these stay the
 * same.
 */
private fun pbkdf2(password: String, salt: ByteArray) =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256)).encoded

private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)
