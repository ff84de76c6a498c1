/*
 * Carries an HTTP failure message with an integer status, and prints message, status and stack to
 * standard output.
 */
package edu.fennotor.sb4j.http;

import edu.fennotor.sb4j.util.StackTraceFormatter;

public class Sb4jHttpException extends Exception
{
  private final int status;
  
  public Sb4jHttpException(String message, Integer code, Exception e)
  {
    super(message);
    // The wrapped exception's stack trace replaces this one's, so print shows where the underlying
    // failure arose.
    this.setStackTrace(e.getStackTrace());
    status = code;
  }
  
  public Sb4jHttpException(String message, Integer code)
  {
    super(message);
    status = code;
  }
  
  public Integer getStatus()
  {
    return status;
  }
  
  public void print()
  {
    System.out.printf(
      "Sb4jHttpException\nMessage:%s\nStatus:%d\nStack:\n%s\n",
      this.getMessage(),
      this.getStatus(),
      StackTraceFormatter.escape(this));
  }
}
