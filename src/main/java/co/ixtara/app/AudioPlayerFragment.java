/*
 * Drives audiobook playback through AudioPlayerService. onStart starts and binds the service. When
 * it connects, the connection plays the book unless playOnBind is false, then asks the service to
 * post its current state. Taps on buttons, the seek bar and the sleep dialog become service calls.
 * The screen is redrawn only from PlaybackStateEvents, which arrive on the main thread, so it
 * shows just what the service reports. The service field is the shared link between these paths:
 * it is null before binding and after onStop, and each action checks it first.
 */
package co.ixtara.app;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import co.ixtara.app.services.AudioPlayerService;

import co.ixtara.app.widgets.PageFlipItemView;

import com.jarir.reader.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The audiobook player: the store's sliding panel and the player screen. It keeps
 * AudioPlayerService started and bound while shown, plays its book there and shows the
 * service's PlaybackStateEvents.
 */
public class AudioPlayerFragment extends Fragment implements View.OnClickListener {

    /**
     * Minutes for the sleep options, by index. Index 0 means off and goes to cancelSleepTimer.
     * Index 2 gives 30 * 60 * 1000 = 1,800,000 ms. Index 4 lies past the end and means the
     * chapter's end.
     */
    private static final int[] SLEEP_MINUTES = {0, 15, 30, 60};

    private Book book;
    private AudioPlayerService service;
    private TextView chapterTitle;
    private TextView time;
    private SeekBar seekBar;
    private ImageButton playPause;
    private Button speed;
    private PageFlipItemView sleep;
    /** False for the store's panel showing the session's book again: it plays only on Play. */
    public boolean playOnBind = true;

