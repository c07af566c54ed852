/*
 * Main screen of the app: a swipeable tab pager with a favorites tab, an overall tab when several
 * providers are preferred, and one tab per preferred provider. onCreate registers a Messenger on
 * the application so that messages from elsewhere can refresh the tabs of one provider, and
 * optionally the favorites tab, on this activity's thread. On a fresh start it warns when offline;
 * on any creation it clears notification history when launched with the removal extra, loads a
 * banner ad, shows the changelog once for a single version and starts an automatic backup when one
 * is due.
 */
package com.pritalix.itasubsnotifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pritalix.feedparser.Util;
import com.pritalix.itasubsnotifier.backup.BackupActivity;
import com.pritalix.itasubsnotifier.backup.BackupType;
import com.pritalix.itasubsnotifier.backup.ExportTask;
import com.pritalix.itasubsnotifier.favorite.FavoriteFragment;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.releaselist.ReleaseListFragment;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ItasubsnotifierActivity extends FragmentActivity {

	/**
	 * The changelog appears only when the installed versionCode equals this exactly, and only
	 * once, since a preference key built from it is stored after showing.
	 */
	private static final int SHOW_CHANGELOG_VERSION_CODE = 83;
	/**
	 * When sent as arg2, the favorites tab is reloaded as well as the provider's tabs.
	 */
	public static final int RELOAD_FAVORITES_MSG = 2;
	private ItasubsnotifierApplication context;
	private SwyperAdapter pagerAdapter;

	private Handler releaseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the provider's ordinal in SubtitlesProvider.values(); a value outside
			// that range throws ArrayIndexOutOfBoundsException.
			int provInt = msg.arg1;
			SubtitlesProvider provider = SubtitlesProvider.values()[provInt];
			refreshProvider(provider);
			if (msg.arg2 == RELOAD_FAVORITES_MSG) {
				pagerAdapter.refreshFavoritePage();
			}
		}
	};

	public static class ChangelogDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.changelog_message).setTitle(R.string.changelog_title)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ChangelogDialogFragment.this.dismiss();
						}
					});

			return builder.create();
		}
	}

	public static class ConnectionDialog extends DialogFragment {

		public static final String DIALOG_TAG = "Connection Dialog";

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Activity backActivity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(backActivity);
			builder.setTitle(R.string.dialog_unconnected_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setNeutralButton(android.R.string.ok, null);

			return builder.create();
		}

	}

	/**
	 * Page layout: position 0 is favorites, position 1 the overall list, then one page per
	 * provider from position assignedTabs on. With 3 providers assignedTabs is 2, getCount is 5
	 * and position 4 shows providersToShow[2]. With one provider assignedTabs is 1, so position 1
	 * is built from the one-element array and titled with that provider's name.
	 */
	class SwyperAdapter extends FragmentPagerAdapter {
		private static final int FAVORITE_TAB_POSITION = 0;
		private static final int TOTAL_TAB_POSITION = 1;
		/**
		 * These initializers read the outer context field, so the adapter must be built after
		 * onCreate assigns it, as it is.
		 */
		private SubtitlesProvider[] providersToShow = context.getPreferredProviders();
		private boolean showTotalTab = (providersToShow.length > 1);
		int assignedTabs;

		public SwyperAdapter(FragmentManager fm) {
			super(fm);
			assignedTabs = showTotalTab ? 2 : 1;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment itemFrag;
			if (position == FAVORITE_TAB_POSITION)
				itemFrag = new FavoriteFragment();
			else if (position == TOTAL_TAB_POSITION)
				itemFrag = ReleaseListFragment.newInstance(providersToShow);
			else
				itemFrag = ReleaseListFragment.newInstance(providersToShow[position - assignedTabs]);

			return itemFrag;
		}

		/**
		 * Finds a page by the tag FragmentPagerAdapter gives its fragments; gives null for a page
		 * not yet created.
		 */
		public Fragment getFragment(int position) {
			return getSupportFragmentManager().findFragmentByTag(
					"android:switcher:" + R.id.pager + ":" + position);
		}

		@Override
		public int getCount() {
			return providersToShow.length + assignedTabs;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position == FAVORITE_TAB_POSITION ? getString(R.string.tab_label_favorites)
					: (showTotalTab && position == TOTAL_TAB_POSITION) ? getString(R.string.tab_label_total)
							: providersToShow[position - assignedTabs].getName();
		}

		public void refresh() {
			for (int i = 0; i < getCount(); i++) {
				// Every page fragment must implement Updatable, or this cast throws
				// ClassCastException.
				Updatable fragment = (Updatable) getFragment(i);
				if (fragment != null)
					fragment.onReleaseUpdate();
			}
			notifyDataSetChanged();
		}

		public void refreshFavoritePage() {
			Updatable fragment = (Updatable) getFragment(FAVORITE_TAB_POSITION);
			if (fragment != null)
				fragment.onReleaseUpdate();
			notifyDataSetChanged();
		}

		public void refreshPagebyProvider(SubtitlesProvider provider) {
			List<Fragment> providerFragments = getFragmentsByProvider(provider);
			for (Fragment provFrag : providerFragments) {
				((Updatable) provFrag).onReleaseUpdate();
			}
			notifyDataSetChanged();
		}

		private List<Fragment> getFragmentsByProvider(SubtitlesProvider provider) {
			List<Fragment> frags = new ArrayList<Fragment>();
			// Starting at 1 skips the favorites page; each later page must be a
			// ReleaseListFragment. The overall page lists every provider, so it matches any
			// provider.
			for (int i = 1; i < getCount(); i++) {
				ReleaseListFragment relFragment = (ReleaseListFragment) getFragment(i);
				if (relFragment != null
						&& Arrays.asList(relFragment.getProviders()).contains(provider)) {
					frags.add(relFragment);
				}
			}
			return frags;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context = (ItasubsnotifierApplication) getApplication();

		// Must follow the assignment of context, which the adapter's field initializers read.
		pagerAdapter = new SwyperAdapter(getSupportFragmentManager());

		ViewPager tabPager = (ViewPager) findViewById(R.id.pager);
		tabPager.setAdapter(pagerAdapter);

		TabPageIndicator tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		tabIndicator.setViewPager(tabPager);

		Messenger activityMessenger = new Messenger(releaseHandler);
		this.context.setActivityMessenger(activityMessenger);

		// Only on a fresh start, so recreating the activity, for example on rotation, does not add
		// a second connection dialog.
		if (savedInstanceState == null) {
			if (!Util.isOnline(this)) {
				ConnectionDialog connDialog = new ConnectionDialog();
				// ConnectionDialog is a framework DialogFragment, so it takes the framework
				// fragment manager rather than the support one.
				connDialog.show(this.getFragmentManager(), ConnectionDialog.DIALOG_TAG);
			}
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			Bundle startBundle = startIntent.getExtras();
			if (startBundle != null) {
				// Only the key's presence matters; its value is not read.
				if (startBundle.containsKey(ItasubsnotifierApplication.NOTIFICATION_REMOVAL_EXTRA)) {
					this.context.cleanNotificationHistory();
				}
			}
		}

		// Code to load banner advertisement
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().addKeyword("serie tv").build();
		adView.loadAd(adRequest);

		// Show dialog for application changes
		showChangelogDialog();

		checkAutomaticBackup();
	}

	/**
	 * With no stored last backup, or no stored interval, it backs up at once and stores the
	 * default interval. Otherwise it backs up only when the current time is after the last backup
	 * moved forward by the interval; an interval whose first letter is not D, M or Y yields null
	 * and no backup.
	 */
	private void checkAutomaticBackup() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(ItasubsnotifierActivity.this);
		SharedPreferences.Editor prefEditor = sharedPreferences.edit();
		String settingBackupTimeKey = getString(R.string.setting_automatic_backup_time_key);
		if (sharedPreferences.contains(BackupActivity.PREFERENCE_LAST_BACKUP_KEY)) {
			long lastBackupDateLong = sharedPreferences.getLong(
					BackupActivity.PREFERENCE_LAST_BACKUP_KEY, 0L);
			Date lastBackupDate = new Date(lastBackupDateLong);
			if (sharedPreferences.contains(settingBackupTimeKey)) {
				String nextBackupPreference = sharedPreferences.getString(settingBackupTimeKey, "");
				Date nextBackupDate = getNextBackupDate(nextBackupPreference, lastBackupDate);
				if (nextBackupDate != null) {
					Date today = new Date();
					if (today.after(nextBackupDate)) {
						executeBackup(prefEditor);
					}
				}
			} else {
				executeFirstBackup(prefEditor, settingBackupTimeKey);
			}
		} else
			executeFirstBackup(prefEditor, settingBackupTimeKey);
	}

	/**
	 * Storing the default interval first means the next launch takes the interval path instead of
	 * backing up again.
	 */
	private void executeFirstBackup(SharedPreferences.Editor editor, String key) {
		editor.putString(key,
				getString(R.string.setting_automatic_backup_time_default_option));
		editor.commit();
		executeBackup(editor);
	}

	/**
	 * The last-backup time is written right after execute is called, without waiting for any
	 * result from ExportTask.
	 */
	private void executeBackup(SharedPreferences.Editor editor) {
		ExportTask exportTask = new ExportTask(this);
		exportTask.execute(BackupType.AUTOMATIC);
		Date now = new Date();
		editor.putLong(BackupActivity.PREFERENCE_LAST_BACKUP_KEY, now.getTime());
		editor.commit();
	}

	/**
	 * The interval is a period letter followed by a count: "D7" adds 7 days to the last backup,
	 * "M1" one month, "Y1" one year. An empty string throws StringIndexOutOfBoundsException, and a
	 * missing or non-numeric count throws NumberFormatException.
	 */
	private Date getNextBackupDate(String interval, Date lastBackupDate) {
		char timePeriod = interval.charAt(0);
		int timeInterval = Integer.valueOf(interval.substring(1));
		Calendar lastBackup = Calendar.getInstance();
		lastBackup.setTime(lastBackupDate);
		Date time;

		switch (timePeriod) {
		case 'D':
			lastBackup.add(Calendar.DATE, timeInterval);
			time = lastBackup.getTime();
			break;
		case 'M':
			lastBackup.add(Calendar.MONTH, timeInterval);
			time = lastBackup.getTime();
			break;
		case 'Y':
			lastBackup.add(Calendar.YEAR, timeInterval);
			time = lastBackup.getTime();
			break;
		default:
			time = null;
		}
		return time;
	}

	private void showChangelogDialog() {
		// The activity's own preferences file, separate from the default shared preferences used
		// for backups.
		SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
		PackageInfo pInfo;
		try {
			pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			String newsToastKey = "changelogToast" + SHOW_CHANGELOG_VERSION_CODE;
			if (pInfo.versionCode == SHOW_CHANGELOG_VERSION_CODE
					&& !preferences.contains(newsToastKey)) {
				DialogFragment changeLogFragment = new ChangelogDialogFragment();
				changeLogFragment.show(this.getFragmentManager(), "Changelog Dialog");

				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(newsToastKey, true);
				editor.commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	/**
	 * Implemented by page fragments so the adapter can tell them to reload their release data.
	 */
	public interface Updatable {
		public void onReleaseUpdate();
	}

	/**
	 * The null check covers calls made before onCreate has built the adapter.
	 */
	public void refreshProvider(SubtitlesProvider provider) {
		if (pagerAdapter != null) {
			this.pagerAdapter.refreshPagebyProvider(provider);
		}
	}

	public void refreshEveryPage() {
		if (pagerAdapter != null) {
			this.pagerAdapter.refresh();
		}
	}
}
