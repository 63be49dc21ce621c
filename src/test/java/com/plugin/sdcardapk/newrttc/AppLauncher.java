package com.plugin.sdcardapk.newrttc;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in Robolectric, its host here, as from the launcher: taps btn3, waits for the
 * plug-in's answer and prints what the screen shows. No test: run it with -Dtest=AppLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	@Test
	public void launch() throws InterruptedException {
		ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class).setup();
		MainActivity2 activity = controller.get();
		EditText text = (EditText) activity.findViewById(R.id.text111);
		activity.findViewById(R.id.btn3).performClick();
		for (int i = 0; i < 500 && text.length() == 0 && ShadowToast.getTextOfLatestToast() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("text111:" + text.getText());
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}
}
