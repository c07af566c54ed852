/*
 * Keeps a SQLite table of favorite series, one row per stored episode of a lowercased series title
 * in one video format. A placeholder row holding only title and format stands for a format with no
 * known release yet. isNewFavoriteRelease compares an incoming release's normalized episode id
 * with the highest stored for that title and format. It then fills the placeholder rows, inserts
 * another row, or overwrites the oldest-dated rows once the series has five distinct episodes.
 * Other methods serve lookups and deletions for the UI, and onUpgrade rebuilds a table lacking the
 * ID column.
 */
package com.pritalix.itasubsnotifier.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pritalix.itasubsnotifier.release.EmptyRelease;
import com.pritalix.itasubsnotifier.release.Release;
import com.pritalix.itasubsnotifier.release.VideoFormat;

import java.util.ArrayList;
import java.util.List;

public class FavoriteOpenHelper extends SQLiteOpenHelper
{
	private static final String DATABASE_NAME = "ITA SUBS NOTIFIER";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database when it is
	 * next opened.
	 */
	private static final int DATABASE_VERSION = 25;

	public static final String FAVORITE_TABLE_NAME = "Favorite";
	public static final String COL_SERIES_NAME = "Series_name";
	/**
	 * The *_INDEX values are cursor positions in the current layout, where ID is position 0;
	 * onUpgrade subtracts one from them to read the older layout that had no ID column.
	 */
	public static final int COL_SERIES_NAME_INDEX = 1;
	public static final String COL_FORMAT = "Format";
	public static final int COL_FORMAT_INDEX = 2;
	public static final String COL_DATE = "Release_Date";
	public static final int COL_DATE_INDEX = 3;
	public static final String COL_EPISODE = "Episode";
	public static final int COL_EPISODE_INDEX = 4;
	public static final String COL_LINK = "Link";
	public static final int COL_LINK_INDEX = 5;
	public static final String COL_PROVIDER = "Provider";
	public static final int COL_PROVIDER_INDEX = 6;
	public static final String COL_IS_SEASON = "Is_Season";
	public static final int COL_IS_SEASON_INDEX = 7;
	public static final String COL_LAST_EPISODE = "Last_episode";
	/**
	 * Once a series has this many distinct stored episodes, a newer episode overwrites old rows
	 * instead of adding one.
	 */
	private static final int MAX_EPISODES_SAVED = 5;
	/**
	 * Column order must match the *_INDEX constants and the seven placeholders of the INSERT in
	 * onUpgrade; the date column holds milliseconds and Is_Season holds 0 or 1.
	 */
	private static final String CREATE_FAVORITE_TABLE_FORMAT = "CREATE TABLE "
			+ FAVORITE_TABLE_NAME
			+ " ( ID INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s REAL, %s TEXT, %s TEXT, %s TEXT, %s INTEGER)";

	private static final String CREATE_FAVORITE_TABLE = String.format(CREATE_FAVORITE_TABLE_FORMAT, COL_SERIES_NAME, COL_FORMAT, COL_DATE,
			COL_EPISODE, COL_LINK, COL_PROVIDER, COL_IS_SEASON);
	private static FavoriteOpenHelper favoriteDB;

	/**
	 * Series names are stored lowercased, so the first argument bound to this clause must already
	 * be lowercase.
	 */
	private static final String FAVORITE_BASIC_WHERE_CLAUSE = COL_SERIES_NAME + "=?" + " AND " + COL_FORMAT + "=?";

