package com.pritalix.itasubsnotifier;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pritalix.feedparser.FeedParser;
import com.pritalix.feedparser.FeedReader;
import com.pritalix.feedparser.Util;
import com.pritalix.itasubsnotifier.R;
import com.pritalix.itasubsnotifier.provider.FeedProvider;
import com.pritalix.itasubsnotifier.provider.JSONProvider;
import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;
import com.pritalix.itasubsnotifier.provider.TwitterProvider;
import com.pritalix.itasubsnotifier.release.AngelsDemonsRelease;
import com.pritalix.itasubsnotifier.release.HashSubsRelease;
import com.pritalix.itasubsnotifier.release.ItasaRelease;
import com.pritalix.itasubsnotifier.release.MyItSubsRelease;
import com.pritalix.itasubsnotifier.release.Release;
import com.pritalix.itasubsnotifier.release.SerialCrushRelease;
import com.pritalix.itasubsnotifier.release.SubsCloudRelease;
import com.pritalix.itasubsnotifier.release.SubsfactoryRelease;
import com.pritalix.itasubsnotifier.release.SubspediaRelease;
import com.pritalix.itasubsnotifier.release.TV247Release;
import com.pritalix.itasubsnotifier.release.TraduttoriAnonimiRelease;
import com.pritalix.itasubsnotifier.release.TwitterRelease;
import com.pritalix.itasubsnotifier.release.VideoFormat;
import com.pritalix.jsonparser.JSONParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This IntentService retrieves the releases from the preferred providers. For each provider
 * a local broadcast is sent containing the outcome of the retrieval: if it is successful and
 * the releases differ from the current ones the new list is attached, if it fails an error
 * message is attached instead.
 */
public class RetrieveReleasesService extends IntentService{
	
	//Content of the broadcast
	/**If the service fetch the releases without any trouble*/
	public final static String EXTRA_SUCCESSFUL_FETCH = "If the service fetch the releases without any trouble"; 
	/**List containing the release just fetched*/
	public final static String EXTRA_RELEASE_FETCHED = "List containing the release just fetched"; 
	/**Provider of the list sent*/
	public final static String EXTRA_RELEASE_PROVIDER = "Provider of the list sent"; 
	/**Problem occurred during the retrieval*/
	public final static String EXTRA_FETCH_PROBLEM = "Problem occurred during the retrieval";
	/**Number of providers fetched in the round*/
	public final static String EXTRA_ROUND_SIZE = "Number of providers fetched in the round";

	/**Max number of elements to retrieve from the SubsFactory feed*/
	private static final int MAX_SUBSFACTORY_FEED = 15;

	/**
	 * IntentService uses this name for its worker thread and handles intents one at a time there.
	 */
	public RetrieveReleasesService() {
		super(RetrieveReleasesService.class.getName());
	}
	
