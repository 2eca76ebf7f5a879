// Stand-in for the native RTM service binding, which cannot be had here (see README.md).
package io.agora.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native binding's entry class, which cannot be had here: hands out the handle of
 * each client's connection to the in-memory service (see IRtmService) and keeps its log file.
 */
public class AgoraServiceJNI {
    private static final AtomicLong nextHandle = new AtomicLong();
    private static final Map<Long, String> logPaths = new ConcurrentHashMap<>();

    /**
     * Ignores every argument but logPath and starts no native service, unlike the Agora SDK.
     */
    public static long createRtmService(String appId, String deviceId, String deviceInfo, String systemInfo,
            String path, String logPath, String hostFile) {
        long handle = nextHandle.incrementAndGet();
        logPaths.put(handle, logPath);
        return handle;
    }

    /**
     * The log file the connection of this handle starts with.
     */
    public static String logPathOf(long handle) {
        return logPaths.get(handle);
    }
}
