/*
 * Each switch is read from ProfileManager, and saveSettings writes all three switches back in one
 * pass. The static downloadStarted flag is shared with DictionaryDownloadService: set here when a
 * download starts, cleared when a finish event arrives. The event bus subscription lives only from
 * onStart to onStop. Events that arrive outside that window are missed, so onCreateView works out
 * the status again from the flag and the installer.
 */
package co.ixtara.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import co.ixtara.app.services.DictionaryDownloadService;

import com.jarir.reader.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The settings ProfileManager keeps (screen kept on and volume keys in the reader, the bundle
 * banner after a sample) and the offline dictionary's download with its progress. On a screen of
 * its own the switches are saved when the user goes back; embedded in another screen, which
 * passes no back key on, each change is saved at once.
 */
public class SettingsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    public Switch keepScreenOn;
    public Switch volumeKeys;
    public Switch bundleBanner;
    public TextView dictionaryStatus;

    /** Kept in the arguments, so a restored fragment keeps it. */
    public void setEmbedded(boolean embedded) {
        // This replaces the whole arguments bundle. Android only allows setArguments before the
        // fragment's state is saved, so this must be called before the fragment is added.
        Bundle arguments = new Bundle();
        arguments.putBoolean("embedded", embedded);
        setArguments(arguments);
    }

    public boolean isEmbedded() {
        // With no arguments at all the fragment counts as embedded, so a fragment made without
        // setEmbedded saves on every switch change.
        return getArguments() == null || getArguments().getBoolean("embedded", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        ProfileManager profile = ProfileManager.getInstance(requireContext());
        keepScreenOn = view.findViewById(R.id.keep_screen_on);
        volumeKeys = view.findViewById(R.id.volume_keys);
        bundleBanner = view.findViewById(R.id.bundle_banner);
        // The switches are filled before their listeners are attached on the lines below, so
        // loading the stored values does not fire onCheckedChanged and save again.
        keepScreenOn.setChecked(profile.isKeepScreenOn());
        volumeKeys.setChecked(profile.isVolumeKeysEnabled());
        bundleBanner.setChecked(profile.isBundleBannerEnabled());
        keepScreenOn.setOnCheckedChangeListener(this);
        volumeKeys.setOnCheckedChangeListener(this);
        bundleBanner.setOnCheckedChangeListener(this);

        dictionaryStatus = view.findViewById(R.id.dictionary_status);
        // During a download the status starts at 0% until the next progress event. Otherwise it
        // reads installed when DictionaryInstaller returns an instance, and otherwise it keeps the
        // layout's own text.
        if (DictionaryDownloadService.downloadStarted) {
            dictionaryStatus.setText(getString(R.string.dictionary_downloading, 0));
        } else if (DictionaryInstaller.getInstance(requireContext()) != null) {
            dictionaryStatus.setText(R.string.dictionary_installed);
        }
        view.findViewById(R.id.dictionary_download).setOnClickListener(v -> {
            // Cleared by the service's first progress report.
            DictionaryDownloadService.downloadStarted = true;
            dictionaryStatus.setText(getString(R.string.dictionary_downloading, 0));
            // The flag and the 0% text are set before the service starts, so a view rebuilt right
            // after the tap still shows the download as under way.
            DictionaryDownloadService.startDownload(requireContext());
        });
        return view;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        // On a screen of its own, changes stay only in the switches until the host calls
        // onBackPressed.
        if (isEmbedded()) {
            saveSettings();
        }
    }

    public void saveSettings() {
        ProfileManager profile = ProfileManager.getInstance(requireContext());
        profile.setKeepScreenOn(keepScreenOn.isChecked());
        profile.setVolumeKeysEnabled(volumeKeys.isChecked());
        profile.setBundleBannerEnabled(bundleBanner.isChecked());
    }

    /**
     * This is not a Fragment callback; the host activity has to call it itself, or the switch
     * changes on a screen of its own are never saved.
     */
    public void onBackPressed() {
        saveSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop matches the register call in onStart, so events never
        // reach a stopped fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DictionaryDownloadProgressEvent event) {
        dictionaryStatus.setText(getString(R.string.dictionary_downloading, event.percent));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DictionaryDownloadEvent event) {
        // The flag is cleared whether the download succeeded or failed, so the next screen shows
        // installed, failed or the default text instead of progress.
        DictionaryDownloadService.downloadStarted = false;
        dictionaryStatus.setText(event.success ? R.string.dictionary_installed : R.string.dictionary_failed);
    }
}
