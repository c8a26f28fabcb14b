package com.mirirel.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mirirel.TestSupport;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;

public class ProcessManagerTest {

  @BeforeClass
  public static void start() {
    TestSupport.init();
  }

  /** Loops until cancelled, as the manager expects of long processes. */
  private static final class Looping extends ProcessThread {
    final CountDownLatch running = new CountDownLatch(1);
    final CountDownLatch done = new CountDownLatch(1);

    Looping() {
      super("admin", "Loop", null);
    }

    @Override
    public void process() {
      updateStatus(ProcessStage.Status.INPROGRESS, "looping");
      this.running.countDown();
      while (!wasCancelled()) {
        Thread.yield();
      }
      complete(null);
      this.done.countDown();
    }
  }

  /** Ends at once: fails, or errs, or throws, or never completes. */
  private static final class Once extends ProcessThread {
    private final String how;

    Once(String how) {
      super("admin", how, null);
      this.how = how;
    }

    @Override
    public void process() {
      if ("fail".equals(this.how)) fail("no luck");
      if ("error".equals(this.how)) updateStatus(ProcessStage.Status.ERROR, "bad item");
      if ("throw".equals(this.how)) throw new IllegalStateException("thrown");
      if (!"hang".equals(this.how)) complete("done");
    }
  }

  @Test
  public void startReportCancelCleanUp() throws Exception {
    ProcessManager manager = ProcessManager.getInstance();
    Looping job = new Looping();
    manager.start(job);
    String id = job.getThreadID();
    assertTrue(job.running.await(10, TimeUnit.SECONDS));
    assertSame(job, manager.getThread(id));

    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No);
    manager.outputThreadsForGroup(-1L, xml);
    assertTrue(xml.toString(), xml.toString().contains("id=\"" + id + "\""));
    assertTrue(xml.toString(), xml.toString().contains("status=\"inprogress\""));

    manager.clearIfFinished(id);
    assertSame("a running thread stays", job, manager.getThread(id));

    manager.cancel(id);
    assertTrue(job.done.await(10, TimeUnit.SECONDS));
    assertEquals(ProcessStage.Status.CANCELLED, job.getCurrentStatus().getStatus());
    assertEquals("Loop was cancelled.", job.getCurrentStatus().getMessage());
    manager.clearIfFinished(id);
    assertNull(manager.getThread(id));
    assertFalse(manager.getThreadIDs().contains(id));
  }

  @Test
  public void endStates() {
    Once fail = new Once("fail");
    fail.run();
    assertEquals(ProcessStage.Status.FAILED, fail.getCurrentStatus().getStatus());
    assertEquals("no luck", fail.getCurrentStatus().getMessage());

    Once error = new Once("error");
    error.run();
    assertEquals(ProcessStage.Status.FAILED, error.getCurrentStatus().getStatus());
    assertTrue(error.hasError());

    Once ok = new Once("ok");
    ok.run();
    assertEquals(ProcessStage.Status.COMPLETED, ok.getCurrentStatus().getStatus());
    assertEquals("done", ok.getCurrentStatus().getMessage());

    // A process that never completes, or that throws, is failed by run
    Once hang = new Once("hang");
    hang.run();
    assertEquals(ProcessStage.Status.FAILED, hang.getCurrentStatus().getStatus());
    assertEquals("The process failed to finish appropriately", hang.getCurrentStatus().getMessage());
    Once thrown = new Once("throw");
    thrown.run();
    assertEquals(ProcessStage.Status.FAILED, thrown.getCurrentStatus().getStatus());
    assertEquals("thrown", thrown.getCurrentStatus().getMessage());
  }
}
