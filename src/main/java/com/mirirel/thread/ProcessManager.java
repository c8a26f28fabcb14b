package com.mirirel.thread;

import com.mirirel.commons.util.MD5;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to manage the response from multi-threaded processes.
 *
 * <p>A single ProcessManager manages all threads being run by a
 * single app for a single database.
 */
public final class ProcessManager {

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(ProcessManager.class);

  /**
   * The static instance of the ProcessManager
   */
  private static volatile ProcessManager singleton = null;

  /**
   * The metrics logger for all ProcessStage objects.
   */
  private final ProcessLogger logger;

  /**
   * The default thread priority
   */
  private static final int THREAD_PRIORITY =  Math.round(4.0F);

  /**
   * A map of all process threads, keyed by their thread ID to allow
   * retrieval of the thread object by the UI.
   */
  private final Map<String, ProcessThread> threadIDs = new ConcurrentHashMap<String, ProcessThread>();

  /**
   * A map of thread ID's running for an individual groups.
   */
  private final Map<Long, Collection<String>> groupThreadIDs = new ConcurrentHashMap<Long, Collection<String>>();

  /**
   * A list of all threads that can be processed.
   */
  private final ExecutorService threadPool;

  /**
   * Joined with the current time in prepareForStart, so two threads prepared in the same
   * millisecond still hash to different IDs.
   */
  private AtomicInteger threadCounter = new AtomicInteger(0);

  private CleanUpThread cleanupRunner = null;

