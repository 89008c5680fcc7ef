/*
 * Shows search results under the layout's toolbar, adding a SearchResultsFragment only when the
 * container is empty, so a restored instance keeps its fragment.
 */
package co.ixtara.app;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jarir.reader.R;

public class SearchResultsActivity extends BaseActivity {
    public static final String TAG = SearchResultsActivity.class.getSimpleName();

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        FragmentManager fm = getSupportFragmentManager();

        if (fm.findFragmentById(R.id.fragmentContainer) == null) {
            SearchResultsFragment fragment = new SearchResultsFragment();
            fm.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }
}
