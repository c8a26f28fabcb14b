package com.mirirel.thread;

import com.mirirel.logback.XLoggerAdaptor;

import java.io.IOException;

/**
 * A specific logger for process threads, using the logger named 'Process'.
 *
 * <p>This class must be used to log any loggable objects created by implementations
 * of a {@link ProcessThread}.
 */
public final class ProcessLogger extends XLoggerAdaptor {

  public ProcessLogger() throws IOException {
    // Every process record goes to the logger named "Process".
    super("Process");
  }

  /**
   * Logs the start of the thread.
   *
   * @param thread The calling thread (usually 'this').
   */
  public void startThread(final ProcessThread thread) {
    // Logs a copy of the thread's status, not the live stage the thread keeps updating.
    this.info(thread.getCurrentStatus());
  }

  /**
   * Logs the status of the thread.
   *
   * @param status The metrics class describing the current staus of the thread.
   */
  public void threadStatus(ProcessStage status) {
    // ERROR and FAILED log at error level, WARNING at warn level, and every other status at info.
    if (status.getStatus() == ProcessStage.Status.ERROR || status.getStatus() == ProcessStage.Status.FAILED) {
      this.error(status);
    } else if (status.getStatus() == ProcessStage.Status.WARNING) {
      this.warn(status);
    } else {
      this.info(status);
    }
  }

}