  /**
   * Private constructor to ensure a singleton.
   */
  private ProcessManager() {
    // A cached pool has no upper limit on threads and reuses idle ones. Every thread is named
    // "ps-process-p4" and runs at priority 4.
    this.threadPool = Executors.newCachedThreadPool(
        new ThreadFactory() {
          @Override
          public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ps-process-p" + THREAD_PRIORITY);
            t.setPriority(THREAD_PRIORITY);
            return t;
          }
        });
    try {
      this.logger = new ProcessLogger();
    } catch (IOException ex) {
      // Wrapped so that the constructor, and so getInstance, fails with an unchecked exception.
      throw new IllegalArgumentException("Failed to create PSThread Logger: " + ex.getMessage());
    }
    // The clean-up loop occupies one pool thread until shutdown stops it.
    this.cleanupRunner = new CleanUpThread();
    this.threadPool.execute(cleanupRunner);
  }

  /**
   * Returns the ProcessManager instance.
   *
   * @return The singleton ProcessManager.
   */
  public static ProcessManager getInstance() {
    // Created on first call. The constructor also starts the clean-up loop.
    if (singleton == null) {
      synchronized (ProcessManager.class) {
        if (singleton == null) {
          singleton = new ProcessManager();
        }
      }
    }
    return singleton;
  }

  /**
   * Returns the logger being used by the Process Manager.
   *
   * @return The ProcessLogger.
   */
  public ProcessLogger getLogger() {
    return this.logger;
  }

  /**
   * Starts a process thread.
   *
   * <p>Useful if the {@linkplain ProcessThread#toXML(XMLWriter)} has significant information that
   * needs to be shown initially, or only small pieces of functionality required to start
   * the thread (such as a delay to stagger the processing of multiple threads).
   *
   * <p>Note also that the {@link ProcessThread#complete(String)} method of the {@code pst} MUST be
   * called for the thread to be removed from memory. The final status should be something other than
   * INITIALISED or INPROGRESS.
   *
   * @param pst The initiated {@link ProcessThread}.
   */
  public void start(ProcessThread pst) {
    // The ID must be assigned before execute, because both maps are keyed by thread ID.
    prepareForStart(pst);
    execute(pst);
  }

  /**
   * Prepare a process thread to be executed.
   *
   * <p>This method adds the thread to the Thread Manager's lists.
   *
   * @param pst The initiated {@link ProcessThread}.
   *
   * @see ProcessThread#toXML(XMLWriter)
   */
  public void prepareForStart(ProcessThread pst) {
    // For example, time 1000 and counter 3 hash the string "1000-3".
    String ID = MD5.hash(System.currentTimeMillis() + "-" + this.threadCounter.getAndIncrement());
    // setIDAndLogger keeps the first ID, so preparing a thread again reuses its ID and overwrites
    // its own map entry.
    pst.setIDAndLogger(ID, this.logger);

    this.threadIDs.put(pst.getThreadID(), pst);

    // Threads created without a group are filed together under group ID -1.
    Collection<String> forGroup = groupThreadIDs.computeIfAbsent(pst.getGroupID(), id -> new ConcurrentLinkedQueue<String>());
    // Keeps one entry per thread ID when a thread is prepared or executed more than once.
    if (!forGroup.contains(pst.getThreadID())) {
      forGroup.add(pst.getThreadID());
    }
  }

  /**
   * Adds a thread to the ProcessManager's process thread talbes and execute the thread using the thread
   * pool.
   *
   * <p>This method runs the {@link ProcessThread#run()} of the process thread asynchronously.
   *
   * @param pst The thread to execute.
   */
  public void execute(ProcessThread pst) {
    // Without a prior prepareForStart the thread ID is null, and ConcurrentHashMap rejects a null
    // key with NullPointerException.
    this.threadIDs.put(pst.getThreadID(), pst);

    Collection<String> forGroup = groupThreadIDs.computeIfAbsent(pst.getGroupID(), id -> new ConcurrentLinkedQueue<String>());
    if (!forGroup.contains(pst.getThreadID())) {
      forGroup.add(pst.getThreadID());
    }

    // Logged before submission, so the start record comes before any status the thread logs once
    // running.
    this.logger.startThread(pst);
    this.threadPool.execute(pst);
  }

  /**
   * Clears a thread from the shared lsits that is finished and has been pulled.
   *
   * @param threadID The ID of the thread to clear.
   */
  public void clearIfFinished(String threadID) {
    ProcessThread th = this.threadIDs.get(threadID);
    // An unfinished thread stays registered, so an early call does nothing. The ID is removed from
    // the group list and from the ID map together.
    if (th != null && th.isFinished()) {
      Collection<String> ids = this.groupThreadIDs.get(th.getGroupID());
      ids.remove(th.getThreadID());
      this.threadIDs.remove(th.getThreadID());
    }
  }

  /**
   * Cancels the {@link ProcessThread} associated with {@code id}.
   *
   * <p>This implementation assumes all long-running processes use basic loops to
   * perform the bulk of the processing and that each loop is aware of changes
   * to the thread's internal record. A {@link ProcessThread} will only ever stop
   * running if it considers itself to have a Complete state in its functionality.
   *
   * @param id The threadID that needs to stop
   * @see ProcessThread#complete(String)
   */
  public void cancel(String id) {
    ProcessThread t = this.threadIDs.get(id);
    if (t != null) {
      // This only sets a flag. The thread stops when its own code checks wasCancelled().
      t.cancel();
    }
  }

  /**
   * Returns the XML representation of all {@linkplain ProcessStage ThreadMetrics} classes in memory.
   *
   * @param xml The XMLWriter to write to.
   * @throws IOException            If reported by the XMLWriter calls.
   */
  public void outputAllThreads(XMLWriter xml) throws IOException {
    xml.openElement("threads");
    for (ProcessThread t : this.threadIDs.values()) {
      if (t != null) {
        t.toXML(xml);
      }
    }
    xml.closeElement();
  }

  /**
   * Returns the XML representation of all {@linkplain ProcessStage ThreadMetrics} classes in memory
   * that belong to the group, identified by {@code groupid}.
   *
   * @param groupid The group id whose threads to output.
   * @param xml The XMLWriter to write to.
   * @throws IOException            If reported by the XMLWriter calls.
   */
  public void outputThreadsForGroup(Long groupid, final XMLWriter xml) throws IOException {
    if (groupid == null) {
      outputAllThreads(xml);
      return;
    }
    xml.openElement("threads");

    Collection<String> ids = this.groupThreadIDs.get(groupid);
    if (ids != null) {
      for (String id : ids) {
        // IDs no longer in the ID map are skipped.
        if (this.threadIDs.containsKey(id)) {
          threadIDs.get(id).toXML(xml);
        }
      }
    }
    xml.closeElement();
  }

  /**
   * Returns the XML representation of a single {@linkplain ProcessStage ThreadMetrics}
   * class identified by the {@code thread} ID.
   *
   * @param id The identifier of the thread to output
   * @param xml The XMLWriter to write to.
   *
   * @throws IOException            If reported by the XMLWriter calls.
   */
  public void outputSingleThread(String id, XMLWriter xml) throws IOException {
    ProcessThread t = threadIDs.get(id);
    if (t != null) {
      t.toXML(xml);
    }
  }

  /**
   * Gets the list of all ID's in the manager.
   *
   * @return The list of all ID's tracked by the ThreadManager.
   */
  public Set<String> getThreadIDs() {
    // Read-only view backed by the live map, so it changes as threads are added and cleared.
    return Collections.unmodifiableSet(this.threadIDs.keySet());
  }

  /**
   * Gets the {@link ProcessThread} associated with the threadID.
   *
   * @param threadID The ID of the thread to get.
   * @return The ProcessThread associated with threadID; null if the threadID is invalid.
   */
  public ProcessThread getThread(String threadID) {
    return this.threadIDs.get(threadID);
  }

  /**
   * Empties the cache of threads running in the system. This is typically
   * called before closing the system to ensure that no threads still exist
   * at that time.
   *
   * While this shuts down the running threads, it is meant to be in response
   * to a server shutdown call.
   */
  public void shutdown() {
    // Stops new submissions. Tasks already running carry on.
    this.threadPool.shutdown();
    // The flag is read only after each 5-second sleep, so the loop can take up to 5 seconds to
    // exit.
    this.cleanupRunner.stop();
    // With no registered threads, shutdown returns without waiting.
    if (!this.threadIDs.isEmpty()) {
      try {
        // Asks then to stop then waits 5 secs for all threads to stop
        this.threadPool.awaitTermination(5, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        LOGGER.warn("Shutdown interrupted before cancelling all threads", ex);
      }

      // Requests a cancel, but just cancel is not enough,
      // as this doesn't stop threads mid execution.
      for (ProcessThread thread : this.threadIDs.values()) {
        // Cancelling only sets each thread's flag. Threads stop when their own loops check it.
        thread.cancel();
      }
      // Asks then to stop then waits another 5 secs for all threads to stop.
      // Then continue with the shutdown.
      try {
        // Waits at most 10 seconds in all: 5 before cancelling and 5 after.
        this.threadPool.awaitTermination(5, TimeUnit.SECONDS);
      } catch (InterruptedException ex) {
        LOGGER.warn("Shutdown interrupted after cancelling all threads", ex);
      }
    }

  }

  /**
   * Runs to ensure that threads that are completed and haven't been pulled off the queue don't
   * stay there indefinitely.
   */
  public final class CleanUpThread implements Runnable {

    /**
     * Runs a pass every 5000 ms. A finished thread is dropped once its last update is over 25000
     * ms old, so it can linger for about 30 seconds.
     */
    private static final long DELAY = 5000; // runs every 5 seconds
    private static final long TIMEOUT = 25000; // remove when 25 seconds since the last update
    private volatile boolean shouldStop = false;

    public CleanUpThread() {}

    @Override
    public void run() {
      while(!shouldStop) {
        try {
          Thread.sleep(DELAY);
        } catch (InterruptedException ex) {
          // An interrupt ends the clean-up loop for good.
          return; // stop cleaning up when interrupted
        }
        // Loops through all threads and removes finished ones that haven't been updated in the past 25 seconds
        for (ProcessThread th : threadIDs.values()) {
          if (System.currentTimeMillis() - th.getLastUpdated() > TIMEOUT) {
            clearIfFinished(th.getThreadID());
          }
        }
      }
    }

    public void stop() {
      this.shouldStop = true;
    }

  }

}
