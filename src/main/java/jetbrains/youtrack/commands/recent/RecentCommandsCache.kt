package jetbrains.youtrack.commands.recent

import jetbrains.charisma.service.RecentSearchesContainer
import jetbrains.youtrack.core.persistent.user.XdUser

/** Each user's last applied commands, kept like the recent searches. */
object RecentCommandsCache : RecentSearchesContainer() {
    /** The user's commands that start with the text before the caret, each replacing the whole command. */
    fun getSuggestions(user: XdUser, command: String, caret: Int) = suggestRecentQueries(user, command, caret)
}

val recentCommandsCache = RecentCommandsCache
