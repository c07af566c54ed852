package com.pritalix.itasubsnotifier.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.favorite.FavoriteOpenHelper;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.release.ImportRelease;
import com.pritalix.itasubsnotifier.release.VideoFormat;
import com.pritalix.itasubsnotifier.releaselist.LayoutAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ListFragment that load all the backup present in the backup folder.
 * The list item is a custom LayoutAdapter that show the date and the type
 * of the backup file. 
 * From this list the user can both restore or delete a selected backup.
 * */
public class BackupListFragment extends ListFragment {

	public final static String BACKUP_CHARSET = "UTF-8";
	private static final String LIST_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The path comes from the row's holder, which getView updates on every bind.
		BackupViewHolder backup = (BackupViewHolder) v.getTag();
		ImportTask importTask = new ImportTask();
		importTask.execute(backup.file);
	}
	
	/**
	 * Internal class to hold the content of a backup element of the list.
	 * It contains the views showing the date and the type of the backup and the path of the file
	 * */
	private static class BackupViewHolder{
		TextView dateView;
		TextView typeView;
		String file;
	}
	
	public void loadList(){
		
		// Clearing the adapter first means the list shows nothing on a folder error rather than
		// stale entries.
		setListAdapter(null);
		
		File exportDirectory;
		
		try{
			exportDirectory = ExportTask.getBackupDirectory(getActivity().getApplicationContext());
		} catch(IOException e){
			// False is required here: the empty-message path reads the adapter count, and the
			// adapter is null at this point.
			showMessageLabel(R.string.error_loading_folder_label, false);
			setListAdapter(null);
			return;
		}
		
		//filter only the backup files
		File[] exportedFiles = exportDirectory.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String name) {
				return name.matches(ExportTask.EXPORT_FILE_NAME_REGEX);
			}
		});
		
		//load  all backups in a list
		List<Backup> backups = new ArrayList<Backup>();

		for(File exportedFile : exportedFiles){
			
			String fileName = exportedFile.getName();
			
			//<---------------------- EXTRACT THE DATE FROM THE FILENAME --------------------->
			String fileStrDate;
			// The date is the first run of 8 digits, an underscore and 6 digits in the name, read
			// as day, month, year, then hours, minutes, seconds. Files whose date fails to parse
			// are skipped.
			Pattern p = Pattern.compile(ExportTask.FILE_DATE_FORMAT_REGEX);
			Matcher m = p.matcher(fileName);
			m.find();
			fileStrDate = m.group();
			//<---------------------- END EXTRACT THE DATE FROM THE FILENAME --------------------->

			DateFormat format = new SimpleDateFormat(ExportTask.FILE_DATE_FORMAT);
			Date exportDate = null;
			
			try {
				exportDate = format.parse(fileStrDate);
			} catch (ParseException e) {
				continue;
			}
					
			// The backup type is the single character just before the last dash. For a name like
			// "..._X-tail" it is "X".
			int lastDashIndex = fileName.lastIndexOf("-");
			String backupIdentifier = fileName.substring(lastDashIndex-1, lastDashIndex);
			BackupType type = BackupType.getTypeFromIdentifier(backupIdentifier);
			
			
			Backup backup = new Backup(exportDate, type, exportedFile.getAbsolutePath());
			backups.add(backup);
		}
		
		//order the backups by date (newer first)
		Collections.sort(backups, new Comparator<Backup>() {

			@Override
			public int compare(Backup backup1, Backup backup2) {
				// Returns -1 when backup1 is later, so the newest backup comes first. Equal dates
				// never return 0.
				return backup1.date.after(backup2.date) ? -1 : 1;
			}
		});
		
		BackupAdapter adapter = new BackupAdapter(getActivity(), R.layout.backup_item, backups); 
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		showMessageLabel(R.string.empty_backups_label, true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		// Loaded here, not in onCreate, because the label view does not exist yet while the layout
		// holding this fragment is inflated, and showMessageLabel would then do nothing.
		loadList();
		registerForContextMenu(getListView());
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.backup_item_context, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        BackupViewHolder backup = (BackupViewHolder)info.targetView.getTag();
        String fileName = backup.file;
        boolean result;
        
		switch (item.getItemId()) {

			case R.id.menu_backup_restore:
				ImportTask importTask = new ImportTask();
				importTask.execute(fileName);
				result = true;
				break;
			case R.id.menu_backup_delete:
				DeleteConfirmationDialog deleteDialog = new DeleteConfirmationDialog();
				deleteDialog.setFileNameArg(fileName);
				deleteDialog.setTargetFragment(this, 0);
				deleteDialog.show(getFragmentManager(), ConfirmationDialog.DIALOG_TAG);
				result = true;
				break;
			default:
				result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	/**
	 * With isEmptyMessage true the label is shown only when the list is empty, which needs an
	 * adapter to be set. With false it is always shown. A missing label view is ignored.
	 */
	private void showMessageLabel(int resID, boolean isEmptyMessage){
		
		TextView messageView = (TextView) getActivity().findViewById(R.id.backup_message_label);
		
		if(messageView != null){
		
			if(isEmptyMessage)
				messageView.setVisibility(getListAdapter().getCount() == 0? View.VISIBLE : View.GONE);
			else
				messageView.setVisibility(View.VISIBLE);
			
			messageView.setText(resID);
		}
	}
	
	/**
	 * Helper class that show a confirmation dialog to the user before a backup file is deleted
	 * */
	public static class DeleteConfirmationDialog extends DialogFragment{
		
		public void setFileNameArg(String file){
			Bundle args = new Bundle();
			args.putString(ConfirmationDialog.FILE_ARG, file);
			
			setArguments(args);
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState){
			
			Activity backActivity = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(backActivity);
			
			Bundle parameters = getArguments();
			final String fileName = parameters.getString(ConfirmationDialog.FILE_ARG);

			builder.setMessage(R.string.dialog_confirm_delete_backup)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					File backupFile = new File(fileName);
					boolean result = backupFile.delete();
					// The list is reloaded only when the file was actually removed.
					if(result)
						((BackupListFragment) getTargetFragment()).loadList();
					else //The file was unable to be deleted
						Toast.makeText(DeleteConfirmationDialog.this.getActivity(), R.string.toast_error_delete_backup, Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton(android.R.string.no,  new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			return builder.create();
		}
		
	}	
	
	/**
	 * Holds the dialog tag and the argument key. Its private members are still reachable from the
	 * enclosing fragment.
	 */
	public static class ConfirmationDialog{
		private final static String DIALOG_TAG = "confirmation_dialog";
		private final static String FILE_ARG = "file";
	}
	
	/**
	 * Helper class that contain the data of a backup item
	 * */
	private class Backup{
		Date date;
		BackupType type;
		String file;
		
		/**
		 * Each Backup has its own formatter, so no SimpleDateFormat instance is shared between
		 * items.
		 */
		DateFormat df = new SimpleDateFormat(LIST_DATE_FORMAT);
		
		Backup(Date date, BackupType type, String fileName){
			this.date = date;
			this.type = type;
			this.file = fileName;
		}
		
		String getFormattedDate(){
			return df.format(date);
		}
	}
	
	/**
	 * Custom LayoutAdapter to show the date and the type of backup file in the list
	 * */
	public class BackupAdapter extends LayoutAdapter<Backup>{


		public BackupAdapter(Context context, int layoutResourceId, List<Backup> objects) {
			super(context, layoutResourceId, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			
						
			Backup backup = getItem(position);
			
			BackupViewHolder viewHolder;
			
			
			if (convertView == null) {
				
				convertView = super.getView(position, convertView, parent);
				
				viewHolder = new BackupViewHolder();
				viewHolder.dateView = (TextView) convertView.findViewById(R.id.backup_item_date);
				viewHolder.typeView = (TextView) convertView.findViewById(R.id.backup_item_type);
				convertView.setTag(viewHolder);
				
			} else {
				viewHolder = (BackupViewHolder) convertView.getTag();
			}
			// Set on every bind, not only when the row is created, because a recycled row would
			// otherwise keep the path of the item it showed before.
			viewHolder.file = backup.file;
			
			if(backup.type == BackupType.MANUAL)
				viewHolder.typeView.setTextColor(getResources().getColor(R.color.yellow));
			else
				viewHolder.typeView.setTextColor(getResources().getColor(android.R.color.white));
			
			viewHolder.typeView.setText(backup.type.getTextResource());
			viewHolder.dateView.setText(backup.getFormattedDate());
			
			return convertView;
		}
	}
	
	/**
	 * AsyncTask that manage the import of a backup file in background.
	 * It takes as the only param the backup file path: once the task is executed
	 * the selected file will be read, the data will be parsed and added
	 * in the favorite database.
	 * */
	private class ImportTask extends AsyncTask<String, Void, Boolean>{
		
		/**
		 * Kept from the start, because the fragment may be detached from it before the task ends.
		 */
		private final Activity activity = getActivity();
		
		@Override
		protected void onPreExecute(){
			activity.setProgressBarIndeterminateVisibility(true);
			Toast.makeText(activity, R.string.toast_importing, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected Boolean doInBackground(String... params){
			
			String backupFile = params[0];
			
			try{
				
				// The whole file is read as one string in BACKUP_CHARSET and must hold a JSON
				// array at the top level.
				String backupStringFile = FileUtils.readFileToString(new File(backupFile), BACKUP_CHARSET);
				JSONArray jsonBackupArray = new JSONArray(backupStringFile);
				
				FavoriteOpenHelper favoriteOpenHelper = new FavoriteOpenHelper(activity);
				
				
				for(int i=0;i<jsonBackupArray.length();i++){
					
					JSONObject jsonBackupItem = jsonBackupArray.getJSONObject(i);
					
					// An entry lacking any of the seven keys is skipped without failing the
					// import.
					if(!(jsonBackupItem.has(FavoriteOpenHelper.COL_SERIES_NAME) && jsonBackupItem.has(FavoriteOpenHelper.COL_FORMAT) &&
							jsonBackupItem.has(FavoriteOpenHelper.COL_DATE) && jsonBackupItem.has(FavoriteOpenHelper.COL_EPISODE) &&
							jsonBackupItem.has(FavoriteOpenHelper.COL_LINK) && jsonBackupItem.has(FavoriteOpenHelper.COL_PROVIDER) &&
							jsonBackupItem.has(FavoriteOpenHelper.COL_IS_SEASON))){
						continue;
					}
					
					String strFormat = jsonBackupItem.getString(FavoriteOpenHelper.COL_FORMAT);
					// The export writes the format's constant name, as the database holds it.
					VideoFormat format = null;
					for (VideoFormat videoFormat : VideoFormat.values())
						if (videoFormat.name().equals(strFormat))
							format = videoFormat;
					
					SubtitlesProvider provider =  SubtitlesProvider.valueOf(jsonBackupItem.getString(FavoriteOpenHelper.COL_PROVIDER));
					
					// Only the value 1 marks a season; any other number means false.
					boolean isSeason =  jsonBackupItem.getInt(FavoriteOpenHelper.COL_IS_SEASON) == 1;
					
					// Entries whose format or provider came back null are skipped.
					if(format==null || provider==null)
						continue;
					
					// Release_Date is read as milliseconds since the epoch, as the Date(long)
					// constructor expects.
					ImportRelease importRelease = new ImportRelease(jsonBackupItem.getString(FavoriteOpenHelper.COL_SERIES_NAME), jsonBackupItem.getString(FavoriteOpenHelper.COL_EPISODE), 
							provider,new Date(jsonBackupItem.getLong(FavoriteOpenHelper.COL_DATE)),jsonBackupItem.getString(FavoriteOpenHelper.COL_LINK), 
							isSeason,format);
					
					// A series not yet among the favorites is added with this release. For one
					// already there, the release goes to isNewFavoriteRelease and the result is
					// not used.
					if(!favoriteOpenHelper.isSeriesFavorite(importRelease.getSeriesTitle(), format))
						favoriteOpenHelper.addSeries(importRelease,format);
					else
						favoriteOpenHelper.isNewFavoriteRelease(importRelease,format);
				}
			}catch(Exception e){
				// Any exception ends the import with false, but entries written before it stay in
				// the database.
				return false;
			}
			
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			
			activity.setProgressBarIndeterminateVisibility(false);
			int toastMessage = result ? R.string.toast_import_successful : R.string.toast_import_error;
			Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
			
		}
	}
}
