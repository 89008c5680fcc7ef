/*
 * Shows a book's tabs in a ViewPager, taking the Book from the serialized "book" extra and closing
 * at once when there are no extras or no book. On stop, it asks the app's ambient sound service,
 * when one exists, to schedule its stop.
 */
package co.ixtara.app;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import co.ixtara.app.services.AmbientSoundService;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jarir.reader.R;

public class TabsActivity extends BaseActivity {

    public static final String TAG = TabsActivity.class.getSimpleName();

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
        setContentView(R.layout.tabs_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ab_back);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        Book book = (Book) extras.getSerializable("book");

        if (book == null) {
            finish();
            return;
        }

        setTitle(book.getTitle());
        ViewPager mViewPager = findViewById(R.id.pager);
        // The adapter builds the tabs from the fragment manager, this activity and the book.
        TabsPagerAdapter tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), this, book);
        mViewPager.setAdapter(tabsPagerAdapter);
    }

    /**
     * Every menu item, the toolbar back icon included, closes the activity before the default
     * handling runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // getApplication is cast to App, so this assumes the manifest's application class is App.
        AmbientSoundService soundService = ((App) getApplication()).getSoundService();
        if (soundService != null) {
            soundService.scheduleStop();
        }
    }
}
