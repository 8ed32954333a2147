package jetbrains.youtrack.core.security

import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.toXd
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/** Which issues a user may see. */
@Component("permissions")
class Permissions {
    /** The issues the user can read. */
    fun apply(user: Entity, issues: Iterable<Entity>): Iterable<Entity> = principalManager.runAs(user) {
        excludeDraftsAndDeleted(issues).filter { issue -> issue.toXd<XdIssue>().isAccessible(Operation.READ) }
    }

    fun excludeDraftsAndDeleted(issues: Iterable<Entity>): Iterable<Entity> = issues.filter { issue ->
        issue.toXd<XdIssue>().let { !it.isDraft && !it.deleted }
    }

    /** The application's settings entity, looked up by name from Java. */
    @Bean("applicationMetaData")
    @Scope("prototype")
    fun applicationMetaData(): Entity = xdApplicationMetaData.entity
}
