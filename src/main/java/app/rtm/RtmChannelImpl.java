/*
 * Wraps one native channel of a client. initialize asks the client's native service for the
 * channel, join and leave forward to it, and release frees it and unregisters this object from the
 * client. When the native side accepts a request, its callback is parked; the EventHandler later
 * takes it out under the same lock and reports the event's code, so each accepted request is
 * answered once. Rejected requests, and requests on a released channel, are answered on the
 * caller's thread before join or leave returns.
 */
package app.rtm;

import io.agora.rtm.jni.IChannel;
import io.agora.rtm.jni.IChannelEventHandler;

import rtmapi.ResultCallback;
import rtmapi.RtmChannel;
import rtmapi.RtmChannelListener;

import rtmcodes.JoinChannelErrorCode;
import rtmcodes.LeaveChannelErrorCode;

import rtmutil.Logger;

/**
 * A channel of one client: valid from a good initialize until release. Join and leave keep their
 * callback in a single slot until the result event arrives, as the client does for login.
 */
class RtmChannelImpl extends RtmChannel {
    private static final String TAG = "RtmChannelImpl";

    private final String channelId;
    private final RtmChannelListener listener;
    /**
     * Held around each native request and each take of a stored callback.
     */
    private final byte[] lock = new byte[0];
    /**
     * Null before initialize and after release.
     */
    private IChannel channel;
    /**
     * Set by initialize; release uses it to remove this channel from the client.
     */
    private RtmClientImpl client;
    /**
     * One slot for each direction, filled only by a request the native side accepted and emptied
     * by the event handler.
     */
    private ResultCallback<Void> joinCallback;
    private ResultCallback<Void> leaveCallback;

    RtmChannelImpl(String channelId, RtmChannelListener listener) {
        this.channelId = channelId;
        this.listener = listener;
    }

    /**
     * False when the service refuses the channel.
     */
    boolean initialize(RtmClientImpl client) {
        synchronized (lock) {
            this.client = client;
            // The handler is an inner class, so its events reach this object's callback slots.
            channel = client.rtmService.createChannel(channelId, new EventHandler());
            return channel != null;
        }
    }

    boolean isValid() {
        synchronized (lock) {
            return channel != null;
        }
    }

    @Override
    public String getChannelId() {
        return channelId;
    }

    /**
     * A released channel, or any code but OK, reports onFailure at once, after the lock.
     */
    @Override
    public void join(ResultCallback<Void> resultCallback) {
        Logger.info(TAG, "join " + Logger.mask(channelId));

        // Starts as FAILURE, so a released or never-created channel reports FAILURE without
        // calling native code.
        int ret = JoinChannelErrorCode.FAILURE.getValue();
        synchronized (lock) {
            if (channel != null) {
                ret = channel.join();
                if (ret == JoinChannelErrorCode.OK.getValue()) {
                    // Stored under the lock that the event handler also takes, so an event
                    // arriving on another thread waits here and then finds the slot filled.
                    joinCallback = resultCallback;
                    return;
                }
            }
        }
        // Runs outside the lock, so the caller's onFailure code never holds up the event handler.
        RtmClientImpl.report(resultCallback, ret, null, JoinChannelErrorCode.class);
    }

    @Override
    public void leave(ResultCallback<Void> resultCallback) {
        Logger.info(TAG, "leave " + Logger.mask(channelId));

        int ret = LeaveChannelErrorCode.FAILURE.getValue();
        synchronized (lock) {
            if (channel != null) {
                ret = channel.leave();
                if (ret == LeaveChannelErrorCode.OK.getValue()) {
                    leaveCallback = resultCallback;
                    return;
                }
            }
        }
        RtmClientImpl.report(resultCallback, ret, null, LeaveChannelErrorCode.class);
    }

    /**
     * Frees the native channel, which drops its membership, and removes it from the client.
     */
    @Override
    public void release() {
        Logger.info(TAG, "release " + Logger.mask(channelId));
        synchronized (lock) {
            if (channel != null) {
                channel.release();
                // Set to null so that later join and leave calls report FAILURE and isValid turns
                // false; a second release skips the native call.
                channel = null;
            }
        }
        // Runs outside the lock, and also on a repeat release; afterwards createChannel with this
        // id gives a new object.
        client.removeChannel(this);
    }

    private class EventHandler extends IChannelEventHandler {
        @Override
        public void onJoinSuccess() {
            // Success is passed on as the OK code, so both outcomes share one report path.
            reportJoin(JoinChannelErrorCode.OK.getValue());
        }

        @Override
        public void onJoinFailure(int code) {
            reportJoin(code);
        }

        private void reportJoin(int code) {
            ResultCallback<Void> callback;
            synchronized (lock) {
                // Read and cleared together, so a repeated event finds the slot empty; if no join
                // is pending, the callback passed on is null.
                callback = joinCallback;
                joinCallback = null;
            }
            RtmClientImpl.report(callback, code, null, JoinChannelErrorCode.class);
        }

        @Override
        public void onLeave(int code) {
            ResultCallback<Void> callback;
            synchronized (lock) {
                callback = leaveCallback;
                leaveCallback = null;
            }
            RtmClientImpl.report(callback, code, null, LeaveChannelErrorCode.class);
        }
    }
}
