package edu.fennotor.sb4j.util;

/**
 * Formats stack traces for printing
 *
 */
public class StackTraceFormatter
{
  /**
   * Write the stack trace of a throwable as printable text
   *
   * @param t
   * The throwable
   * @return
   * the stack frames of <code>t</code>, one to a line
   */
  public static String escape(Throwable t)
  {
    StringBuilder frames = new StringBuilder();

    // Only the frames are written, one per line; message and causes are left out, and an empty
    // trace gives "".
    for(StackTraceElement frame : t.getStackTrace())
      frames.append(frame).append('\n');

    return frames.toString();
  }
}
