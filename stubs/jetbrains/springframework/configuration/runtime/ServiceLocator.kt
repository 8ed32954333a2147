// Stand-in for the maker's Spring helpers: bean lookup by name in the running context.
package jetbrains.springframework.configuration.runtime

import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.stereotype.Component

@Component
class ServiceLocator : ApplicationContextAware {
    override fun setApplicationContext(applicationContext: ApplicationContext) {
        context = applicationContext
    }

    companion object {
        private lateinit var context: ApplicationContext

        @JvmStatic
        fun getBean(name: String): Any = context.getBean(name)

        @JvmStatic
        fun <T> getBeans(type: Class<T>): Collection<T> = context.getBeansOfType(type).values
    }
}
