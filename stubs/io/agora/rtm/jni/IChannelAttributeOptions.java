package io.agora.rtm.jni;

/**
 * Stand-in for the native binding's channel attribute options: whether members are told.
 */
public class IChannelAttributeOptions {
    boolean notifyMembers;

    /**
     * The service never reads this flag, so members are never told of a change, unlike the Agora
     * SDK.
     */
    public void c(boolean notifyMembers) {
        this.notifyMembers = notifyMembers;
    }
}
