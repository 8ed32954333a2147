package jetbrains.youtrack.admin;

/**
 * One user to import.
 */
public interface UserStub {
  String getLogin();
  String getFullName();
  String getEmail();
  String getJabber();
}
