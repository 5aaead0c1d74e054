/*
 * Checked exception the tests expect when the remote scp reports an error.
 */
package oracle.cluster.remote;

/**
 * The remote side refused or failed the command; the message is the remote one.
 */
public class ExecException extends Exception {

  public ExecException(String message)
  {
    super(message);
  }
}
