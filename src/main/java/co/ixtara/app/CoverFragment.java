/*
 * Shows one book cover full screen in a zoomable TouchImageView, loaded by UrlImageLoader from the
 * URL given to setCover.
 */
package co.ixtara.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import co.ixtara.app.widgets.TouchImageView;

import com.jarir.reader.R;

/** A book's cover, full screen, to zoom and pan. */
public class CoverFragment extends Fragment {

    public void setCover(String coverUrl) {
        Bundle args = new Bundle();
        args.putString("cover", coverUrl);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TouchImageView cover = (TouchImageView) inflater.inflate(R.layout.fragment_cover, container, false);
        // setCover must run before the view is created; without arguments, getArguments() is null
        // and this line throws.
        UrlImageLoader.load(cover, getArguments().getString("cover"));
        return cover;
    }
}
