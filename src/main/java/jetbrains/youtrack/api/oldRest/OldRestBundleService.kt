package jetbrains.youtrack.api.oldRest

import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.exodus.entitystore.Entity
import webr.framework.url.UrlUtil

/** The old REST forms of bundles and their values. */
interface OldRestBundleService {
    fun urlOf(bundle: XdFieldBundle): UrlUtil.Url

    /** The bean of a bundle value, or null for null. */
    fun newFieldBean(field: Entity?): Any?
}