	public FavoriteOpenHelper(final Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The first call creates the helper with the given context; later calls return that same
	 * instance and ignore their argument.
	 */
	public static FavoriteOpenHelper getInstance(final Context context)
	{
		if (favoriteDB == null)
		{
			favoriteDB = new FavoriteOpenHelper(context);
		}
		return favoriteDB;
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		db.execSQL(CREATE_FAVORITE_TABLE);
	}

	private List<String> getTableColumns(final SQLiteDatabase db, final String table)
	{
		final Cursor tableInfo = db.rawQuery("PRAGMA table_info(" + table + ");", null);
		tableInfo.moveToFirst();
		List<String> cols;
		cols = new ArrayList<String>();
		for (int i = 0; i < tableInfo.getCount(); i++)
		{
			cols.add(tableInfo.getString(1));
			tableInfo.moveToNext();
		}
		tableInfo.close();
		return cols;
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldV, final int newV)
	{
		final List<String> columns;

		columns = getTableColumns(db, FAVORITE_TABLE_NAME);

		// Migration depends only on whether ID exists, not on oldV or newV; a table that already
		// has ID is left untouched.
		if (!columns.contains("ID"))
		{
			final String oldTableName = "old_fav";
			String provider;
			// Renaming first frees the table name so the new layout can be created under it before
			// the rows are copied across and the old table is dropped.
			db.execSQL("ALTER TABLE " + FAVORITE_TABLE_NAME + " RENAME TO " + oldTableName);
			db.execSQL(CREATE_FAVORITE_TABLE);
			final Cursor completeFav = db.rawQuery("SELECT * FROM " + oldTableName, null);
			completeFav.moveToFirst();
			for (int i = 0; i < completeFav.getCount(); i++)
			{
				// Old tables without the provider column get a NULL provider
				provider = null;
				if (columns.contains(COL_PROVIDER))
					provider = completeFav.getString(COL_PROVIDER_INDEX - 1);
				// Binding NULL to ID lets SQLite assign a fresh key; without a Provider column,
				// Is_Season sits one position earlier, at 5 instead of 6.
				db.execSQL("INSERT INTO " + FAVORITE_TABLE_NAME + " VALUES (NULL, ?, ?, ?, ?, ?, ?, ?)", new Object[] {
						completeFav.getString(COL_SERIES_NAME_INDEX - 1), completeFav.getString(COL_FORMAT_INDEX - 1),
						completeFav.getDouble(COL_DATE_INDEX - 1), completeFav.getString(COL_EPISODE_INDEX - 1),
						completeFav.getString(COL_LINK_INDEX - 1), provider,
						completeFav.getInt(columns.contains(COL_PROVIDER) ? COL_IS_SEASON_INDEX - 1 : COL_IS_SEASON_INDEX - 2) });
				completeFav.moveToNext();
			}
			completeFav.close();
			db.execSQL("DROP TABLE " + oldTableName);
		}
	}

	/**
	 * An EmptyRelease writes only title and format; the other columns stay NULL, and that
	 * placeholder is what later makes isNewFavoriteRelease fill the row in place.
	 */
	public void addSeries(final Release rel, final VideoFormat resolution)
	{
		final ContentValues seriesToAdd;

		seriesToAdd = new ContentValues();
		seriesToAdd.put(COL_FORMAT, resolution.toString());
		if (rel instanceof EmptyRelease)
		{
			seriesToAdd.put(COL_SERIES_NAME, rel.getLowCaseSeriesTitle());
		}
		else
		{
			seriesToAdd.put(COL_SERIES_NAME, rel.getLowCaseSeriesTitle());
			seriesToAdd.put(COL_DATE, rel.getReleaseDateInMillisByFormat(resolution));
			seriesToAdd.put(COL_EPISODE, getWellFormedEpisodeId(rel.getEpisode()));
			seriesToAdd.put(COL_LINK, rel.getLinkForFormat(resolution));
			seriesToAdd.put(COL_PROVIDER, rel.getProvider().getName());
			seriesToAdd.put(COL_IS_SEASON, rel.isSeasonRelease() ? 1 : 0);
		}
		getWritableDatabase().insert(FAVORITE_TABLE_NAME, null, seriesToAdd);
	}

	/**
	 * Returns false when the series is not a favorite in this format or when the release is not
	 * newer than what is stored; every true result has first written the release to the table.
	 */
	public boolean isNewFavoriteRelease(final Release rel, final VideoFormat resolution)
	{
		final String latestEpisode;
		String lastDBEpisode;
		final SQLiteDatabase db;
		final Cursor lastEp;
		if (this.isSeriesFavorite(rel.getSeriesTitle(), resolution))
		{
			db = this.getReadableDatabase();
			// SQLite orders NULL lowest, so DESC puts placeholder rows last and a NULL episode
			// comes back only when every row for this title and format is a placeholder.
			lastEp = db.rawQuery("SELECT " + COL_EPISODE + " FROM " + FAVORITE_TABLE_NAME + " WHERE " + FAVORITE_BASIC_WHERE_CLAUSE + " ORDER BY "
					+ COL_EPISODE + " DESC, " + COL_DATE + " DESC LIMIT 1", new String[] { rel.getLowCaseSeriesTitle(), resolution.toString() });
			lastDBEpisode = null;
			if (lastEp.getCount() != 0)
			{
				lastEp.moveToNext();
				lastDBEpisode = lastEp.getString(0);
			}
			lastEp.close();

			if (lastDBEpisode == null)
			{
				// With removeOld false every row of this title and format is overwritten, which
				// turns the placeholder into a real episode row.
				updateRelease(rel, resolution, false);
				return true;
			}

			latestEpisode = getWellFormedEpisodeId(rel.getEpisode());

			// Plain string comparison, which is why ids are normalized: "2x01" would sort after
			// "10x01", but "02x01" sorts before it.
			if (latestEpisode.compareTo(lastDBEpisode) > 0)
			{

				// The count covers every format of the series, not only this one.
				if (getEpisodesCount(rel.getLowCaseSeriesTitle()) >= MAX_EPISODES_SAVED)
				{
					updateRelease(rel, resolution, true);
					return true;
				}
				else
				{
					addSeries(rel, resolution);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * GROUP BY yields one row per distinct episode value, and all NULL episodes form one group, so
	 * a placeholder counts as one episode.
	 */
	private int getEpisodesCount(final String seriesName)
	{
		final Cursor epNumberCursor;
		final SQLiteDatabase db;

		db = getReadableDatabase();
		epNumberCursor = db.rawQuery("SELECT " + COL_EPISODE + " FROM " + FAVORITE_TABLE_NAME + " WHERE " + COL_SERIES_NAME + "=?" + " GROUP BY "
				+ COL_EPISODE, new String[] { seriesName });
		final int episodesCount = epNumberCursor.getCount();
		epNumberCursor.close();
		return episodesCount;
	}

	/**
	 * For example "1x05" becomes "01x05", while "12x05", "1X05" and an id with no lowercase x are
	 * returned unchanged.
	 */
	private String getWellFormedEpisodeId(final String episodeId)
	{
		final String[] epIdentifiers;

		epIdentifiers = episodeId.split("x");

		//Only append a 0 to 0(00)x0(00) and not to 00(00)xEE 
		if (epIdentifiers.length > 1)
		{
			final String season = epIdentifiers[0];

			if (season.length() == 1)
			{
				return "0" + episodeId;
			}
		}

		return episodeId;
	}

	/**
	 * With removeOld true, only rows whose episode equals that of the earliest-dated row are
	 * overwritten; otherwise every row of the title and format is.
	 */
	private void updateRelease(final Release release, final VideoFormat favResolution, final boolean removeOld)
	{
		final ContentValues cvEpisode = new ContentValues();
		final SQLiteDatabase db;
		final String lowCaseTitle;
		String oldestEpisode;
		cvEpisode.put(COL_EPISODE, getWellFormedEpisodeId(release.getEpisode()));
		cvEpisode.put(COL_DATE, release.getReleaseDateInMillisByFormat(favResolution));
		cvEpisode.put(COL_LINK, release.getLinkForFormat(favResolution));
		cvEpisode.put(COL_IS_SEASON, release.isSeasonRelease() ? 1 : 0);
		cvEpisode.put(COL_FORMAT, favResolution.toString());
		cvEpisode.put(COL_PROVIDER, release.getProvider().getName());

		db = this.getWritableDatabase();
		lowCaseTitle = release.getLowCaseSeriesTitle();
		if (removeOld)
		{
			oldestEpisode = getOldestEpisode(lowCaseTitle, favResolution.toString());
			db.update(FAVORITE_TABLE_NAME, cvEpisode, FAVORITE_BASIC_WHERE_CLAUSE + " AND " + COL_EPISODE + "=?", new String[] { lowCaseTitle,
					favResolution.toString(), oldestEpisode });
		}
		else
			db.update(FAVORITE_TABLE_NAME, cvEpisode, FAVORITE_BASIC_WHERE_CLAUSE, new String[] { lowCaseTitle, favResolution.toString() });
	}

	/**
	 * Sorting by date ascending with limit 1 picks the earliest release, and a NULL date sorts
	 * before any value; at least one matching row must exist or getString fails on the empty
	 * cursor.
	 */
	private String getOldestEpisode(final String seriesTitle, final String format)
	{
		final Cursor oldestEpCurs;
		final SQLiteDatabase db;
		final String oldestEp;

		db = getReadableDatabase();
		oldestEpCurs = db.query(FAVORITE_TABLE_NAME, new String[] { COL_EPISODE }, FAVORITE_BASIC_WHERE_CLAUSE, new String[] { seriesTitle, format },
				null, null, COL_DATE, "1");
		oldestEpCurs.moveToFirst();
		oldestEp = oldestEpCurs.getString(0);
		oldestEpCurs.close();

		return oldestEp;
	}

	/**
	 * The episode is aliased as _id because Android cursor adapters require that column, and
	 * DISTINCT collapses the same episode stored in several formats; the title is matched as
	 * given, and the caller must close the cursor.
	 */
	public Cursor getSavedEpisodes(final String title)
	{
		Cursor series;
		SQLiteDatabase db;

		db = getReadableDatabase();
		series = db.query(true, FAVORITE_TABLE_NAME, new String[] { COL_EPISODE + " AS _id", COL_SERIES_NAME, COL_IS_SEASON }, COL_SERIES_NAME + "=?"
				+ " AND " + COL_EPISODE + " NOT NULL ", new String[] { title }, null, null, COL_EPISODE + " DESC," + COL_DATE + " DESC", null);

		return series;
	}

	/**
	 * The episode is normalized like stored ids, and one row comes back per format saved for that
	 * episode.
	 */
	public Cursor getSavedEpisodeInfo(final String title, final String episode)
	{
		Cursor info;
		SQLiteDatabase db;

		db = getReadableDatabase();
		info = db.query(FAVORITE_TABLE_NAME, new String[] { COL_FORMAT, COL_LINK, COL_PROVIDER }, COL_SERIES_NAME + "=?" + " AND " + COL_EPISODE
				+ "=?", new String[] { title, getWellFormedEpisodeId(episode) }, null, null, null);

		return info;
	}

	/**
	 * Unlike the other overload, name is not lowercased here.
	 */
	public void removeSeries(final String name, final VideoFormat format)
	{
		final SQLiteDatabase db = this.getWritableDatabase();
		db.delete(FAVORITE_TABLE_NAME, FAVORITE_BASIC_WHERE_CLAUSE, new String[] { name, format.toString() });
	}

	public void removeSeries(final String title)
	{
		final SQLiteDatabase db = this.getWritableDatabase();
		db.delete(FAVORITE_TABLE_NAME, COL_SERIES_NAME + "=?", new String[] { title.toLowerCase() });
	}

	/**
	 * True when the series has a row in any format.
	 */
	public boolean isSeriesFavorite(final String seriesName)
	{
		final SQLiteDatabase db;
		final Cursor favResult;
		boolean isFavorite;
		db = this.getReadableDatabase();
		favResult = db.rawQuery("SELECT * FROM " + FAVORITE_TABLE_NAME + " WHERE " + COL_SERIES_NAME + "=?", new String[] { seriesName.toLowerCase() });
		isFavorite = favResult.getCount() != 0;
		favResult.close();
		return isFavorite;
	}

	/**
	 * Titles come back in their stored, lowercased form.
	 */
	public List<String> getSeriesTitles()
	{
		final Cursor seriesTitlesCursor;
		final List<String> seriesTitles;

		seriesTitlesCursor = getReadableDatabase().rawQuery("SELECT DISTINCT " + COL_SERIES_NAME + " FROM " + FAVORITE_TABLE_NAME, null);
		seriesTitles = new ArrayList<String>();

		while (seriesTitlesCursor.moveToNext())
		{
			seriesTitles.add(seriesTitlesCursor.getString(0));
		}
		seriesTitlesCursor.close();

		return seriesTitles;
	}

	public boolean isSeriesFavorite(final String seriesName, final VideoFormat format)
	{
		final SQLiteDatabase db;
		final Cursor favResult;
		final boolean isFavorite;

		db = getReadableDatabase();
		favResult = db.rawQuery("SELECT * FROM " + FAVORITE_TABLE_NAME + " WHERE " + FAVORITE_BASIC_WHERE_CLAUSE, new String[] {
				seriesName.toLowerCase(), format.toString() });
		isFavorite = favResult.getCount() != 0;
		favResult.close();
		return isFavorite;
	}

	/**
	 * Column positions match the *_INDEX constants; the caller must close the cursor.
	 */
	public Cursor getCompleteFavorites()
	{
		return getReadableDatabase().rawQuery("SELECT * FROM " + FAVORITE_TABLE_NAME, null);
	}
}
