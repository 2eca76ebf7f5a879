// Stand-in for the native RTM service binding, which cannot be had here (see README.md).
package io.agora.rtm.jni;

import java.util.HashSet;

/**
 * Stand-in for the native binding's channel: one client's handle on a channel of the in-memory
 * service (see IRtmService), reporting join and leave results to its handler.
 */
public class IChannel {
    private final IRtmService service;
    private final String channelId;
    private final IChannelEventHandler handler;
    /**
     * The user this channel joined as, null while not joined.
     */
    private String member;

    IChannel(IRtmService service, String channelId, IChannelEventHandler handler) {
        this.service = service;
        this.channelId = channelId;
        this.handler = handler;
    }

    public int join() {
        // Never calls onJoinFailure and tells no other member, unlike the Agora SDK; a join while
        // logged out or already joined just returns 1.
        return service.serve("join", service.userId == null || member != null ? 1 : 0, null, request -> {
            member = service.userId;
            IRtmService.channelMembers.computeIfAbsent(channelId, key -> new HashSet<>()).add(member);
            return handler::onJoinSuccess;
        });
    }

    public int leave() {
        return service.serve("leave", member == null ? 1 : 0, null, request -> {
            drop();
            return () -> handler.onLeave(0);
        });
    }

    public void release() {
        service.serve("releaseChannel", 0, null, request -> {
            drop();
            service.openChannels--;
            return null;
        });
    }

    private void drop() {
        if (member != null) {
            IRtmService.channelMembers.get(channelId).remove(member);
            member = null;
        }
    }
}
