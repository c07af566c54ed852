package com.pritalix.itasubsnotifier.release;

import org.json.JSONObject;

/**
 * Release presi da un social network (solitamente Twitter) in cui il link
 * alla versione presa in esame è esclusiva.
 */
public class TwitterRelease extends Release {

    /**
     * Matches t.co short links with exactly ten letters or digits.
     */
    public static final String TWITTER_URL_REGEX = "https://t.co/[a-zA-Z0-9]{10}";

    public static final String DATE_KEY = "date";
    public static final String TEXT_KEY = "text";

    /**
     * The tweet is ignored here; subclasses parse it and create infoRelForFormat.
     */
    public TwitterRelease(JSONObject t) {}

    @Override
    protected void setInfoEpisode(Release.ReleaseDetail relInfo, String relTitle) {}

    /**
     * True until a subclass creates the format map.
     */
    public boolean isEmptyRelease() {
        return infoRelForFormat == null;
    }
}
