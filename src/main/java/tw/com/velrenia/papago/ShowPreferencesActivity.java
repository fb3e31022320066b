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
        // Reports RESULT_OK to the caller however the screen is left: finish() delivers the
        // result that is set by then.
        setResult(Activity.RESULT_OK);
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
        super.onStop();
    }
}
