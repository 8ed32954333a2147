/*
 * Lists the permissions that roles grant and security checks, each with the name shown to people.
 * The lowercased name and getVisibleName both come from that one string.
 */
package jetbrains.youtrack.core.security

enum class Permission(val humanizedName: String) {
    READ_USER("Read User"),
    CREATE_USER("Create User"),
    UPDATE_USER("Update User"),
    READ_USERGROUP("Read Group"),
    CREATE_USERGROUP("Create Group"),
    UPDATE_USERGROUP("Update Group"),
    DELETE_USERGROUP("Delete Group"),
    READ_ROLE("Read Role"),
    CREATE_ROLE("Create Role"),
    UPDATE_ROLE("Update Role"),
    READ_PROJECT("Read Project"),
    CREATE_PROJECT("Create Project"),
    /**
     * Lets a user manage a project's issues: change any of them, and alone delete what others
     * made.
     */
    UPDATE_PROJECT("Update Project"),
    DELETE_PROJECT("Delete Project"),
    /**
     * Needed for any access to a project's issues and what they hold, whatever the operation.
     */
    READ_ISSUE("Read Issue"),
    CREATE_ISSUE("Create Issue"),
    CREATE_ATTACHMENT_ISSUE("Create Attachment"),
    READ_WORK_ITEM("Read Work Item"),
    CREATE_WORK_ITEM("Create Work Item"),
    CREATE_NOT_OWN_WORK_ITEM("Create Not Own Work Item"),
    READ_REPORT("Read Report"),
    CREATE_WATCH_FOLDER("Create Tag or Saved Search"),
    UPDATE_WATCH_FOLDER("Update Tag or Saved Search"),
    DELETE_WATCH_FOLDER("Delete Tag or Saved Search"),
    ADMIN_READ_APP("Low-level Admin Read"),
    ADMIN_UPDATE_APP("Low-level Admin Write");

    /**
     * "Create Issue" gives "create issue".
     */
    val lowercasedHumanizedName get() = humanizedName.lowercase()

    /**
     * Same as humanizedName, for callers that expect a getter.
     */
    fun getVisibleName() = humanizedName
}
