/*
 * Drives MainActivity2 under Robolectric: which buttons show at start, what a tap on btn3 puts in
 * text111 or in a toast, and how the plug-in's front traffic thread follows the activity's life.
 * Each test calls start(), which keeps the controller that tearDown needs. Waits use await and
 * settle from TrafficImpTest, which idle the main looper so that posted results reach the views.
 * Private fields are read by name through ReflectionHelpers, so renaming them breaks these tests.
 */
package com.plugin.sdcardapk.newrttc;

import static com.plugin.sdcardapk.newrttc.TrafficImpTest.await;
import static com.plugin.sdcardapk.newrttc.TrafficImpTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.autonavi.xmgd.middleware.plugin.interfaces.ITrafficPlugin;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivity2Test {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set only by start(), and tearDown dereferences it, so every test here must call start()
	 * first.
	 */
	private ActivityController<MainActivity2> controller;

	private MainActivity2 start() {
		controller = Robolectric.buildActivity(MainActivity2.class).setup();
		return controller.get();
	}

	@After
	public void tearDown() {
		// frontTrafficFollowsTheActivity destroys the activity itself, so this skips an activity
		// that is already destroyed; after recreate(), get() returns the new activity.
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private static String text(MainActivity2 activity) {
		return ((EditText) activity.findViewById(R.id.text111)).getText().toString();
	}

	private static ITrafficPlugin plugin(MainActivity2 activity) {
		return ReflectionHelpers.getField(activity, "mTrafficPlugin");
	}

	/** The looper of the plug-in's front traffic thread, once that thread has taken it. */
	private static Looper frontLooper(MainActivity2 activity) throws InterruptedException {
		// The field is filled only once the front thread exists, so it is polled; await fails with
		// "timed out" after five seconds.
		await(() -> ReflectionHelpers.getField(plugin(activity), "mLooper") != null);
		return ReflectionHelpers.getField(plugin(activity), "mLooper");
	}

	@Test
	public void startsWithOnlyTheAroundButtonAndTheLoadedPlugin() {
		MainActivity2 activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btn3).getVisibility());
		for (int id : new int[] { R.id.btn1, R.id.btn2, R.id.btn4 }) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		// A null load result is the success value, as TrafficImp.load returns null in
		// TrafficImpTest.setUp.
		assertNull(ReflectionHelpers.getField(activity, "mLoadResult"));
	}

	@Test
	public void withoutDeviceIdentifierTheTapDoesNothing() throws Exception {
		// With no serial and no Wi-Fi MAC address, the expected load result reports that no device
		// identifier was found.
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", null);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(null);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);

		MainActivity2 activity = start();
		assertEquals("Unable to get unique device identifier!", ReflectionHelpers.getField(activity, "mLoadResult"));
		activity.findViewById(R.id.btn3).performClick();
		settle();
		assertEquals("", text(activity));
		assertFalse(ReflectionHelpers.<Boolean>getField(activity, "mIsFrontLaunch"));
	}

	@Test
	public void tapShowsTheRoadsAroundThePoint() throws Exception {
		MainActivity2 activity = start();
		activity.findViewById(R.id.btn3).performClick();
		// Polls until the answer is shown; the rows come from RTTConnector's table, and "url:
		// null" appears because TrafficInfo.getUrl always returns null.
		await(() -> text(activity).contains("TrafficInfo"));
		String text = text(activity);
		assertTrue(text, text.contains("Callback Type:周边路况类型"));
		assertTrue(text, text.contains("0:湖滨南路 畅通\n1:厦禾路 缓行\n2:湖滨北路 拥堵\nurl: null"));
	}

	@Test
	public void tapWithoutNetworkEndsInTheNetworkToast() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// With no active network, RTTConnector.checkNetwork throws NetworkException; the test
		// expects that to end in the toast, with text111 left empty.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity2 activity = start();
		activity.findViewById(R.id.btn3).performClick();
		await(() -> "网络异常！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(activity));
	}

	@Test
	public void secondAroundRequestBeforeTheAnswerIsBusy() throws Exception {
		MainActivity2 activity = start();
		ITrafficPlugin plugin = plugin(activity);
		// A null callback is enough. The first call returns null to accept the request, and the
		// second, made before the answer, gets the busy message.
		assertNull(plugin.requestTrafficByPosition(118.186064, 24.489446, 500f, null));
		assertEquals("Traffic task is processing, Please try again later!",
				plugin.requestTrafficByPosition(118.186064, 24.489446, 500f, null));
		// After settle the first task has ended, so the next call is accepted again.
		settle();
		assertNull(plugin.requestTrafficByPosition(118.186064, 24.489446, 500f, null));
	}

	@Test
	public void frontTrafficFollowsTheActivity() throws Exception {
		MainActivity2 activity = start();
		activity.findViewById(R.id.btn3).performClick();
		Looper first = frontLooper(activity);
		activity.findViewById(R.id.btn3).performClick();
		settle();
		// A second tap while front traffic runs must keep the same looper rather than start
		// another thread.
		assertEquals(first, ReflectionHelpers.getField(plugin(activity), "mLooper"));

		// recreate() replaces the activity, which starts its own front thread; the old thread must
		// end within five seconds.
		controller.recreate();
		MainActivity2 recreated = controller.get();
		Looper second = frontLooper(recreated);
		first.getThread().join(5000);
		assertFalse(first.getThread().isAlive());

		// Kept so it can be called after destroy, when it must refuse with the load-failure
		// reason.
		ITrafficPlugin plugin = plugin(recreated);
		controller.pause().stop().destroy();
		second.getThread().join(5000);
		assertFalse(second.getThread().isAlive());
		assertEquals("Unable to request around traffic!\nreason:Fail to load plugin!",
				plugin.requestTrafficByPosition(118.186064, 24.489446, 500f, null));
	}

	@Test
	public void writeFileWritesAndAppends() throws Exception {
		MainActivity2 activity = start();
		File file = new File(folder.getRoot(), "out.txt");
		// A write with false starts the file over, and one with true appends: "ab" then "cd" gives
		// "abcd", and a later false write of "e" leaves only "e".
		activity.writeFile(file.getPath(), "ab".getBytes(), false);
		activity.writeFile(file.getPath(), "cd".getBytes(), true);
		assertEquals("abcd", new String(Files.readAllBytes(file.toPath())));
		activity.writeFile(file.getPath(), "e".getBytes(), false);
		assertEquals("e", new String(Files.readAllBytes(file.toPath())));
	}
}
