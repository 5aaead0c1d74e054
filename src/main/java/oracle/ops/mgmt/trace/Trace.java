/*
 * Writes each message as its own line to System.err, with no prefix or level.
 */
package oracle.ops.mgmt.trace;

/**
 * Trace lines go to standard error.
 */
public class Trace {

  public static void out(String message)
  {
    System.err.println(message);
  }
}
