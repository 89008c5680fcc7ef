/*
 * Hosts a LedgerFragment under a toolbar with a back icon and the ledger title, adding the
 * fragment only when the container is empty so a restored one is kept. The toolbar home button is
 * routed to onBackPressed, which finishes the activity.
 */
package co.ixtara.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jarir.reader.R;

public class UserTransactionsActivity extends BaseActivity {
    public static final String TAG = UserTransactionsActivity.class.getSimpleName();
    /**
     * Logs "E/", the tag and the intent's text with no separator, or "null" when there is no
     * intent.
     */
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

        setTitle(getString(R.string.ledger));

        FragmentManager fm = getSupportFragmentManager();
        LedgerFragment fragment = (LedgerFragment) fm.findFragmentById(R.id.fragmentContainer);

        if (fragment == null) {
            fragment = new LedgerFragment();
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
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

}
