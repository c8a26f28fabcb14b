package com.mirirel.layout;

import com.mirirel.commons.util.CollectedError;
import com.mirirel.commons.util.CollectingException;
import com.mirirel.commons.util.ErrorCollector;
import com.mirirel.commons.util.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * Any exceptions in the process to create pages.
 */
public class LayoutException extends Exception implements CollectingException {

  /** As per Serializable */
  private static final long serialVersionUID = 4807880117037699217L;

  /**
   * The errors that may have been encountered.
   */
  private final List<CollectedError<?>> _errors;

  /**
   * Create a new layout exception with a message.
   *
   * @param message the message
   */
  public LayoutException(String message) {
    super(message);
    // Never null, so collected() can be iterated without a check.
    this._errors = Collections.emptyList();
  }

  /**
   * Create a new layout exception with a cause.
   *
   * @param cause the cause
   */
  public LayoutException(Throwable cause) {
    super(cause);
    this._errors = Collections.emptyList();
  }

  /**
   * Create a new layout exception with a message and a cause.
   *
   * @param message the message
   * @param cause   the cause
   */
  public LayoutException(String message, Exception cause) {
    super(message, cause);
    this._errors = Collections.emptyList();
  }

  /**
   * Create a new layout exception with a message, a cause and a list of collected errors.
   *
   * @param message   the message
   * @param cause     the cause
   * @param collector an error collector
   */
  public LayoutException(String message, Exception cause, ErrorCollector<?> collector) {
    super(message, cause);
    // A null collector gives the same empty list as the other constructors. Otherwise the errors
    // present at this point are copied into a new list.
    this._errors = collector != null? toImmutable(collector) : Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final List<CollectedError<?>> collected() {
    return this._errors;
  }

  /**
   * Converts a collector to an immutable list of errors.
   *
   * @param collector an error collector.
   *
   * @return the immutable list of errors.
   */
  private static List<CollectedError<?>> toImmutable(ErrorCollector<?> collector) {
    // Copies each error, in the collector's iteration order, into a list that cannot be modified.
    ImmutableList.Builder<CollectedError<?>> builder = new ImmutableList.Builder<CollectedError<?>>();
    for (CollectedError<?> c : collector.getErrors()) {
      builder.add(c);
    }
    return builder.build();
  }

}
