package com.pritalix.itasubsnotifier;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pritalix.itasubsnotifier.favorite.FavoriteOpenHelper;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.release.Release;
import com.pritalix.itasubsnotifier.release.VideoFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * Application-wide state: the fetched releases, fetch errors per provider, the alarm that starts
 * fetching, and the history behind the single shared notification.
 */
public class ItasubsnotifierApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks
{
	public final static String BROADCAST_INTENT_ACTION = "com.pritalix.itasubsnotifier.RELEASES_BROADCAST";
	/**
	 * The resume and pause callbacks keep this up to date. When one activity hands over to
	 * another, the pause comes before the resume, so the flag ends up true.
	 */
	public static boolean isApplicationRunning;//true if an activity of this app is running, false otherwise
	public static final String NOTIFICATION_REMOVAL_EXTRA = "notification_removal_extra";
	private static final String NOTIFICATION_REMOVAL_ACTION = "notification_removal";
	private static final String TICKER_RELEASED = " rilasciato da ";
	private static final String MULTIPLE_NOTIFICATION_SUMMARY = " nuovi sottotitoli rilasciati";
	private static final int MAX_MULTIPLE_NOTIFICATION_LINES = 4;//Max number of lines sown in case of several updated releases
	/**
	 * Static, and replaced with an empty list on every process start. Newest entry is at index 0.
	 * It is emptied by cleanNotificationHistory.
	 */
	private static List<String> notificationsSent;//List of notifications sent to notification storage
	
	private Hashtable <SubtitlesProvider, ArrayList<Release>> releaseMap;//Each provider has got a list of releases
	private Hashtable <SubtitlesProvider, String> releaseErrorMap;//Each provider could have encountered an error during the release fetching
	private FavoriteOpenHelper favoriteDB;//Database containing all the favorite releases
	private Messenger activityMessenger;//The messenger is used to communicate with the activity and update its GUI
	private NotificationDeletedReceiver notificationDeleteRec;//Receiver of the notifications removal
	private PendingIntent periodicIntent;//Used to invoke the periodic retrieval intent
	/**
	 * Counts every provider's response in the current fetch round, failed or not, and is reset when
	 * the round ends.
	 */
	private int updatedRelases;//number of PROVIDERS that we have already updated the release list
	
	/**
	 * Checks if all the releases has been downloaded for the currently selected providers
	 * @return	true if all the releases have been downloaded, false otherwise
	 */
	public boolean areReleasesLoaded()
	{
		// Only successful lists are put in releaseMap, so a provider whose fetch failed keeps this
		// false. With no preferred providers it returns true.
		for(SubtitlesProvider provider : this.getPreferredProviders())
		{//for each preference provider
			if (!this.releaseMap.containsKey(provider))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Gets activity's preferences for the subtitles providers.
	 * Configuration options are found in Settings -> Select subtitles providers
	 * If the option is not already present (i.e. the first time the application is run),
	 * the values returned by SubtitlesProvider.getSetValues() are saved to the preferences
	 * @return	the list of subtitles providers for which the user wants the subtitles to be fetched for
	 */
	public SubtitlesProvider[] getPreferredProviders()
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String providersSettingKey = this.getString(R.string.setting_select_providers_key);
		// On first use the default provider set is saved, so later reads and the settings screen
		// see the same values.
		if(!settings.contains(providersSettingKey))
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putStringSet(providersSettingKey, SubtitlesProvider.getSetValues());
			editor.commit();
		}
		Set<String> provSet = settings.getStringSet(providersSettingKey, SubtitlesProvider.getSetValues());
		List<String> providerIdList = new ArrayList<String>(provSet);
		SubtitlesProvider[] preferredProviders = new SubtitlesProvider[providerIdList.size()];
		for (int i = 0; i < providerIdList.size(); i++)
		{
			// valueOf throws IllegalArgumentException if a stored name is not a constant of
			// SubtitlesProvider.
			SubtitlesProvider preferredProvider = SubtitlesProvider.valueOf(providerIdList.get(i));
			preferredProviders[i] = preferredProvider;
		}
		// Enums sort by declaration order, so the order of the stored set does not matter.
		Arrays.sort(preferredProviders);
		
		return preferredProviders;
	}
	
	/**
	 * Set the messenger to be used to communicate with any active activity
	 * @param actMessenger	Messenger of the activity to be set
	 */
	public void setActivityMessenger(Messenger actMessenger)
	{
		this.activityMessenger = actMessenger;
	}
	
