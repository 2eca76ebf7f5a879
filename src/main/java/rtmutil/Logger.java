/*
 * Static facade over the JDK logger named rtm. Each level method prefixes the tag and maps to a
 * JDK level, so that logger's level, which callers such as the example set, decides which lines
 * appear.
 */
package rtmutil;

import java.util.logging.Level;

/**
 * Log lines of the client, on java.util.logging; each line starts with its tag.
 */
public class Logger {
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("rtm");

    public static void debug(String tag, String msg) {
        LOG.log(Level.FINE, tag + ": " + msg);
    }

    public static void info(String tag, String msg) {
        LOG.log(Level.INFO, tag + ": " + msg);
    }

    public static void warn(String tag, String msg) {
        LOG.log(Level.WARNING, tag + ": " + msg);
    }

    public static void error(String tag, String msg) {
        LOG.log(Level.SEVERE, tag + ": " + msg);
    }

    /**
     * Keeps the first and last characters of an id and stars the rest: "alice" gives "a***e".
     * Null gives "null".
     */
    public static String mask(String id) {
        if (id == null) {
            return "null";
        }
        StringBuilder masked = new StringBuilder(id);
        // Runs from the second index to the second-to-last, so ids of up to two characters come
        // back unchanged, and "bob" gives "b*b".
        for (int i = 1; i < id.length() - 1; i++) {
            masked.setCharAt(i, '*');
        }
        return masked.toString();
    }
}
