package co.ixtara.app;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import co.ixtara.app.fragments.stats.UserProfileWidget;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.services.LoadNotesAndMarksService;

import com.jarir.reader.R;

/**
 * The sign-in screen: e-mail and password. The server signs in the account it is given and
 * returns its user record; the app keeps it, brings the account up to date, loads the user's
 * notes and marks, and the screen finishes with RESULT_OK. Extras: "type" 0 (sign in, the only
 * form) and "continue", true when a purchase waits for the sign-in. A signed-in user sees the
 * profile instead.
 */
public class AccountActivity extends BaseActivity {

    private EditText emailView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppSession.getInstance(this).getUserId() != 0) {
            // Signed in: the profile (name, photo, balance; rewards and reading statistics).
            setContentView(R.layout.activity_profile);
            ((UserProfileWidget) findViewById(R.id.profile_stats)).setup(getSupportFragmentManager());
            return;
        }
        setContentView(R.layout.activity_account);
        emailView = findViewById(R.id.account_email);
        passwordView = findViewById(R.id.account_password);
        Button signIn = findViewById(R.id.account_sign_in);
        if (getIntent().getBooleanExtra("continue", false)) {
            signIn.setText(R.string.account_sign_in_continue);
        }
        signIn.setOnClickListener(v -> signIn(emailView.getText().toString().trim(), passwordView.getText().toString()));
    }

    @SuppressLint("StaticFieldLeak")
    public void signIn(final String email, final String password) {
        new AsyncTask<Void, Void, ApiResponse>() {
            @Override
            protected ApiResponse doInBackground(Void... params) {
                ApiResponse response = ApiClient.getInstance(AccountActivity.this).login(email, password);
                if (response != null && response.getStatus().getCode() == 0 && !response.getResults().isEmpty()) {
                    AppSession.getInstance(AccountActivity.this).setLoginUser((ResultLoginUser) response.getResults().get(0));
                    AccountSync.sync(AccountActivity.this);
                }
                return response;
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                if (response == null) {
                    UiUtils.showToast(AccountActivity.this, getString(R.string.account_no_answer));
                } else if (response.getStatus().getCode() != 0 || response.getResults().isEmpty()) {
                    UiUtils.showToast(AccountActivity.this, response.getStatus().getMessage());
                } else {
                    LoadNotesAndMarksService.start(AccountActivity.this);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        }.execute();
    }
}
