/*
 * Robolectric tests of UnityPlayerNativeActivity's launch handling: each builds the activity after
 * TestSupport.backend() and checks, through TestSupport, whether the Galnetec SDK started with the
 * GALNETEC_KEY manifest key and which pn_key the activity keeps.
 */
package com.obledex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.galnetec.galnetec_android.GalnetecAPI;
import com.galnetec.galnetec_android.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerNativeActivityTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@After
	public void stop() {
		TestSupport.stopAll();
	}

	private ActivityController<UnityPlayerNativeActivity> launch(Intent intent) {
		TestSupport.backend();
		return Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).setup();
	}

	@Test
	public void launchStartsSdkWithManifestKeyAndKeepsPnKey() throws Exception {
		UnityPlayerNativeActivity activity = launch(new Intent(app, UnityPlayerNativeActivity.class)
				.putExtra("pn_key", "push-1")).get();

		// The SDK is expected to hold the manifest key and to have recorded a start event as its
		// first row.
		GalnetecAPI api = TestSupport.wrapped();
		assertEquals("sample-galnetec-key", api.getApikey());
		assertEquals("start", TestSupport.rows(api).get(0).getString("eType"));
		assertEquals("push-1", activity.getPnKey());
	}

	@Test
	public void newIntentKeepsPnKeyOnlyWhenItCarriesOne() {
		ActivityController<UnityPlayerNativeActivity> controller = launch(new Intent(app, UnityPlayerNativeActivity.class));
		assertEquals("", controller.get().getPnKey());

		// onNewIntent replaces the kept key only when the new intent carries pn_key; an intent
		// without one leaves push-2 in place.
		controller.newIntent(new Intent().putExtra("pn_key", "push-2"));
		assertEquals("push-2", controller.get().getPnKey());
		controller.newIntent(new Intent());
		assertEquals("push-2", controller.get().getPnKey());
	}

	@Test
	public void emptyManifestKeySkipsSdk() {
		// An empty GALNETEC_KEY must stop the SDK from starting, so TestSupport.wrapped() gives
		// null.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("GALNETEC_KEY", "");
		launch(new Intent(app, UnityPlayerNativeActivity.class));

		assertNull(TestSupport.wrapped());
	}
}
