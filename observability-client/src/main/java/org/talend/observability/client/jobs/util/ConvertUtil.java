package org.talend.observability.client.jobs.util;

public final class ConvertUtil {

    private ConvertUtil() {
    }

    /**
     * Converts a value representing a duration in milliseconds or seconds into ms.
     * The value must contain "s" to be considered in seconds
     *
     * @param duration String representing the duration in seconds or millis
     * @return Value in ms.
     */
    public static long convertDurationToMilliSeconds(String duration) {

        // Durations are expressed in seconds or millisecond
        boolean isDurationInSeconds = duration.contains("s");
        if (isDurationInSeconds) {
            // Any "s" marks seconds and is stripped before parsing. "1.5s" gives 1500, "250" gives
            // 250, and the cast truncates, so "0.0015s" gives 1.
            double durationSeconds = Double.parseDouble(duration.replace("s", ""));
            return (long) (durationSeconds * 1000);
        } else {
            return Long.parseLong(duration);
        }
    }
}
