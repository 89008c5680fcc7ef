/*
 * Hosts a standalone SettingsFragment under a toolbar with a back icon and the settings title.
 * Both the toolbar home button and the system back key go through onBackPressed, which lets the
 * fragment handle back first.
 */
package co.ixtara.app;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jarir.reader.R;

public class SettingsActivity extends BaseActivity {
    public static final String TAG = SettingsActivity.class.getSimpleName();
    @Override
    public void logCrashContext() {
        FirebaseCrashlytics.getInstance().log(new StringBuilder()
                .append("E/")
                .append(TAG)
                .append(getIntent() == null? "null": getIntent().toString())
                .toString());
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(R.drawable.ab_back);

        setSupportActionBar(toolbar);

        setTitle(getString(R.string.settings));

        FragmentManager fm = getSupportFragmentManager();
        // A restored fragment is reused as is; setEmbedded(false) runs only on a newly made one.
        SettingsFragment fragment = (SettingsFragment) fm.findFragmentById(R.id.fragmentContainer);

        if (fragment == null) {
            fragment = new SettingsFragment();
            fragment.setEmbedded(false);
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar back icon arrives as android.R.id.home.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any exception from the lookup or the fragment's handler, a null or wrong-type fragment
     * included, is only logged, and super.onBackPressed still runs afterwards.
     */
    @Override
    public void onBackPressed() {
        try {
            SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragmentContainer);
            fragment.onBackPressed();
        } catch (Exception e) {
            Log.e(TAG, "error getting fragment", e);
        }
        super.onBackPressed();
    }
}
