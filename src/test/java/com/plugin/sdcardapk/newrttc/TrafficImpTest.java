/*
 * Exercises TrafficImp directly against RTTConnector's fixed road table. It covers lookup by
 * hotspot name, the periodic front traffic report with its minimum period, replacement and stop,
 * the GPS-off error, loading, and the localised title and description. Each test gets a fresh
 * TrafficImp, loaded in setUp with the application context, and a Recorder that collects the
 * callbacks. Answers arrive from other threads, so tests wait with await or settle. Time is moved
 * with SystemClock.sleep, which advances Robolectric's clock so that delayed posts become due.
 */
package com.plugin.sdcardapk.newrttc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.autonavi.xmgd.middleware.plugin.interfaces.ITrafficPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrafficImpTest {

	/** Records what the plug-in calls back. */
	static class Recorder implements ITrafficPlugin.ITrafficCallback {
		final List<Bundle> infos = new ArrayList<Bundle>();
		final List<Integer> exceptions = new ArrayList<Integer>();

		@Override
		public void onTrafficInfo(Bundle info) {
			infos.add(info);
		}

		@Override
		public void onException(int exceptionType) {
			exceptions.add(exceptionType);
		}
	}

	/** Idles the main looper until the condition holds, for five seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// The loop idles at least once and stops when the condition holds or the deadline passes;
		// the final assert then fails with "timed out".
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
				break;
			}
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** Lets background work settle, then idles the main looper. */
	static void settle() throws InterruptedException {
		// Gives other threads 200 ms of real time, then runs what they posted to the main looper;
		// nothing is asserted here.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private final TrafficImp imp = new TrafficImp();
	private final Recorder recorder = new Recorder();

	@Before
	public void setUp() {
		assertNull(imp.load(context, null));
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private void setFix(double lon, double lat) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		// RTTConnector's front runnable reads this fix with getLastKnownLocation. Without a fix no
		// report is sent, but the runnable still reposts itself each period.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	private Thread frontThread() {
		// Valid only after a front request has started the thread that owns the looper.
		return ((Looper) ReflectionHelpers.getField(imp, "mLooper")).getThread();
	}

	@Test
	public void hotspotTrafficByName() throws Exception {
		assertNull(imp.requestTrafficByName("610100", "唐延路", recorder));
		await(() -> recorder.infos.size() == 1);
		Bundle info = recorder.infos.get(0);
		assertEquals(2, info.getInt("callbacktype"));
		// The single row matches the table's 唐延路 entry in city 610100.
		assertEquals(Arrays.asList("唐延路 缓行"), info.getSerializable("trafficlist"));

		assertEquals("Unable to find the hotspot!", imp.requestTrafficByName("610100", "无此路", recorder));
		// The name must exist in the given city: 唐延路 is listed only under 610100, so 350200 fails.
		// Neither failure calls back, as the unchanged count checks.
		assertEquals("Unable to find the hotspot!", imp.requestTrafficByName("350200", "唐延路", recorder));
		settle();
		assertEquals(1, recorder.infos.size());
	}

	@Test
	public void frontTrafficReportsEachPeriodUntilStopped() throws Exception {
		setFix(118.186064, 24.489446);
		assertNull(imp.requestFrontTraffic(recorder));
		await(() -> recorder.infos.size() == 1);
		Bundle info = recorder.infos.get(0);
		assertEquals(0, info.getInt("callbacktype"));
		// With the 1000 m reach, 湖滨南路 is about 200 m from the fix and 厦禾路 and 湖滨北路 about 400 m.
		// 莲前西路 is about 1.4 km away and 中山路 farther, so three rows remain, in table order.
		assertEquals(Arrays.asList("湖滨南路 畅通", "厦禾路 缓行", "湖滨北路 拥堵"), info.getSerializable("trafficlist"));

		// Moves the clock one default period of a minute, so the delayed post runs a second time.
		SystemClock.sleep(60 * 1000);
		await(() -> recorder.infos.size() == 2);

		Thread thread = frontThread();
		// Stopping must end the front thread, and a further minute must bring no third report.
		imp.stopFrontTrafficRequest();
		thread.join(5000);
		assertFalse(thread.isAlive());
		SystemClock.sleep(60 * 1000);
		settle();
		assertEquals(2, recorder.infos.size());
	}

	@Test
	public void frontTrafficPeriodIsAtLeastOneMinute() throws Exception {
		setFix(108.8870, 34.2300);
		// The 30 s setting must not shorten the period: there is no report after 30 s, and the
		// second comes only when a full minute has passed.
		imp.setFrontTrafficPeriod(30 * 1000);
		imp.requestFrontTraffic(recorder);
		await(() -> recorder.infos.size() == 1);
		SystemClock.sleep(30 * 1000);
		settle();
		assertEquals(1, recorder.infos.size());
		SystemClock.sleep(30 * 1000);
		await(() -> recorder.infos.size() == 2);
		imp.stopFrontTrafficRequest();
	}

	@Test
	public void secondFrontRequestReplacesTheFirst() throws Exception {
		setFix(108.8870, 34.2300);
		imp.requestFrontTraffic(recorder);
		await(() -> recorder.infos.size() == 1);
		Thread first = frontThread();
		// A repeat request must report again and end the first thread.
		imp.requestFrontTraffic(recorder);
		await(() -> recorder.infos.size() == 2);
		first.join(5000);
		assertFalse(first.isAlive());
		imp.stopFrontTrafficRequest();
	}

	@Test
	public void frontTrafficWithGpsOffReportsException() throws Exception {
		// With GPS off, startFrontTrafficListener throws; the plug-in is expected to report
		// exception code -2147483647 and no traffic info.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		imp.requestFrontTraffic(recorder);
		await(() -> recorder.exceptions.size() == 1);
		assertEquals(-2147483647, (int) recorder.exceptions.get(0));
		assertTrue(recorder.infos.isEmpty());
		imp.stopFrontTrafficRequest();
	}

	@Test
	public void loadWithoutContextFails() {
		assertEquals("Fail to load plugin!\nreason:Argument error!", new TrafficImp().load(null, null));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void titleAndDescriptionFollowTheLocale() {
		// A plug-in that was never loaded has neither text. For a loaded one, null under the
		// zh-rCN qualifier gives the simplified text, Traditional Chinese gets its own, and France
		// falls back to English.
		TrafficImp unloaded = new TrafficImp();
		assertNull(unloaded.getTitle(Locale.US));
		assertNull(unloaded.getDescription(Locale.US));
		for (String text : new String[] { imp.getTitle(Locale.SIMPLIFIED_CHINESE),
				imp.getDescription(Locale.SIMPLIFIED_CHINESE), imp.getTitle(null), imp.getDescription(null) }) {
			assertEquals("实时交通播报", text);
		}
		assertEquals("實時交通播報", imp.getTitle(Locale.TRADITIONAL_CHINESE));
		assertEquals("實時交通播報", imp.getDescription(Locale.TRADITIONAL_CHINESE));
		assertEquals("Real Traffic Broadcast", imp.getTitle(Locale.FRANCE));
		assertEquals("Real Traffic Broadcast", imp.getDescription(Locale.FRANCE));
	}
}
