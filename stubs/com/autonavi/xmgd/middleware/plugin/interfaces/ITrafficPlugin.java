package com.autonavi.xmgd.middleware.plugin.interfaces;

/*
 * Stand-in for the host program's traffic plug-in interface, which the host hands in and
 * no registry serves: only the members that TrafficImp overrides and MainActivity2 calls.
 */

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

public interface ITrafficPlugin {

	/** Receives the plug-in's traffic results. */
	interface ITrafficCallback {
		void onTrafficInfo(Bundle info);

		void onException(int exceptionType);
	}

	String load(Context context, Resources resources);

	String unload();

	String requestFrontTraffic(ITrafficCallback aCallback);

	void stopFrontTrafficRequest();

	String requestTrafficByName(String aCityName, String aName, ITrafficCallback aCallback);

	String requestTrafficByPosition(double aLon, double aLat, float aRadius, ITrafficCallback aCallback);
}
