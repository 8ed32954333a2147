package jetbrains.charisma.event

import org.springframework.stereotype.Component

/** Records the changes of issues as events, but for those of the threads it is told to ignore. */
interface IEventIssueListener {
    fun addIgnoreThread()

    fun removeIgnoreThread()
}

@Component("eventIssueListener")
class EventIssueListener : IEventIssueListener {
    private val ignored = ThreadLocal.withInitial { 0 }

    val isIgnoredThread get() = ignored.get() > 0

    override fun addIgnoreThread() = ignored.set(ignored.get() + 1)

    override fun removeIgnoreThread() = ignored.set(ignored.get() - 1)
}
