package com.rttstudio.rttapi;

/*
 * Small working replacement for the real-time traffic service's client, which no registry
 * serves: only the members that TrafficImp calls. It answers from a table of its own (roads
 * and hotspots with a city code, a hotspot id, a position and a traffic state) and, like a
 * client of a server, fails when the device has no connected network.
 */

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RTTConnector {

	/** Receives the traffic ahead of the device, on the looper that started the listener. */
	public interface FrontTrafficListener {
		void onReceiveMessage(TrafficInfo aTrafficInfo);
	}

	/** name, city code, hotspot id, longitude, latitude, traffic state */
	private static final Object[][] TABLE = {
			{ "湖滨南路", "350200", "3502001", 118.1870, 24.4910, "畅通" },
			{ "厦禾路", "350200", "3502002", 118.1890, 24.4870, "缓行" },
			{ "湖滨北路", "350200", "3502003", 118.1835, 24.4920, "拥堵" },
			{ "莲前西路", "350200", "3502004", 118.1950, 24.4800, "畅通" },
			{ "中山路", "350200", "3502101", 118.0820, 24.4570, "拥堵" },
			{ "唐延路", "610100", "6101001", 108.8870, 34.2300, "缓行" },
			{ "科技路", "610100", "6101002", 108.9000, 34.2330, "畅通" },
			{ "小寨", "610100", "6101101", 108.9470, 34.2240, "拥堵" } };

	private static final String BATCH_TIME = now();
	private static final float FRONT_REACH = 1000f; // metres around the GPS fix
	private static RTTConnector sInstance;

	private Context mContext;
	private volatile int mFrontPeriod = 60 * 1000;
	private Handler mFrontHandler;

	private RTTConnector() {
	}

	/** One connector for the process; it works with the context it was last given. */
	public static synchronized RTTConnector getInstance(Context context, String userId) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null!");
		}
		if (userId == null || userId.length() == 0) {
			throw new IllegalArgumentException("User id must not be empty!");
		}
		if (sInstance == null) {
			sInstance = new RTTConnector();
		}
		sInstance.mContext = context;
		return sInstance;
	}

	public TrafficInfo requestTrafficByXY(double lon, double lat, float radius) throws NetworkException {
		checkNetwork();
		return within(lon, lat, radius);
	}

	public TrafficInfo requestTrafficByID(String adminCode, String hotSpotId) throws NetworkException {
		checkNetwork();
		ArrayList<String> list = new ArrayList<String>();
		for (Object[] road : TABLE) {
			if (road[1].equals(adminCode) && road[2].equals(hotSpotId)) {
				list.add(road[0] + " " + road[5]);
			}
		}
		return new TrafficInfo(now(), BATCH_TIME, list);
	}

	/** Reports at once and then every period on the calling thread's looper. */
	public synchronized void startFrontTrafficListener(final FrontTrafficListener listener) {
		final LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			throw new UnsupportedOperationException("GPS is off!");
		}
		stopFrontTrafficListener();
		final Handler handler = new Handler(Looper.myLooper());
		mFrontHandler = handler;
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (RTTConnector.this) {
					if (mFrontHandler != handler) {
						return;
					}
				}
				Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (listener != null && fix != null) {
					listener.onReceiveMessage(within(fix.getLongitude(), fix.getLatitude(), FRONT_REACH));
				}
				handler.postDelayed(this, mFrontPeriod);
			}
		});
	}

	public synchronized void stopFrontTrafficListener() {
		if (mFrontHandler != null) {
			mFrontHandler.removeCallbacksAndMessages(null);
			mFrontHandler = null;
		}
	}

	public void setFrontTrafficPeriod(int ms) {
		mFrontPeriod = ms;
	}

	private void checkNetwork() throws NetworkException {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			throw new NetworkException("No connected network!");
		}
	}

	private static TrafficInfo within(double lon, double lat, float radius) {
		ArrayList<String> list = new ArrayList<String>();
		float[] distance = new float[1];
		for (Object[] road : TABLE) {
			Location.distanceBetween(lat, lon, (Double) road[4], (Double) road[3], distance);
			if (distance[0] <= radius) {
				list.add(road[0] + " " + road[5]);
			}
		}
		return new TrafficInfo(now(), BATCH_TIME, list);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
