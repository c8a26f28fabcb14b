package com.mirirel.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.net.URL;

import org.slf4j.LoggerFactory;

/**
 * Utility class to reload the configuration of logback.
 *
 */
public final class XLogConfigurator {

  /**
   * Reload the specified log configuration file.
   *
   * @param resource  Path to the resouce file for the logback config.
   *
   * @return <code>true</code> if the logback config was loaded successfully;
   *         <code>false</code> otherwise.
   */
  public static boolean reload(String resource) {
    boolean configured = false;
    try {
      ClassLoader loader = XLogConfigurator.class.getClassLoader();
      // Resolved through this class's loader; a missing resource leaves configured false and the
      // current configuration untouched.
      URL config = loader.getResource(resource);
      if (config != null) {
        System.err.println("Reloading loading configuration with "+config);

        JoranConfigurator configurator = new JoranConfigurator();
        // The cast holds only when Logback is the SLF4J binding in use.
        LoggerContext context = (LoggerContext)LoggerFactory.getILoggerFactory();
        configurator.setContext(context);
        // Clear any previous configuration
        context.reset();
        configurator.doConfigure(config);
        configured = true;
      } else {
        System.err.println("Unable to find logback config resource: "+resource);
      }
    } catch (JoranException je) {
      System.err.println("Unable to find logback config!");
      je.printStackTrace();
    }

    // False when the resource was not found or Joran failed part way, possibly after the reset.
    return configured;
  }

  /**
   * Not used.
   */
  private XLogConfigurator() {
  }
}