    /**
     * Android delivers these callbacks on the main thread after bindService in onStart, the same
     * thread as the click handlers that read service.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((AudioPlayerService.LocalBinder) binder).getService();
            // When playOnBind is false, the service keeps whatever session it already has. The
            // screen just mirrors it, and nothing plays until Play is tapped.
            if (playOnBind) {
                service.playBook(book);
            }
            // Posted even when nothing new is played, so a freshly built view gets its chapter,
            // time, speed and sleep state straight away.
            service.postPlaybackState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The connection to the service was lost. Taps are ignored until it connects again.
            service = null;
        }
    };

    /**
     * Before binding, the book is only stored, and onServiceConnected plays it. Once bound,
     * playback switches to the new book at once.
     */
    public void setBook(Book book) {
        this.book = book;
        if (service != null) {
            service.playBook(book);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_audio_player, container, false);
        ((TextView) view.findViewById(R.id.audio_book_title)).setText(book == null ? "" : book.getTitle());
        chapterTitle = view.findViewById(R.id.audio_chapter_title);
        time = view.findViewById(R.id.audio_time);
        seekBar = view.findViewById(R.id.audio_seek_bar);
        playPause = view.findViewById(R.id.audio_play_pause);
        speed = view.findViewById(R.id.audio_speed);
        sleep = view.findViewById(R.id.audio_sleep);
        // A first label only. The first PlaybackStateEvent replaces it with the service's actual
        // speed.
        speed.setText(getString(R.string.playback_speed, AudioPlayerService.PLAYBACK_SPEEDS[0]));
        // All eight controls share onClick, which tells them apart by view id.
        for (int id : new int[]{R.id.audio_prev_chapter, R.id.audio_bwd_30, R.id.audio_play_pause,
                R.id.audio_fwd_30, R.id.audio_next_chapter, R.id.audio_speed, R.id.audio_sleep, R.id.audio_bookmark}) {
            view.findViewById(id).setOnClickListener(this);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            // Seeks only when the finger lifts, so a drag does not seek at every step. Progress is
            // in the chapter's seconds, because onEvent sets max and progress from chapterDuration
            // and chapterProgress.
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (service != null) {
                    service.seekToSecond(bar.getProgress());
                }
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered before binding, so the state posted from onServiceConnected reaches onEvent.
        EventBus.getDefault().register(this);
        Context context = requireContext();
        Intent intent = new Intent(context, AudioPlayerService.class);
        // Started as well as bound, so playback goes on when this screen goes away.
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Unbinding does not end playback, because the service was also started. Clearing service
        // makes taps before the next bind do nothing.
        requireContext().unbindService(connection);
        service = null;
    }

    @Override
    public void onClick(View view) {
        if (service == null) {
            return;
        }
        int id = view.getId();
        if (service.book == null) {
            // Closed: only Play, with the book's stored record, so it resumes at the place stored
            // (a Book played before keeps that play's saved position, which sends playBook to 0).
            if (id == R.id.audio_play_pause) {
                service.playBook(Database.getInstance(requireContext()).getBookById(book.getId()));
            }
            return;
        }
        if (id == R.id.audio_play_pause) {
            service.togglePlayback();
        } else if (id == R.id.audio_bwd_30) {
            // The argument is in milliseconds: 30 * 1000 is 30 seconds. The same holds for the
            // forward button.
            service.seekBackward(30 * 1000);
        } else if (id == R.id.audio_fwd_30) {
            service.seekForward(30 * 1000);
        } else if (id == R.id.audio_prev_chapter) {
            service.playPreviousChapter();
        } else if (id == R.id.audio_next_chapter) {
            service.playNextChapter();
        } else if (id == R.id.audio_speed) {
            // Passes one past the current speed index; for example, 0 becomes 1.
            service.setPlaybackSpeed(service.speedIndex + 1);
        } else if (id == R.id.audio_bookmark) {
            // The bookmark's label is the chapter title currently shown, as set by the last event.
            service.saveHistoryEntry(chapterTitle.getText().toString());
        } else if (id == R.id.audio_sleep) {
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.sleep_timer)
                    .setItems(R.array.sleep_timer_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row's index in sleep_timer_options, used
                            // directly as the option.
                            setSleepTimer(which);
                        }
                    })
                    .show();
        }
    }

    /** The option of the sleep timer list: off, 15, 30 or 60 minutes, or the chapter's end. */
    void setSleepTimer(int option) {
        if (service == null) {
            return;
        }
        // Option 3 gives 60 * 60 * 1000 = 3,600,000 ms. Option 4 sends a duration of 0 with the
        // end-of-chapter flag set.
        if (option == 0) {
            service.cancelSleepTimer();
        } else if (option < SLEEP_MINUTES.length) {
            service.setSleepTimer(SLEEP_MINUTES[option] * 60 * 1000, false);
        } else {
            service.setSleepTimer(0, true);
        }
        // Posted again so that onEvent redraws the sleep item with the new setting.
        service.postPlaybackState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PlaybackStateEvent event) {
        // Events can arrive when no view exists. Then the widget fields belong to no shown layout,
        // so the event is dropped.
        if (getView() == null) {
            return;
        }
        chapterTitle.setText(event.chapterTitle);
        seekBar.setMax(event.chapterDuration);
        seekBar.setProgress(event.chapterProgress);
        time.setText(formatSeconds(event.chapterProgress) + " / " + formatSeconds(event.chapterDuration));
        playPause.setImageResource(event.playing ? R.drawable.ic_pause_button : R.drawable.ic_play_button);
        playPause.setContentDescription(getString(event.playing ? R.string.pause : R.string.play));
        speed.setText(getString(R.string.playback_speed, event.speed));
        // A sleep of -1 marks end-of-chapter mode. A positive value is the remaining milliseconds,
        // shown as m:ss after dividing by 1000; 90,000 shows as 1:30. Any other value means no
        // timer.
        if (event.sleep == -1) {
            showSleep(getString(R.string.sleep_end_of_chapter), true);
        } else if (event.sleep > 0) {
            showSleep(formatSeconds(event.sleep / 1000), true);
        } else {
            showSleep(getString(R.string.sleep_timer), false);
        }
    }

    /** The sleep timer's item, highlighted while a timer is set. */
    private void showSleep(String label, boolean set) {
        sleep.label = label;
        sleep.setSelected(set);
        sleep.updateViews();
    }

    /**
     * Minutes do not roll over into hours: 3725 seconds prints as 62:05. Locale.US keeps ASCII
     * digits whatever the device locale.
     */
    private static String formatSeconds(int seconds) {
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
