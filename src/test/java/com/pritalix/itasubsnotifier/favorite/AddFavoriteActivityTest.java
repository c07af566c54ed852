/*
 * Robolectric tests for AddFavoriteActivity, which merges downloaded series names with the stored
 * favorites into one list. The helper open stores the favorites, builds the activity and waits
 * until the title list fragment has an adapter, and the other helpers read that adapter through
 * titles and shown. filter types into the search field and waits until the list is either empty or
 * led by a matching entry, so assertions never see a stale list. choose720p works only after a
 * checkbox or button click has opened the format dialog.
 */
package com.pritalix.itasubsnotifier.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.pritalix.itasubsnotifier.AppTest;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.release.EmptyRelease;
import com.pritalix.itasubsnotifier.release.VideoFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AddFavoriteActivityTest extends AppTest {

	private static final String SERIES_LIST_URL = "https://api.italiansubs.net/api/rest/shows?apikey=YOUR_API_KEY";
	private ActivityController<AddFavoriteActivity> controller;
	private AddFavoriteActivity activity;

	private ListFragment titles() {
		return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.complete_title_list_fragment);
	}

	private List<String> shown() {
		List<String> shown = new ArrayList<String>();
		ListAdapter adapter = titles().getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			shown.add((String) adapter.getItem(i));
		return shown;
	}

	/**
	 * Favorites are stored before setup so that the list built at creation can include them, as
	 * the entry "lost" in the first test shows.
	 */
	private void open(String... stored) throws InterruptedException {
		for (String series : stored)
			favorites().addSeries(new EmptyRelease(series), VideoFormat.STANDARD);
		controller = Robolectric.buildActivity(AddFavoriteActivity.class).setup();
		activity = controller.get();
		idleUntil(() -> titles().getListAdapter() != null);
	}

	private void filter(String text) throws InterruptedException {
		((EditText) activity.findViewById(R.id.add_favorite_edit_series)).setText(text);
		// Both sides ignore case, and the empty-list case lets a filter with no match, such as
		// "Nuova Serie", stop waiting.
		idleUntil(() -> titles().getListAdapter().getCount() == 0 || shown().get(0).toLowerCase().contains(text.toLowerCase()));
	}

	/**
	 * Ticks the 720p format in the open format dialog and confirms it.
	 */
	private void choose720p() {
		idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag(SelectFavoriteFormatDialog.DIALOG_TAG)).getDialog();
		// The clicked row index is the format's ordinal, so this relies on the dialog listing
		// formats in VideoFormat order.
		dialog.getListView().performItemClick(null, VideoFormat.HD_720p.ordinal(), 0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void mergesTheDownloadedSeriesWithTheFavoritesAndAddsOrRemovesThem() throws Exception {
		// The XML has four shows, and the one with an empty name is absent from the expected list.
		sites(SERIES_LIST_URL, "<root><shows><show><name>Westworld</name></show><show><name>doctor who</name></show>"
				+ "<show><name>Fargo</name></show><show><name></name></show></shows></root>");
		open("westworld", "lost");
		// The stored "westworld" and the downloaded "Westworld" merge into one entry that keeps
		// the downloaded casing. The order ignores case: a case-sensitive sort would put "Fargo"
		// before "doctor who".
		assertEquals(Arrays.asList("doctor who", "Fargo", "lost", "Westworld"), shown());

		filter("FAR");
		assertEquals(Arrays.asList("Fargo"), shown());
		CheckBox box = (CheckBox) titles().getListAdapter().getView(0, null, titles().getListView()).findViewById(R.id.series_item_favorite);
		assertFalse(box.isChecked());
		box.performClick();
		choose720p();
		assertTrue(favorites().isSeriesFavorite("fargo", VideoFormat.HD_720p));

		// getView builds a new row, so this box reflects the stored state rather than the view
		// clicked earlier.
		box = (CheckBox) titles().getListAdapter().getView(0, null, titles().getListView()).findViewById(R.id.series_item_favorite);
		assertTrue(box.isChecked());
		// Unticking removes the series with no dialog step.
		box.performClick();
		assertFalse(favorites().isSeriesFavorite("fargo"));
	}

	@Test
	public void withNothingMatchingTheTypedTitleIsAddedByHand() throws Exception {
		open("lost");
		assertEquals(Arrays.asList("lost"), shown());

		filter("Nuova Serie");
		// With no match, the hand-entry layout is shown, and its button opens the same format
		// dialog.
		View addTyped = activity.findViewById(R.id.no_result_filtered_layout);
		assertEquals(View.VISIBLE, addTyped.getVisibility());
		addTyped.findViewById(R.id.add_entered_series).performClick();
		choose720p();
		// The filter text is still set, so the rebuilt list shows only the typed title, not
		// "lost", and keeps the typed casing.
		idleUntil(() -> titles().getListAdapter().getCount() == 1);

		assertTrue(favorites().isSeriesFavorite("nuova serie", VideoFormat.HD_720p));
		assertEquals(Arrays.asList("Nuova Serie"), shown());
	}

	@Test
	public void aFormatDialogLeftOpenIsClosedWhenTheScreenIsRecreated() throws Exception {
		open("lost");
		filter("Nuova Serie");
		activity.findViewById(R.id.add_entered_series).performClick();
		idle();
		// recreate destroys and rebuilds the activity, and the open dialog fragment is expected
		// not to be restored with it.
		activity = controller.recreate().get();
		idle();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag(SelectFavoriteFormatDialog.DIALOG_TAG));
	}
}
