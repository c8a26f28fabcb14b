package com.mirirel.commons.xml;

import com.mirirel.commons.util.CollectedError;
import com.mirirel.commons.util.CollectedError.Level;
import com.mirirel.commons.util.ErrorCollector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * A SAX error handler which logs and collects the errors reported by the parser.
 *
 * <p>By default, only fatal errors are thrown and the error flag is raised by errors and fatal
 * errors; both levels can be changed.
 */
public final class SAXErrorCollector implements ErrorHandler, ErrorCollector<SAXParseException> {

  /** The logger to report the errors to. */
  private final Logger _logger;

  /** The errors collected so far. */
  private final List<CollectedError<SAXParseException>> _errors = new ArrayList<CollectedError<SAXParseException>>();

  /** The level from which errors are thrown. */
  private Level _exception = Level.FATAL;

  /** The level from which errors raise the error flag. */
  private Level _flag = Level.ERROR;

  /** Whether an error at or above the flag level was collected. */
  private boolean _hasError = false;

  /**
   * Creates a new collector.
   *
   * @param logger The logger to report the errors to.
   */
  public SAXErrorCollector(Logger logger) {
    this._logger = logger;
  }

  /**
   * Sets the level from which a collected error is also thrown.
   *
   * @param level The level of errors to throw.
   */
  public void setException(Level level) {
    this._exception = level;
  }

  /**
   * Sets the level from which a collected error raises the error flag.
   *
   * @param level The level of errors that raise the flag.
   *
   * @see #hasError()
   */
  public void setErrorFlag(Level level) {
    this._flag = level;
  }

  /**
   * @return <code>true</code> if an error at or above the error flag level was collected.
   */
  public boolean hasError() {
    return this._hasError;
  }

  @Override
  public List<CollectedError<SAXParseException>> getErrors() {
    return Collections.unmodifiableList(this._errors);
  }

  @Override
  public void warning(SAXParseException ex) throws SAXParseException {
    collect(Level.WARNING, ex);
  }

  @Override
  public void error(SAXParseException ex) throws SAXParseException {
    collect(Level.ERROR, ex);
  }

  @Override
  public void fatalError(SAXParseException ex) throws SAXParseException {
    collect(Level.FATAL, ex);
  }

  /**
   * Logs and collects the error, then raises the flag and throws it as configured.
   */
  private void collect(Level level, SAXParseException ex) throws SAXParseException {
    String where = ex.getSystemId() + " [" + ex.getLineNumber() + ":" + ex.getColumnNumber() + "]";
    if (level == Level.WARNING) {
      this._logger.warn("{} {}", where, ex.getMessage());
    } else {
      this._logger.error("{} {}", where, ex.getMessage());
    }
    this._errors.add(new CollectedError<SAXParseException>(level, ex));
    if (this._flag != null && level.compareTo(this._flag) >= 0) {
      this._hasError = true;
    }
    if (this._exception != null && level.compareTo(this._exception) >= 0) throw ex;
  }

}
