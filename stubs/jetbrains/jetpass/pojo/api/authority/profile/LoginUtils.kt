// Stand-in for the sign-in service's login rules: a login is trimmed, and each character other than a letter,
// a digit or one of . _ - @ becomes "_".
package jetbrains.jetpass.pojo.api.authority.profile

object LoginUtils {
    @JvmStatic
    fun fix(login: String?) = login?.trim()?.replace(invalid, "_")

    @JvmStatic
    fun isValidLogin(login: String?) = !login.isNullOrEmpty() && login == login.trim() && !invalid.containsMatchIn(login)

    private val invalid = Regex("[^\\p{L}\\p{N}._@-]")
}
