package jetbrains.charisma.service

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.security.BasicSecurityCache
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.joda.time.DateTimeZone

class GeneralUserProfile(private val user: XdUser) {
    /** The issue the user created last, linked to the user as "lastCreatedIssue". */
    val lastCreatedIssue: Entity? get() = user.entity.getLink("lastCreatedIssue")

    /** The zone of the user's "timeZone" property (such as "Europe/Berlin"), UTC without one. */
    val timeZone: DateTimeZone get() = (user.entity.getProperty("timeZone") as String?)?.let { DateTimeZone.forID(it) } ?: DateTimeZone.UTC
}

class SearchRequest(private val user: XdUser) {
    /** The user's own saved searches. */
    val savedQueries: Iterable<Entity> get() = XdSavedQuery.filter { it.owner eq user }.entityIterable
}

object UserProfileService {
    fun getGeneralUserProfile(user: XdUser) = GeneralUserProfile(user)
    fun getSearchRequest(user: XdUser) = SearchRequest(user)
}

val userProfileService = UserProfileService

object WatchFolderService {
    /** The saved searches the user sees, in the order they were made. */
    fun orderedQueriesOf(user: XdUser, cache: BasicSecurityCache) = XdSavedQuery.all().asSequence().filter { it.isVisible(user) }

    /** The tags the user sees. */
    fun findTags(user: XdUser): XdQuery<XdIssueTag> = XdIssueTag.filter { it.isVisible(user) }

    /** The tags the current user sees. */
    fun applyTagPermissions(tags: XdQuery<XdIssueTag>) = tags.filter { it.isVisible(xdLoggedInUser) }
}

val watchFolderService = WatchFolderService
