package jetbrains.youtrack.api.parser

import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.parser.base.SuggestItem

/** A row that separates groups of suggestions; its description is the message of the key. */
class LocalizedSuggestItemSeparator(messageKey: String) :
    SuggestItem(description = (ServiceLocator.getBean("localizer") as Localizer).localizedMsg(messageKey))
