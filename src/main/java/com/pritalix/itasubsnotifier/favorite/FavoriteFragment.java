/*
 * Shows the favorite series as an expandable list. Each group is a series from the Favorite table,
 * each child is a saved episode, and each child shows one set of views per saved release format
 * that links to its subtitle page. A CursorLoader runs a grouped SQL query, sorted by latest
 * release date or by name according to a preference, and onLoadFinished swaps the result into the
 * adapter and toggles the empty label. The loader is created in onResume, destroyed in onPause and
 * restarted in onReleaseUpdate. Each child view keeps the array of formats it shows as its tag, so
 * a recycled view can hide stale formats and a tap on a child with one format is forwarded to that
 * format's view.
 */
package com.pritalix.itasubsnotifier.favorite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritalix.itasubsnotifier.ItasubsnotifierActivity;
import com.pritalix.itasubsnotifier.ItasubsnotifierApplication;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.backup.BackupActivity;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.release.VideoFormat;
import com.pritalix.itasubsnotifier.settings.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFragment extends Fragment implements ItasubsnotifierActivity.Updatable, LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Single id shared by initLoader, restartLoader and destroyLoader, so all three act on the
     * same loader.
     */
    private static final int LOADER_ID = 0;

    /**
     * Application object, used as the Context for the adapter, the preferences, the loader and the
     * favorite database.
     */
    private ItasubsnotifierApplication context;

	private FavoriteCursorTreeAdapter mAdapter;

    /**
     * Assigned in onCreateView; onLoadFinished reads it, so a load must not finish before the view
     * exists.
     */
    private TextView emptyDatabaseLabel;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        // The cast requires the hosting activity's application to be an
        // ItasubsnotifierApplication.
        context = (ItasubsnotifierApplication) getActivity().getApplication();
		setHasOptionsMenu(true);
		// Built with no group cursor, so the list stays empty until onLoadFinished supplies one.
		mAdapter = new FavoriteCursorTreeAdapter(context);
	}

	@Override
    public void onPause()
    {
        super.onPause();
        // Destroying the loader calls onLoaderReset, which detaches the cursor, and the next
        // onResume runs a fresh query instead of reusing the old result.
        getLoaderManager().destroyLoader(LOADER_ID);
    }

    @Override
	public void onResume()
    {
		super.onResume();
        // Creates the loader again after the onPause destroy, which triggers onCreateLoader and a
        // new query.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View basicView = inflater.inflate(R.layout.favorite, container, false);

		emptyDatabaseLabel = (TextView) basicView.findViewById(R.id.favorite_empty_label);
		ExpandableListView favoriteExpandableList = (ExpandableListView) basicView.findViewById(R.id.favorite_expandable_list);
		favoriteExpandableList.setAdapter(mAdapter);

        favoriteExpandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                // The tag holds the release formats bound to the child view
                if (v.getTag() != null)
                {
                    VideoFormat[] prefFormats = (VideoFormat[]) v.getTag();
                    // Only a child with exactly one format forwards the tap; with several formats
                    // the user must tap the specific format's view.
                    if (prefFormats.length == 1)
                    {
                        VideoFormat format = prefFormats[0];
                        // Element 0 of getFormatImageView is the release view, whose click
                        // listener, set in bindChildView, opens the subtitle link.
                        ImageView ivFormat = (ImageView)mAdapter.getFormatImageView(v, format)[0];
                        // We have a release format only, invoke the click listener on it
                        ivFormat.performClick();
                    }
                }
                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs.
                return false;
            }
        });

		return basicView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
            case R.id.menu_favorite_refresh:
                // Force the manual refresh
                ((ItasubsnotifierApplication)getActivity().getApplicationContext()).startFetchReleaseService();
                break;

            case R.id.menu_favorite_add:
                Intent addFavIntent = new Intent(getActivity(), AddFavoriteActivity.class);
                startActivity(addFavIntent);
                break;

            case R.id.menu_favorite_settings:
                Intent settingIntent = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(settingIntent);
                // The current activity is finished after launching settings, so it is not left on
                // the back stack behind the settings screen.
                getActivity().finish();
                break;

            case R.id.menu_favorite_backup:
                Intent backupIntent = new Intent(getActivity(), BackupActivity.class);
                getActivity().startActivity(backupIntent);
                break;
		}
		// Reports every item as handled, including ids not matched by the switch.
		return true;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first keeps entries already in the menu from appearing next to this fragment's
        // items.
        menu.clear();
        inflater.inflate(R.menu.favorite_menu, menu);
    }

    @Override
    public void onReleaseUpdate()
    {
        // restartLoader drops the previous result and reruns the query; invalidateOptionsMenu
        // makes the activity rebuild its menu.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Groups come from the loader's cursor, whose _id column is the series name; children come
     * from getChildrenCursor, one cursor per series.
     */
    private class FavoriteCursorTreeAdapter extends CursorTreeAdapter
	{
		public FavoriteCursorTreeAdapter(Context context)
		{
			super(null, context);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded)
		{
			TextView textName = (TextView) view.findViewById(R.id.favorite_series_title_episode);
			// Column 0 is the series name, aliased as _id in the loader query.
			final String title = cursor.getString(0);

			textName.setText(getWellFormattedTitle(title));

			ImageView removeFavoriteView = (ImageView) view.findViewById(R.id.favorite_remove);

			// The listener captures the raw title, not the formatted one, because removeSeries
			// must match the name stored in the database.
			removeFavoriteView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					FavoriteOpenHelper favoriteDB = FavoriteFragment.this.context.getFavoriteDatabase();
					favoriteDB.removeSeries(title);
					((ItasubsnotifierActivity)getActivity()).refreshEveryPage();
				}
			});
		}

		/**
		 * Capitalises the first letter of each space-separated word and leaves the rest unchanged;
		 * for example "the  office" splits into "the", "", "office" and becomes "The  Office".
		 */
		private String getWellFormattedTitle(String title)
		{
			String[] words = title.split(" ");
			StringBuilder wellFormatTitle = new StringBuilder();
			for(int i = 0 ; i < words.length; i++)
			{
				// Consecutive spaces produce empty words
				if (!words[i].isEmpty())
					wellFormatTitle.append(words[i].substring(0, 1).toUpperCase() + words[i].substring(1));
				// A space is appended between every pair of pieces, empty ones included, so runs
				// of spaces in the original title are kept.
				if (i+1 < words.length)
					wellFormatTitle.append(" ");
			}
			return wellFormatTitle.toString();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild)
		{
			// Requires the cursor from getSavedEpisodes to contain the COL_SERIES_NAME column.
			String seriesTitle = cursor.getString(cursor.getColumnIndex(FavoriteOpenHelper.COL_SERIES_NAME));

			TextView episodeText = (TextView) view.findViewById(R.id.favorite_episode_id);
			// Column 0 holds the episode id; an empty value skips the season prefix below.
			String episode = cursor.getString(0);
            String episodeId = episode;
            // When the row is flagged as a season, episode "3" is shown as "Stg 3"; the unprefixed
            // value is still used for the database lookup.
            if (! episode.isEmpty() && cursor.getInt(cursor.getColumnIndex(FavoriteOpenHelper.COL_IS_SEASON)) == 1)
            {
                episodeId = "Stg " + episode;
            }
			episodeText.setText(getFriendlyEpisodeId(episodeId));

			FavoriteOpenHelper favoriteDB = FavoriteOpenHelper.getInstance(context);
			// One row per saved format of this episode, with its format, link and provider
			// columns.
			Cursor savedEpFormats = favoriteDB.getSavedEpisodeInfo(seriesTitle, episode);
			savedEpFormats.moveToFirst();

			// One slot per row; VideoFormat.valueOf throws IllegalArgumentException if a stored
			// format is not an enum constant name.
			VideoFormat[] relFormats = new VideoFormat[savedEpFormats.getCount()];
			for (int i=0; i < savedEpFormats.getCount(); i++)
			{
				String format = savedEpFormats.getString(savedEpFormats.getColumnIndex(FavoriteOpenHelper.COL_FORMAT));

				VideoFormat vFormat = VideoFormat.valueOf(format);

				relFormats[i] = vFormat;

				View[] resViews = getFormatImageView(view, vFormat);

				// All three views are made visible first, so a recycled view gets back a provider
				// icon or separator hidden by an earlier binding.
				setViewsVisibility(resViews, View.VISIBLE);

				final String subtitleUrl = savedEpFormats.getString(savedEpFormats.getColumnIndex(FavoriteOpenHelper.COL_LINK));
				// The release view and the provider icon share this listener, so tapping either
				// opens the same subtitle link.
				View.OnClickListener relClickedListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent browseIntent = new Intent(Intent.ACTION_VIEW);
						browseIntent.setData(Uri.parse(subtitleUrl));
						// resolveActivity returns null when no installed app can handle the link,
						// and a toast is shown instead of calling startActivity.
						if (browseIntent.resolveActivity(getActivity().getPackageManager()) != null)
							startActivity(browseIntent);
						else
							Toast.makeText(getActivity(), R.string.toast_unopenable_intent, Toast.LENGTH_LONG).show();
					}
				};
				// If there is the release text, set click listener on it
				resViews[0].setOnClickListener(relClickedListener);

				// Set the icon for the subtitles provider
				ImageView providerImage = (ImageView)resViews[1];
				providerImage.setOnClickListener(relClickedListener);
				String provider = savedEpFormats.getString(savedEpFormats.getColumnIndex(FavoriteOpenHelper.COL_PROVIDER));
				// The provider icon is hidden when the stored provider is null or not a known
				// SubtitlesProvider value.
				if (provider != null && SubtitlesProvider.hasValue(provider))
				{
					SubtitlesProvider subProv = SubtitlesProvider.valueOf(provider);
					providerImage.setImageResource(subProv.getLogoDrawable());
				}
				else
				{
					providerImage.setVisibility(View.GONE);
				}

				// "Last" means last in cursor order; each earlier format's separator stays visible
				// from the visibility step above.
				if (i+1 == savedEpFormats.getCount())
				{
					// Hide the last separator view
					resViews[2].setVisibility(View.GONE);
				}
				savedEpFormats.moveToNext();
			}
			savedEpFormats.close();

			// A non-null tag means this view was bound before and holds the formats from that
			// binding.
			if (view.getTag() != null)
			{
				VideoFormat[] oldViewFormats = (VideoFormat[]) view.getTag();
				// if the item was already binded earlier
				// Let's check if the binded features are coherent with the current release version
				List<VideoFormat> mismatchedFormats = new ArrayList<VideoFormat>();
				// For old formats [HD_720p, WEB_DL] and new formats [WEB_DL], the inner loop runs
				// to the end for HD_720p, so only HD_720p is added and hidden.
				for(int i = 0; i < oldViewFormats.length; i++)
				{
					int j = 0;
					for(j = 0; j < relFormats.length; j++)
					{
						if (oldViewFormats[i] == relFormats[j])
							break;
					}
					if (j == relFormats.length)
						mismatchedFormats.add(oldViewFormats[i]);
				}
				// Hide the views of the formats that are no longer in the release
				for(VideoFormat uselessFormat : mismatchedFormats)
				{
					View[] resViews = getFormatImageView(view, uselessFormat);
					setViewsVisibility(resViews, View.GONE);
				}
			}

			// The tag is read at the next bind of this view and by onChildClick.
			view.setTag(relFormats);
		}

        private void setViewsVisibility(View[] views, int visibility)
        {
            for (View view : views)
                view.setVisibility(visibility);
        }

		/**
		 * Returns the views as [release view, provider icon, separator], the order that
		 * bindChildView and onChildClick index into.
		 */
		private View[] getFormatImageView(View view, VideoFormat vFormat)
		{
			View[] resViews = new View[3];
			switch (vFormat)
			{
                case BDRIP:
                    resViews[0] = view.findViewById(R.id.release_res_bdrip);
                    resViews[1] = view.findViewById(R.id.release_res_bdrip_provider);
                    resViews[2] = view.findViewById(R.id.separator_bdrip);
                    break;
                case BLURAY:
                    resViews[0] = view.findViewById(R.id.release_res_bd);
                    resViews[1] = view.findViewById(R.id.release_res_bd_provider);
                    resViews[2] = view.findViewById(R.id.separator_bd);
                    break;
                case DVDRIP:
                    resViews[0] = view.findViewById(R.id.release_res_dvdrip);
                    resViews[1] = view.findViewById(R.id.release_res_dvdrip_provider);
                    resViews[2] = view.findViewById(R.id.separator_dvdrip);
                    break;
                case HD_1080i:
                    resViews[0] = view.findViewById(R.id.release_res_1080i);
                    resViews[1] = view.findViewById(R.id.release_res_1080i_provider);
                    resViews[2] = view.findViewById(R.id.separator_1080i);
                    break;
                case HD_1080p:
                    resViews[0] = view.findViewById(R.id.release_res_1080p);
                    resViews[1] = view.findViewById(R.id.release_res_1080p_provider);
                    resViews[2] = view.findViewById(R.id.separator_1080p);
                    break;
                case HD_720p:
                    resViews[0] = view.findViewById(R.id.release_res_720p);
                    resViews[1] = view.findViewById(R.id.release_res_720p_provider);
                    resViews[2] = view.findViewById(R.id.separator_720p);
                    break;
                case WEB_DL:
                    resViews[0] = view.findViewById(R.id.release_res_webdl);
                    resViews[1] = view.findViewById(R.id.release_res_webdl_provider);
                    resViews[2] = view.findViewById(R.id.separator_webdl);
                    break;
                case STANDARD:
                    resViews[0] = view.findViewById(R.id.release_res_standard);
                    resViews[1] = view.findViewById(R.id.release_res_standard_provider);
                    resViews[2] = view.findViewById(R.id.separator_standard);
                    break;
                case WEBRIP:
                    resViews[0] = view.findViewById(R.id.release_res_webrip);
                    resViews[1] = view.findViewById(R.id.release_res_webrip_provider);
                    resViews[2] = view.findViewById(R.id.separator_webrip);
                    break;
                case NETFLIX:
                    resViews[0] = view.findViewById(R.id.release_res_netflix);
                    resViews[1] = view.findViewById(R.id.release_res_netflix_provider);
                    resViews[2] = view.findViewById(R.id.separator_netflix);
                    break;
			}
			return resViews;
		}

		/**
		 * Strips a single leading zero, so "01x05" becomes "1x05"; "Stg ..." values do not start
		 * with "0" and pass through unchanged.
		 */
		private String getFriendlyEpisodeId(String episodeId)
		{
			// The episodeId could have the form '01x01'
			if (episodeId.contains("x") && episodeId.startsWith("0"))
				return episodeId.substring(1);
			else
				return episodeId;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent)
		{
			// Retrieve group layout
			return LayoutInflater.from(context).inflate(R.layout.favorite_group_item, null);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent)
		{
			// Retrieve child layout
			View childView = LayoutInflater.from(context).inflate(R.layout.favorite_child_item, null);
			return childView;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor)
		{
			// Column 0 of the group cursor is the series name used to fetch that series' saved
			// episodes.
			String seriesName = groupCursor.getString(0);
			return context.getFavoriteDatabase().getSavedEpisodes(seriesName);
		}
	}

    /**
     * Also returns true when no preference is stored, because the date value is passed as the
     * fallback.
     */
    private boolean isSortingPreferenceByDate()
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String sortByDateValue = getString(R.string.setting_sort_favorites_default_value);

        String sortSetting = settings.getString(getString(R.string.setting_preference_key_favorites_sorting), sortByDateValue);
        return sortSetting.equals(sortByDateValue);
    }

    @Override
    public Loader<Cursor> onCreateLoader( int id, Bundle args)
    {
        // CursorTreeAdapter needs an _id column, so the series name is aliased to _id and serves
        // as the group key.
        StringBuffer rawQuery = new StringBuffer("SELECT Series_name AS _id,  MAX(Release_Date)  FROM Favorite GROUP BY Series_name ORDER BY ");

        // The preference is read only when the loader is created, so a changed setting applies at
        // the next onResume or restart.
        if (isSortingPreferenceByDate())
            rawQuery.append("Release_Date DESC");
        else
            rawQuery.append("_id");

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(context)
        {
            @Override
            public Cursor loadInBackground()
            {
                // loadInBackground runs off the main thread, so the query does not block the UI.
                SQLiteDatabase db = FavoriteOpenHelper.getInstance(context).getReadableDatabase();
                return db.rawQuery(rawQuery.toString(), null);
            }
        };
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor)
    {
        // The count is of groups, that is distinct series, not of episodes.
        if (cursor.getCount() > 0)
        {
            // Database contains favorites series, we have to hide the 'You have no favorite series in the database' TextView
            emptyDatabaseLabel.setVisibility(View.GONE);
        }
        else
        {
            emptyDatabaseLabel.setVisibility(View.VISIBLE);
        }
        mAdapter.setGroupCursor(null);
        // Swap the new cursor in.
        mAdapter.setGroupCursor(cursor);
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader)
    {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.setGroupCursor(null);
    }
}
