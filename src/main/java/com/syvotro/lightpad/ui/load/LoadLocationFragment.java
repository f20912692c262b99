/*
 * Lets the user move one load into another room of its house. onCreate reads the load's HOUSE and
 * ROOM from `load/<id>` and derives the `house/<houseId>/rooms` URI. RoomAdapter, built in
 * onCreateView, reads that room list once and puts a check mark on the room matching the
 * fragment's roomId field, which holds the current selection. Tapping the checked room closes the
 * screen. Tapping another room moves the check at once, writes ROOM to the load, and then opens
 * the load control screen on success or restores the previous room and shows an error on failure.
 */
package com.syvotro.lightpad.ui.load;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvotro.lightpad.R;
import com.syvotro.lightpad.provider.PlumProvider;
import com.syvotro.lightpad.ui.ErrorDialogHelper;
import com.syvotro.lightpad.ui.Helpers.ResultCallback;
import com.syvotro.lightpad.ui.Helpers.UpdateTask;
import com.syvotro.lightpad.ui.ProgressOverlay;
import com.syvotro.lightpad.ui.UiActivity;

import java.util.ArrayList;

public class LoadLocationFragment extends Fragment {
	private Uri roomsUri = null;
	private Uri loadUri = null;

	private int loadId;
	private int roomId;

	private UiActivity activity;
	private RoomAdapter adapter;
	private ProgressOverlay progress;

	public static LoadLocationFragment newInstance(int loadId) {
		LoadLocationFragment fragment = new LoadLocationFragment();

		Bundle args = new Bundle();
		args.putInt("load-id", loadId);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activity = (UiActivity) getActivity();

		// Without arguments it returns home and does not set up the URIs or options menu.
		if (getArguments() == null) {
			activity.openHome();
		}
		else {
			loadId = getArguments().getInt("load-id");
			loadUri = Uri.withAppendedPath(PlumProvider.CONTENT_URI, "load/"
				+ loadId);
			if (loadUri == null) {
				activity.openHome();
			}
			else {
				Cursor loadCursor = null;
				try {
					// The selection limits the query to this load's row; getInt(0) and getInt(1)
					// follow the projection order HOUSE, ROOM.
					loadCursor = activity.getContentResolver().query(loadUri,
						new String[] { "HOUSE", "ROOM" },
						"_ID = " + loadId, null, null);

					if (loadCursor != null) {
						if (loadCursor.moveToFirst()) {
							int houseId = loadCursor.getInt(0);
							roomId = loadCursor.getInt(1);

							// If no row is found, roomsUri stays null and the adapter shows an
							// empty list.
							roomsUri = Uri.withAppendedPath(
								PlumProvider.CONTENT_URI, "house/" +
								houseId +
								"/rooms");
						}
					}
				}
				finally {
					if (loadCursor != null) {
						loadCursor.close();
					}
				}
				setHasOptionsMenu(true);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		FrameLayout root = (FrameLayout) inflater.inflate(
			R.layout.fragment_recycler_view, container, false);

		progress = new ProgressOverlay(this, root);
		progress.showProgressMessage(R.string.please_wait);

		RecyclerView roomList = (RecyclerView) root.findViewById(R.id.list);

		LinearLayoutManager listManager = new LinearLayoutManager(getContext());
		roomList.setLayoutManager(listManager);

		// The adapter queries the rooms in its constructor, on the calling thread, using the
		// roomsUri set in onCreate.
		adapter = new RoomAdapter();
		roomList.setAdapter(adapter);

		roomList.addItemDecoration(new DividerItemDecoration(roomList
			.getContext(), listManager.getOrientation()));

		return root;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.settings).setVisible(false);
		menu.findItem(R.id.apply).setVisible(false);
		menu.findItem(R.id.edit).setVisible(false);
		menu.findItem(R.id.plus).setVisible(false);

		activity.setTitle(getResources().getString(R.string.light_settings_location));

		activity.setNavigationEnabled(true);
	}

	class RoomAdapter extends RecyclerView.Adapter {

		/**
		 * Pairs of room id and room name, in cursor order.
		 */
		private final ArrayList<android.support.v4.util.Pair<Integer, String>> rooms = new ArrayList<android.support.v4.util.Pair<Integer, String>>();

		RoomAdapter() {
			if (roomsUri != null) {
				Cursor roomsCursor = null;
				try {
					roomsCursor = activity.getContentResolver().query(
						roomsUri, new String[] { "_ID", "room_name" },
						null, null, null);
					if (roomsCursor != null) {
						if (roomsCursor.moveToFirst()) {
							// Uses do/while after moveToFirst so the first row is added before the
							// cursor advances.
							do {
								rooms.add(new android.support.v4.util.Pair<Integer, String>(
									roomsCursor.getInt(0), roomsCursor
									.getString(1)));
							}
							while (roomsCursor.moveToNext());
						}
					}
				}
				finally {
					if (roomsCursor != null) {
						roomsCursor.close();
					}
				}
			}
		}

		public RoomViewHolder createRow(ViewGroup parent, int viewType) {
			View row = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.fragment_settings_generic_list_item, parent, false);

			return new RoomViewHolder(row);
		}

		public void bindRow(final RoomViewHolder row, int index) {
			if (loadUri != null) {
				row.roomId = rooms.get(index).first;

				row.name.setText(rooms.get(index).second);

				// The relative arguments are start, top, end, bottom, so the check icon goes at
				// the end of the current room's row only.
				row.name.setCompoundDrawablesRelativeWithIntrinsicBounds(
					0,
					0,
					row.roomId ==
						roomId ? R.drawable.ic_check :
						0, 0);

				row.row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// The holder's roomId is read at click time, so a recycled holder uses the
						// room it was last bound to.
						if (row.roomId == roomId) {
							activity.popFragment();
						}
						else {
							// Kept so a failed write can restore the check, e.g. current room 3
							// and tap room 7: the check moves to 7 at once and goes back to 3 if
							// the update fails.
							final int previousRoomId = roomId;
							roomId = row.roomId;
							adapter.notifyDataSetChanged();
							progress.showProgress();

							ContentValues values = new ContentValues();
							values.put("ROOM", row.roomId);

							UpdateTask updateTask = new UpdateTask(activity, loadUri,
                                values, new ResultCallback() {
								public void onSuccess() {
									// The callbacks touch views and the adapter, so each one is
									// posted to the UI thread.
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progress.hideProgress();
											activity.showLoadControl(loadId);
										}
									});
								}

								@Override
								public void onFailure(int errorCode) {
									activity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											progress.hideProgress();
											roomId = previousRoomId;
											adapter.notifyDataSetChanged();
											ErrorDialogHelper.showErrorDialog(activity, "Error moving lightpad", "An error occurred moving the lightpad to a different room");
										}
									});
								}
							});
							updateTask.execute();
						}
					}
				});
			}
		}

		@Override
		public int getItemCount() {
			return rooms.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
			bindRow((RoomViewHolder) holder, index);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return createRow(parent, viewType);
		}

		/**
		 * Holds the row view, its label and the id of the room it is bound to, set in bindRow.
		 */
		class RoomViewHolder extends RecyclerView.ViewHolder {
			final View row;
			final TextView name;

			int roomId;

			RoomViewHolder(View view) {
				super(view);

				row = view;
				name = (TextView) view.findViewById(R.id.text);
			}
		}
	}
}
