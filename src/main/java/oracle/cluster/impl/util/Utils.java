/*
 * Static helpers for argument checks and for paths under the user's .ssh folder. The path helpers
 * read the user.home property on each call, so setting it, as the test does, redirects them.
 */
package oracle.cluster.impl.util;

import java.io.File;

import oracle.cluster.common.InvalidArgsException;

public class Utils {

  private static final String ROOT = "root";

  public static String getRootUserName()
  {
    return ROOT;
  }

  public static void assertInput(String value, String name) throws InvalidArgsException
  {
    // Here an empty string counts as missing, while assertInputNotNull accepts it.
    if (value == null || value.isEmpty())
    {
      throw new InvalidArgsException("missing value for argument " + name);
    }
  }

  public static void assertInputNotNull(Object value, String name) throws InvalidArgsException
  {
    if (value == null)
    {
      throw new InvalidArgsException("missing value for argument " + name);
    }
  }

  public static String getKnownHostsPath()
  {
    return sshPath("known_hosts").getPath();
  }

  /**
   * The user's default private key: ~/.ssh/id_rsa, else ~/.ssh/id_dsa, whichever exists; else null.
   */
  public static String getRSADSAPath()
  {
    // The array order decides, so id_rsa wins when both keys exist.
    for (String name : new String[] { "id_rsa", "id_dsa" })
    {
      File key = sshPath(name);
      if (key.exists())
      {
        return key.getPath();
      }
    }
    return null;
  }

  private static File sshPath(String name)
  {
    return new File(new File(System.getProperty("user.home"), ".ssh"), name);
  }
}
