package com.mirirel.mail;

import com.mirirel.db.Group;
import com.mirirel.thread.ProcessStage;
import com.mirirel.thread.ProcessThread;

import java.util.Collection;

/**
 * A processing thread that handles the sending of emails.
 *
 * <p>Usage:
 * <pre>
 *   final NotificationSenderThread job = NotificationSenderThread.newInstance("admin:email", "Sending email", group);
 *   job.setSender(sender);
 * </pre>
 *
 */
public final class NotificationSenderThread extends ProcessThread {

  private EmailSender sender = null;

  /**
   * Creates a new notification sending thread.
   * @param category       The name of a category.
   * @param theDescription A description of the job.
   * @param theGroup       The group associated with this job.
   */
  private NotificationSenderThread(final String category, final String theDescription, final Group theGroup) {
    super(category, theDescription, theGroup);
  }

  /**
   * Sets the email sender to use (a clone of it is kept).
   * @param thesender The sender to use.
   */
  public void setSender(EmailSender thesender) {
    this.sender = thesender.clone();
  }

  @SuppressWarnings("null")
  @Override
  public void process() {
    String finalMessage = "Email successfully sent";
    try {
      this.sender.sendImmediately();
      Collection<String> unsent = this.sender.getUnsentAddresses();
      if (unsent != null && unsent.size() > 0) {
        StringBuilder msg = new StringBuilder();
        msg.append("Failed to send notification to ").append(unsent.size()).append(" member");
        msg.append(unsent.size() == 1? "" : "s").append(": ");
        boolean first = true;
        for (String email : unsent) {
          if (!first) {
            msg.append(", ");
          }
          msg.append(email);
          first = false;
        }
        updateStatus(ProcessStage.Status.WARNING, msg.toString());
        finalMessage = "Email sent with warnings";
      }
    } catch (EmailException ex) {
      fail("Fail to send message: " + ex.getMessage());
    } finally {
      complete(finalMessage);
    }
  }

  /**
   * Creates a new sender thread.
   *
   * @param category    The category for this job
   * @param description The description for this job
   * @param group       The group associated with this job
   * @return A thread
   */
  public static NotificationSenderThread newInstance(String category, String description, Group group) {
    return new NotificationSenderThread(category, description, group);
  }
}
