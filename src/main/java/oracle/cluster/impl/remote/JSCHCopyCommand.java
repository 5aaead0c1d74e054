/*
 * Copies one file to or from a remote node over SSH with JSch by running scp on that node, in sink
 * mode (-t) or source mode (-f), and speaking the scp protocol over an exec channel. The
 * constructors record the paths, node and timeout, plus either a UserInfo for password or
 * keyboard-interactive login, or a key file and channel mode that wrap the remote scp in sudo or
 * su. execute() connects, builds the remote command, then either sends the T and C header lines,
 * the file bytes and a closing null byte, or hands off to receiveFile. checkAck reads each reply
 * byte and records failures in the inherited commandResult, which execute() also fills with the
 * final status and the remote exit status.
 */
package oracle.cluster.impl.remote;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.impl.priv.JSChChannel;
import oracle.cluster.impl.util.Utils;
import oracle.cluster.install.UserInfo;
import oracle.cluster.remote.ExecException;
import oracle.ops.mgmt.command.Command;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.trace.Trace;

public class JSCHCopyCommand extends Command {

  /**
   * When the UserInfo user name is null or equals this name after trimming, execute() logs in as
   * this user with the password only.
   */
  private static final String ROOT = Utils.getRootUserName();

  /**
   * Sent only when preserving; the spaces on both sides join it to the scp path and the target.
   */
  private static final String PRESERVEOPTION = " -p ";

  /**
   * Used both as the identity passphrase and in PrivUserInfo on the UserInfo login paths.
   */
  private static final String PASSPHRASE = "passphrase";
  
  /**
   * Turns the timeout from seconds into milliseconds, file times from milliseconds into scp
   * seconds, and received seconds back into milliseconds.
   */
  private static final int MILLISECONDCONVERTER = 1000;
  
  private static final String SUDO_S = " -S ";

  private final String SHELL_CMD_BEGIN = "/bin/sh -c '(";
  
  private final String SHELL_CMD_END = " )'";
  
  
  private String m_sourceFile = null;

  private String[] m_nodeList = null;

  private String m_destFile = null;

  /**
   * When true, no -p is passed, no T line is sent and the file mode sent is C0755; when false,
   * mode and modification time are carried across.
   */
  private boolean m_noPreserve = true;

  private UserInfo m_uinfo = null;

  /**
   * In seconds; for example 30 becomes a connect timeout of 30000 ms.
   */
  private int m_timeout = 0;
  
  private String m_publicKeyFile = null;
  
  private boolean m_isPublicKeyPlugin = false;
  
  private String m_authenticatedUser = null;
  
  private String m_authenticatedUserPassword = null;
  
  private String m_sudoLocation = null;
  
  /**
   * The target user for sudo -u in NOROOT mode, or for /bin/su in PUBLIC_KEY_FILE mode; null in
   * the latter means plain sudo.
   */
  private String m_asUser = null;
  
  /**
   * When true, m_sourceFile is read from the node and written to the local m_destFile; when false,
   * the local m_sourceFile goes to m_destFile on the node.
   */
  private boolean m_isCopyFrom = false;
  
//  Non-root execution modes: PUBLIC_KEY_FILE and NOROOT
  JSChChannel.ChannelMode m_mode = null;
  
  private boolean m_isNoRoot = false;
  
  /**
   * Only read in NOROOT mode, where it puts a second sudo in front of scp.
   */
  private boolean m_forceRunAsRoot = false;
  
  /**
   * @param sourceFile
   * @param node
   * @param destFile
   * @param noPreserve
   * @param uinfo
   * @param timeout
   * @throws InvalidArgsException
   */
  public JSCHCopyCommand(String sourceFile, String node, String destFile,
      boolean noPreserve, UserInfo uinfo, int timeout) throws InvalidArgsException
  {

    // UserInfo-based copy to the node; the fields and commandResult are set before the assertions,
    // so bad input still throws InvalidArgsException after the assignments.
    m_sourceFile = sourceFile;
    m_node = node;
    m_destFile = destFile;
    m_noPreserve = noPreserve;
    m_uinfo = uinfo;
    m_timeout = timeout;
    commandResult = new CommandResult();
    Utils.assertInput(sourceFile, "sourceFile");
    Utils.assertInput(destFile, "destFile");
    Utils.assertInput(node, "node");
    Utils.assertInputNotNull(uinfo, "uinfo");

  }

