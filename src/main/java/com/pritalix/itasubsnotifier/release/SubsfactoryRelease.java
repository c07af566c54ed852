package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.provider.SubtitlesProvider;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Release con più sottotitoli in differenti formati inclusa in subsfactory.it
 */
public class SubsfactoryRelease extends DescriptedRelease<String> {

    private static final String CLOSED_LINK = "</a>";
    /**
     * Two season numbers joined by " e ", e.g. "2 e 3".
     */
    private static final String SEASON_AND_REGEX = "\\d+ e \\d+";
    /**
     * Any single match marks the title as a season release. Matching ignores case, and "S" plus
     * digits must be followed by whitespace or end the title.
     */
    private static final String[] SEASON_REGEX =
            {
                    "(?i)Stagione \\d+",
                    "(?i)stagione\\.\\d+",
                    "(?i)Season \\d+",
                    "(?i)S\\d+\\s",
                    "(?i)S\\d+$",
                    "(?i)Stagioni \\d+-\\d+",
                    "(?i)Stagioni \\d+ e \\d+"
            };
    /**
     * An en dash with spaces, not a hyphen.
     */
    private static final String SEASON_SPLITTER = " – ";
    /**
     * Only the trailing run of letters, digits, "_", " " and "-" right before "</a>" is captured.
     * For "Blu.Ray</a>" that is "Ray".
     */
    private static final String FORMAT_REGEX = "[a-zA-Z0-9_ -]+" + CLOSED_LINK;
    /**
     * The first link whose text equals one of these, ignoring case, ends the format list. Links
     * after it are not collected.
     */
    private static final String[] FORMAT_SERIES_TERMINATORS = {"Episodi precedenti", "info sulla serie", "commenta sul forum"};
    /**
     * Tried in order and the first match wins: chained "1x01-1x02", then "1x01" or "1x01-02", then
     * a bare number or range.
     */
    private static final String[] EPISODE_REGEXES = {"\\d+x\\d+-(\\d+x\\d+)+", SIMPLE_EUR_EPISODE_REGEX, EPISODE_NUMBER_REGEX};

    public SubsfactoryRelease(String relTitle, String pubDate, String relUrl, String descriptionHtmlCode) {

        super(relTitle, pubDate, relUrl, descriptionHtmlCode);

        infoRelForFormat = new EnumMap<>(VideoFormat.class);
        Release.ReleaseDetail relInfo = new Release.ReleaseDetail(pubDate, relUrl);

        provider = SubtitlesProvider.getInstance(SubtitlesProvider.SUBSFACTORY);

        // Checks if the release title matches any season regex
        for (int i = 0; i < SEASON_REGEX.length && !isSeason; i++) {
            Pattern seasonPattern = Pattern.compile(SEASON_REGEX[i]);
            Matcher seasonMatcher = seasonPattern.matcher(relTitle);
            if (seasonMatcher.find())
                isSeason = true;
        }
        // Formats are collected before the branch because both the season and the episode path
        // register them.
        List<String> strFormats = getSigleFormatRel(descriptionHtmlCode);

        if (isSeason)
            setInfoSeason(relTitle, relInfo, strFormats);
        else
            setInfoEpisode(relInfo, relTitle, strFormats);
    }

    private void setInfoSeason(String relTitle, Release.ReleaseDetail relInfo, List<String> strFormats) {
        for (String format : strFormats)
            setReleaseFormat(format, relInfo);
        String[] seasonInfo = relTitle.split(SEASON_SPLITTER);
        // Only a title split into exactly two parts yields a separate series title. Otherwise the
        // whole title is kept and episodeId is empty.
        if (seasonInfo.length == 2) {
            seriesTitle = seasonInfo[0];
            Pattern pattern;
            // With " e ", the id keeps both numbers, e.g. "2 e 3". Otherwise it is the first
            // number or range found after the separator, e.g. "1-4".
            if (seasonInfo[1].contains(" e "))
                pattern = Pattern.compile(SEASON_AND_REGEX);
            else
                pattern = Pattern.compile(EPISODE_NUMBER_REGEX);
            Matcher matcher = pattern.matcher(seasonInfo[1]);
            if (!matcher.find())
                episodeId = "";
            else
                episodeId = matcher.group();
        } else {
            seriesTitle = relTitle;
            episodeId = "";
        }
    }

    /**
     * Suddivide i formati contenuti nei link all'interno della descrizione
     *
     * @param description descrizione in HTML
     * @return Lista contentente i vari formati
     */
    private List<String> getSigleFormatRel(String description) {

        // Returns link texts in page order, stopping before the first terminator. The list is
        // empty if no link matches.
        List<String> relFormats = new ArrayList<>();
        Pattern formatPattern = Pattern.compile(FORMAT_REGEX);

        Matcher matcher = formatPattern.matcher(description);

        while (matcher.find()) {
            String foundFormat = matcher.group();
            String strFormat = foundFormat.substring(0, foundFormat.length() - CLOSED_LINK.length());
            if (areFormatsTerminated(strFormat))
                break;
            relFormats.add(strFormat);
        }

        return relFormats;
    }

    /**
     * Controlla se il formato preso in considerazione è il primo non facente parte
     * dei sottotitoli di questa serie ma integrato all'interno della pagina
     *
     * @param format formato attuale
     * @return true se il formato è il primo che propone un'altra serie,
     * false nel caso in cui andasse a far parte dei sottotitoli considerati fino ad ora
     */
    private boolean areFormatsTerminated(String format) {
        for (String terminator : FORMAT_SERIES_TERMINATORS) {
            if (format.equalsIgnoreCase(terminator))
                return true;
        }
        return false;
    }

    @Override
    public void setInfoEpisode(Release.ReleaseDetail relInfo, String relTitle, List<String> strFormats) {
        // "1×05" becomes "1x05" so the patterns can match.
        relTitle = relTitle.replace("×", "x");

        boolean recognizedPattern = false;

        for (String episodePatternStr : EPISODE_REGEXES) {
            Pattern episodePattern = Pattern.compile(episodePatternStr);
            Matcher matcher = episodePattern.matcher(relTitle);
            if (matcher.find()) {
                setEpisodeMatchedInfo(relTitle, strFormats, relInfo, matcher);
                recognizedPattern = true;
                break;
            }
        }
        // No pattern matched, so the whole title is kept and episodeId is empty.
        if (!recognizedPattern)
            setEpisodeMatchedInfo(relTitle, strFormats, relInfo, null);
    }

    private void setEpisodeMatchedInfo(String relTitle, List<String> strFormats, Release.ReleaseDetail relInfo, Matcher matcher) {
        for (String format : strFormats)
            setReleaseFormat(format, relInfo);
        if (matcher != null) {
            // The bare number or range, the last of EPISODE_REGEXES.
            if (matcher.pattern().pattern().equals(EPISODE_NUMBER_REGEX)) {
                // A number at the very start belongs to the title, so the next one is taken. A
                // four-character match is taken as the year, not an episode
                if ((matcher.start() == 0 && !matcher.find()) || matcher.group().length() == 4) {
                    episodeId = "";
                    seriesTitle = relTitle;
                } else {
                    episodeId = matcher.group();
                    // Drops the character before the number, normally a space.
                    seriesTitle = relTitle.substring(0, matcher.start() - 1);
                }
            } else {
                episodeId = matcher.group();
                seriesTitle = relTitle.substring(0, Math.max(matcher.start() - 1, 0));
            }
        } else {
            episodeId = "";
            seriesTitle = relTitle;
        }
    }
}
