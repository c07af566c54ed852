/*
 * Lists the video formats a subtitle release can carry, each with a normal and a favourite
 * drawable resource id and one or more text labels. getFormat maps a word from a feed or tweet to
 * a constant through those labels, and the getters expose the two drawable ids and the labels.
 */
package com.pritalix.itasubsnotifier.release;

import com.pritalix.itasubsnotifier.R;

/**
 * Formati video dei sottotitoli
 */
public enum VideoFormat {

    /**
     * The empty label makes getFormat("") return STANDARD even in strict mode, and "normale" also
     * maps here.
     */
    STANDARD(R.drawable.format_standard, R.drawable.format_standard_fav, "Standard", "", "normale"),
    HD_720p(R.drawable.format_720p, R.drawable.format_720p_fav, "720p", "720"),
    WEB_DL(R.drawable.format_webdl, R.drawable.format_webdl_fav, "WEB-DL", "web dl", "WEB"),
    DVDRIP(R.drawable.format_dvdrip, R.drawable.format_dvdrip_fav, "DVDRip"),
    WEBRIP(R.drawable.format_webrip, R.drawable.format_webrip_fav, "WEBRip"),
    BLURAY(R.drawable.format_bd, R.drawable.format_bd_fav, "Blu-Ray", "Bluray", "BluRay"),
    BDRIP(R.drawable.format_bdrip, R.drawable.format_bdrip_fav, "BDRip", "BRrip"),
    HD_1080p(R.drawable.format_1080p, R.drawable.format_1080p_fav, "1080p"),
    HD_1080i(R.drawable.format_1080i, R.drawable.format_1080i_fav, "1080i"),
    NETFLIX(R.drawable.format_netflix, R.drawable.format_netflix_fav, "Netflix");

    private int drawableId;
    private int favDrawableId;
    private String[] label;

    VideoFormat(int drawId, int favDrawId, String... formatName) {
        drawableId = drawId;
        label = formatName;
        favDrawableId = favDrawId;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public int getFavDrawableId() {
        return favDrawableId;
    }

    /**
     * Labels are compared in declaration order, as whole strings and ignoring case: "bluray" gives
     * BLURAY, "web" gives WEB_DL and "720" gives HD_720p, while "HDTV" gives null when strict and
     * STANDARD otherwise.
     */
    public static VideoFormat getFormat(String formatSub, boolean strict) {

        for (VideoFormat format : VideoFormat.values()) {
            for (String formatLabel : format.label) {
                if (formatSub.equalsIgnoreCase(formatLabel))
                    return format;
            }
        }
        return (strict) ? null : STANDARD;
    }

    public String[] getLabels() {
        return label;
    }
}