  public JSCHCopyCommand(String sourceFile, String node, String destFile,
      UserInfo uinfo, int timeout, boolean isCopyFrom) throws InvalidArgsException
  {

    m_sourceFile = sourceFile;
    m_node = node;
    m_destFile = destFile;
    // This form never preserves, so both directions use the C0755 default and skip mode and time
    // handling.
    m_noPreserve = true;
    m_uinfo = uinfo;
    m_timeout = timeout;
    m_isCopyFrom = isCopyFrom;
    commandResult = new CommandResult();
    Utils.assertInput(sourceFile, "sourceFile");
    Utils.assertInput(destFile, "destFile");
    Utils.assertInput(node, "node");
    Utils.assertInputNotNull(uinfo, "uinfo");

  }

  public JSCHCopyCommand(String sourceFile, String node, String destFile,
      boolean noPreserve, String user, String password, 
      String publicKeyFile, String asUser, String sudoLocation, int timeout, boolean isCopyFrom, 
      JSChChannel.ChannelMode mode) throws InvalidArgsException
  {
    // Delegates with isRecursiveCopy set to false.
    this(sourceFile, node, destFile, noPreserve, user, password, publicKeyFile, asUser, sudoLocation, timeout, isCopyFrom, false, mode);
  }
    
  public JSCHCopyCommand(String sourceFile, String node, String destFile,
      boolean noPreserve, String user, String password, 
      String publicKeyFile, String asUser, String sudoLocation, int timeout, boolean isCopyFrom, 
      boolean isRecursiveCopy,
      JSChChannel.ChannelMode mode) throws InvalidArgsException
  {

    m_sourceFile = sourceFile;
    m_node = node;
    m_destFile = destFile;
    m_noPreserve = noPreserve;
    m_mode = mode;
    m_timeout = timeout;
    // Only NOROOT and PUBLIC_KEY_FILE set a flag; with any other mode both flags stay false.
    if (m_mode == JSChChannel.ChannelMode.NOROOT)
    {
      m_isNoRoot = true;
    }
    else if (m_mode == JSChChannel.ChannelMode.PUBLIC_KEY_FILE)
    {
      m_isPublicKeyPlugin = true;  
    }
    m_publicKeyFile = publicKeyFile;
    m_authenticatedUser = user;
    m_authenticatedUserPassword = password;
    m_isCopyFrom = isCopyFrom;
    m_asUser = asUser;
    m_sudoLocation = sudoLocation;
    
    commandResult = new CommandResult();
    Utils.assertInput(sourceFile, "sourceFile");
    Utils.assertInput(destFile, "destFile");
    Utils.assertInput(node, "node");
    // The key file must pass the same assertion as the paths, while user and password go through
    // the not-null check.
    Utils.assertInput(publicKeyFile, "public key");
    Utils.assertInputNotNull(m_authenticatedUser, "user");
    Utils.assertInputNotNull(m_authenticatedUserPassword, "password");
    Trace.out("using public key file for authentication: " + m_publicKeyFile);
  }

