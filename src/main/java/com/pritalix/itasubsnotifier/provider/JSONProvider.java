/*
 * Supplies the single JSON-backed provider, SUBSPEDIA, as a lazily created shared instance,
 * together with its date pattern.
 */
package com.pritalix.itasubsnotifier.provider;

import com.pritalix.itasubsnotifier.R;

import java.util.ArrayList;
import java.util.List;

public class JSONProvider extends SubtitlesProvider {
	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	
	private static JSONProvider subspediaProvider;
	
	protected JSONProvider(int id, String name, int logo, String url, boolean multipleFormat) {
		super(id, name, logo, url, multipleFormat);
	}
	
	JSONProvider(){}
	
	@Override
	protected List<SubtitlesProvider> getValues(){
		List<SubtitlesProvider> values = new ArrayList<SubtitlesProvider>();
		values.add(newInstance(SUBSPEDIA));
		return values;
	}
	
	/**
	 * Uses the same caching as the feed factory: the first call for SUBSPEDIA creates it with
	 * releaseMultipleFormat false, later calls reuse it, and any other id returns null.
	 */
	public static JSONProvider newInstance(int provider) {
		JSONProvider result;
		
		switch (provider) {
			case SUBSPEDIA:
				if (subspediaProvider == null) {
					subspediaProvider = 
							new JSONProvider(provider, "SUBSPEDIA", R.drawable.subspedia_logo, "http://www.subspedia.tv/API/getByDataUscita.php", false);
				}
				result = subspediaProvider;
				break;
			default:
				result = null;
		}
		
		return result;
	}
}
