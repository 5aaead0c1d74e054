/*
 * Runs JSCHCopyCommand end to end against an SSH server that is started once for the class. Every
 * key, known_hosts entry and file lives in one temporary folder. startHost must run first: it
 * points user.home at that folder, writes a client key and a known_hosts line, and then starts the
 * server. Each test builds a command, calls execute(), and checks the boolean, the CommandResult,
 * and the copied bytes, mode, time or owner.
 */
package oracle.cluster.impl.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.util.concurrent.TimeUnit;

import com.jcraft.jsch.JSchException;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import oracle.cluster.common.InvalidArgsException;
import oracle.cluster.impl.priv.JSChChannel;
import oracle.cluster.install.UserInfo;
import oracle.cluster.remote.ExecException;

/**
 * Copies through JSCHCopyCommand to an SSH host on port 22 of localhost: Apache MINA SSHD running
 * each command with /bin/sh -c, so this machine's scp, sudo and su do the remote side.
 */
public class JSCHCopyCommandTest {

  /**
   * This host name must match the known_hosts entry written in startHost, or the key-file modes
   * cannot verify the server.
   */
  private static final String NODE = "localhost";

  /**
   * The authenticator accepts this password for any user name, so tester and root both log in with
   * it.
   */
  private static final String PASSWORD = "test-password";

  private static final int TIMEOUT = 30;

  /**
   * Seconds since the epoch, compared in whole seconds after the copy, so a preserved time must
   * match exactly.
   */
  private static final long MTIME = 1700000000L;

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * At 60 seconds, twice the copy timeout, a hung session fails its test instead of stalling the
   * run.
   */
  @Rule
  public Timeout timeout = Timeout.seconds(60);

  private static SshServer server;

  private static String keyFile;

  private static byte[] data;

  @BeforeClass
  public static void startHost() throws Exception
  {
    // The tests run as root; the no-root copy runs scp as nobody, who must reach its folder.
    Files.setPosixFilePermissions(tmp.getRoot().toPath(), PosixFilePermissions.fromString("rwxr-xr-x"));
    File home = tmp.newFolder("home");
    // This must happen before any copy, so that Utils finds known_hosts and default keys in this
    // folder.
    System.setProperty("user.home", home.getPath());
    data = new byte[4096];
    // Byte i holds i mod 256, so every value occurs 16 times and any dropped, shifted or altered
    // byte shows up in the compare.
    for (int i = 0; i < data.length; i++)
    {
      data[i] = (byte) i;
    }

    KeyPair userKey = KeyUtils.generateKeyPair("ecdsa-sha2-nistp256", 256);
    keyFile = new File(home, "test_key").getPath();
    try (OutputStream out = new FileOutputStream(keyFile))
    {
      // With null for the encryption options the key is written unencrypted under the comment
      // test, so no passphrase is needed.
      OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(userKey, "test", null, out);
    }

    // The key-file modes give JSch no UserInfo, so the host key must be known beforehand.
    KeyPair hostKey = KeyUtils.generateKeyPair("ecdsa-sha2-nistp256", 256);
    Path knownHosts = home.toPath().resolve(".ssh/known_hosts");
    Files.createDirectories(knownHosts.getParent());
    Files.writeString(knownHosts, NODE + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n");

    server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    // Port 22 is privileged, so binding it relies on running as root, and start fails if another
    // sshd already holds it.
    server.setPort(22);
    server.setKeyPairProvider(KeyPairProvider.wrap(hostKey));
    server.setPasswordAuthenticator((user, password, session) -> PASSWORD.equals(password));
    // Only the generated user key passes, whatever the user name.
    server.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, userKey.getPublic()));
    // Each exec request runs under /bin/sh -c, so the local shell interprets the command line the
    // copy sends.
    server.setCommandFactory((channel, command) ->
        new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
    server.start();
  }

  @AfterClass
  public static void stopHost() throws Exception
  {
    // server stays null if setup failed before it was assigned.
    if (server != null)
    {
      server.stop(true);
    }
  }

