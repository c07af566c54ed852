/*
 * Lets the user export favorites manually and shows the existing backups. Each button click starts
 * a new export task tagged as manual. The task shows a spinner and a toast before it runs.
 * Afterwards it reports the outcome in a toast and reloads the backup list fragment.
 */
package com.pritalix.itasubsnotifier.backup;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.SecondaryActivity;

/**
 * Activity that allows the user to perform a manual export
 * of his favorites and shows the list of the previous backups.
 * */
public class BackupActivity extends SecondaryActivity{

	public static String PREFERENCE_LAST_BACKUP_KEY = "last_backup_date";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		// Window features must be requested before content is set, so this comes before
		// setContentView; the export task toggles the spinner it enables.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.backup);
		
		Button manualBackupButton = (Button)findViewById(R.id.button_manual_backup);
		manualBackupButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BackupExportTask exportTask = new BackupExportTask(BackupActivity.this);
				exportTask.execute(BackupType.MANUAL);				
			}
		});
	}	
	
	class BackupExportTask extends ExportTask{
		
		public BackupExportTask(FragmentActivity activity){
			super(activity);
		}

		@Override
		protected void onPreExecute(){
			setProgressBarIndeterminateVisibility(true);
			Toast.makeText(BackupActivity.this, R.string.toast_exporting, Toast.LENGTH_SHORT).show();
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			
			setProgressBarIndeterminateVisibility(false);
			int toastMessage = result ? R.string.toast_export_successful : R.string.toast_export_error;
			Toast.makeText(BackupActivity.this, toastMessage, Toast.LENGTH_LONG).show();
			
			// The list is a framework ListFragment, so it is looked up through getFragmentManager;
			// reloading it lists the file just exported.
			BackupListFragment backupListFragment = (BackupListFragment) 
					getFragmentManager().findFragmentById(R.id.fragment_list_backup);
			
			backupListFragment.loadList();
		}
	}
}
