/*
 * Lacks the Agora SDK's other callbacks, such as those for received messages and connection
 * changes, so the service here never raises them.
 */
package io.agora.rtm.jni;

/**
 * Stand-in for the native binding's service events: one per kind of request result, called on the
 * service's event thread. The client overrides what it needs.
 */
public class IRtmServiceEventHandler {
    public void onLoginSuccess() {
    }

    public void onLoginFailure(int code) {
    }

    public void onLogout(int code) {
    }

    public void onRenewToken(String token, int code) {
    }

    public void onSendMessageResult(long messageId, int code) {
    }

    public void onSubscriptionRequestResult(long requestId, int code) {
    }

    public void onQueryPeersOnlineStatusResult(long requestId, String[] peerIds, boolean[] online, int code) {
    }

    public void onQueryPeersBySubscriptionOptionResult(long requestId, String[] peerIds, int code) {
    }

    public void onSetLocalUserAttributesResult(long requestId, int code) {
    }

    public void onAddOrUpdateLocalUserAttributesResult(long requestId, int code) {
    }

    public void onDeleteLocalUserAttributesResult(long requestId, int code) {
    }

    public void onClearLocalUserAttributesResult(long requestId, int code) {
    }

    public void onGetUserAttributesResult(long requestId, IRtmAttribute[] attributes, int code) {
    }

    public void onSetChannelAttributesResult(long requestId, int code) {
    }

    public void onAddOrUpdateChannelAttributesResult(long requestId, int code) {
    }

    public void onDeleteChannelAttributesResult(long requestId, int code) {
    }

    public void onClearChannelAttributesResult(long requestId, int code) {
    }

    public void onGetChannelAttributesResult(long requestId, IRtmChannelAttribute[] attributes, int code) {
    }

    public void onGetChannelMemberCountResult(long requestId, String[] channelIds, int[] counts, int code) {
    }
}
