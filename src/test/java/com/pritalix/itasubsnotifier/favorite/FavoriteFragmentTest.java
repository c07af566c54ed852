/*
 * Robolectric tests for the favorites tab of ItasubsnotifierActivity. Favorites are stored through
 * FavoriteOpenHelper before open, and then the tab's expandable list is read. The list fills after
 * the activity starts, so each test first calls loaded, which waits until the adapter reports the
 * expected group count. store saves ImportRelease entries for SUBSPEDIA dated in whole days after
 * the epoch, so a higher day means a newer release.
 */
package com.pritalix.itasubsnotifier.favorite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pritalix.itasubsnotifier.AppTest;
import com.pritalix.itasubsnotifier.ItasubsnotifierActivity;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.RetrieveReleasesService;
import com.pritalix.itasubsnotifier.backup.BackupActivity;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.release.EmptyRelease;
import com.pritalix.itasubsnotifier.release.ImportRelease;
import com.pritalix.itasubsnotifier.release.VideoFormat;
import com.pritalix.itasubsnotifier.settings.SettingsActivity;

import java.util.Date;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class FavoriteFragmentTest extends AppTest {

	private ItasubsnotifierActivity activity;

	private FavoriteFragment tab() {
		// This is the tag form that a support FragmentPagerAdapter gives its pages; position 0 is
		// taken to be the favorites tab.
		return (FavoriteFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
	}

	private ExpandableListView list() {
		return (ExpandableListView) tab().getView().findViewById(R.id.favorite_expandable_list);
	}

	private ExpandableListAdapter loaded(int groups) throws InterruptedException {
		idleUntil(() -> list().getExpandableListAdapter().getGroupCount() == groups);
		return list().getExpandableListAdapter();
	}

	private String groupTitle(int group) {
		// The group view is built fresh from the adapter, so it reflects the current sort order.
		View view = list().getExpandableListAdapter().getGroupView(group, false, null, list());
		return ((TextView) view.findViewById(R.id.favorite_series_title_episode)).getText().toString();
	}

	private static void store(String series, String episode, boolean season, int day, VideoFormat format, String link) {
		// day * 86400000L turns days into milliseconds, so day 3 gives 259200000. The long literal
		// keeps the product from overflowing int for large day values.
		favorites().addSeries(new ImportRelease(series, episode, SubtitlesProvider.getInstance(SubtitlesProvider.SUBSPEDIA), new Date(day * 86400000L),
				link, season, format), format);
	}

	@Test
	public void listsTitleCasedSeriesWithTheirEpisodesFormatsAndLogos() throws Exception {
		// Two formats of 7x10 and a season 6 release of the same series form one group. The stored
		// name is lower case but is shown in title case.
		store("the walking dead", "7x10", false, 3, VideoFormat.HD_720p, "http://twd/720p");
		store("the walking dead", "7x10", false, 3, VideoFormat.STANDARD, "http://twd/sd");
		store("the walking dead", "6", true, 2, VideoFormat.STANDARD, "http://twd/s6");
		activity = open();
		ExpandableListAdapter adapter = loaded(1);
		assertEquals(View.GONE, tab().getView().findViewById(R.id.favorite_empty_label).getVisibility());
		assertEquals("The Walking Dead", groupTitle(0));

		list().expandGroup(0);
		// Child 0 is the season release and child 1 is the 7x10 episode, as the labels checked
		// below show.
		View season = adapter.getChildView(0, 0, false, null, list());
		View episode = adapter.getChildView(0, 1, true, null, list());
		assertEquals("7x10", ((TextView) episode.findViewById(R.id.favorite_episode_id)).getText());
		// A season release is labelled "Stg" plus its number, and its row shows only the formats
		// it has, so its 720p icon is gone.
		assertEquals("Stg 6", ((TextView) season.findViewById(R.id.favorite_episode_id)).getText());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.release_res_720p).getVisibility());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.release_res_standard).getVisibility());
		assertEquals(View.GONE, season.findViewById(R.id.release_res_720p).getVisibility());
		assertEquals(R.drawable.subspedia_logo,
				shadowOf(((ImageView) episode.findViewById(R.id.release_res_720p_provider)).getDrawable()).getCreatedFromResId());

		// Nothing resolves the 720p link yet, so the click shows the unopenable toast instead of
		// starting an activity.
		episode.findViewById(R.id.release_res_720p).performClick();
		assertEquals(app().getString(R.string.toast_unopenable_intent), ShadowToast.getTextOfLatestToast());
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://twd/s6")),
				browser());
		// Clicking the season row itself opens its single link once a browser is registered for
		// that URL.
		list().performItemClick(season, 1, 0);
		assertEquals(Uri.parse("http://twd/s6"), shadowOf(activity).getNextStartedActivity().getData());
	}

	@Test
	public void removingTheLastSeriesShowsTheEmptyLabel() throws Exception {
		favorites().addSeries(new EmptyRelease("Lost"), VideoFormat.STANDARD);
		activity = open();
		loaded(1);
		// The remove button sits on the group view, and loaded(0) then waits for the emptied list.
		list().getExpandableListAdapter().getGroupView(0, false, null, list()).findViewById(R.id.favorite_remove).performClick();

		loaded(0);
		assertTrue(favorites().getSeriesTitles().isEmpty());
		assertEquals(View.VISIBLE, tab().getView().findViewById(R.id.favorite_empty_label).getVisibility());
	}

	@Test
	public void seriesAreSortedByNewestReleaseOrByName() throws Exception {
		store("alpha", "1x01", false, 1, VideoFormat.STANDARD, "http://a");
		store("zeta", "1x01", false, 2, VideoFormat.STANDARD, "http://z");
		activity = open();
		loaded(2);
		// With no sorting preference stored, Zeta comes first because it has the later release
		// day.
		assertEquals("Zeta", groupTitle(0));

		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString(app().getString(R.string.setting_preference_key_favorites_sorting), "name").commit();
		// The preference is committed before onReleaseUpdate so that the reload reads the "name"
		// sorting.
		tab().onReleaseUpdate();
		idleUntil(() -> groupTitle(0).equals("Alpha"));
		assertEquals("Alpha", groupTitle(0));
	}

	@Test
	public void theMenuRefreshesAndOpensAddSettingsAndBackups() {
		activity = open();
		// Refresh starts RetrieveReleasesService, add, backup and settings each start an activity,
		// and opening settings leaves this activity finishing.
		tab().onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite_refresh));
		assertEquals(RetrieveReleasesService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		tab().onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite_add));
		assertEquals(AddFavoriteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		tab().onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite_backup));
		assertEquals(BackupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		tab().onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite_settings));
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
