package com.obrelio.util;

public final class TimeUtil {
    
    private TimeUtil() {
    }
    
    /** A short readable duration: 7510 seconds become "2h 5m 10s", 70 become "1m 10s". */
    public static String formatDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds % 3600 / 60;
        String rest = minutes + "m " + seconds % 60 + "s";
        return hours > 0 ? hours + "h " + rest : minutes > 0 ? rest : seconds % 60 + "s";
    }
}
