package jetbrains.charisma.authentication

/** The credentials handed to the authentication manager. */
class LoginContext(val login: String?, val password: String)