	@Override
	public void onCreate()
	{	
		super.onCreate();
		
		this.favoriteDB = FavoriteOpenHelper.getInstance(this);
		
		this.releaseMap = new Hashtable<SubtitlesProvider, ArrayList<Release>>();
		this.releaseErrorMap = new Hashtable <SubtitlesProvider, String> ();
		//Register the broadcast receiver to be used from RetrieveReleasesService to deliver data
		LocalBroadcastManager locBroadcastManager = LocalBroadcastManager.getInstance(this);
		// releaseMap and releaseErrorMap are created above because this receiver writes to them.
		locBroadcastManager.registerReceiver(new ReleaseReceiver(), new IntentFilter(BROADCAST_INTENT_ACTION));
		
		// The alarm's first trigger time is now, so a fetch starts every time the application is
		// created.
		this.startPeriodicRetrievalService();
		
		ItasubsnotifierApplication.notificationsSent = new ArrayList<String>();
		
		//Create receiver used to track notification deletion
		this.notificationDeleteRec = new NotificationDeletedReceiver();
		this.registerReceiver(notificationDeleteRec, new IntentFilter(NOTIFICATION_REMOVAL_ACTION));
		
		this.registerActivityLifecycleCallbacks(this);
	}
	
	@Override
	protected void attachBaseContext(Context base) 
	{
		super.attachBaseContext(base);
		// This must run here, before onCreate, so classes in secondary dex files can be loaded.
		MultiDex.install(this);
	}
	
	/**
	 * Gets the favorite database
	 * @return	the SQLite database containing favorite releases
	 */
	public FavoriteOpenHelper getFavoriteDatabase()
	{
		return this.favoriteDB;
	}
	
	/**
	 * Gets all the releases of the selected providers
	 * @param providers	Providers of the releases to be returned
	 * @return	A list containing all of the releases for the given providers
	 */
	public ArrayList<Release> getReleases(SubtitlesProvider ... providers)
	{
		ArrayList <Release> totalRel = new ArrayList<Release>();
		for(SubtitlesProvider prov : providers)
		{
			ArrayList<Release> subsByProv = this.releaseMap.get(prov);
			if (subsByProv != null)
				totalRel.addAll(subsByProv);
		}
		
		// Sorted in reverse of Release's natural order. If no provider has a list yet, the result
		// is empty.
		Collections.sort(totalRel, Collections.reverseOrder());
		
		return totalRel;
	}
	
	/**
	 * Gets the error encountered by the specified provider when retrieving releases from the website
	 * @param provider	Provider of the releases whose error is returned
	 * @return	A string represent the error encountered; if no error occurred it returns null
	 */
	public String getReleaseError(SubtitlesProvider provider)
	{
		// A successful fetch removes the provider's entry.
		if(this.releaseErrorMap.containsKey(provider))
			return this.releaseErrorMap.get(provider);
		return null;
	}
	
	/**
	 * This is used when we change the refresh option in order to restart RetrieveReleasesService before last refresh
	 */
	public void restartPeriodicRetrievalService()
	{
		AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		// This cancels the alarm set by startPeriodicRetrievalService. That method runs in
		// onCreate, so periodicIntent is already set.
		alarmManager.cancel(this.periodicIntent);
		this.startPeriodicRetrievalService();
	}
	
