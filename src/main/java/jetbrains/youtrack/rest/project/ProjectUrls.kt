/*
 * Builds a project's REST admin URI by appending its short name to the admin/project path.
 */
package jetbrains.youtrack.rest.project

import webr.framework.url.UrlUtil

fun getProjectUrl(shortName: String) = UrlUtil.getRestPathUri("admin", "project").addPathElements(shortName)