  @Override
  public boolean execute()
  {
    Trace.out("Executing the copy of " + m_sourceFile + " to " + m_destFile + " on node " + m_node + " using JSCH");

    JSch jsch = null;
    Session session = null;
    com.jcraft.jsch.UserInfo ui = null;
    ChannelExec channel = null;

    try
    {
      // 1. Construct jsch connection...
      jsch = new JSch();

      // Host keys of m_node are checked against this known hosts file when the session connects.
      String knownHostsPath = Utils.getKnownHostsPath();
      Trace.out("Setting known hosts path to "+knownHostsPath);
      jsch.setKnownHosts(knownHostsPath);

      JSch.setLogger(new JSChChannel.JschLogger());

      String pubkeypath = Utils.getRSADSAPath();
      Trace.out("pubkeypath is " + pubkeypath);

      //2.. Now Depending on Access Method use accordingly
      if (m_isPublicKeyPlugin || m_isNoRoot)
      {
        jsch.addIdentity(m_publicKeyFile);
        session = jsch.getSession(m_authenticatedUser, m_node);
      } 
      else if (m_uinfo.getUsername() != null && !m_uinfo.getUsername().trim().equals(ROOT))
      {
        if (pubkeypath != null)
        {
          jsch.addIdentity(pubkeypath, PASSPHRASE);
        }
        session = jsch.getSession(m_uinfo.getUsername(), m_node);
        ui = new JSChChannel.PrivUserInfo(m_uinfo.getPassword(), PASSPHRASE);
      }
      else
      {
        session = jsch.getSession(ROOT, m_node);
        ui = new JSChChannel.PrivUserInfo(m_uinfo.getPassword(), PASSPHRASE);
      }
      
      //Now set Authentication Scheme Parameters
      Properties props = new Properties();
      // Key modes allow only publickey, while the UserInfo paths try password first.
      if (m_isPublicKeyPlugin || m_isNoRoot)
      {
        props.put("PreferredAuthentications", "publickey");
      }
      else
      {
        props.put("PreferredAuthentications", "password,keyboard-interactive,publickey");
      }
      session.setConfig(props);

      // Key modes set no password or UserInfo, so they depend on the identity added above.
      if (!m_isPublicKeyPlugin && !m_isNoRoot)
      {
        session.setPassword(m_uinfo.getPassword());
        session.setUserInfo(ui);
      }
      session.connect(m_timeout * MILLISECONDCONVERTER);

      Trace.out("Setting command...");
      channel = (ChannelExec) session.openChannel("exec");
    } 
    catch (JSchException e)
    {
      Trace.out("JSChException: " + e.getMessage());
      commandResult.setException(e);
      commandResult.setStatus(false);
      return false;
    }

    // get I/O streams for remote scp
    OutputStream out = null;
    InputStream in = null;

    try
    {
      Trace.out("Forming command...");
      // Copy-from asks the remote scp to act as source of m_sourceFile; copy-to asks it to act as
      // sink at m_destFile. The paths are quoted so spaces and quotes reach scp as one argument.
      String target = m_isCopyFrom ? (" -f " + shellQuote(m_sourceFile)) : ("-t " + shellQuote(m_destFile));

      String command = "";
      
      // With PUBLIC_KEY_FILE, asUser grid and dest /tmp/x, the result is sudoLocation /bin/su
      // 'grid' -c followed by the whole scp command quoted again. This is needed because su -c
      // takes a single argument.
      if (m_isPublicKeyPlugin)
      {
        if (m_asUser != null)
        {
          command+= m_sudoLocation + " " + "/bin/su" + " " + shellQuote(m_asUser) + " " + "-c" + " ";
        }
        else
        {
          command += m_sudoLocation + " ";
        }
      }
      else if (m_isNoRoot)
      {
        // With NOROOT and asUser grid this gives sudoLocation -u 'grid' /usr/bin/scp -t '/tmp/x',
        // with scp words passed separately.
        command = m_sudoLocation + " -u " + shellQuote(m_asUser) + " ";
        if (m_forceRunAsRoot)
        {
          command += " " + m_sudoLocation + " ";
        }
      }
      // Without -p this reads /usr/bin/scp -t '/tmp/x'; the space or PRESERVEOPTION separates scp
      // from the target.
      String scpCommand = "/usr/bin/scp" + (m_noPreserve ? " " : PRESERVEOPTION) + target;

      if (m_isPublicKeyPlugin && m_asUser != null)
      {
        command += shellQuote(scpCommand);
      }
      else
      {
        command += scpCommand;
      }
      Trace.out("Command: " + command);

      channel.setCommand(command);
      out = channel.getOutputStream();
      in = channel.getInputStream();

      // The streams are fetched before connecting, so the protocol bytes start flowing through
      // them at once.
      channel.connect();
      //put a cap on the buffer memory so that you don't throw out of memory trace
      StringBuffer buffer = new StringBuffer();
      //just before beginning of command execution, read the terminal output up to the first null byte;
      //only a sink sends one, so copy-from skips this
      while(!m_isCopyFrom)
      {
        int i = in.read();
        if (i != 0)
        {
          if (buffer.length() < 65536)
          {
            buffer.append((char)i);
          }
          else
          {
            Trace.out("more than 64k "+buffer.toString());
            break;
          }
        }
        else
        {
          break;
        }
      }
      Trace.out("printing buffer on connect:"+buffer.toString());
    } 
    catch (JSchException e)
    {
      Trace.out("JSchException: " + e.getMessage());
      commandResult.setException(e);
      commandResult.setStatus(false);
      channel.disconnect();
      session.disconnect();
      return false;
    } 
    catch (IOException e)
    {
      Trace.out("IOException: " + e.getMessage());
      commandResult.setException(e);
      commandResult.setStatus(false);
      channel.disconnect();
      session.disconnect();
      return false;
    }

    // send "C0644 filesize filename", where filename should not include '/'
    String preserveCode = "C0755";
    String command = null;
    try
    {
      Trace.out("Performing scp");
      if (m_isCopyFrom)
      {
        // The finally block still runs after this return and replaces the result with false if
        // checkAck recorded an exception.
        commandResult.setStatus(receiveFile(in, out));
        return commandResult.getStatus();
      }
      File source = new File(m_sourceFile);

      // check if preserving
      if (!m_noPreserve)
      {
        // The modification time is sent as both mtime and atime in seconds; for example, 5000 ms
        // gives T5 0 5 0 and a newline.
        command = "T" + source.lastModified() / MILLISECONDCONVERTER + " 0";
        command += " " + source.lastModified() / MILLISECONDCONVERTER + " 0\n";
        Trace.out("Sending command " + command);
        out.write(command.getBytes());
        out.flush();
        if (checkAck(in) != 0)
        {
          Trace.out("Ack shows an error in noPreserve section");
          return false;
        }
        
        Set<PosixFilePermission> filePerm = null;
        try
        {
          filePerm = Files.getPosixFilePermissions(Paths.get(m_sourceFile));  
        }
        catch(IOException e)
        {
          Trace.out("IOException: " + e.getMessage());
          commandResult.setException(e);
          commandResult.setStatus(false);
          return false;
        }
        //convert the rwx permission string into octal digits
        preserveCode = "C0" + getPermissions(PosixFilePermissions.toString(filePerm));
      }
      
      // send "C0644 filesize filename", where filename should not
      // include '/'
      long filesize = source.length();
      command = preserveCode + " " + filesize + " ";
      if (m_sourceFile.lastIndexOf('/') >= 0)
      {
        command += m_sourceFile.substring(m_sourceFile.lastIndexOf('/') + 1);
      } else
      {
        command += m_sourceFile;
      }
      command += "\n";
      Trace.out("Sending command " + command);
      out.write(command.getBytes());
      out.flush();
      if (checkAck(in) != 0)
      {
        Trace.out("Ack shows an error");
        return false;
      }

      Trace.out("Sending file stream...");
      // 4. Read the file and send it across...
      byte[] buf = new byte[1024];
      try (FileInputStream fis = new FileInputStream(source))
      {
        int len;
        int sum = 0;
        // Reads until end of file at -1; a zero-length read only logs and loops again.
        while ((len = fis.read(buf, 0, buf.length)) >= 0)
        {
          if (len == 0)
          {
            Trace.out("zero bytes read");
          } else
          {
            sum += len;
            out.write(buf, 0, len);
            out.flush();
          }
        }
        Trace.out("Total bytes read :" + sum);
      }

      // send '\0'
      buf[0] = 0;
      out.write(buf, 0, 1);
      out.flush();
      if (checkAck(in) != 0)
      {
        Trace.out("Ack shows an error");
        return false;
      }

      Trace.out("Done copying file");
    } 
    catch (IOException e)
    {
      Trace.out("IOException: " + e.getMessage());
      commandResult.setException(e);
      commandResult.setStatus(false);
      return false;
    } 
    finally
    {
      Trace.out("End of command execution");
      if (commandResult.getException() != null)
      {
        Trace.out("Copy failed with error " + commandResult.getException().getMessage());
        channel.disconnect();
        session.disconnect();
        Trace.out("disconnected channel in case of error");
        return false;
      }
      // The exit status is stored only if the channel has already closed; otherwise the OS error
      // code stays unset.
      int exitStatus = -1;
      if (channel.isClosed())
      {
        exitStatus = channel.getExitStatus();
        Trace.out("Exist status from channel is " + exitStatus);
        commandResult.setOSErrCode(exitStatus);
      }

      channel.disconnect();
      session.disconnect();
      Trace.out("after disconnecting from channel");
    }
    // Reached only when the try finished without returning early.
    commandResult.setStatus(true);
    return true;
  }

