/*
 * Logger bound to one name: each level method calls log with the matching constant, and log wraps
 * name, level, message and optional throwable in a LoggingEvent for the shared LogManager.
 */
package com.midario.client.log;

public class LoggerImpl implements Logger {

	private String name = null;

	public LoggerImpl(String n) {
		name = n;
	}

	@Override
	public void debug(String msg) {
		log(Logger.DEBUG, msg);
	}

	@Override
	public void debug(String msg, Throwable e) {
		log(Logger.DEBUG, msg, e);
	}

	@Override
	public void error(String msg) {
		log(Logger.ERROR, msg);
	}

	@Override
	public void error(String msg, Throwable e) {
		log(Logger.ERROR, msg, e);
	}

	@Override
	public void fatal(String msg) {
		log(Logger.FATAL, msg);
	}

	@Override
	public void fatal(String msg, Throwable e) {
		log(Logger.FATAL, msg, e);
	}

	@Override
	public void info(String msg) {
		log(Logger.INFO, msg);
	}

	@Override
	public void info(String msg, Throwable e) {
		log(Logger.INFO, msg, e);
	}

	@Override
	public void log(int level, String msg) {
		log(level, msg, null);
	}

	@Override
	public void log(int level, String msg, Throwable e) {
		// The manager is fetched on every call, so events reach the manager created after
		// releaseLog, which starts with no appenders until some are added.
		LoggingEvent loggingEvent = new LoggingEvent(level, name, msg, e);
		LogManager logMan = LogManager.getLogManager();
		logMan.log(loggingEvent);
	}

	@Override
	public void warn(String msg) {
		log(Logger.WARN, msg);
	}

	@Override
	public void warn(String msg, Throwable e) {
		log(Logger.WARN, msg, e);
	}

}
