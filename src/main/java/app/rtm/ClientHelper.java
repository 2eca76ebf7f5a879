/*
 * Holds the folder path given to a client and derives from it the log and hosts file paths, along
 * with device and system strings built from JVM properties. createInstance builds a client from a
 * helper, an app id and a config. toEnum maps an int code back to its enum constant by calling
 * each constant's getValue reflectively.
 */
package app.rtm;

import rtmapi.RtmClient;
import rtmapi.RtmConfig;

import java.io.File;

/**
 * The folder a client keeps its files in and what it tells the service about this device; and
 * createInstance, the one public way to get a client.
 */
public class ClientHelper {
    private final String path;

    public ClientHelper(String path) {
        this.path = path;
    }

    /**
     * Throws IllegalArgumentException for a null helper or a null or empty appId.
     */
    public static RtmClient createInstance(ClientHelper helper, String appId, RtmConfig config) {
        return new RtmClientImpl(helper, appId, config);
    }

    String getPath() {
        return path;
    }

    String getLogPath() {
        return new File(path, "rtm.log").getPath();
    }

    String getHostFile() {
        return new File(path, "hosts").getPath();
    }

    String getDeviceId() {
        // Joins user.name and os.name with @; a missing property appears as the text null in the
        // result.
        return System.getProperty("user.name") + "@" + System.getProperty("os.name");
    }

    String getDeviceInfo() {
        return System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }

    String getSystemInfo() {
        return "java " + System.getProperty("java.version") + " on " + System.getProperty("os.version");
    }

    /**
     * The constant of codes whose getValue() is value, else null.
     */
    static <E extends Enum<E>> E toEnum(int value, Class<E> codes) {
        try {
            for (E code : codes.getEnumConstants()) {
                // Scans the constants in declaration order: toEnum(2, AttributeErrorCode.class)
                // gives INVALID_ARGUMENT, and toEnum(7, AttributeErrorCode.class) falls through to
                // null.
                if ((Integer) codes.getMethod("getValue").invoke(code) == value) {
                    return code;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(codes + " has no getValue()", e);
        }
        return null;
    }
}
