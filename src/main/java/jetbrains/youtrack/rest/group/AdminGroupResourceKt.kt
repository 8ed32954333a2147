@file:JvmName("AdminGroupResourceKt")

package jetbrains.youtrack.rest.group

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.rest.assertExist

import webr.framework.url.UrlUtil
import webr.framework.url.UrlUtil.Url

fun getGroupByName(name: String): XdUserGroup {
  val group = XdUserGroup.find(name)
  // With true, the assertion requires the group to exist, so the `!!` below never sees null.
  assertExist("Group", group, name, true)
  return group!!
}

internal fun checkGroupDoesNotExist(name: String) {
  val group = XdUserGroup.find(name)
  // With false, the assertion fails when a group with this name already exists.
  assertExist("Group", group, name, false)
}

fun getUserGroupUrl(groupName: String): Url {
  return UrlUtil.getRestPathUri("admin", "group").addPathElements(groupName)
}

fun getUserRoleUrl(groupName: String, roleName: String): Url {
  return UrlUtil.getRestPathUri("admin", "group").addPathElements(groupName, "role", roleName)
}
