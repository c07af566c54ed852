package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Release presi da traduttorianonimi.it
 */
public class TraduttoriAnonimiRelease extends MonoFormatProvRelease {

    public TraduttoriAnonimiRelease(String relTitle, String pubDate, String relUrl) {

        super(relTitle, pubDate, relUrl);
        // The provider is set only after super returns.
        provider = SubtitlesProvider.getInstance(SubtitlesProvider.TRADUTTORI_ANONIMI);
    }

    @Override
    protected void setInfoEpisode(Release.ReleaseDetail relInfo, String relTitle) {

        // esempi di titoli possibili: Titolo 2x11, Titolo 2x11-12, Titolo 2, Titolo 3-4, Titolo SPECIALE (?)

        Pattern firstTitlePattern = Pattern.compile("\\d+x\\d+(-\\d+)?(\\w)?");

        // Matching runs on the lowercased title, so "2X11" is recognised too. The match indexes
        // are then used on the original title.
        Matcher firstTitleMatcher = firstTitlePattern.matcher(relTitle.toLowerCase());

        if (firstTitleMatcher.find()) {
            String episodeNumber = firstTitleMatcher.group();
            seriesTitle = relTitle.substring(0, Math.max(firstTitleMatcher.start() - 1, 0));
            if (firstTitleMatcher.find()) {
                String secondEpisodeNumber = firstTitleMatcher.group();
                episodeId = episodeNumber + "-" + secondEpisodeNumber.substring(secondEpisodeNumber.indexOf("x") + 1);
            } else {
                episodeId = episodeNumber;
            }
        } else {
            // Fallback: the first number or range after the start. For example, "Titolo 3-4" gives
            // "Titolo" and "3-4", and "24 Legacy" has no episode. As above, the character before
            // the number is dropped.
            Pattern secondTitlePattern = Pattern.compile(BASE_NUMBER_REGEX);

            Matcher secondTitleMatcher = secondTitlePattern.matcher(relTitle);

            if (secondTitleMatcher.find() && (secondTitleMatcher.start() > 0 || secondTitleMatcher.find())) {
                seriesTitle = relTitle.substring(0, secondTitleMatcher.start() - 1);
                episodeId = secondTitleMatcher.group();
            } else {
                seriesTitle = relTitle;
                episodeId = "";
            }
        }

        // Stored under STANDARD only.
        infoRelForFormat.put(VideoFormat.STANDARD, relInfo);
    }
}
