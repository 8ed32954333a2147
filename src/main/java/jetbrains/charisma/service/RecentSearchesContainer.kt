package jetbrains.charisma.service

import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.parser.base.SuggestItem

/** Each user's last searches, newest first, kept in memory. */
open class RecentSearchesContainer {
    private val size = 10
    private val searches = HashMap<EntityId, MutableList<String>>()

    @Synchronized
    fun remember(user: XdUser, query: String) {
        val list = searches.getOrPut(user.entityId) { ArrayList() }
        list.remove(query)
        list.add(0, query)
        if (list.size > size) list.removeAt(size)
    }

    /** The user's searches that start with the text before the caret, each replacing the whole query. */
    @Synchronized
    fun suggestRecentQueries(user: XdUser, query: String, caret: Int): Iterable<SuggestItem> {
        val typed = query.take(caret.coerceIn(0, query.length))
        return searches[user.entityId].orEmpty().filter { it.startsWith(typed, ignoreCase = true) }.map {
            SuggestItem(it, 0, query.length, 0, typed.length, it.length)
        }
    }
}

val recentSearchesContainer = RecentSearchesContainer()
