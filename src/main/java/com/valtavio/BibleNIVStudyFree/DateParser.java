/*
 * Tries each date pattern in order and returns the first match that consumes the whole trimmed
 * text.
 */
package com.valtavio.BibleNIVStudyFree;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in podcast feeds (RFC 822 pubDate, or a bare year).
 */
public final class DateParser {
    /**
     * A match must reach the end of the text, so a date-only pattern cannot accept a string that
     * still has a time after it.
     */
    private static final String[] FORMATS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy",
        "yyyy"
    };

    private DateParser() {
    }

    /** Returns the date, or null when the text is empty or in no known format. */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String format : FORMATS) {
            // A new formatter is made for each attempt because SimpleDateFormat keeps state;
            // Locale.US makes day and month names parse as English whatever the device language.
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(trimmed, position);
            // Requiring the whole string to be read stops the "yyyy" pattern from accepting text
            // like "2008 extra".
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