  /**
   * The sink's half of scp for copy-from: starts the source with a null byte, acknowledges its
   * "T<mtime> 0 <atime> 0" and "C<mode> <size> <name>" lines, writes the announced bytes into the
   * destination file and, when preserving, gives that file the sent mode and modification time.
   * @return true when the file was received whole
   */
  private boolean receiveFile(InputStream in, OutputStream out) throws IOException
  {
    sendNull(out);
    long mtime = -1;
    // T and C are neither 0, -1, 1 nor 2, so checkAck returns them unread beyond that first byte.
    int b = checkAck(in);
    if (b == 'T')
    {
      // Only the mtime field is kept; the atime that follows is ignored.
      mtime = Long.parseLong(readLine(in).split(" ")[0]);
      sendNull(out);
      b = checkAck(in);
    }
    // Any other reply, including 0, -1 or an error code, ends the receive with false.
    if (b != 'C')
    {
      return false;
    }
    // The limit of 3 keeps a file name containing spaces whole in header[2]; header[0] is the mode
    // and header[1] the size.
    String[] header = readLine(in).split(" ", 3);
    Trace.out("Receiving " + header[1] + " bytes with mode " + header[0]);
    sendNull(out);
    try (OutputStream fos = new FileOutputStream(m_destFile))
    {
      byte[] buf = new byte[1024];
      int len;
      // Reads exactly the announced size, never past it into the next ack; 2500 bytes arrive as
      // reads of at most 1024, 1024 and 452.
      for (long left = Long.parseLong(header[1]); left > 0; left -= len)
      {
        len = in.read(buf, 0, (int) Math.min(buf.length, left));
        if (len < 0)
        {
          return false;
        }
        fos.write(buf, 0, len);
      }
    }
    // The source sends its own null byte after the data, and it is answered with another.
    if (checkAck(in) != 0)
    {
      return false;
    }
    sendNull(out);
    if (!m_noPreserve)
    {
      // The mode is parsed as octal. PosixFilePermission values run from OWNER_READ to
      // OTHERS_EXECUTE, so ordinal i matches bit 0400 shifted right by i. For 0640, that gives
      // OWNER_READ, OWNER_WRITE and GROUP_READ.
      int mode = Integer.parseInt(header[0], 8);
      Set<PosixFilePermission> filePerm = EnumSet.noneOf(PosixFilePermission.class);
      for (PosixFilePermission perm : PosixFilePermission.values())
      {
        if ((mode & (0400 >> perm.ordinal())) != 0)
        {
          filePerm.add(perm);
        }
      }
      Files.setPosixFilePermissions(Paths.get(m_destFile), filePerm);
      // The mtime is turned from scp seconds back into milliseconds.
      new File(m_destFile).setLastModified(mtime * MILLISECONDCONVERTER);
    }
    return true;
  }

