/*
 * Declares level constants and per-level logging methods; levels rise with severity, from ALL at 0
 * to NONE at Integer.MAX_VALUE.
 */
package com.midario.client.log;

public interface Logger {

	public static final int ALL = 0;

	public static final int DEBUG = 20;

	public static final int INFO = 30;

	public static final int WARN = 40;

	public static final int ERROR = 50;

	public static final int FATAL = 60;

	/**
	 * Above every other level, so a NONE threshold compared with >=, as in SystemOutAppender,
	 * passes no event logged at a declared level.
	 */
	public static final int NONE = Integer.MAX_VALUE;

	public void debug(String msg);

	public void debug(String msg, Throwable e);

	public void info(String msg);

	public void info(String msg, Throwable e);

	public void warn(String msg);

	public void warn(String msg, Throwable e);

	public void error(String msg);

	public void error(String msg, Throwable e);

	public void fatal(String msg);

	public void fatal(String msg, Throwable e);

	public void log(int level, String msg);

	public void log(int level, String msg, Throwable e);

}
