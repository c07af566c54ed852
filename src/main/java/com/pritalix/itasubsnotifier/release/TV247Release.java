/*
 * Parses a TV247 feed title into series title, episode or season id and one video format, all
 * sharing a single ReleaseDetail of date and URL. The format map and provider are set before
 * dispatch. A case-insensitive "Stagione N" anywhere in the title selects the season path;
 * otherwise the episode path runs. Where the title contains " – " (an en dash between spaces),
 * both paths take the part before it as the series title.
 */
package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.EnumMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rilascio incluso in "Tv247"
 */
public class TV247Release extends Release {

    private static final String TITLE_SEPARATOR = " – ";
    private static final String SEASON_REGEX = "(?i)(Stagione \\d+)";
    private static final String FILM_INDENTIFIER = "film";

    public TV247Release(String relTitle, String pubDate, String relUrl) {

        infoRelForFormat = new EnumMap<>(VideoFormat.class);
        Release.ReleaseDetail relInfo = new Release.ReleaseDetail(pubDate, relUrl);
        provider = SubtitlesProvider.getInstance(SubtitlesProvider.TV247);

        Pattern pattern = Pattern.compile(SEASON_REGEX);
        Matcher matcher = pattern.matcher(relTitle);
        isSeason = matcher.find();

        if (isSeason)
            setInfoSeason(relInfo, relTitle);
        else
            setInfoEpisode(relInfo, relTitle);
    }

    @Override
    protected void setInfoEpisode(Release.ReleaseDetail relInfo, String title) {
        // Replacing "×" and trimming let the episode pattern and the separator split work on plain
        // text.
        title = title.replace("×", "x").trim();

        String[] seriesInfo = title.split(TITLE_SEPARATOR);

        // possible values: serie title, episodeId & format, "film" & format, (year) & format
        Pattern episodePattern = Pattern.compile(SIMPLE_EUR_EPISODE_REGEX);

        // Without a separator the episode may be anywhere. The title is the text before it minus
        // one character, normally a space; a title starting with the number has an empty title.
        // The format is always STANDARD.
        if (seriesInfo.length == 1) {
            Matcher matcher = episodePattern.matcher(title);
            if (matcher.find()) {
                seriesTitle = title.substring(0, Math.max(matcher.start() - 1, 0));
                episodeId = matcher.group();
            } else {
                seriesTitle = title;
                episodeId = "";
            }
            setReleaseFormat(VideoFormat.STANDARD, relInfo);
        } else {
            seriesTitle = seriesInfo[0];
            String finalWords = seriesInfo[1];
            // A title containing "film" or a parenthesized part gets no episode id. The format is
            // the last word after the separator, so "Titolo – Film 720p" gives "720p", and a
            // one-word tail gives STANDARD.
            if (title.toLowerCase().contains(FILM_INDENTIFIER) || (title.contains("(") && title.contains(")"))) {
                episodeId = "";
                if (finalWords.contains(" "))
                    setReleaseFormat(finalWords.substring(finalWords.lastIndexOf(" ") + 1), relInfo);
                else
                    setReleaseFormat(VideoFormat.STANDARD, relInfo);
            } else {
                Matcher matcher = episodePattern.matcher(finalWords);
                if (matcher.find()) {
                    episodeId = matcher.group();
                    int endFormatIndex = matcher.end();
                    if (endFormatIndex < finalWords.length()) {
                        // Skips the one character after the match, expected to be a space, and
                        // keeps the next word. If the match is "1x05" in "1x05 720p WEB", the
                        // format word is "720p"; a match that ends the tail gives STANDARD.
                        String formatWord = finalWords.substring(endFormatIndex + 1);
                        if (formatWord.contains(" "))
                            setReleaseFormat(formatWord.split(" ")[0], relInfo);
                        else
                            setReleaseFormat(formatWord, relInfo);
                    } else
                        setReleaseFormat(VideoFormat.STANDARD, relInfo);
                } else {
                    episodeId = "";
                    setReleaseFormat(VideoFormat.STANDARD, relInfo);
                }
            }
        }
    }

    public void setInfoSeason(Release.ReleaseDetail relInfo, String relTitle) {
        if (relTitle.contains(TITLE_SEPARATOR)) {
            String[] seriesInfo = relTitle.split(TITLE_SEPARATOR);
            seriesTitle = seriesInfo[0];
            String seasonDescr;
            // split drops trailing empty strings, so "Titolo – " yields one element and the season
            // text is empty.
            if (seriesInfo.length > 1)
                seasonDescr = seriesInfo[1];
            else
                seasonDescr = "";
            Pattern episodePattern = Pattern.compile(EPISODE_NUMBER_REGEX);
            Matcher matcher = episodePattern.matcher(seasonDescr);
            String finalWords = "";
            if (matcher.find()) {
                episodeId = matcher.group();
                // The first word after the number is taken as the format. With no number,
                // finalWords stays empty, and "" is a STANDARD label in VideoFormat.
                finalWords = seasonDescr.substring(matcher.end()).trim();
            } else
                episodeId = "";

            if (finalWords.contains(" "))
                setReleaseFormat(finalWords.substring(0, finalWords.indexOf(" ")), relInfo);
            else
                setReleaseFormat(finalWords, relInfo);
        } else {
            seriesTitle = relTitle;
            setReleaseFormat(VideoFormat.STANDARD, relInfo);
        }
    }
}
