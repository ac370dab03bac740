/*
 * Writes each event at or above its threshold to the Android log at info level, with the logger
 * name as tag and the message as text.
 */
package com.midario.client.log;

import android.util.Log;

public class SystemOutAppender implements Appender {

	private int logLevel = Logger.ALL;
	
	private int no = 0;

	@Override
	public void close() {
	}

	@Override
	public void doAppend(LoggingEvent loggingEvent) {
		if (loggingEvent != null && loggingEvent.getLogLevel() >= logLevel) {
			Log.i(loggingEvent.logName, loggingEvent.msg);
		}
	}

	@Override
	public int getAppenderLogLevel() {
		return logLevel;
	}

	@Override
	public void setAppenderLogLevel(int level) {
		logLevel = level;
	}

}
