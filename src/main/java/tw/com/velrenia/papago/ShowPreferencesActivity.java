package tw.com.velrenia.papago;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.pelnevan.M10General.R;

/**
 * Shows the preferences defined in R.xml.preferences_menu.
 */
public class ShowPreferencesActivity extends PreferenceActivity {
    private static final String TAG = "ShowPreferencesActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_menu);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");
        // Reports RESULT_OK to the caller whenever the screen stops.
        setResult(Activity.RESULT_OK);
        super.onStop();
    }
}
