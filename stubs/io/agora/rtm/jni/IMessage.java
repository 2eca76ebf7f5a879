package io.agora.rtm.jni;

/**
 * Stand-in for the native binding's peer message: b is its id, c releases it, d sets its text.
 */
public class IMessage {
    private final long id;
    private String text;
    boolean released;

    IMessage(long id, String text) {
        this.id = id;
        this.text = text;
    }

    public long b() {
        return id;
    }

    public void c() {
        released = true;
    }

    public void d(String text) {
        this.text = text;
    }
}