  private static File source() throws Exception
  {
    File file = tmp.newFile();
    Files.write(file.toPath(), data);
    return file;
  }

  private static File sourceWithModeAndTime(String mode) throws Exception
  {
    File src = source();
    Files.setPosixFilePermissions(src.toPath(), PosixFilePermissions.fromString(mode));
    // The time is set after the content is written, because writing would move it.
    Files.setLastModifiedTime(src.toPath(), FileTime.from(MTIME, TimeUnit.SECONDS));
    return src;
  }

  private static String dest() throws Exception
  {
    // A fresh folder per call gives every copy an existing, empty target folder, so file names
    // never collide.
    return new File(tmp.newFolder(), "copy.bin").getPath();
  }

  private static JSCHCopyCommand keyFileCopy(String src, String dst, String asUser, boolean isCopyFrom,
      boolean noPreserve, JSChChannel.ChannelMode mode) throws Exception
  {
    // Every key-file copy logs in as root with keyFile and the same sudo path. Only the files,
    // target user, direction, preserve flag and mode vary.
    return new JSCHCopyCommand(src, NODE, dst, noPreserve, "root", "unused", keyFile, asUser,
        "/usr/bin/sudo", TIMEOUT, isCopyFrom, mode);
  }

  private static void assertCopied(JSCHCopyCommand copy, String dst) throws Exception
  {
    boolean copied = copy.execute();
    // The exception is checked first, so a failing copy reports its cause rather than a bare
    // false.
    assertNull(copy.getCommandResult().getException());
    assertTrue(copied);
    assertTrue(copy.getCommandResult().getStatus());
    assertArrayEquals(data, Files.readAllBytes(new File(dst).toPath()));
  }

  private static void assertModeAndTime(String dst, String mode) throws Exception
  {
    Path copy = new File(dst).toPath();
    // Modes are compared in rwx form, for example rw-r----- for 0640.
    assertEquals(mode, PosixFilePermissions.toString(Files.getPosixFilePermissions(copy)));
    assertEquals(MTIME, Files.getLastModifiedTime(copy).to(TimeUnit.SECONDS));
  }

  private static void assertScpError(JSCHCopyCommand copy)
  {
    assertFalse(copy.execute());
    assertFalse(copy.getCommandResult().getStatus());
    assertTrue(copy.getCommandResult().getException() instanceof ExecException);
    // Matching the scp message text shows that the failure came from the remote side.
    assertTrue(copy.getCommandResult().getException().getMessage().contains("No such file or directory"));
  }

  @Test
  public void copiesToNodeAsNamedUserWithPassword() throws Exception
  {
    String dst = dest();
    assertCopied(new JSCHCopyCommand(source().getPath(), NODE, dst, true, new UserInfo("tester", PASSWORD), TIMEOUT), dst);
  }

  @Test
  public void copiesToNodeAsRoot() throws Exception
  {
    String dst = dest();
    // Logs in as root, the name Utils.getRootUserName() returns, with the same password.
    assertCopied(new JSCHCopyCommand(source().getPath(), NODE, dst, true, new UserInfo("root", PASSWORD), TIMEOUT), dst);
  }

  @Test
  public void copiesSourceDirectlyUnderRoot() throws Exception
  {
    // The C line must name the file without its leading slash, or the remote scp refuses it.
    Path src = Files.createTempFile(Path.of("/"), "jschcopy", ".bin");
    try
    {
      // Creating and writing a file in / needs root, which the tests run as.
      Files.write(src, data);
      String dst = dest();
      assertCopied(new JSCHCopyCommand(src.toString(), NODE, dst, true, new UserInfo("root", PASSWORD), TIMEOUT), dst);
    }
    finally
    {
      // Deleted in finally, so a failed copy leaves nothing in /.
      Files.delete(src);
    }
  }

