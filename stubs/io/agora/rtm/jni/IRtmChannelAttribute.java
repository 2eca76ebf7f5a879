package io.agora.rtm.jni;

/**
 * Stand-in for the native binding's channel attribute, made with the service handle.
 */
public class IRtmChannelAttribute extends IRtmAttribute {
    public IRtmChannelAttribute(long handle) {
    }
}
