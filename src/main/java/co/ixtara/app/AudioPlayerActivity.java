/*
 * Opens the audiobook player screen: createIntent puts the Book into the "book" extra as a
 * Serializable, and onCreate hands that Book to a new AudioPlayerFragment placed in the player
 * container.
 */
package co.ixtara.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.jarir.reader.R;

/** The audiobook player screen, opened from the library and the player's notification; MainActivity lies under it. */
public class AudioPlayerActivity extends BaseActivity {

    public static Intent createIntent(Context context, Book book) {
        return new Intent(context, AudioPlayerActivity.class).putExtra("book", book);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);
        // The fragment is created only on a fresh start. After a recreation the fragment manager
        // restores the earlier one, so adding here would stack a second player in the container.
        if (savedInstanceState == null) {
            AudioPlayerFragment fragment = new AudioPlayerFragment();
            fragment.setBook((Book) getIntent().getSerializableExtra("book"));
            getSupportFragmentManager().beginTransaction().add(R.id.audio_player_container, fragment).commit();
        }
    }
}
