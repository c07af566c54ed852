/*
 * Builds a release from one Subspedia JSON record. The public constructor reads five string fields
 * and passes them, with the SUBSPEDIA provider, to the superclass constructor. The setInfoEpisode
 * override keeps the title unchanged and files the detail under STANDARD alone.
 */
package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rappresenta un oggetto corrispondente ai dati contenuti nel JSONObject inviato
 * dal server di Subspedia.tv per l'aggiornamento.
 */
public class SubspediaRelease extends MonoFormatProvRelease {

    private static final String TITLE_KEY = "nome_serie";
    private static final String SEASON_KEY = "num_stagione";
    private static final String EPISODE_KEY = "num_episodio";
    private static final String DATE_KEY = "data_uscita";
    private static final String URL_KEY = "link_sottotitoli";

    /**
     * If any of the five keys is missing or cannot be read as a string, getString throws
     * JSONException and no release is built.
     */
    public SubspediaRelease(JSONObject release) throws JSONException {
        this(release.getString(TITLE_KEY),
                release.getString(SEASON_KEY),
                release.getString(EPISODE_KEY),
                release.getString(DATE_KEY),
                release.getString(URL_KEY),
                SubtitlesProvider.getInstance(SubtitlesProvider.SUBSPEDIA));
    }

    private SubspediaRelease(String title, String season, String episode, String pubDate, String releaseUrl, SubtitlesProvider provider) {
        super(title, season, episode, pubDate, releaseUrl, provider);
    }

    @Override
    protected void setInfoEpisode(Release.ReleaseDetail relInfo, String relTitle) {
        seriesTitle = relTitle;
        infoRelForFormat.put(VideoFormat.STANDARD, relInfo);
    }
}
