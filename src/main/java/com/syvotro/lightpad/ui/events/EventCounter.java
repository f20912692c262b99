/*
 * Counts the current house's events whose associd matches a given id, querying the provider once
 * in the constructor and caching the number.
 */
package com.syvotro.lightpad.ui.events;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.UiActivity;

public class EventCounter {
	private final Activity activity;
	private int eventCount = 0;

	public EventCounter(Activity activity, String associatedId) {
		this.activity = activity;
		loadEventCount(associatedId);
	}

	/**
	 * Builds the URI house/<id>/events from the host's house id, so the activity must be a
	 * UiActivity; a null or empty cursor leaves the count at 0, and the finally block closes any
	 * cursor.
	 */
	private void loadEventCount(String associatedId) {
		Cursor cursor = null;
		try {
			int houseId = ((UiActivity)activity).getHouseId();
			Uri eventsUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "house/" + houseId +"/events");
			cursor = activity.getContentResolver().query(eventsUri, null, "associd = ?", new String[]{associatedId}, null);
			if(cursor == null || !cursor.moveToFirst()) {
				return;
			}
			eventCount = cursor.getCount();
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
	}

	public int getEventCount() {
		return eventCount;
	}
}
