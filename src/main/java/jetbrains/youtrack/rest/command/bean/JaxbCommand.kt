/*
 * Describes one parsed command as a command element: display text, error and delete flags, and
 * quick fixes. The secondary constructor reads everything from the given command in one pass.
 */
package jetbrains.youtrack.rest.command.bean

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.commands.CommandQuickFix
import jetbrains.youtrack.api.commands.ICommand

import webr.framework.function.HtmlStringUtil

@XmlRootElement(name = "command")
@XmlType(name = "JaxbCommand")
@XmlAccessorType(XmlAccessType.FIELD)
class JaxbCommand() {

    @XmlElement(name = "desc")
    lateinit var desc: String

    @XmlElement(name = "error")
    var error: Boolean = false

    @XmlElement(name = "isDelete")
    var isDelete: Boolean = false

    @XmlElement(name = "quickFixes")
    lateinit var quickFixes: List<CommandQuickFix>

    constructor(command: ICommand) : this() {
        // Error commands, and commands without an executor, show their own text run through
        // HtmlStringUtil.html. Any other command shows its executor's presentation, or an empty
        // string if that presentation is null.
        desc = if (command.isError || command.commandExecutor == null) {
            HtmlStringUtil.html(command.text)
        } else {
            command.commandExecutor!!.presentation ?: ""
        }
        error = command.isError
        isDelete = command.isDelete
        // toList gives JAXB a List whatever collection type the command exposes.
        quickFixes = command.quickFixes.toList()
    }
}
