/*
 * Pushes local changes to the server in three passes on the IntentService worker thread. It sends
 * each unsynced book's last location and read percent, then each stored mark (deleted marks are
 * deleted remotely, the rest are saved), then the pending book uuids. The book and mark passes
 * first copy their cursor rows into a list and close the cursor before making network calls. A
 * book or mark changes locally only when the server answers with status code 0, so failed items
 * are sent again on a later sync.
 */
package co.ixtara.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import co.ixtara.app.ApiClient;
import co.ixtara.app.ApiResponse;
import co.ixtara.app.Book;
import co.ixtara.app.BookRecordCursor;
import co.ixtara.app.BookUuid;
import co.ixtara.app.Database;
import co.ixtara.app.MarkRecord;
import co.ixtara.app.MarkRecordCursor;
import co.ixtara.app.UuidStore;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.books.ResultUuid;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public class SyncService extends IntentService {

	private static final String ACTION_SYNC = "co.ixtara.app.services.action.SYNC";
	
	public SyncService() {
		super("SyncService");
	}
	
	public static void start(Context context) {
		final Intent intent = new Intent(context, SyncService.class);
		intent.setAction(ACTION_SYNC);
		context.startService(intent);
	}


	public final void syncAll() {
		
		Database database = Database.getInstance(getApplicationContext());
		ApiClient restClient = ApiClient.getInstance(getApplicationContext());
		ApiResponse apiResponse;
		
		List<Book> books = new LinkedList<Book>();
		BookRecordCursor cursorBooks = database.queryBooks(null);
		if (cursorBooks != null) {
			if (cursorBooks.moveToFirst()) {
				do {
					books.add(cursorBooks.getBook());
				} while (cursorBooks.moveToNext());
			}
			cursorBooks.close();
		}
		
		for (Book book : books) {
			// Books already flagged synced are skipped, so only changed progress is sent.
			if (book.isSynced()) {
				continue;
			}
			// Books are sent by file id. Only status code 0 marks a book synced; any other
			// outcome leaves it for the next run.
			apiResponse = restClient.syncBookProgress(book.getFileId(), book.getLastLocation(), book.getReadPercent());
			if (apiResponse != null && apiResponse.getStatus().getCode() == 0) {
				book.setSynced(true);
				database.updateBook(book);
			}
		}
	
		List<MarkRecord> marks = new LinkedList<MarkRecord>();
		// Cursor rows are read into a list and the cursor is closed before any network calls are
		// made.
		MarkRecordCursor cursorMarkRecords = database.getMarks();
		if (cursorMarkRecords != null) {
			if (cursorMarkRecords.moveToFirst()) {
				do {
					marks.add(cursorMarkRecords.getMark());
				} while (cursorMarkRecords.moveToNext());
			}
			cursorMarkRecords.close();
		}
		
		for (MarkRecord mark : marks) {
			if (mark.isDeleted()) {
				apiResponse = restClient.deleteMark(mark);
			}
			else {
				apiResponse = restClient.saveMark(mark);
			}
			
			if (apiResponse != null && apiResponse.getStatus().getCode() == 0) {
				// A mark deleted on the server is removed locally; a saved mark is flagged synced
				// and kept.
				if (mark.isDeleted()) {
					database.deleteMark(mark);
				}
				else {
					mark.setSynced(true);
					database.updateMark(mark);
				}
			}
		}
		
		// Sync Uuids
		try {
			UuidStore uuidStore = UuidStore.getInstance(getApplicationContext());
			BookUuid[] bookUuids = uuidStore.getUuids();
			// With no pending uuids, no uuid request is made.
			if (bookUuids.length == 0) {
				return;
			}
			
			apiResponse = ApiClient.getInstance(getApplicationContext()).syncUuids(bookUuids);
			if (apiResponse == null || apiResponse.getResults().size() == 0) {
				return;
			}
		
			// Only the uuids the server returns are removed from the store; any others stay and
			// are sent again on the next sync.
			for (Result result : apiResponse.getResults()) {
				ResultUuid resultUuid = (ResultUuid) result;
				uuidStore.removeUuid(resultUuid.uuid);
			}
		}
		catch (JSONException e) {
		}

	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_SYNC.equals(action)) {
				syncAll();
			}
		}
	}

}
