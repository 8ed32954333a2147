// Plain stand-in for the product's workflow rule engine: there are no rules to fire here, so the engine only keeps
// the threads whose changes rules must ignore.
package jetbrains.youtrack.workflow.engine

import jetbrains.youtrack.api.application.RuleEngine
import org.springframework.stereotype.Component

@Component("ruleEngine")
class RuleEngineImpl : RuleEngine {
    private val ignored = ThreadLocal.withInitial { 0 }

    val isIgnoredThread get() = ignored.get() > 0

    override fun addIgnoreThread() = ignored.set(ignored.get() + 1)

    override fun removeIgnoreThread() = ignored.set(ignored.get() - 1)
}
