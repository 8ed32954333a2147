/*
 * Helpers and a Spring component for the old REST API around custom-field bundles. The extension
 * functions read a project field's bundle into a parameter map and write it back from one. The
 * assert functions check the logged-in user's rights and throw REST exceptions, so callers run
 * them before doing any work. The component builds the admin URL of a bundle and wraps a field
 * value entity in the bean that matches its type. The oldRestBundleService getter finds the
 * component by the name in its @Component annotation, so those two strings must stay equal.
 */
package jetbrains.youtrack.rest.customfields

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.api.oldRest.OldRestBundleService
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.rest.customfields.build.BuildBean
import jetbrains.youtrack.rest.customfields.enumeration.EnumFieldBean
import jetbrains.youtrack.rest.customfields.ownedEnum.OwnedFieldBean
import jetbrains.youtrack.rest.customfields.state.StateBean
import jetbrains.youtrack.rest.customfields.versions.ProjectVersionBean
import jetbrains.youtrack.workflow.api.findFieldByName
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.springframework.stereotype.Component
import webr.framework.url.UrlUtil

/**
 * The map is empty when the field has no bundle or the bundle's name is null; otherwise it holds
 * one entry under the key "bundle".
 */
internal fun XdProjectCustomField.getAdditionalParams(): Map<String, String> {
    val bundleName = bundle?.name
    return if (bundleName != null) mapOf("bundle" to bundleName) else emptyMap()
}

/**
 * Only the "bundle" key is read and other keys are ignored. A field that is neither of the two
 * matched subtypes stays unchanged even when the key is present.
 */
internal fun XdProjectCustomField.setAdditionalParams(params: Map<String, String>) {
    params["bundle"]?.let { bundleName ->
        when (this) {
            is XdBundleProjectCustomField -> {
                // The first bundle of any kind with that name is taken. An unknown name throws
                // BadRequestException before anything on the field changes.
                val newBundle = XdFieldBundle.query(XdFieldBundle::name eq bundleName).firstOrNull()
                    ?: throw BadRequestException("Can't find bundle with name ${bundleName}")
                // Default values are cleared and canBeEmpty is set only on a real change, so
                // sending the current bundle name again keeps the existing defaults.
                if (newBundle != bundle) {
                    defaultValues.clear()
                    canBeEmpty = true
                    bundle = newBundle
                }
            }
            is XdUserProjectCustomField -> {
                // The lookup is limited to user bundles but filters on the name property declared
                // in XdFieldBundle. The bundle change follows the same rule as above, with
                // defaultUsers cleared instead of defaultValues.
                val newBundle = XdUsersBundle.query(XdFieldBundle::name eq bundleName).firstOrNull()
                    ?: throw BadRequestException("Can't find bundle with name ${bundleName}")
                if (newBundle != bundle) {
                    defaultUsers.clear()
                    canBeEmpty = true
                    bundle = newBundle
                }
            }
        }
    }
}

/**
 * The bean is fetched from ServiceLocator on every access, and the cast throws if the registered
 * bean has another type.
 */
internal val oldRestBundleService: OldRestBundleServiceImpl get() = ServiceLocator.getBean("oldRestBundleService") as OldRestBundleServiceImpl

/**
 * Either permission is enough; ForbiddenException is thrown only when the user lacks both.
 */
internal fun assertHasAdminOrCreateProjectPermission() {
    xdLoggedInUser.let { current ->
        if (!current.hasPermission(Permission.ADMIN_UPDATE_APP) && !current.hasPermission(Permission.CREATE_PROJECT)) {
            throw ForbiddenException("You do not have permissions to access this resource.")
        }
    }
}

/**
 * Checks run in this order: an unknown project key gives ForbiddenException, a missing field gives
 * RESTNotFoundException, and a field without read access gives ForbiddenException.
 */
internal fun assertHasReadPermissionToProjectField(projectId: String, fieldName: String) {
    val project = XdProject.findByKey(projectId)
    if (project != null) {
        val field = project.findFieldByName(fieldName)
        if (field != null) {
            if (!field.isAccessible(Operation.READ)) {
                throw ForbiddenException("You have no permission for field [ ${fieldName} ] in project [ ${projectId} ]")
            }
        } else {
            throw RESTNotFoundException("No field with name [ ${fieldName} ] found attached to project [ ${projectId} ]")
        }
    } else {
        throw ForbiddenException("You have no permission for project [ ${projectId} ]")
    }
}

/**
 * A missing bundle and an unreadable bundle end in the same ForbiddenException. The return inside
 * let leaves the function early only when read access is granted.
 */
internal fun assertBundleIsReadAccessible(name: String) {
    XdBundle.query(XdBundle::name eq name).firstOrNull()?.let { bundle ->
        if (bundle.isAccessible(Operation.READ)) {
            return
        }
    }
    throw ForbiddenException("You have no permissions for bundle [ ${name} ]")
}

/**
 * The URLs of the bundles under /admin/customfield and the beans of their values.
 */
@Component("oldRestBundleService")
class OldRestBundleServiceImpl : OldRestBundleService {
    /**
     * Any bundle not matched by the first four branches gets the versionBundle path. For example,
     * an XdStatesBundle named States gives the path admin/customfield/stateBundle/States.
     */
    override fun urlOf(bundle: XdFieldBundle): UrlUtil.Url {
        val kind = when (bundle) {
            is XdBuildsBundle -> "buildBundle"
            is XdEnumFieldsBundle -> "bundle"
            is XdOwnedFieldBundle -> "ownedFieldBundle"
            is XdStatesBundle -> "stateBundle"
            else -> "versionBundle"
        }
        return UrlUtil.getRestPathUri("admin", "customfield", kind).addPathElements(bundle.name).addQueryParameters()
    }

    /**
     * A null entity, or a value of none of the five listed types, returns null.
     */
    override fun newFieldBean(field: Entity?): Any? = when (val value = field?.toXd<XdField>()) {
        is XdBuild -> BuildBean(value)
        is XdEnumField -> EnumFieldBean(value)
        is XdOwnedField -> OwnedFieldBean(value)
        is XdState -> StateBean(value)
        is XdProjectVersion -> ProjectVersionBean(value)
        else -> null
    }
}
