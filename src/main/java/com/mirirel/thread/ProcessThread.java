package com.mirirel.thread;

import com.mirirel.commons.UnforeseenException;
import com.mirirel.db.Group;

import java.io.IOException;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A process run by the {@link ProcessManager} whose progress can be tracked.
 */
public abstract class ProcessThread implements Runnable, XMLWritable {

	/**
	 * The user name of the user that requested the process
	 */
	private final String _username;

	/**
	 * The ID of the group whose database/content is changed.
	 */
	private final Long _groupid;

	/**
	 * The name of the group whose database/content is changed
	 */
	private final String _group;

	/**
	 * The name of the thread displayed to the interface.
	 */
	private String _name;

	private volatile boolean _wasCancelled = false;

	private boolean _hasError = false;

	private String _threadid = null;

	private final ProcessStage _status;

	/**
	 * Is set when assigned as a thread and the logger
	 */
	private ProcessLogger _logger = null;

	private long _lastUpdated;

	private String failMessage = null;

	protected ProcessThread(String username, String threadName, Group group) {
		this._username = username;
		this._name = threadName;
		// A null group gives ID -1 and name "~", so the ID is never null when toXML converts it.
		this._groupid = group != null ? group.getId() : -1L;
		this._group = group != null ? group.getName() : "~";
		this._status = new ProcessStage(this);
		// The clean-up timer counts from construction until the first status update.
		this._lastUpdated = System.currentTimeMillis();
	}

	protected ProcessThread(String username, Group grp) {
		this(username, null, grp);
	}

	public final void setIDAndLogger(String ID, ProcessLogger pl) {
		// The first ID is kept. Later calls replace only the logger.
		if (this._threadid == null) this._threadid = ID;
		this._logger = pl;
	}

	public final void setName(String newName) {
		this._name = newName;
	}

	/**
	 * Gets the fail message set through a {@linkplain #fail(String) fail call}. If {@code null} and
	 * {@link #_hasError} is {@code true}, the process fails due to an unknown error.
	 * @return the error message stored via a {@linkplain #fail(String)}.
	 */
	public final String getFailMessage() {
		return this.failMessage;
	}

	/**
	 * Gets the name of the thread displayed to the interface.
	 *
	 * @return The name of the thread in memory.
	 */
	public final String getName() {
		return this._name;
	}

	/**
	 * Gets the username of the creator of the thread.
	 *
	 * @return The username of the creator of the thread
	 */
	public final String getUsername() {
		return this._username;
	}

	/**
	 * Gets the assigned ID for this tracker of the thread.
	 *
	 * @return The unique ID of this thread
	 */
	public final String getThreadID() {
		return this._threadid;
	}

	/**
	 * Gets the logger being used to log the progress of the thread.
	 *
	 * @return The ProcessLogger being used to measure the progress of the thread and the completion
	 *         of its metrics.
	 */
	public final ProcessLogger getLogger() {
		return this._logger;
	}

	/**
	 * Gets the ID of the group being processed, if it can be identified.
	 *
	 * @return The ID of the group targeted by teh processing.
	 */
	public final Long getGroupID() {
		return this._groupid;
	}

	/**
	 * Gets the Name of the group being processed if it can be identified.
	 *
	 * @return The name of the group targeted by the processing.
	 */
	public final String getGroup() {
		return this._group;
	}

	/**
	 * Defines whether the thread can be cleared / removed
	 * @return boolean true/false
	 */
	public final boolean isFinished() {
		return this._status.isFinished();
	}

	/**
	 * Requests the cancellation of the process.
	 * <br><br>
	 * This implementation assumes long-running processes use loops to perform the
	 * bulk of the processing and that each loop checks {@link #wasCancelled()}.
	 */
	public void cancel() {
		// Only sets the flag. complete() turns it into CANCELLED, which takes precedence over any
		// failure.
		this._wasCancelled = true;
	}

	/**
	 * Defines whether the thread has completed its processing but has an error.
	 * @return boolean to determine if the process has an error
	 */
	public final boolean hasError() {
		// A fail message alone counts as an error, even with no ERROR status ever set.
		if (this._hasError || this.failMessage != null) return true;
		return false;
	}

	public final void updateStatus(ProcessStage.Status newStatus, String message) {
		this.updateStatus(newStatus, message, true);
	}

	public final void fail(String message) {
		// Only recorded. The status changes when complete() runs.
		this.failMessage = message;
	}

	/**
	 * Tests if the process was cancelled.
	 * @return True if cancelled; false otherwise.
	 */
	public final boolean wasCancelled() {
		return this._wasCancelled;
	}

