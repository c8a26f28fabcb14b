package com.mirirel.thread;

import com.mirirel.commons.xml.XMLUtils;
import com.mirirel.logback.XLoggable;

import java.io.IOException;

/**
 * Tracks metrics and associated metadata related to a single context.
 */
public final class ProcessStage implements XLoggable {

	/**
	 * Different status labels for a process step.
	 */
	public static enum Status {
		INITIALISED(),
		INPROGRESS(),
		ERROR(),
		WARNING(),
		CANCELLED(),
		COMPLETED(),
		FAILED();
	}

	/**
	 * Describes the current status of the thread.
	 */
	private Status _status = Status.INITIALISED;

	/**
	 * A simple message describing the current status.
	 */
	private String _message = null;

	/**
	 * The parent thread running this step.
	 */
	private final ProcessThread _thread;

	/**
	 * Creates a new process stage for a given thread.
	 */
	public ProcessStage(ProcessThread dad) {
		// Identity fields are read from this thread on every call, not copied.
		this._thread = dad;
	}

	/**
	 * Sets the new status of the thread.
	 *
	 * @param status A new status of the thread running this process.
	 */
	public void setStatus(Status status) {
		this._status = status;
	}

	/**
	 * @return Returns whether the thread has finished processing.
	 */
	public boolean isFinished() {
		// CANCELLED, FAILED and COMPLETED are terminal. ERROR and WARNING still count as
		// unfinished.
		if (this._status.equals(Status.CANCELLED) || this._status.equals(Status.FAILED) || this._status.equals(Status.COMPLETED)) return true;
		return false;
	}

	/**
	 * Sets the new status message of the thread, representing a human-readable status summary.
	 *
	 * @param message A new text message describing the current status of the thread running this process.
	 */
	public void setMessage(String message) {
		this._message = message;
	}

	/**
	 * Gets the current status message of the thread
	 *
	 * @return The status message describing the current status of the thread.
	 */
	public String getMessage() {
		return this._message;
	}

	/**
	 * Gets the current status of the thread.
	 *
	 * @return The status of the thread running this process.
	 */
	public Status getStatus() {
		return this._status;
	}

	/**
	 * Writes the metrics as an XML string for debugging
	 */
	@Override
	public final void toXMLLog(Appendable xml) throws IOException {
		xml.append("<thread");
		attribute(xml, "status", this._status.toString());
		if (this._message != null) {
			attribute(xml, "message", this._message);
		}
		// Gives, for example, <thread status="COMPLETED" message="..." />, with the status in
		// upper case.
		xml.append(" />");
	}

	/**
	 * The ticket is the owning thread's ID, which is null until an ID is assigned.
	 */
	@Override
	public final String getTicket()    { return this._thread.getThreadID(); }

	@Override
	public final String getUser()      { return this._thread.getUsername(); }

	@Override
	public final String getTitle()     { return this._thread.getName(); }

	@Override
	public final Long getGroupID()     { return this._thread.getGroupID(); }

	@Override
	public final String getGroup()     { return this._thread.getGroup(); }

	@Override
	public TYPE getType() {
		// INITIALISED maps to START, a terminal status maps to END, and every other status maps to
		// null.
		return this._status == Status.INITIALISED ? XLoggable.TYPE.START :
			this.isFinished() ? XLoggable.TYPE.END : null;
	}

	/**
	 * Writes an attribute and its value escaped.
	 *
	 * @param xml   The (X)HTML buffer.
	 * @param name  The attribute's name.
	 * @param value The attribute's value.
	 *
	 * @throws IOException If reported by the buffer.
	 */
	static void attribute(Appendable xml, String name, String value) throws IOException {
		xml.append(' ');
		// normally there is not need to escape the attribute's name
		xml.append(name).append('=').append('"');
		// Only the value is escaped. The name is written as given.
		xml.append(XMLUtils.escapeAttValue(value));
		xml.append('"');
	}

}
