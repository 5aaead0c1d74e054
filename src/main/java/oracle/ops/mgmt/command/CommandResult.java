/*
 * Mutable holder with no checks. A fresh result reads as failed, with no exception and OS error
 * code 0, until the command sets its fields. Callers read it after execute().
 */
package oracle.ops.mgmt.command;

/**
 * Outcome of a command: its status, the exception that made it fail, and the OS error code.
 */
public class CommandResult {

  private boolean m_status = false;

  private Exception m_exception = null;

  private int m_osErrCode = 0;

  public boolean getStatus()
  {
    return m_status;
  }

  public void setStatus(boolean status)
  {
    m_status = status;
  }

  public Exception getException()
  {
    return m_exception;
  }

  public void setException(Exception exception)
  {
    m_exception = exception;
  }

  public int getOSErrCode()
  {
    return m_osErrCode;
  }

  public void setOSErrCode(int osErrCode)
  {
    m_osErrCode = osErrCode;
  }
}
