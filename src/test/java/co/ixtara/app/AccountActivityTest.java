/*
 * Starts StoreServer once for the class, opens AccountActivity with type 0 and continue set, fills
 * in email and password, clicks sign-in and pumps the main looper until the activity finishes. It
 * then checks the result code, the email AppSession keeps, that LoadNotesAndMarksService was among
 * the started services, and the sign-in button's label. Firebase instances are cleared after each
 * test so the next one can initialize them again.
 */
package co.ixtara.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import co.ixtara.app.services.LoadNotesAndMarksService;

import com.google.firebase.FirebaseApp;
import com.jarir.reader.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stub.StoreServer;

/** The sign-in screen signs the account in at the stand-in server and returns RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StoreServer.start();
    }

    @After
    public void forgetFirebaseApp() {
        FirebaseApp.clearInstancesForTest();
    }

    @Test
    public void signInKeepsTheUserAndLoadsTheirMarks() throws Exception {
        StoreServer.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("type", 0).putExtra("continue", true);
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.account_email)).setText("reader@mail.example");
        ((EditText) activity.findViewById(R.id.account_password)).setText("secret");
        activity.findViewById(R.id.account_sign_in).performClick();
        // Sign-in completes asynchronously: each pass waits 50 ms and runs queued main-thread
        // work, for at most 100 passes (about 5 seconds), stopping as soon as the activity
        // finishes.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("reader@mail.example", AppSession.getInstance(activity).getLoginUser().user.email);
        List<String> started = new ArrayList<>();
        // Drains every started-service intent in order, since the marks service need not be the
        // first one started.
        for (Intent service; (service = shadowOf(activity).getNextStartedService()) != null; ) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.contains(LoadNotesAndMarksService.class.getName()));
        // With continue set in the intent, the button is expected to carry the continue label.
        assertEquals(activity.getString(R.string.account_sign_in_continue), ((Button) activity.findViewById(R.id.account_sign_in)).getText().toString());
    }
}
