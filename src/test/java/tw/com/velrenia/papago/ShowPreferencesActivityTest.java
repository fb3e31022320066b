/*
 * Robolectric test of ShowPreferencesActivity. It checks the defaults of the Wi-Fi, mobile-data
 * and welcome-text preferences, changes one, and leaves with Back. It then checks the result code
 * and that the change reached the default SharedPreferences.
 */
package tw.com.velrenia.papago;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowPreferencesActivityTest {
	@Test
	public void showsTheConnectionAndWelcomeSettingsAndKeepsAChange() {
		ActivityController<ShowPreferencesActivity> controller = Robolectric.buildActivity(ShowPreferencesActivity.class).setup();
		ShowPreferencesActivity activity = controller.get();
		CheckBoxPreference wifi = (CheckBoxPreference) activity.findPreference("prefConnUseWifi");
		CheckBoxPreference mobile = (CheckBoxPreference) activity.findPreference("prefConnAllowMobileData");
		EditTextPreference welcome = (EditTextPreference) activity.findPreference("prefSetWelcome");
		// Defaults on a fresh install: Wi-Fi on, mobile data off, welcome text "Welcome".
		assertTrue(wifi.isChecked());
		assertFalse(mobile.isChecked());
		assertEquals("Welcome", welcome.getText());

		// The change is made through the preference itself. The later read from the default
		// SharedPreferences shows it was stored there, not only on screen.
		mobile.setChecked(true);
		activity.onBackPressed();
		// the result is the one set when the screen finishes
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// Pause and stop complete the lifecycle before the stored value is read back.
		controller.pause().stop();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("prefConnAllowMobileData", false));
	}
}
