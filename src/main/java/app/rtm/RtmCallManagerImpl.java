/*
 * Call manager whose initialize records, under its lock, whether the client has a native service
 * at that moment, and returns that answer.
 */
package app.rtm;

import rtmapi.RtmCallManagerBase;

/**
 * The client's call manager; the client replaces it once it is no longer initialized.
 */
class RtmCallManagerImpl extends RtmCallManagerBase {
    final byte[] lock = new byte[0];
    boolean initialized;

    /**
     * Initialized when the client's native service is there.
     */
    boolean initialize(RtmClientImpl client) {
        synchronized (lock) {
            initialized = client.rtmService != null;
            return initialized;
        }
    }
}