	/**
	 * Check in the preferences if today is a working day for the invocation of this service.
	 * This method is useful if the user want to run this service daily but only in few days
	 * of the week. If this preference is not set the method will return always <b>true</b>.
	 * */
	private boolean isWorkingDay(){
		
		// Each entry in the set is a day-of-week number stored as a string, matching
		// Calendar.DAY_OF_WEEK: "1" is Sunday and "7" is Saturday. Only days in the set count as
		// working days. A missing preference makes every day a working day, while an empty set
		// makes none of them one.
		String workingDaysPrefKey = getString(R.string.setting_wakelocks_key);
		Set<String> workingDays = PreferenceManager.getDefaultSharedPreferences(this)
				.getStringSet(workingDaysPrefKey, null);
		boolean isWorkingDay = true;
		if(workingDays != null){
			int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			String todayStr = String.valueOf(today);
			isWorkingDay = workingDays.contains(todayStr);
		}
		
		return isWorkingDay;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// While the application is running, the day check is bypassed and retrieval runs
		// regardless of the schedule.
		if(isWorkingDay() || ItasubsnotifierApplication.isApplicationRunning){

			if(Util.isOnline(getApplicationContext())){
				
				//Run the retrieval process only if there is a internet connection available
				ItasubsnotifierApplication context = (ItasubsnotifierApplication) getApplication();	
				SubtitlesProvider[] providers = context.getPreferredProviders();
				
				// Each provider gets exactly one broadcast, on success or failure, tagged with the
				// provider name.
				for(int i=0;i<providers.length;i++){
					
					boolean fetchingError = false;
					String errorMessage = null;
					// Starts as true, so a release list is attached only when conversion succeeded
					// and the result differs from the stored list.
					boolean sameFeed = true;
					List retrievedReleases = null;
					ArrayList<Release> subsRetrieved = null;
					
					//Broadcast to send the parsed elements
					LocalBroadcastManager bm = LocalBroadcastManager.getInstance(context);
					Intent broadcastIntent = new Intent(ItasubsnotifierApplication.BROADCAST_INTENT_ACTION);
					
					switch(providers[i].getSourceType()){
						case FEED:
							FeedProvider feedProvider = (FeedProvider) providers[i];
							try{
								FeedParser RSSParser = new FeedParser(providers[i].getUrl(), feedProvider.getElementsToRead(), feedProvider.getEncoding());
								retrievedReleases = RSSParser.parse();
							} catch(FileNotFoundException e){
								fetchingError = true;
								errorMessage = getString(R.string.retrieval_error_file_not_found);
							} catch (IOException e) {
								fetchingError = true;
								errorMessage = getString(R.string.retrieval_error_io);
							} catch (Exception e) {
								fetchingError = true;
								errorMessage = getString(R.string.retrieval_error_generic);
							}
							break;
						case TWEET:
							try {
								String jsonTweetsUrl = ((TwitterProvider)providers[i]).getTweetAsJsonUrl();
								retrievedReleases = JSONParser.parse(jsonTweetsUrl);
							} catch (IOException | JSONException e) {
								fetchingError = true;
								errorMessage = getString(R.string.retrieval_error_io);
							}
							break;
						case JSON:
							try{
								String jsonUrl = ((JSONProvider)providers[i]).getUrl();
								retrievedReleases = JSONParser.parse(jsonUrl);
							}catch (IOException | JSONException e) {
								fetchingError = true;
								errorMessage = getString(R.string.retrieval_error_io);
							}
							break;
					}
					
					//try to convert the retrieved data in a list of release
					if(!fetchingError){
						try {
							subsRetrieved = convertFeedToSubtitlesReleaseArray(retrievedReleases, providers[i]);
							// Compared with the list the application already holds for this
							// provider. Equal lists mean the broadcast carries no release list.
							sameFeed = subsRetrieved.equals(context.getReleases(providers[i]));
						} catch (JSONException e) {
							fetchingError = true;
							errorMessage = getString(R.string.retrieval_error_generic);
						}
					}
					//<------------------ BROADCAST PREPARATION -------------------------------->
					broadcastIntent.putExtra(EXTRA_SUCCESSFUL_FETCH, !fetchingError);
					broadcastIntent.putExtra(EXTRA_RELEASE_PROVIDER, providers[i].getName());
					broadcastIntent.putExtra(EXTRA_ROUND_SIZE, providers.length);
					
					if(!fetchingError){
						//Sent in the broadcast the subsRetrieved array
						if(!sameFeed)
							broadcastIntent.putExtra(EXTRA_RELEASE_FETCHED, subsRetrieved);
					} else
						broadcastIntent.putExtra(EXTRA_FETCH_PROBLEM, errorMessage);
					//<------------------ END BROADCAST PREPARATION -------------------------------->
					bm.sendBroadcast(broadcastIntent);
				}
			}
		}
	}
	
