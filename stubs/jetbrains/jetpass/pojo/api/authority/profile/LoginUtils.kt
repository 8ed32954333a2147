// Stand-in for the sign-in service's login rules: a login is trimmed, and each character other than a letter,
// a digit or one of . _ - @ becomes "_".
package jetbrains.jetpass.pojo.api.authority.profile

object LoginUtils {
    @JvmStatic
    fun fix(login: String) = login.trim().replace(Regex("[^\\p{L}\\p{N}._@-]"), "_")
}
