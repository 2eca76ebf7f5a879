package io.agora.rtm.jni;

/**
 * Stand-in for the native binding's channel events; a channel's owner overrides what it needs.
 */
public class IChannelEventHandler {
    public void onJoinSuccess() {
    }

    public void onJoinFailure(int code) {
    }

    public void onLeave(int code) {
    }
}
