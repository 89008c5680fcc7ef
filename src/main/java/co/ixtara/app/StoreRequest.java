package co.ixtara.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.ixtara.app.server.data.Result;

import com.jarir.reader.R;

import java.util.List;

/**
 * A store screen's server call, made off the main thread. The answer's records reach the screen
 * only while it is shown; a failed call shows the error message instead. A pull-to-refresh view,
 * when given, stops refreshing once the answer is in.
 */
public class StoreRequest {

    public interface Call {
        ApiResponse run(ApiClient client);
    }

    public interface Answer {
        void show(List<Result> results);
    }

    @SuppressLint("StaticFieldLeak")
    public static void load(final Fragment screen, final SwipeRefreshLayout refreshLayout, final Call call, final Answer answer) {
        final Context context = screen.requireContext().getApplicationContext();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(true);
        }
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                return call.run(ApiClient.getInstance(context));
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                if (!screen.isAdded()) return;
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                if (response == null || response.getStatus().getCode() != 0) {
                    UiUtils.showToast(context, context.getString(R.string.error));
                    return;
                }
                answer.show(response.getResults());
            }
        }.execute();
    }
}
