/*
 * Downloads the dictionary archive in a background IntentService and installs it. startDownload
 * sends the service an intent carrying the download action; onHandleIntent, on the service's
 * worker thread, saves the archive to a temp file, hands it to DictionaryInstaller and posts a
 * DictionaryDownloadEvent telling whether it worked. During the transfer an OkHttp interceptor
 * wraps the response body in ProgressResponseBody, whose counting source posts a percentage
 * DictionaryDownloadProgressEvent on each read.
 */
package co.ixtara.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import co.ixtara.app.DictionaryDownloadEvent;
import co.ixtara.app.DictionaryInstaller;
import co.ixtara.app.DictionaryDownloadProgressEvent;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class DictionaryDownloadService extends IntentService {

    /**
     * Cleared by the first progress callback of a download.
     */
    public static boolean downloadStarted = false;

    public DictionaryDownloadService() {
        super("DictionaryDownloadService");
    }

    /**
     * Returns true only once the whole body has been written to output. A network exception or
     * non-2xx status returns false, closing the response in the status case.
     */
    public static boolean downloadDictionary(File output) {
        Request request = new Request.Builder()
                .url("https://dictionary-cdn.example/static/dictionary.zip")
                .tag("https://dictionary-cdn.example/static/dictionary.zip")
                .build();

        ProgressListener listener = new ProgressListener() {
            @Override
            public void onProgress(long byteCount, long contentLength, boolean done) {
                // Percentage as an int: 2500000 of 10000000 bytes gives 25. An unknown length (-1)
                // reports 0.
                EventBus.getDefault().post(new DictionaryDownloadProgressEvent(contentLength > 0 ? (int) (((float) byteCount) / contentLength * 100) : 0));
                if (downloadStarted) {
                    downloadStarted = false;
                }
            }
        };

        // Wraps each response body so every read from it reports progress to the listener.
        Interceptor interceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder()
                        .body(new ProgressResponseBody(originalResponse.body(), listener))
                        .build();
            }
        };

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();

        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (Exception e) {
            return false;
        }

        if (!response.isSuccessful()) {
            response.close();
            return false;
        }

        // bytes() reads the whole body into memory; those reads pass through the counting source
        // and drive the progress events. Body and file stream are closed here whether or not
        // writing succeeds.
        try (ResponseBody body = response.body(); FileOutputStream fileOutputStream = new FileOutputStream(output)) {
            byte[] data = body.bytes();
            fileOutputStream.write(data);
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    public static void startDownload(Context context) {
        Intent intent = new Intent(context, DictionaryDownloadService.class);
        intent.setAction("co.ixtara.app.services.action.DOWNLOAD_DICTIONARY");
        context.startService(intent);
    }

    public interface ProgressListener {
        void onProgress(long bytesRead, long contentLength, boolean done);
    }

    /**
     * Delegates type and length to the wrapped body and only adds counting to the byte stream.
     */
    public static class ProgressResponseBody extends ResponseBody {

        public final ResponseBody responseBody;
        public final ProgressListener listener;
        public BufferedSource bufferedSource;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
            this.responseBody = responseBody;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Built once and cached, so repeated calls share one counting stream and the running
            // total is not reset.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(progressSource(responseBody.source()));
            }
            return bufferedSource;
        }

        /**
         * Counts bytes across reads. At end of stream read returns -1, which adds nothing and
         * reports done; reads of 8192 and then 4096 bytes report totals 8192 and 12288.
         */
        public final Source progressSource(Source source) {
            return new ForwardingSource(source) {
                public long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;

                    listener.onProgress(totalBytesRead, responseBody.contentLength(), bytesRead == -1);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; intents with any other action
     * are ignored.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("co.ixtara.app.services.action.DOWNLOAD_DICTIONARY".equals(action)) {
            File output;
            try {
                output = File.createTempFile("dict", ".zip");
                boolean success = downloadDictionary(output);
                // Installation happens only after a full download; an exception from creating the
                // temp file or from installing posts a failure event as well.
                if (success) {
                    DictionaryInstaller.install(this, output);
                    EventBus.getDefault().post(new DictionaryDownloadEvent(true));
                } else {
                    EventBus.getDefault().post(new DictionaryDownloadEvent(false));
                }
            } catch (Exception ex) {
                EventBus.getDefault().post(new DictionaryDownloadEvent(false));
            }
        }
    }
}