	/**
	 * Starts the periodic call to the RetrieveReleasesService
	 * How the period is determined:
	 * - if the property setting_preference_refresh_time_key has been set, then refresh time = setting_preference_refresh_time_key seconds
	 * - otherwise:
	 * 		we check if it contains the key setting_preference_static_refresh_time_key; if it does then refresh time = setting value in milliseconds
	 * 		else refresh time = setting_preference_refresh_time_default_value in milliseconds
	 */
	protected void startPeriodicRetrievalService()
	{
		//Get current settings and initialize alarm manager
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		long refreshIntervalMillis;
		
		if(settings.contains(this.getString(R.string.setting_preference_refresh_time_key)))
		{//Calculate refresh time in seconds from setting_preference_refresh_time_key setting
			// This setting is stored in seconds. For example, the default "300" gives 300 * 1000 =
			// 300000 ms. A value that is not an integer throws NumberFormatException.
			String strRefreshInterval = settings.getString(this.getString(R.string.setting_preference_refresh_time_key), "300");
			refreshIntervalMillis = Integer.valueOf(strRefreshInterval) * 1000;
			
			// The static option is written once, from the seconds value. That way the fallback
			// branch finds a millisecond value later.
			if(!settings.contains(this.getString(R.string.setting_preference_static_refresh_time_key)))
				this.saveIntervalIntoStaticOpts(refreshIntervalMillis);
		}
		else
		{//We haven't got valid refresh interval preference, so we use the predefined difference between xml options
			String strRefreshOption = settings.getString(this.getString(R.string.setting_preference_static_refresh_time_key), this.getString(R.string.setting_preference_refresh_time_default_value));
			// The static option and the default resource are already in milliseconds, so they are
			// not scaled.
			refreshIntervalMillis = Long.valueOf(strRefreshOption);
		}
		
		AlarmManager alarmManager = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and FLAG_UPDATE_CURRENT reuse the same PendingIntent, so calling this
		// again replaces the alarm instead of adding a second one.
		this.periodicIntent = PendingIntent.getService(this.getApplicationContext(), 0, new Intent(this, RetrieveReleasesService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		// RTC_WAKEUP wakes the device for each fetch.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), refreshIntervalMillis, this.periodicIntent);
	}
	
	/**
	 * Calculates which xml option is closest to the given time and writes its value in the static_refresh_setting
	 * @param refreshIntervalMillis	Time to use to find the closest xml option
	 */
	private void saveIntervalIntoStaticOpts(long refreshIntervalMillis)
	{
		// The option values are milliseconds stored as strings. The array must not be empty, or
		// index 0 below does not exist.
		String [] refreshOptionValues = this.getResources().getStringArray(R.array.setting_refresh_favorite_options_values);
		long intervalDifference = Long.MAX_VALUE;
		int minIndex = 0;
		for(int i = 0; i < refreshOptionValues.length; i++)
		{//get the closest option value
			long optionIntervalDif = Math.abs(Long.valueOf(refreshOptionValues[i]) - refreshIntervalMillis);
			// The strict comparison keeps the earlier option on a tie. For example, with options
			// 300000 and 900000, an interval of 600000 keeps 300000.
			if(optionIntervalDif < intervalDifference)
			{
				intervalDifference = optionIntervalDif;
				minIndex = i;
			}
		}
		//This represents the closest option to refresh_interval_millis that we have in the preferences
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(this.getString(R.string.setting_preference_static_refresh_time_key), refreshOptionValues[minIndex]);
		editor.commit();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		ItasubsnotifierApplication.isApplicationRunning = true;
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		ItasubsnotifierApplication.isApplicationRunning = false;
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
		
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		
	}
	
	/**
	 * Start the service to fetch the release information
	 */
	public void startFetchReleaseService()
	{
		Intent fetchIntent = new Intent(this, RetrieveReleasesService.class);
		this.startService(fetchIntent);
	}
	
	/**
	 * Cerca nel DB se c'e' una release che e' stata modificata di recente. Se sì, allora nell'activity vengono evidenziate le release, e in
	 * alcuni casi viene generata una notifica
	 * @param 	Nessuno (controlla semplicemente la lista delle release scaricate)
	 * @return	Nessuno (controlla semplicemente la lista delle release scaricate)
	 */
	public void checkNotifications()
	{
		FavoriteOpenHelper favoriteDB = this.getFavoriteDatabase();
		for(SubtitlesProvider provider : this.getPreferredProviders())
		{
			if(this.releaseMap.get(provider) == null)
				continue;
			
			ArrayList<Release> releaseList = this.releaseMap.get(provider);
			for(Release release : releaseList)
			{	//Controlla se esiste la release e se ha una data di rilascio recente
				for(VideoFormat resolution : release.getResolutions())
				{	//Controlla la data di rilascio per tutte le risoluzioni, perchè può darsi che una release rilasciata da tempo viene modificata (sincronizzata)
					// Every resolution is checked, so one release can produce several
					// notifications.
					if(favoriteDB.isNewFavoriteRelease(release, resolution))
					{	//La release è stata rilasciata di recente
						this.sendNotification(release, resolution);
					}
				}
			}
		}
	}
	
	/**
	 * Invia una notifica per segnalare una release aggiornata.
	 * C'è una gestione particolare delle notifiche nel caso di più release modificate recentemente.
	 * Quando viene modificata una release, viene resa nota la sua aggiunta con una notifica.
	 * La prossima volta che vengono modificate altre release, non viene inviata un'altra notifica, ma ne viene riemessa una con lo stesso ID,
	 * per sostituire quella precedente, che ha la caratteristica di elencare le ultime release modificate.
	 * Una volta che l'utente visualizza la notifica (cliccando sopra), il contatore viene azzerato e la prossima release modificata
	 * farà riemettere di nuovo una notifica come se fosse la prima.
	 * Con una sola release la notifica mostra la data di rilascio della release per il formato indicato,
	 * con più release mostra l'ora corrente
	 * @param		Release rilasciata di recente (è stata controllata tramite la funzione isNewFavoriteRelease) di cui inviare la notifica
	 * @return 	Nessuno
	 */
	private void sendNotification(Release release, VideoFormat resolution)
	{
		//Costruisci la notifica
		NotificationManager notifManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		// What you see when the notification initially shows up
		StringBuilder tickerText = new StringBuilder(release.getSeriesTitle() + " ");
		if(release.isSeasonRelease())
			tickerText.append("S");
		// Uses the first label of the resolution, so getLabels() must not be empty.
		tickerText.append(release.getEpisode() + " " + resolution.getLabels()[0] + ItasubsnotifierApplication.TICKER_RELEASED + release.getProvider().getName());
		// Each entry is added before the notification is built, so the size below includes this
		// release.
		ItasubsnotifierApplication.notificationsSent.add(0, tickerText.toString());
		// Build notification
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
		//Set pending intent to delete notification on remove
		Intent removeIntent = new Intent(ItasubsnotifierApplication.NOTIFICATION_REMOVAL_ACTION);
		// FLAG_CANCEL_CURRENT replaces any earlier removal intent. When the notification is
		// dismissed, the receiver clears the history.
		PendingIntent removePendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, removeIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		//Get notification large icon's width and height
		Resources res = this.getResources();
		int bigIconHeight = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
		int bigIconWidth = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
		// With a single entry the notification opens that release's link. With more entries it
		// lists them and opens the activity instead.
		if(ItasubsnotifierApplication.notificationsSent.size() == 1)
		{
			Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			browseIntent.setData(Uri.parse(release.getLinkForFormat(resolution)));
			PendingIntent browsePendIntent = PendingIntent.getActivity(this, 0, browseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Get the Bitmap for the provider logo image, to use as big icon
            Bitmap providerIcon = BitmapFactory.decodeResource(this.getResources(), release.getProvider().getLogoDrawable());
            providerIcon = Bitmap.createScaledBitmap(providerIcon, bigIconWidth, bigIconHeight, false);
        	// Add actions and cofigure properties to current builder
			notificationBuilder
			.setAutoCancel(true)
			.setContentIntent(browsePendIntent)
			.setContentTitle(this.getString(R.string.app_name))
			.setContentText(tickerText)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(tickerText))
			.setTicker(tickerText)
			.setWhen(release.getReleaseDateInMillisByFormat(resolution))
			.setLargeIcon(providerIcon)
			.setSmallIcon(R.drawable.ic_stat_subtitles_released)
			.setDeleteIntent(removePendingIntent);
		}
		else
		{//Add actions to intent and update existing notification
			// Get the Bitmap for the starting itasubsnotifier Activity image, to use as big icon
            Bitmap appIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.icon);
            appIcon = Bitmap.createScaledBitmap(appIcon, bigIconWidth, bigIconHeight, false);
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
			inboxStyle.setBigContentTitle(this.getString(R.string.app_name));
			inboxStyle.setSummaryText(ItasubsnotifierApplication.notificationsSent.size() + ItasubsnotifierApplication.MULTIPLE_NOTIFICATION_SUMMARY);
			// For example, with 6 entries the 4 newest are shown, followed by "...", and the
			// summary reads "6 nuovi sottotitoli rilasciati".
			for(int i = 0; i < ItasubsnotifierApplication.notificationsSent.size() && i < ItasubsnotifierApplication.MAX_MULTIPLE_NOTIFICATION_LINES; i++)
			{//Display only MAX_MULTIPLE_NOTIFICATION_LINES lines
				inboxStyle.addLine(ItasubsnotifierApplication.notificationsSent.get(i));
			}
			if (ItasubsnotifierApplication.notificationsSent.size() > ItasubsnotifierApplication.MAX_MULTIPLE_NOTIFICATION_LINES)
				inboxStyle.addLine("...");//More lines to be shown
			//We set the notification intent to open the itasubsnotifier's activity
			Intent itasubsnotifierIntent = new Intent(this, ItasubsnotifierActivity.class);
			// This extra tells the activity the user opened the summary notification.
			itasubsnotifierIntent.putExtra(ItasubsnotifierApplication.NOTIFICATION_REMOVAL_EXTRA, true);
			itasubsnotifierIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent appIntent = PendingIntent.getActivity(this, 0, itasubsnotifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			//Set intent to be started on click, and intent to be started on delete
			notificationBuilder
			.setAutoCancel(true)
			.setContentIntent(appIntent)
			.setContentTitle(this.getString(R.string.app_name))
			.setContentText(ItasubsnotifierApplication.notificationsSent.size() + ItasubsnotifierApplication.MULTIPLE_NOTIFICATION_SUMMARY)
			.setStyle(inboxStyle)
			.setTicker(tickerText)
			.setWhen(System.currentTimeMillis())//set notification's timestamp to current time
			.setLargeIcon(appIcon)
			.setSmallIcon(R.drawable.ic_stat_subtitles_released)
			.setDeleteIntent(removePendingIntent);
		}
		//Check if the user wants us to set the notification sound
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Sound is on unless the user turned it off.
		if(settings.getBoolean(this.getString(R.string.sound_notification_preference_key), true))
			notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
		
		Notification relNotification = notificationBuilder.build();
		// Set on the built Notification. The builder above does not set a priority.
		relNotification.priority = Notification.PRIORITY_MAX;
		// Send the notification
		notifManager.notify(0, relNotification);
	}
	
	/**
	 * Resets the notification history
	 */
	public void cleanNotificationHistory()
	{
		ItasubsnotifierApplication.notificationsSent.clear();
	}
	
	/**
	 * A receiver for notification removal to track this particularly notification when it has been removed from the notification storage
	 * @see BroadcastReceiver
	 *
	 */
	class NotificationDeletedReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// After a dismissal the history is empty, so the next release shows a single-release
			// notification again.
			ItasubsnotifierApplication.this.cleanNotificationHistory();
		}
	}
	
