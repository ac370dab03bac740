/*
 * Holds one log record's level, logger name, message, optional throwable and creation time, and
 * renders it as text for appenders.
 */
package com.midario.client.log;

import java.util.Calendar;
import java.util.Date;

public class LoggingEvent {

	protected String logName = null;

	private int logLevel = Logger.ALL;

	protected String msg = null;

	private String threadName = null;

	private Throwable throwable = null;

	private String throwableStr = null;

	private long timestamp = 0;

	public LoggingEvent(int level, String name, String msg, Throwable e) {
		super();
		this.logLevel = level;
		this.logName = name;
		this.msg = msg;
		this.throwable = e;
		// Set at construction, so the time is when the event was built, not when an appender
		// writes it.
		timestamp = System.currentTimeMillis();
	}

	public String getLogName() {
		return logName;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public String getMsg() {
		return msg;
	}

	public String getThreadName() {
		return threadName;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public String getThrowableStr() {
		return throwableStr;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Produces the timestamp as yyyy-MM-dd HH:mm:ss.SSS, the logger name in brackets, a newline,
	 * then the message; throwableStr follows on its own line only when it is non-null.
	 */
	public String getFormatString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append(formatDate(getTimestamp()));
		strBuf.append(" [").append(this.getLogName()).append("]: \n");
		strBuf.append(this.getMsg());
		if (throwableStr != null) {
			strBuf.append("\n");
			strBuf.append(throwableStr);
		}
		return strBuf.toString();
	}

	private String formatDate(long time) {
		Date date = new Date();
		date.setTime(time);
		StringBuffer strBuf = new StringBuffer();
		// Calendar.getInstance uses the default time zone, so the text shows local time.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		strBuf.append(cal.get(Calendar.YEAR)).append("-");
		// Calendar.MONTH counts from 0, so January gives 0 + 1 = 1, padded to "01".
		int month = cal.get(Calendar.MONTH) + 1;
		if (month < 10) {
			strBuf.append("0");
		}
		strBuf.append(month).append("-");
		int day = cal.get(Calendar.DAY_OF_MONTH);
		if (day < 10) {
			strBuf.append("0");
		}
		strBuf.append(day).append(" ");

		int hour = cal.get(Calendar.HOUR_OF_DAY);
		if (hour < 10) {
			strBuf.append("0");
		}
		strBuf.append(hour).append(":");

		int minute = cal.get(Calendar.MINUTE);
		if (minute < 10) {
			strBuf.append("0");
		}
		strBuf.append(minute).append(":");

		int second = cal.get(Calendar.SECOND);
		if (second < 10) {
			strBuf.append("0");
		}
		strBuf.append(second).append(".");

		int millisecond = cal.get(Calendar.MILLISECOND);
		// Pads to three digits: 7 becomes "007", 45 becomes "045", 123 stays as is.
		if (millisecond < 10) {
			strBuf.append("00");
		} else if (millisecond < 100) {
			strBuf.append("0");
		}
		strBuf.append(millisecond);
		return strBuf.toString();
	}
}
