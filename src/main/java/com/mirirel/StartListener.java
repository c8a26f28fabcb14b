/*
 * On startup, loads the settings from the servlet context, reloads logging, logs the outcome,
 * applies the customizable configuration and schedules a purge of expired persistent tokens. On
 * shutdown, stops that scheduler and shuts down the process manager and the access token and code
 * managers. Settings come first because the log line reads the context path from them.
 */
package com.mirirel;

import com.mirirel.customizable.ConfigurationException;
import com.mirirel.logback.XLogConfigurator;
import com.mirirel.logback.config.Location;
import com.mirirel.oauth.db.PersistentTokenPurgeThread;
import com.mirirel.oauth.model.AccessTokenManager;
import com.mirirel.oauth.model.CodeManager;
import com.mirirel.rule.CustomFactory;
import com.mirirel.rule.FactoryException;
import com.mirirel.thread.ProcessManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.LoggerFactory;

/**
 * Starts the web application (settings, then logging, the customizable configuration, then the
 * token purge) and stops what it started when the application stops.
 */
public final class StartListener implements ServletContextListener {

  /** Runs the daily purge of expired persistent tokens. */
  private ScheduledExecutorService scheduler;

  @Override
  public void contextInitialized(ServletContextEvent event) {
    Settings.init(event.getServletContext());
    boolean logging = XLogConfigurator.reload("mirirel-logback.xml");
    LoggerFactory.getLogger(StartListener.class).info("Settings loaded from {}WEB-INF; logging {} to {}",
        Settings.getContextPath(), logging ? "configured" : "NOT configured", Location.getFolder());
    try {
      // A configuration failure is only logged, so startup goes on and the purge is still
      // scheduled.
      CustomFactory.getConfigure().init(event.getServletContext());
    } catch (FactoryException | ConfigurationException ex) {
      LoggerFactory.getLogger(StartListener.class).error("Unable to configure the application", ex);
    }
    this.scheduler = Executors.newSingleThreadScheduledExecutor();
    // With an initial delay of 0, a purge runs at once and then every day.
    this.scheduler.scheduleAtFixedRate(new PersistentTokenPurgeThread(), 0, 1, TimeUnit.DAYS);
  }

  @Override
  public void contextDestroyed(ServletContextEvent event) {
    // This relies on contextInitialized having set the scheduler; shutdownNow interrupts a running
    // purge and drops later runs.
    this.scheduler.shutdownNow();
    ProcessManager.getInstance().shutdown();
    AccessTokenManager.singleton().destroy();
    CodeManager.singleton().destroy();
  }

}
