/*
 * Exercises the backup screen and the main screen's automatic backups, using files in ExportTask's
 * backup directory with external storage mounted before each test. Export and import run off the
 * main thread, so the tests poll with idleUntil on the list size or the latest toast. The list
 * leaves out other JSON files such as note.json, puts the newest backup first, and takes each
 * row's type and date from the file name.
 */
package com.pritalix.itasubsnotifier.backup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pritalix.itasubsnotifier.AppTest;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.release.EmptyRelease;
import com.pritalix.itasubsnotifier.release.ImportRelease;
import com.pritalix.itasubsnotifier.release.VideoFormat;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BackupActivityTest extends AppTest {

	private ActivityController<BackupActivity> controller;
	private BackupActivity activity;

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private BackupListFragment backups() {
		return (BackupListFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_list_backup);
	}

	private View row(int position) {
		return row(backups().getListView(), position);
	}

	private TextView label() {
		return (TextView) activity.findViewById(R.id.backup_message_label);
	}

	/**
	 * Writes a file straight into the backup directory without exporting, so a listing can be set
	 * up by file name alone.
	 */
	private static File backupFile(String name, String content) throws Exception {
		File file = new File(ExportTask.getBackupDirectory(app()), name);
		Files.write(file.toPath(), content.getBytes(UTF_8));
		return file;
	}

	private void openBackups() {
		controller = Robolectric.buildActivity(BackupActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void exportsListsRestoresAndDeletesBackups() throws Exception {
		favorites().addSeries(new ImportRelease("westworld", "02x05", SubtitlesProvider.getInstance(0), new Date(86400000L), "http://ww",
				false, VideoFormat.HD_720p), VideoFormat.HD_720p);
		backupFile("isn-export-A-01012020_100000.json", "[]");
		backupFile("note.json", "[]");
		openBackups();
		// note.json lacks an isn-export name, so only one row is listed and the empty label stays
		// hidden.
		assertEquals(1, backups().getListAdapter().getCount());
		assertEquals(View.GONE, label().getVisibility());

		activity.findViewById(R.id.button_manual_backup).performClick();
		// The manual export runs on another thread. A second row appearing shows that it has
		// finished.
		idleUntil(() -> backups().getListAdapter().getCount() == 2);
		assertEquals(app().getString(R.string.toast_export_successful), ShadowToast.getTextOfLatestToast());
		TextView type = (TextView) row(0).findViewById(R.id.backup_item_type);
		// The new backup is row 0 because it is newer than the listed one. M names show as Manuale
		// in yellow, and A names as Automatico.
		assertEquals("Manuale", type.getText());
		assertEquals(app().getResources().getColor(R.color.yellow), type.getCurrentTextColor());
		assertEquals("Automatico", ((TextView) row(1).findViewById(R.id.backup_item_type)).getText());
		// The name's ddMMyyyy_HHmmss stamp is shown as dd/MM/yyyy HH:mm:ss.
		assertEquals("01/01/2020 10:00:00", ((TextView) row(1).findViewById(R.id.backup_item_date)).getText());

		favorites().removeSeries("westworld");
		// After westworld is removed, clicking the manual backup imports it, and the favorite
		// returns with its 720p format.
		backups().getListView().performItemClick(row(0), 0, 0);
		idleUntil(() -> app().getString(R.string.toast_import_successful).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(favorites().isSeriesFavorite("westworld", VideoFormat.HD_720p));
		assertEquals(app().getString(R.string.toast_import_successful), ShadowToast.getTextOfLatestToast());

		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(1), 1, 0);
		// The menu item carries row 1's info, as a long press would, so the automatic backup is
		// the one chosen for deletion.
		backups().onContextItemSelected(new RoboMenuItem(R.id.menu_backup_delete) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		idle();
		// The confirmation outlives the screen's re-creation.
		activity = controller.recreate().get();
		idle();
		DialogFragment confirmation = (DialogFragment) activity.getFragmentManager().findFragmentByTag("confirmation_dialog");
		((AlertDialog) confirmation.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(1, backups().getListAdapter().getCount());
		assertFalse(new File(ExportTask.getBackupDirectory(app()), "isn-export-A-01012020_100000.json").exists());
	}

	@Test
	public void theImportSkipsIncompleteEntriesAndReportsAnUnreadableFile() throws Exception {
		// Template for one exported favorite. Only the good entry has a known format and provider,
		// and the last entry lacks most fields.
		String entry = "{\"Series_name\":\"%s\",\"Format\":\"%s\",\"Release_Date\":1.0E8,\"Episode\":\"01x01\",\"Link\":\"http://a\","
				+ "\"Provider\":\"%s\",\"Is_Season\":0}";
		backupFile("isn-export-M-01012020_100000.json", "[" + String.format(entry, "good", "WEB_DL", "ITASA") + ","
				+ String.format(entry, "bad format", "4K", "ITASA") + "," + String.format(entry, "bad provider", "WEB_DL", "NOBODY") + ","
				+ "{\"Series_name\":\"placeholder\",\"Format\":\"STANDARD\",\"Release_Date\":0}]");
		backupFile("isn-export-M-02012020_100000.json", "not json");
		openBackups();

		// Row 0 is the newer, unreadable file, so the import reports an error.
		backups().getListView().performItemClick(row(0), 0, 0);
		idleUntil(() -> app().getString(R.string.toast_import_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app().getString(R.string.toast_import_error), ShadowToast.getTextOfLatestToast());

		// The import goes on once the screen is left.
		backups().getListView().performItemClick(row(1), 1, 0);
		controller.pause().stop().destroy();
		idleUntil(() -> app().getString(R.string.toast_import_successful).equals(ShadowToast.getTextOfLatestToast()));
		// Only good is imported, with WEB_DL, and the three other entries are skipped.
		assertEquals("[good]", favorites().getSeriesTitles().toString());
		assertTrue(favorites().isSeriesFavorite("good", VideoFormat.WEB_DL));
	}

	@Test
	public void labelsTellAnEmptyListFromAFolderThatCannotBeHad() {
		openBackups();
		assertEquals(View.VISIBLE, label().getVisibility());
		assertEquals(app().getString(R.string.empty_backups_label), label().getText());

		// With no backup folder setting and storage unmounted, the folder cannot be had, and the
		// label says so instead of showing the empty message.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove(app().getString(R.string.setting_backup_directory_key)).commit();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		openBackups();
		assertEquals(View.VISIBLE, label().getVisibility());
		assertEquals(app().getString(R.string.error_loading_folder_label), label().getText());
	}

	/**
	 * Opens the main screen with the given last backup and interval; true when it backed up.
	 */
	private static boolean backsUp(String interval, long lastBackup) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
		settings.edit().putLong(BackupActivity.PREFERENCE_LAST_BACKUP_KEY, lastBackup)
				.putString(app().getString(R.string.setting_automatic_backup_time_key), interval).commit();
		open();
		// The stored last-backup time changes only when opening the main screen ran a backup.
		return settings.getLong(BackupActivity.PREFERENCE_LAST_BACKUP_KEY, 0) != lastBackup;
	}

	@Test
	public void theMainScreenBacksUpFirstAndThenEachInterval() throws Exception {
		favorites().addSeries(new EmptyRelease("Lost"), VideoFormat.STANDARD);
		open();
		File directory = ExportTask.getBackupDirectory(app());
		idleUntil(() -> directory.list().length == 1);
		assertTrue(directory.list()[0].matches("isn-export-A-\\d{8}_\\d{6}\\.json"));
		// The first automatic backup also stores M1 as the interval.
		assertEquals("M1", PreferenceManager.getDefaultSharedPreferences(app())
				.getString(app().getString(R.string.setting_automatic_backup_time_key), null));

		long day = 86400000L;
		long now = System.currentTimeMillis();
		// Reading D, M and Y as days, months and years fits each case. Two days since the last
		// backup passes D1 but not D3 or M1, forty days pass M1 but not Y1, and four hundred pass
		// Y1. X1 does not trigger even from time 0.
		assertTrue(backsUp("D1", now - 2 * day));
		assertFalse(backsUp("D3", now - 2 * day));
		assertFalse(backsUp("M1", now - 2 * day));
		assertTrue(backsUp("M1", now - 40 * day));
		assertFalse(backsUp("Y1", now - 40 * day));
		assertTrue(backsUp("Y1", now - 400 * day));
		assertFalse(backsUp("X1", 0));
	}
}
