package com.pritalix.itasubsnotifier.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.favorite.FavoriteOpenHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Esegue l'esportazione del backup dei dati memorizzati
 * 
 */
public class ExportTask extends AsyncTask<BackupType, Void, Boolean> {

    private static final String DEFAUL_BACKUP_DIRECTORY = "ItaSubsNotifier-backup";
    /*
     * La convenzione utilizzata per il nome del file di backup delle preferenze è:
     * isn-export-[Tipo backup]-[Data]_[Ora].json
     */
    private static final String EXPORT_FILE_NAME = "isn-export-?-!.json";
    /**
     * ddMMyyyy_HHmmss always yields 8 digits, an underscore and 6 digits, which is the shape
     * FILE_DATE_FORMAT_REGEX matches. Change both together.
     */
    public static final String FILE_DATE_FORMAT = "ddMMyyyy_HHmmss";
    public static final String FILE_DATE_FORMAT_REGEX = "(\\d){8}_(\\d){6}";
    /**
     * Built from the identifiers, this gives the class "[AM]", so it matches only names produced
     * from EXPORT_FILE_NAME by this task.
     */
    public static final String EXPORT_FILE_NAME_REGEX = "isn-export-[" + BackupType.AUTOMATIC.getIdentifier() +
                                                        BackupType.MANUAL.getIdentifier() + "]-" +
                                                        FILE_DATE_FORMAT_REGEX +  ".json";
    private FragmentActivity activity;

    public ExportTask(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Uses the stored path if there is one, without checking the storage state. Otherwise, on
     * first use, it builds the default folder on external storage and saves its path. It throws
     * only when no path is stored and external storage isn't mounted.
     */
    public static File getBackupDirectory(Context context) throws IOException {
        // Recupero il path della directory di Backup
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String backupFolderPrefKey = context.getString(R.string.setting_backup_directory_key);
        String backupFolder = settings.getString(backupFolderPrefKey, "");

        File exportDirectory;
        if (backupFolder.isEmpty()) {
            // Controlla se il dispositivo ha un accesso alla memoria esterna
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state) == false) {
                // Non posso creare la directory
                throw new IOException();
            } else { // Posso creare la directory di backup

                exportDirectory = new File(Environment.getExternalStorageDirectory(), DEFAUL_BACKUP_DIRECTORY);

                // Salvo il path della directory di backup nelle preferenze
                SharedPreferences.Editor prefEditor = settings.edit();
                prefEditor.putString(backupFolderPrefKey, exportDirectory.getAbsolutePath());
                prefEditor.commit();
            }
        } else { // Uso la directory memorizzata nelle preferenze
            exportDirectory = new File(backupFolder);
        }

        // Creo la directory se non esiste
        if (! exportDirectory.exists()) {
            // mkdir creates only the last folder of the path, not missing parents, and its result
            // is not checked.
            exportDirectory.mkdir();
        }
        
        return exportDirectory;
    }
   
    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Boolean doInBackground(BackupType... params) {

        // Recupero la directory di backup
        File exportDirectory;

        /* Creo la data sotto forma di stringa per inserirla nel nome del file */
        DateFormat df = new SimpleDateFormat(ExportTask.FILE_DATE_FORMAT);
        // Only params[0] is read, so at least one BackupType must be passed. A manual export gives
        // "isn-export-M-" followed by the timestamp and ".json".
        String exportFileName = ExportTask.EXPORT_FILE_NAME.replace("?", params[0].getIdentifier());
        exportFileName = exportFileName.replace("!", df.format(new Date()));

        // Recupero la directory di backup, se non riesco restituisco errore
        try {
            exportDirectory = ExportTask.getBackupDirectory(this.activity.getApplicationContext());
        } catch (IOException e) {
            return Boolean.FALSE;
        }
        File exportFile = new File(exportDirectory, exportFileName);

        // Esporto i preferiti, se non riesco restituisco errore
        try {
            // Any failure, whether from the cursor, JSON or I/O, is reported only as FALSE.
            exportFavorites(exportFile);
        }
        catch (Exception e) {
            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Scrive il file di export dei preferiti in formato JSON
     * 
     * @param file
     * @throws JSONException
     * @throws IOException
     */
    private void exportFavorites(File file) throws JSONException, IOException {
        
        FavoriteOpenHelper favoriteDB = FavoriteOpenHelper.getInstance(this.activity);
        Cursor favoritesCursor = favoriteDB.getCompleteFavorites();
        JSONArray jsonFavorites = new JSONArray(); // Array che conterrà i preferiti in formato JSON

        while (favoritesCursor.moveToNext()) {
            JSONObject favorite = new JSONObject();
            // Column 0, the ID, is not exported.
            favorite.put(FavoriteOpenHelper.COL_SERIES_NAME, favoritesCursor.getString(FavoriteOpenHelper.COL_SERIES_NAME_INDEX));
            favorite.put(FavoriteOpenHelper.COL_FORMAT, favoritesCursor.getString(FavoriteOpenHelper.COL_FORMAT_INDEX));
            favorite.put(FavoriteOpenHelper.COL_DATE, favoritesCursor.getDouble(FavoriteOpenHelper.COL_DATE_INDEX));
            favorite.put(FavoriteOpenHelper.COL_EPISODE, favoritesCursor.getString(FavoriteOpenHelper.COL_EPISODE_INDEX));
            favorite.put(FavoriteOpenHelper.COL_LINK, favoritesCursor.getString(FavoriteOpenHelper.COL_LINK_INDEX));
            favorite.put(FavoriteOpenHelper.COL_PROVIDER, favoritesCursor.getString(FavoriteOpenHelper.COL_PROVIDER_INDEX));
            favorite.put(FavoriteOpenHelper.COL_IS_SEASON, favoritesCursor.getInt(FavoriteOpenHelper.COL_IS_SEASON_INDEX));
            jsonFavorites.put(favorite);
        }
        favoritesCursor.close();

        // An existing file is never overwritten. Two exports of the same type within the same
        // second collide and the second one fails.
        if (file.exists() == true) {
            throw new IOException(); // TODO: Eccezione personalizzata.
        } else {
            Writer exportFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
                        "UTF-8"));
            try {
                exportFileWriter.write(jsonFavorites.toString());
                // Closing flushes the buffered writer. The file is complete only after this call.
                exportFileWriter.close();
            } catch (IOException e) {
                // A partly written file would be listed as a backup.
                IOUtils.closeQuietly(exportFileWriter);
                file.delete();
                throw e;
            }
        }
    }
}