	/**
	 * A BroadCastReceiver to intercept the release list sent by the service that retrieves them
	 * We basically get the list of releases from the released of our interest and add this list to the releaseMap table
	 * @see	RetrieveReleasesService 
	 * @see BroadcastReceiver
	 */
	private class ReleaseReceiver extends BroadcastReceiver
	{
		/**
		 * What the receiver does with the data retrieved by the service
		 */
		@Override
		public void onReceive(Context context, Intent data)
		{
			Message activityFeedback = null;
			String strProvider = data.getStringExtra(RetrieveReleasesService.EXTRA_RELEASE_PROVIDER);
			// valueOf throws if the provider extra is missing or unknown.
			SubtitlesProvider provider = SubtitlesProvider.valueOf(strProvider);
			if (data.getBooleanExtra(RetrieveReleasesService.EXTRA_SUCCESSFUL_FETCH, false))
			{//All the releases have been successfully retrieved
				ItasubsnotifierApplication.this.releaseErrorMap.remove(provider);
				if(data.hasExtra(RetrieveReleasesService.EXTRA_RELEASE_FETCHED))
				{//There are some releases
					@SuppressWarnings("unchecked")
					ArrayList<Release> relList = (ArrayList<Release>)data.getSerializableExtra(RetrieveReleasesService.EXTRA_RELEASE_FETCHED);
					ItasubsnotifierApplication.this.releaseMap.put(provider, relList);
					//The GUI must be updated
					activityFeedback = Message.obtain();
					// what -1 means the list was updated, and what 0 means the fetch failed. arg1
					// holds the provider id.
					activityFeedback.what = -1;
					activityFeedback.arg1 = provider.getId();
				}
			}
			else
			{//Problems during release retrieval: GUI must be updated
				activityFeedback = Message.obtain();
				activityFeedback.what = 0;
				ItasubsnotifierApplication.this.releaseErrorMap.put(provider, data.getStringExtra(RetrieveReleasesService.EXTRA_FETCH_PROBLEM));
				activityFeedback.arg1 = provider.getId();
			}
			// Every response, a failed one or one with no list too, counts toward the round.
			ItasubsnotifierApplication.this.updatedRelases++;
			// The last provider of the round, as many as the service fetched, triggers the
			// notification check, and the next round counts from 0 again.
			if(ItasubsnotifierApplication.this.updatedRelases == data.getIntExtra(RetrieveReleasesService.EXTRA_ROUND_SIZE, 0))
			{
				ItasubsnotifierApplication.this.updatedRelases = 0;
				ItasubsnotifierApplication.this.checkNotifications();
				if(activityFeedback != null)
					activityFeedback.arg2 = ItasubsnotifierActivity.RELOAD_FAVORITES_MSG;
			}
			
			// No message is sent when a successful response had no list, or when no activity has
			// set a messenger.
			if(activityFeedback != null && ItasubsnotifierApplication.this.activityMessenger != null)
			{//Send the message only if the activity in charge of displaying data is active
				try
				{
					ItasubsnotifierApplication.this.activityMessenger.send(activityFeedback);
				}
				catch (RemoteException e)
				{//There could be a RemoteException while trying to send a message to the Activity's messenger
					Log.d(ItasubsnotifierApplication.this.getString(R.string.app_name), e.getMessage());
				}
			}
		}
		
	}
}
