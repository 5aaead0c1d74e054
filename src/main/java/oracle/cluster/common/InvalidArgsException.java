/*
 * Checked exception that Utils.assertInput and assertInputNotNull throw for a missing argument.
 */
package oracle.cluster.common;

/**
 * An argument that a command needs is missing or empty.
 */
public class InvalidArgsException extends Exception {

  public InvalidArgsException(String message)
  {
    super(message);
  }
}
