/*
 * Adds up wall-clock timings under string names across the whole process. start records a begin
 * time, stop adds the seconds since then to that name's total and call count, and the getters and
 * getStats read those totals. All state lives in two static maps, used only inside synchronized
 * static methods, so they share the class lock.
 */
package com.dorvifen.util;

import android.text.format.Formatter;

import java.util.HashMap;

public final class Profiler {

    public static final String TAG = "Profiler";

	private static class Record {
		public double timeSpent;
		public int callCount;
	}

	private static HashMap<String, Record> sRecords = new HashMap<String, Record>();
	private static HashMap<String, Double> sStartTimes = new HashMap<String, Double>();

	Formatter formatter = new Formatter();

	public synchronized static void start(String name) {
		sStartTimes.put(name, getTime());
	}

	/**
	 * stop keeps the start time, so a second stop on the same name adds the time since that same
	 * start again; a new start on the name replaces it.
	 */
	public synchronized static void stop(String name) {
		Double startTime = sStartTimes.get(name);
		if (startTime != null) {
			Record record = sRecords.get(name);
			if (record == null) {
				record = new Record();
				sRecords.put(name, record);
			}

			// Times are in seconds; a start at 2.0 and a stop at 2.5 add 0.5 and raise the count
			// to 1.
			double elapsedTime = Math.abs(getTime() - startTime);
			record.timeSpent += elapsedTime;
			record.callCount++;
		}
	}

	/**
	 * Only totals are dropped: start times stay, so a stop after clear still records against its
	 * earlier start.
	 */
	public synchronized static void clear() {
		sRecords.clear();
	}

	public synchronized static double getTimeSpent(String name) {
		Record record = sRecords.get(name);
		return record == null ? 0 : record.timeSpent;
	}

	public synchronized static int getCallCount(String name) {
		Record record = sRecords.get(name);
		return record == null ? 0 : record.callCount;
	}

	public synchronized static String getStats() {
		StringBuffer output = new StringBuffer();
		for (String name : sRecords.keySet()) {
			Record record = sRecords.get(name);
			output.append('"').append(name).append('"');
			output.append(" time=").append(String.format("%.03f", record.timeSpent));
			output.append(" count=").append(record.callCount);
			// A record exists only after stop has counted a call, so callCount is at least 1 here;
			// a total of 1.5 over 3 calls prints average=0.500.
			output.append(" average=").append(String.format("%.03f", record.timeSpent / record.callCount));
			output.append('\n');
		}

		return output.toString();
	}

	private static double getTime() {
		// nanoTime divided by 1e9 gives seconds as a double.
		return System.nanoTime() / 1000000000.0;
	}
}
