/*
 * Runs book downloads as an IntentService: a download intent enqueues an OkHttp call whose
 * response body an interceptor wraps, so each read reports a percentage to EventBus, to a progress
 * broadcast and to a per-book notification. The body is copied to a file, and for a non-internal
 * download the book's database record is updated. A result broadcast, plus a sticky
 * DownloadFinishedEvent on success, announces the outcome. A stop intent adds the book to
 * stoppedBookIds and cancels its calls through the shared client's dispatcher. The client and the
 * active and stopped sets are static, so they outlive each service instance.
 */
package co.ixtara.app.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import co.ixtara.app.AudioFileUtils;
import co.ixtara.app.AudioInfo;
import co.ixtara.app.Book;
import co.ixtara.app.BookUuid;
import co.ixtara.app.Database;
import co.ixtara.app.DownloadFinishedEvent;
import co.ixtara.app.DownloadProgressEvent;
import co.ixtara.app.MainActivity;
import co.ixtara.app.NativeStoreActivity;
import co.ixtara.app.UiUtils;
import co.ixtara.app.UuidStore;
import androidx.collection.SparseArrayCompat;
import androidx.core.app.NotificationCompat;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.greenrobot.eventbus.EventBus;

import com.jarir.reader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class DownloadService extends IntentService {

	public static final String ACTION_DOWNLOAD = "co.ixtara.app.download.action.DOWNLOAD";
	public static final String ACTION_STOP = "co.ixtara.app.download.action.STOP";
	public static final String ACTION_STOP_DOWNLOAD = "co.ixtara.app.download.action.STOP_DOWNLOAD";
	/**
	 * The progress broadcast carries EXTRA_DOWNLOAD_PROGRESS and the request. The result broadcast
	 * carries the request, EXTRA_BOOK_ID and EXTRA_RESULT_SUCCESS.
	 */
	public static final String BROADCAST_DOWNLOAD_PROGRESS = "co.ixtara.app.download.broadcast.DOWNLOAD_PROGRESS";
	public static final String BROADCAST_DOWNLOAD_RESULT = "co.ixtara.app.download.broadcast.DOWNLOAD_RESULT";
	public static final String EXTRA_DOWNLOAD_REQUEST = "co.ixtara.app.download.extra.DOWNLOAD_REQUEST";
	public static final String EXTRA_DOWNLOAD_PROGRESS = "co.ixtara.app.download.extra.DOWNLOAD_PROGRESS";
	public static final String EXTRA_RESULT_SUCCESS = "co.ixtara.app.download.extra.RESULT_SUCCESS";
	public static final String EXTRA_BOOK_ID = "co.ixtara.app.download.extra.EXTRA_BOOK_ID";

	/**
	 * These static flags are shared by every caller in the process. Clearing running stops every
	 * copy loop in downloadFile, and a book in stoppedBookIds stops its own; its result is a failure.
	 * The client is shared too: the service stops after each intent, and a later stop must still
	 * find the book's call.
	 */
	public static boolean running;
	public static final String TAG = DownloadService.class.getSimpleName();
	public static OkHttpClient httpClient;
	/**
	 * Checked on every read of a response body; while it is true, no progress is reported.
	 * startDownloadService and stopDownloadService both reset it to false.
	 */
	public static volatile boolean cancelRequested = false;
	/**
	 * Each download intent adds its book id. An id is removed when its notification reaches 100,
	 * when its download fails and when it is stopped.
	 */
	public static List<Integer> activeBookIds = Collections.synchronizedList(new ArrayList<>());
	public static final Set<Integer> stoppedBookIds = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Time of the last posted notification on this instance, used to allow at most one update per
	 * second below 100%.
	 */
	public long lastNotifyTime = 0;

	/**
	 * Notification builders keyed by book id. Later updates for the same book reuse the builder,
	 * and it is removed at 100% or on failure.
	 */
	public SparseArrayCompat<NotificationCompat.Builder> notifications;
	
	public interface ProgressListener {
		/**
		 * done is true on the read that returns -1, that is, when the stream has ended.
		 */
		void onProgress(long bytesRead, long contentLength, boolean done, DownloadRequest request, int bookId);
	}
	public DownloadService() {
		super("DownloadService");
		notifications = new SparseArrayCompat<>();
	}

	public static boolean isRunning() {
		return running;
	}

	public static boolean isCancelRequested() {
		return cancelRequested;
	}


	/**
	 * A book counts as active only while the shared running flag is also set.
	 */
	public static boolean isBookActive(int bookId) {
		return running && activeBookIds.contains(bookId);
	}

	/**
	 * running is set once startService has taken the intent. Any exception from building or
	 * sending the intent is swallowed, and the book does not become active.
	 */
	public static void startDownloadService(Context context, DownloadRequest request) {
		cancelRequested = false;
		try {
			Intent intent = new Intent(context, DownloadService.class);
			intent.setAction(ACTION_DOWNLOAD);
			intent.putExtra(EXTRA_DOWNLOAD_REQUEST, request);
			// The book id is sent both inside the request and as its own extra; onHandleIntent
			// uses the extra for the active and stopped sets.
			intent.putExtra(EXTRA_BOOK_ID, request.getBookId());
			context.startService(intent);
			running = true;
		}
		catch (Exception ignored) {
		}
	}

	public static void stopDownloadService(Context context, int bookId) {
		cancelRequested = false;
		try {
			Intent intent = new Intent(context, DownloadService.class);
			intent.setAction(ACTION_STOP);
			intent.putExtra(EXTRA_BOOK_ID, bookId);
			// This only queues an ACTION_STOP intent; the stop itself happens in onHandleIntent on
			// the service's worker thread.
			context.startService(intent);
		}
		catch (Exception ignored) {
		}

	}

	/**
	 * Only calls whose request().tag() is a DownloadRequest for this book id are cancelled. Calls for
	 * other books keep running.
	 */
	public final void cancelCallsForBook(int bookId, List<Call> calls) {
		for (Iterator<Call> iterator = calls.iterator(); iterator.hasNext();) {
			Call call = iterator.next();
			if (null != call.request().tag() && call.request().tag() instanceof DownloadRequest && bookId == ((DownloadRequest) call.request().tag()).getBookId()) {
				call.cancel();
			}
		}
	}

	/**
	 * Tapping this sends ACTION_STOP_DOWNLOAD, which routes to stopDownloadService. The book id is
	 * the request code, so each book's action carries its own id.
	 */
	public final NotificationCompat.Action createPauseAction(String actionTitle, DownloadRequest request) {

		Intent intent = new Intent(getApplicationContext(), DownloadService.class);
		intent.setAction(ACTION_STOP_DOWNLOAD);
		intent.putExtra(EXTRA_BOOK_ID, request.getBookId());
		PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), request.getBookId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return new NotificationCompat.Action.Builder(R.drawable.ic_pause_button, actionTitle, pIntent).build();
	}

	/**
	 * Returns right after enqueueing. The result arrives later on an OkHttp thread through
	 * broadcastDownloadResult.
	 */
	public final void downloadFile(final DownloadRequest request, final int bookId) {

		if (!request.getUrl().startsWith("https://")) {
			broadcastDownloadResult(request, bookId, false);
			return;
		}

		Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(request.getUrl());
        // The request is the tag, so the interceptor can pass it to the progress body and
        // cancelCallsForBook can match its book id.
        requestBuilder.tag(request);
        Request httpRequest = requestBuilder.build();
        httpClient.newCall(httpRequest).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// A call cancelled before its response arrives also ends here, as a failed result.
				broadcastDownloadResult(request, bookId, false);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// The body is closed on every path, read or not.
				try (ResponseBody body = response.body()) {
					// When isSuccessful() is false, the body is never read and a failed result is sent.
					if (!response.isSuccessful()) {
						broadcastDownloadResult(request, bookId, false);
						return;
					}
					// Reading this stream goes through ProgressResponseBody, so progress is
					// reported while the copy runs.
					InputStream inputStream = body.byteStream();
					String destinatedFilePath;
					if(request.isInternal()){
						// Internal downloads take their path from UiUtils and skip the database
						// update below.
						destinatedFilePath = UiUtils.getInternalFilePath(getBaseContext());

					}else {
						// The file name comes from fileId. updateBookRecord looks the book up
						// by that same value.
						destinatedFilePath = UiUtils.getBooksDirectory(getBaseContext()) + "/" + request.getFileId() + ".jarirreader";

					}


					try (OutputStream out = new FileOutputStream(destinatedFilePath)) {
						byte[] data = new byte[8128];
						int read;
						while (-1 != (read = inputStream.read(data))) {
							// Checked before each write, so a stop takes effect within one buffer
							// read; the bytes written so far stay in the file.
							if (!isRunning() || stoppedBookIds.contains(bookId)) {
								break;
							}
							out.write(data, 0, read);
						}
					}
					// The path is set even after an interrupted copy, so the failure broadcast
					// still carries it.
					request.setFilePath(destinatedFilePath);
					boolean success = false;
					// The same checks run again here, so a copy that broke early, or a stop that
					// came after the last read, gives a failed result.
					if (isRunning() && !stoppedBookIds.contains(bookId)) {
						if (request.isInternal()) {
							success = true;
						}
						else {
							success = tryUpdateBookRecord(request);
						}
					}
					else {
						success = false;
					}
					broadcastDownloadResult(request, bookId, success);
				}
				catch (Exception e) {
					// Read errors, such as a stream whose call was cancelled, and file write
					// errors both end as a failed result.
					broadcastDownloadResult(request, bookId, false);
				}
		    	
			}
        });
	
	}

	/**
	 * Synchronized on the service, as notifyProgress is, so a result and a progress update on this
	 * instance never run at the same time.
	 */
	public final synchronized void broadcastDownloadResult(DownloadRequest downloadRequest, int bookId, boolean success) {
		Intent intent = new Intent(BROADCAST_DOWNLOAD_RESULT);
		intent.putExtra(EXTRA_DOWNLOAD_REQUEST, downloadRequest);
		intent.putExtra(EXTRA_BOOK_ID, bookId);
		intent.putExtra(EXTRA_RESULT_SUCCESS, success);
		sendBroadcast(intent);
		// Only success forces the final 100% notification and posts DownloadFinishedEvent. A
		// failure sends the broadcast, ends the book's download and clears its notification.
		if (success) {
			// The 100 skips the one-second throttle. The null action means the final notification
			// has no pause button when its builder is created fresh.
			notifyProgress(null,downloadRequest, bookId, 100);
			EventBus.getDefault().postSticky(new DownloadFinishedEvent(downloadRequest));
		} else {
			// The id is boxed so the list removes it by value; remove(int) would remove by index
			// instead.
			activeBookIds.remove(Integer.valueOf(bookId));
			notifications.remove(downloadRequest.getBookId());
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(downloadRequest.getBookId());
		}
	}

	public final void updateProgress(int progress, DownloadRequest downloadRequest, int bookId) {
		EventBus.getDefault().post(new DownloadProgressEvent(downloadRequest.getBookId(), progress));
		Intent intent = new Intent(BROADCAST_DOWNLOAD_PROGRESS);
		intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress);
		intent.putExtra(EXTRA_DOWNLOAD_REQUEST, downloadRequest);
		sendBroadcast(intent);
		// A new pause action is built on every update, but it is attached only when the book's
		// builder is first created.
		NotificationCompat.Action action = createPauseAction(getString(R.string.pause), downloadRequest);
		notifyProgress(action, downloadRequest, bookId,progress);
	}
	public final synchronized void notifyProgress(NotificationCompat.Action action,DownloadRequest downloadRequest, int bookId, int progress) {
		// Updates below 100 that come within 1000 ms of the last post are dropped. For example,
		// after a post at t=5000, a 40% update at t=5600 is skipped and a 45% update at t=6100 is
		// shown. The timestamp is shared by every book on this instance.
		if(progress!=100) {
			long timeStamp = System.currentTimeMillis();
			if ((timeStamp - lastNotifyTime) < 1000) return;
		}
		lastNotifyTime = System.currentTimeMillis();
		showNotification(action, downloadRequest, bookId, progress);
	}
	public final void showNotification(NotificationCompat.Action action, DownloadRequest request , int bookId, int progress) {
		Log.i(TAG, "showNotification: "+request.getTitle()+"    " + request.getBookId()+"     "+ progress );
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notificationBuilder;
		// The first update for a book builds its notification; tapping it opens
		// NativeStoreActivity with MainActivity beneath it on the back stack.
		if (null == notifications.get(request.getBookId())) {
			Intent resultIntent = new Intent(getApplicationContext(), NativeStoreActivity.class);
			resultIntent.putExtra("book_id", request.getBookId());
			resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addNextIntent(new Intent(this, MainActivity.class));
			stackBuilder.addNextIntent(resultIntent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(request. getBookId(),
					PendingIntent.FLAG_UPDATE_CURRENT);

			// The channel id is the book id, which matches the channel created below on Android O
			// and later.
			notificationBuilder = new NotificationCompat.Builder(this ,String.valueOf(request.getBookId()));
			notificationBuilder.setContentTitle(getString(R.string.app_name));
			notificationBuilder.setSmallIcon(R.drawable.ic_action_av_download);
			notificationBuilder.setContentTitle(request.getTitle());
			notificationBuilder.setContentIntent(resultPendingIntent);
			notificationBuilder.setContentText(getString(request.isInternal() ? R.string.download_progress_sample : R.string.download_progress) + "  " + progress + "%");
			notificationBuilder.setProgress(100, progress, false);
			if (action != null) notificationBuilder.addAction(action);
			notifications.append(request.getBookId(),notificationBuilder);
		}
		else {
			notificationBuilder = notifications.get(request.getBookId());
			if(notificationBuilder!= null){
				notificationBuilder.setProgress(100, progress, false);
				notificationBuilder.setContentText(getString(request.isInternal() ? R.string.download_progress_sample : R.string.download_progress) + "  " + progress + "%");
			}
		}
		// At 100 the builder leaves the cache and the book leaves activeBookIds, so any later
		// update for the book builds a new notification.
		if (progress == 100) {
			notificationBuilder.setContentText(getString(R.string. toast_download_success));
			notificationBuilder.setProgress(0, 0, false);
			notificationBuilder.setSmallIcon(R.drawable.icon_white_flat);
			notifications.remove(request.getBookId());
			if(activeBookIds.contains(request.getBookId())) {
				activeBookIds.remove(new Integer(request.getBookId()));
			}
		}
		// On O and later each book has its own silent, low-importance channel, created on every
		// call; creating an existing channel id again does not add a duplicate.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.deleteNotificationChannel("download");
			NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(request.getBookId()), request.getTitle(), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setDescription("description");
			notificationChannel.enableLights(true);
			notificationChannel.setSound(null, null); // <--- remove sound from your channel
			notificationChannel.setLightColor(Color.RED);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		else {
			// Before O, priority, lights and vibration are set on the builder itself, and the book
			// title is replaced by the app name.
			notificationBuilder.setContentTitle(getString(R.string.app_name));
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
			notificationBuilder.setColor(ContextCompat.getColor(this, R.color.white));
			notificationBuilder.setVibrate(new long[]{100, 250});
			notificationBuilder.setLights(Color.YELLOW, 500, 5000);
			notificationBuilder.setAutoCancel(true);

		}
		// The book id is also the notification id, so cancel(bookId) elsewhere removes this
		// notification.
		notificationManager.notify(request.getBookId(), notificationBuilder.build());


	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Progress listener for download responses
		ProgressListener listener = new ProgressListener() {
			@Override
			public void onProgress(final long bytesRead, final long contentLength, boolean done, DownloadRequest request, int bookId) {
				// Float division, e.g. 2,500,000 of 10,000,000 bytes gives 25. An unknown (-1) or
				// zero contentLength reports 0.
				int progress = contentLength > 0 ? (int) (((float) bytesRead / contentLength) * 100) : 0;
				updateProgress(progress, request, bookId);
			}
		};


		// HTTP client whose responses report download progress
		OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
		httpClientBuilder.addInterceptor(new Interceptor() {
			@Override
			public Response intercept(Interceptor.Chain chain) throws IOException {
				Response originalResponse = chain.proceed(chain.request());
				Response.Builder responseBuilder = originalResponse.newBuilder();
				// Every response body is wrapped so reading it reports progress. chain.request().tag()
				// must be a DownloadRequest or the cast throws.
				responseBuilder.body(new ProgressResponseBody(originalResponse.body(), listener,(DownloadRequest)chain.request().tag()));
				return responseBuilder.build();
			}
		});
	
        // The client is built only once per process. Its interceptor's listener keeps calling
        // updateProgress on the service instance that built it.
        if (httpClient == null) httpClient = httpClientBuilder.build();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context. NOTIFICATION_SERVICE);
		if(notificationManager!=null) {
			// Notifications are cleared whenever the service is destroyed. An IntentService is
			// destroyed once its queue empties, which can happen while an enqueued download is
			// still copying.
			notificationManager. cancel(1);
			notificationManager. cancelAll();
		}
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent != null) {
			if (ACTION_DOWNLOAD.equals(intent.getAction())) {
				// The book is marked active and removed from stoppedBookIds before the call is
				// enqueued, so an earlier stop does not end this new download.
				activeBookIds.add(intent.getIntExtra(EXTRA_BOOK_ID, 0));
				stoppedBookIds.remove(intent.getIntExtra(EXTRA_BOOK_ID, 0));
				final DownloadRequest request = intent.getParcelableExtra(EXTRA_DOWNLOAD_REQUEST);
				final int bookId = intent.getIntExtra(EXTRA_BOOK_ID, -1);
				// enqueue returns at once, so the worker thread is free to take a later stop
				// intent while the bytes are still copying on an OkHttp thread.
				downloadFile(request,bookId);
				running = true;

			}
			else if (ACTION_STOP.equals(intent.getAction())) {
				final int bookId = intent.getIntExtra(EXTRA_BOOK_ID, 0);
				// Marking the book stopped ends its copy loop. Its calls are then cancelled in both lists
				// of the dispatcher.
				if(httpClient != null) {
					stoppedBookIds.add(bookId);
					activeBookIds.remove(Integer.valueOf(bookId));
					cancelCallsForBook(bookId, this.httpClient.dispatcher().queuedCalls());
					cancelCallsForBook(bookId, this.httpClient.dispatcher().runningCalls());
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context. NOTIFICATION_SERVICE);
					if(notificationManager!= null) {
						notificationManager.cancel(bookId);
					}
				}
			}
			else if (ACTION_STOP_DOWNLOAD.equals(intent.getAction())) {
				final int bookId = intent.getIntExtra(EXTRA_BOOK_ID, 0);
				// The notification's pause button lands here and is turned into an ACTION_STOP
				// intent for the same book, which a later pass of the queue handles.
				stopDownloadService(getApplicationContext(), bookId);
			}

		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		// Removing the app's task stops the service; calls already enqueued on the shared client
		// are not cancelled here.
		stopSelf();
	}

	/**
	 * The book is found by fileId. If no book matches, nothing changes and tryUpdateBookRecord
	 * still returns true. Position is reset to 0. Duration becomes Integer.MAX_VALUE when no
	 * AudioInfo can be read.
	 */
	public final void updateBookRecord(DownloadRequest downloadRequest) {

		Database database = Database.getInstance(getApplicationContext());
		
		Book book = database.getBook(downloadRequest.getFileId());
		if (book == null) {
			return;
		}
		
		book.setFilePath(downloadRequest.getFilePath());
		book.setPosition(0);
		AudioInfo audioInfo = AudioFileUtils.readAudioInfo(downloadRequest.getFilePath());
		if (audioInfo != null) {
			book.setDuration(audioInfo.duration);
			book.setTrackCount(audioInfo.trackCount);
		}
		else {
			book.setDuration(Integer.MAX_VALUE);
		}
		// The cover as a local file (the home-screen widget shows it); a book whose cover fails has none.
		File cover = new File(UiUtils.getBooksDirectory(getApplicationContext()), book.getFileId() + ".cover");
		try (Source in = Okio.source(new URL(book.getCoverUrl()).openStream()); BufferedSink out = Okio.buffer(Okio.sink(cover))) {
			out.writeAll(in);
			// coverPath is set only after the whole cover has been written. On an IOException it
			// keeps its old value, and a partly written cover file may remain.
			book.coverPath = cover.getPath();
		}
		catch (IOException ignored) {
		}
		
		database.updateBook(book);
		// The downloaded copy gets its own uuid, which the next sync reports to the server.
		UuidStore.getInstance(getApplicationContext()).addUuid(new BookUuid(UUID.randomUUID().toString(), book.getId()));
	}
	/**
	 * Any exception from updateBookRecord becomes false, which downloadFile sends as a failed
	 * result.
	 */
	public final boolean tryUpdateBookRecord(DownloadRequest downloadRequest) {
		boolean success = true;
		try {
			updateBookRecord(downloadRequest);
		}
		catch (Exception e) {
			success = false;
		}
		return success;
	}


	/**
	 * Wraps a response body so each read of its source reports the running byte total, the
	 * declared length and the request to the listener. Content type and length come from the
	 * wrapped body.
	 */
	public static class ProgressResponseBody extends ResponseBody {

		public final ResponseBody delegate;
		public final ProgressListener listener;
		public final DownloadRequest request;
		public BufferedSource bufferedSource;

		@Override
		public MediaType contentType() {
			return delegate.contentType();
		}

		@Override
		public long contentLength() {
			return delegate.contentLength();
		}

		@Override
		public BufferedSource source() {
			// The wrapped source is built once and cached, so every caller of source() shares one
			// running byte count.
			if (null == bufferedSource) {
				bufferedSource = Okio.buffer(wrapSource(delegate.source()));
			}
			return bufferedSource;
		}

		public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener, DownloadRequest request) {
			this.delegate = responseBody;
			this.listener = listener;
			this.request = request;
		}

		public final Source wrapSource(Source source) {
			return new ForwardingSource(source) {
				// The count is kept per wrapped source and adds up across all of its reads.
				long totalBytesRead = 0L;

				@Override
				public long read(Buffer sink, long byteCount) throws IOException {
					long bytesRead = super.read(sink, byteCount);
					// The final -1 read adds nothing, so the done call carries the full total; for
					// example, 10,000,000 of 10,000,000 bytes reports 100.
					totalBytesRead += bytesRead != -1 ? bytesRead : 0;
					// While cancelRequested is set, bytes still flow through but no progress is
					// reported.
					if (!isCancelRequested()) {
						// The book id comes from the tagged request, not from the intent extra.
						listener.onProgress(totalBytesRead, delegate.contentLength(), bytesRead == -1, request, request.getBookId());
					}
					return bytesRead;
				}
			};
		}
	}

}