  @Test
  public void preservesModeAndModificationTime() throws Exception
  {
    String src = sourceWithModeAndTime("rw-r-----").getPath();
    String dst = dest();
    // Passing false in the preserve slot keeps the mode and time; the other password copies pass
    // true.
    assertCopied(new JSCHCopyCommand(src, NODE, dst, false, new UserInfo("tester", PASSWORD), TIMEOUT), dst);
    assertModeAndTime(dst, "rw-r-----");
  }

  @Test
  public void copiesWithKeyFileThroughSudo() throws Exception
  {
    String dst = dest();
    assertCopied(keyFileCopy(source().getPath(), dst, null, false, true, JSChChannel.ChannelMode.PUBLIC_KEY_FILE), dst);
    dst = dest();
    // The first copy names no target user, the second names the JVM's own user.
    assertCopied(keyFileCopy(source().getPath(), dst, System.getProperty("user.name"), false, true,
        JSChChannel.ChannelMode.PUBLIC_KEY_FILE), dst);
  }

  @Test
  public void copiesInNoRootModeAsTheGivenUser() throws Exception
  {
    File folder = tmp.newFolder();
    // In NOROOT mode scp runs as nobody, who must own the folder to create the file there.
    Files.setOwner(folder.toPath(), folder.toPath().getFileSystem().getUserPrincipalLookupService()
        .lookupPrincipalByName("nobody"));
    String dst = new File(folder, "copy.bin").getPath();
    assertCopied(keyFileCopy(source().getPath(), dst, "nobody", false, true, JSChChannel.ChannelMode.NOROOT), dst);
    // The owner shows that the file was written as nobody, not as root.
    assertEquals("nobody", Files.getOwner(new File(dst).toPath()).getName());
  }

  @Test
  public void copiesFromNode() throws Exception
  {
    String dst = dest();
    // The trailing true copies from the node, so src is read on the node and dst is written
    // locally; with localhost both are on this machine.
    assertCopied(new JSCHCopyCommand(source().getPath(), NODE, dst, new UserInfo("tester", PASSWORD), TIMEOUT, true), dst);
  }

  @Test
  public void copiesFromNodeKeepingModeAndModificationTime() throws Exception
  {
    String src = sourceWithModeAndTime("rw----r--").getPath();
    String dst = dest();
    // A copy from the node with noPreserve false, checking that mode and time still come through
    // in this direction.
    assertCopied(keyFileCopy(src, dst, null, true, false, JSChChannel.ChannelMode.PUBLIC_KEY_FILE), dst);
    assertModeAndTime(dst, "rw----r--");
  }

  @Test
  public void missingRemoteFileGivesScpError() throws Exception
  {
    String dst = dest();
    assertScpError(new JSCHCopyCommand(new File(tmp.getRoot(), "no-such-file").getPath(), NODE, dst,
        new UserInfo("tester", PASSWORD), TIMEOUT, true));
    // No empty or partial file may be left behind when the remote source is missing.
    assertFalse(new File(dst).exists());
  }

  @Test
  public void missingDestinationFolderGivesScpError() throws Exception
  {
    // This folder is never created, so the remote scp cannot write the target.
    String dst = new File(tmp.getRoot(), "no-such-folder/copy.bin").getPath();
    assertScpError(new JSCHCopyCommand(source().getPath(), NODE, dst, true, new UserInfo("tester", PASSWORD), TIMEOUT));
  }

  @Test
  public void wrongPasswordGivesJSchException() throws Exception
  {
    JSCHCopyCommand copy = new JSCHCopyCommand(source().getPath(), NODE, dest(), true, new UserInfo("tester", "wrong"), TIMEOUT);
    assertFalse(copy.execute());
    // A failed login surfaces as JSchException, not ExecException, because scp never runs.
    assertTrue(copy.getCommandResult().getException() instanceof JSchException);
  }

  @Test(expected = InvalidArgsException.class)
  public void emptySourceIsRefused() throws Exception
  {
    // The constructor itself refuses the empty source, so no connection is attempted.
    new JSCHCopyCommand("", NODE, dest(), true, new UserInfo("tester", PASSWORD), TIMEOUT);
  }
}
