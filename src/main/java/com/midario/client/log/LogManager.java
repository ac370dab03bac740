/*
 * Keeps one process-wide LogManager that passes each LoggingEvent to every registered Appender in
 * the order they were added. Static helpers build an event from a level, logger name and message
 * and route it through the shared instance. releaseLog closes the appenders and drops the
 * instance.
 */
package com.midario.client.log;

import java.util.Vector;

public class LogManager {

	private static LogManager instance = null;

	private Vector<Appender> appenders = new Vector<Appender>();

	private LogManager() {
	}

	/**
	 * Creates the single instance on first use; synchronized so concurrent first calls get one
	 * manager.
	 */
	public synchronized static LogManager getLogManager() {
		if (instance == null) {
			instance = new LogManager();
		}
		return instance;
	}

	public void addAppender(Appender appender) {
		appenders.addElement(appender);
	}

	public void log(LoggingEvent loggingEvent) {
		// A null event or an empty appender list writes nothing; null appender entries are
		// skipped.
		if (loggingEvent != null && appenders != null && appenders.size() > 0) {
			for (int i = 0; i < appenders.size(); i++) {
				Appender appender = appenders.elementAt(i);
				if (appender != null) {
					appender.doAppend(loggingEvent);
				}
			}
		}
		return;
	}

	public static void log(int level, String logName, String msg, Throwable e) {
		LoggingEvent loggingEvent = new LoggingEvent(level, logName, msg, e);
		LogManager logMan = getLogManager();
		logMan.log(loggingEvent);
	}

	public static void log(int level, String logName, String msg) {
		log(level, logName, msg, null);
	}

	public static void debug(String logName, String msg) {
		log(Logger.DEBUG, logName, msg);
	}

	public static void info(String logName, String msg) {
		log(Logger.INFO, logName, msg);
	}

	public static void warn(String logName, String msg) {
		log(Logger.WARN, logName, msg);
	}

	public static void error(String logName, String msg) {
		log(Logger.ERROR, logName, msg);
	}

	public static void fatal(String logName, String msg) {
		log(Logger.FATAL, logName, msg);
	}

	/**
	 * Closes the appenders; the next getLogManager call creates a new manager with no appenders,
	 * so appenders must be added again.
	 */
	public static void releaseLog() {
		if (instance != null) {
			for (int i = 0; i < instance.appenders.size(); i++) {
				if (instance.appenders.elementAt(i) != null) {
					instance.appenders.elementAt(i).close();
				}
			}
		}
		instance = null;
	}
}
