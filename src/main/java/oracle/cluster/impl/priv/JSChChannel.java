/*
 * Adapts JSch callbacks to this program. JschLogger passes every JSch log line to Trace.
 * PrivUserInfo answers JSch's questions from two stored strings, so a session never waits on a
 * person. ChannelMode names the two modes a key-file copy takes as its last argument.
 */
package oracle.cluster.impl.priv;

import oracle.ops.mgmt.trace.Trace;

/**
 * The JSch pieces that remote commands share: login modes, logging and unattended prompts.
 */
public class JSChChannel {

  /** Non-root execution modes. */
  public enum ChannelMode
  {
    NOROOT,
    PUBLIC_KEY_FILE
  }

  /** Hands JSch's log lines to the trace. */
  public static class JschLogger implements com.jcraft.jsch.Logger
  {
    @Override
    public boolean isEnabled(int level)
    {
      // Every level is enabled, so debug output also reaches the trace.
      return true;
    }

    @Override
    public void log(int level, String message)
    {
      Trace.out("JSch: " + message);
    }
  }

  /**
   * Answers JSch unattended: gives the password and passphrase and says yes to every prompt, such
   * as accepting a new node's host key.
   */
  public static class PrivUserInfo implements com.jcraft.jsch.UserInfo
  {
    private String m_password = null;

    private String m_passphrase = null;

    public PrivUserInfo(String password, String passphrase)
    {
      m_password = password;
      m_passphrase = passphrase;
    }

    @Override
    public String getPassphrase()
    {
      return m_passphrase;
    }

    @Override
    public String getPassword()
    {
      return m_password;
    }

    @Override
    public boolean promptPassword(String message)
    {
      // Returning true lets JSch go on and use getPassword() instead of dropping password login.
      return true;
    }

    @Override
    public boolean promptPassphrase(String message)
    {
      return true;
    }

    @Override
    public boolean promptYesNo(String message)
    {
      // Each question is traced with its yes, so accepted host keys leave a record.
      Trace.out(message + " yes");
      return true;
    }

    @Override
    public void showMessage(String message)
    {
      Trace.out(message);
    }
  }
}
