package io.agora.rtm.jni;

/**
 * Stand-in for the native binding's request id holder: the service fills it in when it accepts a
 * request.
 */
public class a_2 {
    long value;

    public static long b(a_2 holder) {
        return holder.value;
    }
}
