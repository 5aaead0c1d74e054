/*
 * commandResult starts null, so getCommandResult() returns null until a subclass's execute() sets
 * it.
 */
package oracle.ops.mgmt.command;

/**
 * Base of a command that runs against a node; execute() records its outcome in the command result.
 */
public abstract class Command {

  protected String m_node = null;

  protected CommandResult commandResult = null;

  public abstract boolean execute();

  public CommandResult getCommandResult()
  {
    return commandResult;
  }
}
