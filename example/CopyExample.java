/*
 * Runs one copy from five command-line arguments, then prints the outcome and OS error code, plus
 * the recorded exception on failure.
 */
import oracle.cluster.impl.remote.JSCHCopyCommand;
import oracle.cluster.install.UserInfo;
import oracle.ops.mgmt.command.CommandResult;

/**
 * Copies a local file to a node: CopyExample <sourceFile> <node> <destFile> <user> <password>
 */
public class CopyExample {

  public static void main(String[] args) throws Exception
  {
    // The true flag sits where the tests pass noPreserve, and 30 sits where they pass their
    // timeout.
    JSCHCopyCommand copy = new JSCHCopyCommand(args[0], args[1], args[2], true,
        new UserInfo(args[3], args[4]), 30);
    boolean copied = copy.execute();
    CommandResult result = copy.getCommandResult();
    System.out.println("copied: " + copied + ", OS error code: " + result.getOSErrCode());
    if (!copied)
    {
      System.out.println("cause: " + result.getException());
    }
  }
}
