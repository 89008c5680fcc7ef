/*
 * Runs a continuous camera barcode scanner and hands back what it reads through setResult: a URL
 * when launched with need_url, otherwise a book id parsed from the code. Each new code is logged
 * to analytics as a book or non-book scan, then confirmed with a beep, a vibration and a still of
 * the frame marked in yellow. lastScanned drops repeated reads of the same text and is cleared on
 * each pause and resume. Devices without a camera finish at once, leaving captureManager null, so
 * the lifecycle methods check for null.
 */
package co.ixtara.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.jarir.reader.R;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import androidx.core.app.ActivityCompat;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.util.List;

public class QrReaderActivity extends BaseActivity {

    public CaptureManager captureManager;
    public DecoratedBarcodeView barcodeScanner;
    public String lastScanned;
    public boolean needUrl;
    public BeepManager scanFeedback;
    public ImageView barcodePreview;

    public BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            // The decoder reports the same code repeatedly while it stays in view; only the first
            // report is handled. A text that changes, for example A then B, is handled each time.
            if(result.getText() == null || result.getText().equals(lastScanned)) {
                // Prevent duplicate scans
                return;
            }

            lastScanned = result.getText();

            AppSession currentSession = AppSession.getInstance(QrReaderActivity.this);
            String currentUserId = String.valueOf(currentSession.getUserId());
            String eventName;
            float eventValue;
            // The check ignores case, so any text containing "book", "Book" or "BOOK" is logged as
            // a book scan with its extracted id. Every other text is logged as a non-book scan.
            if (lastScanned.toLowerCase().contains("book")) {
                String bookId = UiUtils.extractBookId(lastScanned);
                eventName = "Scan JP";
                eventValue = 0;
                UiUtils.trackEvent((App) getApplication(),eventName,eventName, String.format("%s - %s", bookId, currentUserId),eventValue);
                Analytics.logBookScan(bookId, currentUserId);
            } else {
                eventName = "Scan non JP";
                eventValue = 0;
                UiUtils.trackEvent((App) getApplication(), eventName, eventName, String.format("%s - %s", eventName, currentUserId), eventValue);
                Analytics.logNonBookScan(currentUserId);
            }

            scanFeedback.playBeepSoundAndVibrate();
            barcodePreview.setImageBitmap(result.getBitmapWithResultPoints(Color.YELLOW));
            // In URL mode, a text that is not a valid URL still beeps and is recorded, but the
            // screen stays open and scanning continues.
            if (needUrl) {
                if (UiUtils.isValidUrl(lastScanned)) {
                    Intent i = new Intent();
                    i.putExtra("url", lastScanned);
                    setResult(RESULT_OK, i);
                    finish();
                }
            } else {
                String bookIdString = UiUtils.extractBookId(lastScanned);

                // A code with no id leaves the screen open, so the user can scan another one.
                if (!bookIdString.isEmpty()) {
                    // extractBookId gives only ids that parse as an int.
                    int bookId = Integer.parseInt(bookIdString);
                    Intent i = new Intent();
                    i.putExtra("book_id", bookId);
                    setResult(RESULT_OK, i);
                    finish();
                }
            }
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };


    public final void requestCameraPermission() {
        // The request is asynchronous; onCreate goes on to build the scanner without waiting for
        // the answer.
        ActivityCompat.requestPermissions(
                this, new String[] { android.Manifest.permission.CAMERA }, 1337);
    }

    public final boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void logCrashContext() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_reader);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        if (!hasCameraPermission()) {
            requestCameraPermission();
        }

        // Checked after the permission request, so a device with no camera may see the prompt
        // before the screen closes.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            finish();
            return;
        }

        AppSession currentSession = AppSession.getInstance(this);
        String currentUserId = String.valueOf(currentSession.getUserId());

        String eventName = "Launch QR Scanner";
        float eventValue = 0;

        UiUtils.trackEvent((App) getApplication(), eventName, eventName, String.format("%s - %s", eventName, currentUserId), eventValue);
        Analytics.logLaunch(currentUserId);

        Intent i = getIntent();
        needUrl = i.getBooleanExtra("need_url", false);

        // The status and navigation bar tint applies only on API 19.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
            SystemBarTintManager tint = new SystemBarTintManager(this);
            tint.setStatusBarTintEnabled(true);
            tint.setStatusBarTintResource(R.color.statusbar_solid);
            tint.setNavigationBarTintEnabled(true);
            tint.setNavigationBarTintResource(R.color.statusbar_solid);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ab_back);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.qr));

        barcodeScanner = findViewById(R.id.barcode_scanner);
        scanFeedback = new BeepManager(this);
        barcodePreview = findViewById(R.id.barcodePreview);
        captureManager = new CaptureManager(this, barcodeScanner);
        // No saved state is passed, so the capture setup comes only from the launching intent.
        captureManager.initializeFromIntent(getIntent(), null);
        barcodeScanner.decodeContinuous(barcodeCallback);
        barcodeScanner.setStatusText(getString(R.string.qr));

        // Starts capture during onCreate; onResume, which the system calls after onCreate, calls
        // it again.
        captureManager.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if ( captureManager != null) captureManager.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if ( captureManager != null) captureManager.onPause();
        // Clearing the last text lets the same code be accepted again once scanning resumes.
        lastScanned = "";
    }

    @Override
    public void onResume() {
        super.onResume();
        if ( captureManager != null) captureManager.onResume();
        lastScanned = "";
    }
}