	public final void complete(String message) {
		// Precedence is cancelled, then fail message, then an earlier ERROR status, else success
		// with the given message or "<name> succeeded."
		if (this._wasCancelled) {
			this.updateStatus(ProcessStage.Status.CANCELLED, this._name + " was cancelled.");
		} else if (this.failMessage != null) {
			this.updateStatus(ProcessStage.Status.FAILED, this.failMessage);
		} else if (this._hasError) {
			this.updateStatus(ProcessStage.Status.FAILED, this._name + " failed due to one or more unknown errors.");
		} else {
			this.updateStatus(ProcessStage.Status.COMPLETED, message == null ? this._name + " succeeded." : message);
		}
	}

	/**
	 * Executes the {@link ProcessThread#process} and in case of an Exception being encountered,
	 * outputs an error message and fails the thread.  Without this call,
	 * the thread's process will NOT end gracefully.
	 */
	@Override
	public void run() {
		try {
			// process() should call complete() itself; otherwise run fails the thread at the end.
			this.process();

		} catch (Throwable throwable) {
			// Any Throwable, Errors included, becomes a fail message instead of being rethrown.
			String msg = throwable.getMessage();
			this.fail(msg == null ? "An unknown error occurred in the process" : msg);

		} finally {
			// A process that did not complete is failed here, so clearIfFinished can remove it.
			if (!this._status.isFinished() && this.failMessage == null) {
				this.fail("The process failed to finish appropriately");
			}
			if (!this._status.isFinished()) this.complete(null);
		}
	}

	/**
	 * The method to implement that carries out the bulk of the processing. This method is called
	 * by the {@link #run()} method.
	 */
	public abstract void process();

	/**
	 * @return The current progress state (copy) of the thread.
	 */
	public ProcessStage getCurrentStatus() {
		// A detached copy, so a logged record keeps the status as it was when logged.
		ProcessStage ret = new ProcessStage(this);
		ret.setMessage(this._status.getMessage());
		ret.setStatus(this._status.getStatus());
		return ret;
	}

	public void updateStatus(ProcessStage.Status newStatus, String message, boolean toLog) {
		// Every update, logged or not, resets the time the clean-up loop measures from.
		this._lastUpdated = System.currentTimeMillis();
		this._status.setStatus(newStatus);
		this._status.setMessage(message);
		if (toLog && this._logger != null) {
			this._logger.threadStatus(this._status);
		}
		// The error flag is never cleared by a later status, so complete() will report FAILED.
		if (newStatus == ProcessStage.Status.ERROR) {
			this._hasError = true;
		}
	}

	public final String toString() {
		StringBuilder out = new StringBuilder();
		out.append("Thread Id=").append(this._threadid);
		out.append(" Name=").append(this._name);
		out.append(" User=").append(this._username);
		out.append(" Group=").append(this._group);
		if (this._status != null) {
			out.append(" Status=").append(this._status.getStatus());
			out.append(" Message=").append(this._status.getMessage());
		}
		return out.toString();
	}

	/**
	 * Returns the unique XML representation of this thread to be used by classes that
	 * manage running processes for groups with processess running explicitly for the user for
	 * which the manager is operating.
	 */
	public final String toXML() {
		XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
		try {
			this.toXML(xml);
		} catch (IOException ex) {
			// shouldn't happen
			throw new UnforeseenException(ex);
		}
		return xml.toString();
	}

	/**
	 * Returns the unique XML representation of this thread to be used by classes that
	 * manage running processes for groups with processess running explicitly for the user for
	 * which the manager is operating.
	 */
	public final void toXML(XMLWriter xml) throws IOException {
		xml.openElement("thread", true);
		xml.attribute("id", this._threadid);
		xml.attribute("name", this._name);
		xml.attribute("username", this._username);
		// A thread created without a group is written as "-1".
		xml.attribute("groupid", this._groupid.toString());

		if (this._status != null) {
			if (this._status.getStatus() != null) {
				// Status names are written in lower case, for example "inprogress".
				xml.attribute("status", this._status.getStatus().toString().toLowerCase());
			}
			String message = this._status.getMessage();
			// A message starting with "<" is written as raw markup. Any other message is written
			// as escaped text.
			if (message != null && message.startsWith("<")) {
				xml.openElement("message");
				xml.writeXML(message);
				xml.closeElement();
			} else if (message != null) {
				xml.element("message", message);
			}
		}

		// Allows subclass to add any information they want.
		this.addThreadElements(xml);

		xml.closeElement();
	}

	/**
	 * Anything written here goes inside the thread element after any message element, so
	 * subclasses should add elements, not attributes.
	 */
	public void addThreadElements(XMLWriter xml) throws IOException {
		// Add no defaults.
	}

	public final long getLastUpdated() {
		return this._lastUpdated;
	}
}
