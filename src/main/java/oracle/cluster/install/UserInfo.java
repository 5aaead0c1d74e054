/*
 * Holds a login name and password exactly as given, with no check on null or empty values.
 */
package oracle.cluster.install;

/**
 * User name and password to log in to a node with.
 */
public class UserInfo {

  private String m_username = null;

  private String m_password = null;

  public UserInfo(String username, String password)
  {
    m_username = username;
    m_password = password;
  }

  public String getUsername()
  {
    return m_username;
  }

  public String getPassword()
  {
    return m_password;
  }
}