	/**
	 * Convert the raw data contained in a feed or json object into the abstraction of a subtitles.
	 * For providers that release multiple formats, elements regarding the same episode
	 * that differ only in the format are put together in the same object.
	 * */
	private static ArrayList<Release> convertFeedToSubtitlesReleaseArray(List listRetrieved, SubtitlesProvider prov)throws JSONException{
		
		ArrayList<Release> subsRelease = new ArrayList<Release>();
		
		switch(prov.getSourceType()){
			case FEED:
				
				List<FeedReader> feedRetrieved = listRetrieved;
				FeedProvider feedProvider = (FeedProvider)prov;
				// For SUBSFACTORY the loop stops once the list grows past MAX_SUBSFACTORY_FEED. The
				// size is counted after merging, so at most 16 releases are kept (15 + 1).
				for (FeedReader subFeed : feedRetrieved) {
					
					String title = subFeed.getElement(feedProvider.getIdElementToRead(FeedProvider.TITLE_INDEX));
					String pubDate = subFeed.getElement(feedProvider.getIdElementToRead(FeedProvider.PUB_DATE_INDEX));
					String downloadlink = subFeed.getElement(feedProvider.getIdElementToRead(FeedProvider.URL_INDEX));
					String description = null;
					//only SubsFactory and AngelsDemons feeds provide a description
					if(prov.getId() == SubtitlesProvider.SUBSFACTORY || prov.getId() == SubtitlesProvider.ANGELS_DEMONS)
						description = subFeed.getElement(feedProvider.getIdElementToRead(FeedProvider.DESCRIPTION_INDEX));
					
					Release release = null;
					switch(prov.getId()){
						case SubtitlesProvider.ITASA:
							release = new ItasaRelease(title, pubDate, downloadlink);
							break;
						case SubtitlesProvider.SUBSFACTORY:
							release = new SubsfactoryRelease(title, pubDate, downloadlink, description);
							break;
						case SubtitlesProvider.MYITSUBS:
							release = new MyItSubsRelease(title, pubDate, downloadlink);
							break;
						case SubtitlesProvider.TV247:
							release = new TV247Release(title, pubDate, downloadlink);
							break;
						case SubtitlesProvider.SERIAL_CRUSH:
							release = new SerialCrushRelease(title, pubDate, downloadlink);
							break;
						// Only links starting with that prefix are changed, and every occurrence
						// of "anomini" in them is replaced.
						case SubtitlesProvider.TRADUTTORI_ANONIMI:
							//fix the downloadlink if it point to the incorrect url
							if(downloadlink.startsWith("http://www.traduttorianomini"))
								downloadlink = downloadlink.replace("anomini", "anonimi");
							release = new TraduttoriAnonimiRelease(title, pubDate, downloadlink);
							break;
						case SubtitlesProvider.ANGELS_DEMONS:
							release = new AngelsDemonsRelease(title, pubDate, downloadlink, description);
							break;
					}
					
					//Add the Release to the list, merging the formats of the same episode if needed
					
					if(prov.isReleaseMultipleFormat()){
						
						// An element of an episode already in the list is merged into the first
						// Release seen for it. Its formats are added there with its own date and
						// link, and the new object is discarded.
						boolean elementFound = false;
						//Check if the episode is already present
						for(int i=0;i<subsRelease.size() && !elementFound;i++){
							
							Release prevRel = subsRelease.get(i);
							if(prevRel.isSameEpisode(release)){
								
								for(VideoFormat format : release.getResolutions())
									prevRel.addFormat(format,  pubDate, downloadlink);
								elementFound = true;
							}
						}
						
						// A new Release with no episode is dropped here. Single-format providers
						// add every release without this check.
						if(!elementFound && release.getEpisode()!=null){
							//If the episode was not already present in the List I add it
							subsRelease.add(release);
						}						
					} else
						subsRelease.add(release);
					
					//limit the number of releases read from the SubsFactory feed
					if(prov.getId() == SubtitlesProvider.SUBSFACTORY && subsRelease.size()>MAX_SUBSFACTORY_FEED)
						break;
					
				}
				break;
			case JSON:
			case TWEET:
				try{

					List<JSONObject> relsRetrieved = listRetrieved;
					
					for(JSONObject rel : relsRetrieved){			

						Release release = null;
						switch(prov.getId()){
							case SubtitlesProvider.SUBSPEDIA:
								release = new SubspediaRelease(rel);
								break;
							case SubtitlesProvider.SUBSCLOUD:
								release = new SubsCloudRelease(rel);
								break;
							case SubtitlesProvider.HASHSUBS:
								release = new HashSubsRelease(rel);
								break;
						}

						// The cast requires every release built for a TWEET provider to be a
						// TwitterRelease. Tweets that yield an empty release are left out.
						if(prov.getSourceType() == SubtitlesProvider.SourceType.TWEET){
							TwitterRelease twitterRel = (TwitterRelease)release;
							if(!twitterRel.isEmptyRelease()){
								subsRelease.add(release);
							}								
						} else
							subsRelease.add(release);
					}
				} catch(JSONException e){
					throw new JSONException(e.getMessage());
				}
				break;
		}
		
		return subsRelease;
	}
}
