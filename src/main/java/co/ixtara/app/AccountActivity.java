package co.ixtara.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import co.ixtara.app.fragments.stats.UserProfileWidget;
import co.ixtara.app.server.data.user.ResultLoginUser;
import co.ixtara.app.services.LoadNotesAndMarksService;
import co.ixtara.app.widgets.UserPhotoWidget;

import com.jarir.reader.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * The sign-in screen: e-mail and password. The server signs in the account it is given and
 * returns its user record; the app keeps it, brings the account up to date, loads the user's
 * notes and marks, and the screen finishes with RESULT_OK. Extras: "type" 0 (sign in, the only
 * form) and "continue", true when a purchase waits for the sign-in. A signed-in user sees the
 * profile instead, where a tap on the photo picks a new one.
 */
public class AccountActivity extends BaseActivity {
    private static final int REQUEST_PHOTO = 8;

    private EditText emailView;
    private EditText passwordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppSession.getInstance(this).getUserId() != 0) {
            // Signed in: the profile (name, photo, balance; rewards and reading statistics).
            setContentView(R.layout.activity_profile);
            ((UserProfileWidget) findViewById(R.id.profile_stats)).setup(getSupportFragmentManager());
            ((UserPhotoWidget) findViewById(R.id.profile_photo)).setPhotoOnClickHandler(v -> startActivityForResult(
                    new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO));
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

    /** A picked picture becomes the profile photo, in this header and the start screen's. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK || data == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            Bitmap picture = BitmapFactory.decodeStream(in);
            if (picture != null) {
                ProfileImageManager.getInstance(this).setImage(picture);
            }
        } catch (IOException e) {
            UiUtils.showToast(this, getString(R.string.error));
        }
        ((UserPhotoWidget) findViewById(R.id.profile_photo)).loadProfileImages();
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
