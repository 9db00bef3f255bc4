/*
 * Turns milliseconds or seconds into clock text and byte counts into locale-aware short sizes. It
 * also scales byte counts down to KiB for progress bars that take ints.
 */
package com.valtavio.BibleNIVStudyFree;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for play positions ("m:ss", or "h:mm:ss" from one hour) and download sizes.
 */
public final class TimeFormatter {
    private TimeFormatter () {
    }

    /** A position or duration in milliseconds; a negative value shows as 0:00. */
    public static String formatMillis (long millis) {
        // Division truncates, so 59,999 ms gives 59 s, shown as "0:59".
        return formatSeconds (millis / 1000L);
    }

    public static String formatSeconds (long seconds) {
        // Negative values are clamped to zero, so -5 s shows as "0:00".
        if (seconds < 0) {
            seconds = 0;
        }

        // 3725 s gives 1 h, 2 min and 5 s, shown as "1:02:05"; 125 s gives "2:05". Locale.US keeps
        // ASCII digits whatever the device locale is.
        long hours = seconds / 3600L;
        long minutes = (seconds / 60L) % 60L;
        long secs = seconds % 60L;

        return hours > 0
                ? String.format (Locale.US, "%d:%02d:%02d", hours, minutes, secs)
                : String.format (Locale.US, "%d:%02d", minutes, secs);
    }

    /** format has two %s: the bytes done and the total, each as a short size such as "1.2 MB". */
    public static String formatProgress (Context context, long progressBytes, long totalBytes, String format) {
        // The sizes follow the context's locale and units, while format itself is filled with the
        // default locale.
        return String.format (format, Formatter.formatShortFileSize (context, progressBytes), Formatter.formatShortFileSize (context, totalBytes));
    }

    /** format has one %s: the bytes done as a short size. */
    public static String formatBytes (Context context, long bytes, String format) {
        return String.format (format, Formatter.formatShortFileSize (context, bytes));
    }

    /** Byte counts scaled to fit a ProgressBar's int range. */
    public static int toKilobytes (long bytes) {
        // Truncates to whole KiB, so 1,500,000 bytes gives 1464. The int cast overflows only above
        // about 2 TiB.
        return (int) (bytes / 1024L);
    }
}
