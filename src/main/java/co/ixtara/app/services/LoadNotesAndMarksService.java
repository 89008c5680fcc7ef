/*
 * Replaces the stored marks with the server's marks. When a user is logged in, it fetches marks
 * with getMarks(0); only if the response holds at least one result does it delete every stored
 * mark and insert each fetched one. A null or empty response leaves the local marks untouched. The
 * work runs on the IntentService worker thread after start queues the intent.
 */
package co.ixtara.app.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import co.ixtara.app.ApiClient;
import co.ixtara.app.ApiResponse;
import co.ixtara.app.AppSession;
import co.ixtara.app.Database;
import co.ixtara.app.server.data.Result;
import co.ixtara.app.server.data.books.ResultMark;

import java.util.LinkedList;
import java.util.List;

public class LoadNotesAndMarksService extends IntentService {

	private static final String ACTION_LOAD_NOTES = "co.ixtara.app.services.action.LOAD_NOTES";
	

	public LoadNotesAndMarksService() {
		super("LoadNotesAndMarksService");
	}

	public static void start(Context context) {
		final Intent intent = new Intent(context, LoadNotesAndMarksService.class);
		intent.setAction(ACTION_LOAD_NOTES);
		context.startService(intent);
	}


	public final void loadNotesAndMarks() {
		
		if(AppSession.getInstance(this).getLoginUser() == null) {
			return;
		}
		
		ApiResponse apiResponse = ApiClient.getInstance(getApplicationContext()).getMarks(0);
		
		List<ResultMark> resultMarks = new LinkedList<ResultMark>();
		if (apiResponse == null) {
			return;
		}
		
		if (apiResponse.getResults().size() == 0) {
			return;
		}

		for (Result result : apiResponse.getResults()) {
			// Each result is cast to ResultMark. A result of any other type throws
			// ClassCastException here, before anything has been deleted.
			resultMarks.add((ResultMark) result);
		}
		
		Database database = Database.getInstance(getApplicationContext());
		// Deletion happens only after the whole list is built, so a response that reaches this
		// line always brings at least one mark to insert.
		database.deleteAllMarks();
		for (ResultMark resultMark : resultMarks) {
			database.insertMark(resultMark.bookfileId, resultMark.fromOffset, resultMark.toOffset, resultMark.type, resultMark.displayText, resultMark.markColor);
		}

	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_NOTES.equals(action)) {
				loadNotesAndMarks();
			}
		}
	}

}