  /** Sends the null byte that starts the source or acknowledges what it sent. */
  private static void sendNull(OutputStream out) throws IOException
  {
    out.write(0);
    out.flush();
  }

  /**
   * Returns the bytes up to the newline or end of stream as one char each, without the newline.
   */
  private static String readLine(InputStream in) throws IOException
  {
    StringBuilder line = new StringBuilder();
    for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
    {
      line.append((char) c);
    }
    return line.toString();
  }

  /**
   * Gets the ack from the input stream; on an error or fatal error the
   * exception is recorded in the command result.
   * @param in Inputstream to read from
   * @return returns type of response.<br>
   * 1 for error, 2 for fatal error, 0 for no error and -1 at end of stream<br>
   * @throws IOException
   */

  private int checkAck(InputStream in) throws IOException
  {
    // The first byte selects the outcome: 0 for success, -1 for end of stream, and 1 or 2 for an
    // error whose message runs up to the next newline or the end of the stream.
    int b = in.read();
    Trace.out("Ack received: " + b);
    // b may be 0 for success,
    // 1 for error,
    // 2 for fatal error,
    // -1
    if (b == 0)
    {
      return b;
    }
    if (b == -1)
    {
      return b;
    }

    // The message is read up to and including the newline. Both codes store an ExecException and a
    // false status, which later makes execute() return false in its finally block.
    if (b == 1 || b == 2)
    {
      StringBuffer sb = new StringBuffer();
      int c;
      do
      {
        c = in.read();
        if (c != -1) sb.append((char) c);
      } while (c != '\n' && c != -1);
      if (b == 1)
      { // error
        Trace.out("Error: " + sb.toString());
        commandResult.setException(new ExecException(sb.toString()));
        commandResult.setStatus(false);
      }
      if (b == 2)
      { // fatal error
        Trace.out("Fatal Error: " + sb.toString());
        commandResult.setException(new ExecException(sb.toString()));
        commandResult.setStatus(false);
      }
    }
    return b;
  }
  
  
  /**
   * Polls every second, checking the error stream before the output stream, and returns the first
   * one that is non-empty. It keeps waiting until one is written, and exceptions from sleep are
   * swallowed.
   */
  private String waitTerminalLaunch(ByteArrayOutputStream os, ByteArrayOutputStream es)
  {
    String output = null;
    while(true) 
    {
      Trace.out("reading output streams");
      output = es.toString();
      if (output != null && output.length() > 0)
      {
        Trace.out("breaking because error stream was written to: "+output);
        return output;
      }
      output = os.toString();
      if (output != null && output.length() > 0)
      {
        Trace.out("breaking because output stream was written to:"+output);
        return output;
      }
      try{Thread.sleep(MILLISECONDCONVERTER);}catch(Exception e){}
    }
  }
  
  /**
   * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell rejoins
   * it; it's becomes 'it'\''s', and null becomes 'null'.
   */
  private static String shellQuote(String value)
  {
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

  /**
   * Expects a nine-character rwx string and builds a decimal number whose digits are the octal
   * digits of each group: rwxr-x--- gives 7, 5 and 0, so 750.
   */
  private int getPermissions(String permissions)
  {
    int result = 0;
    int perm = 0;
    for (int i = 0; i < 3; i++) 
    {
      result *= 10;
      perm = 0;
      if (permissions.charAt(i*3+0) == 'r') perm += 4;
      if (permissions.charAt(i*3+1) == 'w') perm += 2;
      if (permissions.charAt(i*3+2) == 'x') perm++;
      result += perm;
    }
    return result;
  }
}
