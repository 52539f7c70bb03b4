/*
 * Measures wall-clock time in milliseconds with pauses. start clears the total and begins timing,
 * suspend adds the running segment to totalTime, resume opens a new segment, and stop returns the
 * total and resets. Results are BigDecimal seconds truncated to the requested precision.
 */
package nl.quarara.util;

import java.math.BigDecimal;

public class Stopwatch {
  public static final int SECONDS = 1;
  public static final int TENTH_OF_SECONDS = 2;
  public static final int HUNDREDS_OF_SECONDS = 3;
  public static final int MILLISECONDS = 4;
  private boolean started = false;
  private boolean suspended = false;
  private long startTime = 0;
  private long totalTime = 0;

  public Stopwatch() {
    this.start();
  }

  public void start() {
    started = true;
    suspended = false;
    totalTime = 0;
    startTime = System.currentTimeMillis();
  }

  public BigDecimal suspend(int precision) {
    suspend();
    return getTotalTime(precision);
  }

  /**
   * Calling suspend twice adds the segment only once, because the second call sees suspended
   * already true.
   */
  public void suspend() {
    if (started && !suspended)
      totalTime += System.currentTimeMillis()-startTime;
    suspended = true;
  }

  public void resume() {
    if (started)
      startTime = System.currentTimeMillis();
    suspended = false;
  }

  public BigDecimal stop(int precision) {
    BigDecimal result = this.suspend(precision);
    started =false;
    startTime = 0;
    totalTime = 0;
    return result;
  }

  private BigDecimal getTotalTime(int precision) {
    return formatValue(totalTime ,precision);
  }

  public BigDecimal getElapsedTime(int precision) {
    long elapsedTime = 0;
    // While running, the open segment since startTime is added to what earlier segments
    // accumulated.
    if (started)
      elapsedTime = suspended ? totalTime : System.currentTimeMillis()-startTime+totalTime;
    return formatValue(elapsedTime ,precision);
  }

   private BigDecimal formatValue(long value, int precision) {
     // Integer division truncates before the decimal point moves, so 1234 ms gives 1, 1.2, 1.23
     // and 1.234 for the four precisions; any unknown precision falls through to milliseconds.
     switch (precision) {
       case SECONDS :
         return new BigDecimal(value/1000);
       case TENTH_OF_SECONDS :
         return new BigDecimal(value/100).movePointLeft(1);
       case HUNDREDS_OF_SECONDS :
         return new BigDecimal(value/10).movePointLeft(2);
       default :
         return new BigDecimal(value).movePointLeft(3);
     }
  }

}
