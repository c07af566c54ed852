/*
 * Robolectric tests for the release list on the second pager page of ItasubsnotifierActivity.
 * Before each test only ITASA and MYITSUBS are enabled, an RSS body with four ITASA items is given
 * for the ITASA URL, and the activity is opened and runDevice called before the fragment is looked
 * up. The two Westworld items, 720p and standard, share one row with two format images, so four
 * items make three rows. Rows, format images and the favorite checkbox are then driven by clicks,
 * and the results are checked in FavoriteOpenHelper, in toasts or in started intents.
 */
package com.pritalix.itasubsnotifier.releaselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritalix.itasubsnotifier.AppTest;
import com.pritalix.itasubsnotifier.ItasubsnotifierActivity;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.RetrieveReleasesService;
import com.pritalix.itasubsnotifier.backup.BackupActivity;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.release.VideoFormat;
import com.pritalix.itasubsnotifier.settings.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ReleaseListFragmentTest extends AppTest {

	private static final String DATE = "Tue, 15 Dec 2026 21:00:00 GMT";
	private ItasubsnotifierActivity activity;
	private ReleaseListFragment total;

	@Before
	public void fetchItasa() throws Exception {
		setProviders("ITASA", "MYITSUBS");
		sites(SubtitlesProvider.getInstance(SubtitlesProvider.ITASA).getUrl(),
				rss("Westworld 2x05 720p", DATE, "http://itasa/720p", "Westworld 2x05", DATE, "http://itasa/sd",
						"Fargo Stagione 3 Completa 720p", "Mon, 14 Dec 2026 21:00:00 GMT", "http://itasa/fargo",
						"Arrival 720p", "Sun, 13 Dec 2026 21:00:00 GMT", "http://itasa/arrival"));
		activity = open();
		runDevice();
		// The trailing 1 in the tag is the pager position of this page.
		total = (ReleaseListFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
	}

	private View row(int position) {
		return row(total.getListView(), position);
	}

	/**
	 * Format images are children of release_resolutions in display order; for the Westworld row,
	 * index 0 is standard and 1 is 720p.
	 */
	private static ImageView format(View row, int index) {
		return (ImageView) ((ViewGroup) row.findViewById(R.id.release_resolutions)).getChildAt(index);
	}

	@Test
	public void rowsShowEpisodeSeasonFormatsAndLogoAndOpenTheirLink() {
		assertEquals(3, total.getListAdapter().getCount());
		assertEquals("Westworld - 2x05", ((TextView) row(0).findViewById(R.id.release_label_title)).getText());
		// A season release is labelled with "Stagione" and its number, and a release with no
		// episode shows only its title.
		assertEquals("Fargo - Stagione 3", ((TextView) row(1).findViewById(R.id.release_label_title)).getText());
		assertEquals("Arrival", ((TextView) row(2).findViewById(R.id.release_label_title)).getText());
		assertEquals(R.drawable.itasa_logo, shadowOf(((ImageView) row(0).findViewById(R.id.release_image_provider)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.format_standard, shadowOf(format(row(0), 0).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.format_720p, shadowOf(format(row(0), 1).getDrawable()).getCreatedFromResId());

		// Two formats with two links: the row itself opens nothing, each image opens its own link.
		total.getListView().performItemClick(row(0), 0, 0);
		assertNull(ShadowToast.getLatestToast());
		// The 720p image opens its own link, and nothing resolves that link, hence the toast.
		format(row(0), 1).performClick();
		assertEquals(app().getString(R.string.toast_unopenable_intent), ShadowToast.getTextOfLatestToast());

		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://itasa/fargo"));
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, browser());
		// Fargo has one format, so clicking its row opens that link once a browser is registered
		// for it.
		total.getListView().performItemClick(row(1), 1, 0);
		assertEquals(Uri.parse("http://itasa/fargo"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void theFavoriteBoxStoresTheChosenFormatsAndUntickingRemovesTheSeries() {
		CheckBox favorite = (CheckBox) row(0).findViewById(R.id.release_check_favorite);
		// Ticking opens the format dialog, and confirming it unchanged stores both formats of the
		// release.
		favorite.performClick();
		idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Dialog per selezionare il formato preferito");
		((android.app.AlertDialog) dialog.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertTrue(favorites().isSeriesFavorite("Westworld", VideoFormat.HD_720p));
		assertTrue(favorites().isSeriesFavorite("Westworld", VideoFormat.STANDARD));
		// A favorite format's image switches to its _fav drawable.
		assertEquals(R.drawable.format_720p_fav, shadowOf(format(row(0), 1).getDrawable()).getCreatedFromResId());

		// The row is fetched again so the box reflects the stored state; unticking then removes
		// the series with no dialog.
		favorite = (CheckBox) row(0).findViewById(R.id.release_check_favorite);
		assertTrue(favorite.isChecked());
		favorite.performClick();
		assertFalse(favorites().isSeriesFavorite("Westworld"));
	}

	@Test
	public void theMenuRefreshesAndOpensSettingsAndBackups() {
		// Refresh starts the retrieval service, backup and settings start activities, and opening
		// settings leaves this activity finishing.
		total.onOptionsItemSelected(new RoboMenuItem(R.id.menu_release_refresh));
		assertEquals(RetrieveReleasesService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		total.onOptionsItemSelected(new RoboMenuItem(R.id.menu_release_backup));
		assertEquals(BackupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		total.onOptionsItemSelected(new RoboMenuItem(R.id.menu_release_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
