/*
 * Channel operations: join and leave answer through a callback, and release ends the object's use.
 */
package rtmapi;

/**
 * A channel made by createChannel; valid until release().
 */
public abstract class RtmChannel {
    public abstract String getChannelId();

    public abstract void join(ResultCallback<Void> resultCallback);

    public abstract void leave(ResultCallback<Void> resultCallback);

    public abstract void release();
}
