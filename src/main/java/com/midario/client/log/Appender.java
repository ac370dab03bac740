/*
 * Receives logging events from LogManager, filtered by a per-appender level threshold.
 */
package com.midario.client.log;

public interface Appender {
	
	public abstract void doAppend(LoggingEvent loggingEvent);
	
	public void close();
	
	public void setAppenderLogLevel(int level);
	
	public int getAppenderLogLevel();

}
