package io.agora.rtm.jni;

/**
 * Stand-in for the native binding's options of a peer message.
 */
public class ISendMessageOptions {
}
