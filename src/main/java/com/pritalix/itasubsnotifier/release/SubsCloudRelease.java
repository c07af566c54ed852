/*
 * Turns one tweet into a subtitle release: series title, episode id and video formats, each format
 * sharing the tweet's date and t.co link. A tweet counts only if it has an episode number after
 * the first word or a no-episode marker, plus a t.co link and the "|" separator; otherwise the
 * constructor sets no provider, title, episode or format map.
 */
package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Release di SubsCloud.it
 */
public class SubsCloudRelease extends TwitterRelease {

    /** Separatore tra il numero episodio e la lista di formati */
    private static final String EPISODE_SEPARATOR = "|";
    /**
     * This is not a VideoFormat label, so the word-by-word lookup drops it; getFormats looks for
     * it as a substring instead and adds both 720p and 1080p.
     */
    private static final String DOUBLE_HI_DEF_FORMAT = "720/1080p";
    /** Hashtag usati per i casi in cui non è presente un numero episodio */
    private static final String[] NO_EPISODE_IDENTIFIER =
            {"#special", "#film", "film", "#documentary", "#documentario"};
    /** Hashtag che non devono essere considerati quando si cerca il titolo del tweet */
    private static final String[] INVALID_FIRST_HASHTAGS = {"#SerieNovità"};

    /**
     * The repetition sits outside the group, so a bare "#" also matches, and a tag ends at the
     * first character outside the set, such as "_" or "é".
     */
    public static final String HASHTAG_REGEX = "#([a-zA-Z0-9àèìòùÀÈÌÒÙ])*";

    public SubsCloudRelease(JSONObject tweet) throws JSONException {
        super(tweet);


        String text = tweet.getString(TEXT_KEY);

        // Turns "2×05" into "2x05" for the episode pattern; newlines become spaces because the
        // later steps split on spaces.
        if (text.contains("×"))
            text = text.replace("×", "x");

        text = text.replaceAll("\n", " ");

        String regex = EUR_EPISODE_REGEX;
        regex = regex.substring(0, regex.length() - 1);
        Pattern pattern = Pattern.compile(regex);
        Pattern tweetUrlPattern = Pattern.compile(TWITTER_URL_REGEX);
        // The search starts after the first space, so the first word, which may become the title,
        // is never taken as the episode. With no space, indexOf gives -1 and the whole text is
        // searched.
        Matcher matcher = pattern.matcher(text).region(text.indexOf(" ") + 1, text.length());
        Matcher tweetUrlMatcher = tweetUrlPattern.matcher(text);

        boolean hasEpisodeIdentifier = false;
        for (String identifier : NO_EPISODE_IDENTIFIER) {
            if (text.toLowerCase().contains(identifier)) {
                hasEpisodeIdentifier = true;
                break;
            }
        }
        // Both matchers must succeed here because group() is called on them below. If the episode
        // search fails, a no-episode marker can stand in for it.
        if ((matcher.find() || hasEpisodeIdentifier) && tweetUrlMatcher.find() && text.contains(EPISODE_SEPARATOR)) {

            provider = SubtitlesProvider.getInstance(SubtitlesProvider.SUBSCLOUD);

            String title = text.split(" ")[0];
            int hashtagNumber = 1;
            String firstHashtag = getNthHashtag(text, hashtagNumber);
            if (firstHashtag == null)
                seriesTitle = title;
            else {
                List<String> unvalidTags = Arrays.asList(INVALID_FIRST_HASHTAGS);
                // Skips tags listed in INVALID_FIRST_HASHTAGS. For "#SerieNovità #BreakingBad 5x01
                // | 720p" the second tag gives "Breaking Bad"; if only skipped tags exist, the
                // title becomes null.
                while (firstHashtag != null && unvalidTags.contains(firstHashtag)) {
                    hashtagNumber++;
                    firstHashtag = getNthHashtag(text, hashtagNumber);
                }
                if (firstHashtag == null)
                    seriesTitle = null;
                else {
                    // A first tag that names a format, such as "#720p", is not a title, so the
                    // first word is used instead.
                    if (VideoFormat.getFormat(firstHashtag.substring(1), true) != null)
                        seriesTitle = title;
                    else
                        seriesTitle = splitCamelCase(firstHashtag.substring(1));
                }
            }

            String tweetUrl = tweetUrlMatcher.group();
            String formatSubstring;
            if (hasEpisodeIdentifier) {
                episodeId = "";
                formatSubstring = text;
            } else {
                episodeId = matcher.group();
                formatSubstring = text.substring(matcher.end());
            }

            infoRelForFormat = new EnumMap<>(VideoFormat.class);

            for (VideoFormat currFormat : getFormats(formatSubstring)) {
                Release.ReleaseDetail relInfo = new Release.ReleaseDetail(tweet.getString(DATE_KEY), tweetUrl);
                setReleaseFormat(currFormat, relInfo);
            }
        }
    }

    /**
     * Counts from 1: the first n-1 matches are consumed and the nth is returned, or null when
     * there is none.
     */
    private String getNthHashtag(String message, int occourrenceNumber) {

        Pattern hashtagPattern = Pattern.compile(HASHTAG_REGEX);
        Matcher matcher = hashtagPattern.matcher(message);

        for (int i = 0; i < occourrenceNumber - 1; i++)
            matcher.find();

        return (matcher.find()) ? matcher.group() : null;
    }

    /**
     * Genera la lista di VideoFormat contenuti nell'insieme di possibili formati dati
     *
     * @param unsplittedFormats String contenente, separati da spazi, i formati,
     *                          rispettivamente alternativi tra loro, del video
     */
    private List<VideoFormat> getFormats(String unsplittedFormats) {
        List<VideoFormat> relFormats = new ArrayList<>();

        // Each space-separated word, minus a leading "#", is looked up strictly, so unknown words
        // such as "|" drop out. For example, "| 720p #Netflix" gives HD_720p, NETFLIX, then
        // STANDARD, which is appended whenever it is absent.
        String[] splittedFormats = unsplittedFormats.split(" ");
        for (String fomatSub : splittedFormats) {
            if (fomatSub.startsWith("#"))
                fomatSub = fomatSub.substring(1);
            VideoFormat parsedFormat = VideoFormat.getFormat(fomatSub, true);
            if (parsedFormat != null)
                relFormats.add(parsedFormat);
        }

        // "720/1080p" indica entrambi i formati HD
        if (unsplittedFormats.contains(DOUBLE_HI_DEF_FORMAT)) {
            relFormats.add(VideoFormat.HD_720p);
            relFormats.add(VideoFormat.HD_1080p);
        }

        if (!relFormats.contains(VideoFormat.STANDARD))
            relFormats.add(VideoFormat.STANDARD);

        return relFormats;
    }

    /**
     * Inserts a space at case and letter-to-digit boundaries: "BreakingBad" becomes "Breaking
     * Bad", "HTTPServer" becomes "HTTP Server" and "Top10Series" becomes "Top 10 Series".
     */
    private static String splitCamelCase(String s) {
        return s.replaceAll(
                String.format("%s|%s|%s",
                        "(?<=[A-Z])(?=[A-Z][a-z])",
                        "(?<=[^A-Z])(?=[A-Z])",
                        "(?<=[A-Za-z])(?=[^A-Za-z])"
                ),
                " ");
    }
}
