package com.rttstudio.rttapi;

/*
 * Stand-in for the traffic service client's answer, which no registry serves.
 * getResultFlag() is RESULT_FOUND ("1") when the list holds a road, else RESULT_NONE ("0").
 * Times are "yyyy-MM-dd HH:mm:ss". getUrl() is null: the replacement has no map pictures.
 */

import java.util.ArrayList;

public class TrafficInfo {
	public static final String RESULT_FOUND = "1";
	public static final String RESULT_NONE = "0";

	private final String mTimestamp;
	private final String mBatchtime;
	private final ArrayList<String> mTrafficList;

	TrafficInfo(String timestamp, String batchtime, ArrayList<String> trafficList) {
		mTimestamp = timestamp;
		mBatchtime = batchtime;
		mTrafficList = trafficList;
	}

	public String getResultFlag() {
		return mTrafficList.isEmpty() ? RESULT_NONE : RESULT_FOUND;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public String getBatchtime() {
		return mBatchtime;
	}

	public ArrayList<String> getTrafficList() {
		return mTrafficList;
	}

	public String getUrl() {
		return null;
	}
}
