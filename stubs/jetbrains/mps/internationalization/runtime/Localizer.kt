// Stand-in for the maker's MPS localization runtime: messages from the messages.properties resource.
package jetbrains.mps.internationalization.runtime

import java.text.MessageFormat
import java.util.ResourceBundle
import org.springframework.stereotype.Component

@Component("localizer")
class Localizer {
    private val messages = ResourceBundle.getBundle("messages")

    fun localizedMsg(key: String, vararg args: Any?): String = MessageFormat.format(messages.getString(key), *args)
}
