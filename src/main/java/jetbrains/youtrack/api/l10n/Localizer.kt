/*
 * Gives the localizer bean, looked up anew from the service locator on each read.
 */
package jetbrains.youtrack.api.l10n

import jetbrains.mps.internationalization.runtime.Localizer
import jetbrains.springframework.configuration.runtime.ServiceLocator

val localizer get() = ServiceLocator.getBean("localizer") as Localizer
