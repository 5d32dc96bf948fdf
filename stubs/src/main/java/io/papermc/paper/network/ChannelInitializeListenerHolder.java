// Stand-in for the Paper 26.3 server API, which no registry serves.
package io.papermc.paper.network;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.key.Key;

public final class ChannelInitializeListenerHolder {

    private static final Map<Key, ChannelInitializeListener> LISTENERS = new ConcurrentHashMap<>();

    private ChannelInitializeListenerHolder() {
    }

    public static void addListener(Key key, ChannelInitializeListener listener) {
        LISTENERS.put(key, listener);
    }

    public static void removeListener(Key key) {
        LISTENERS.remove(key);
    }

    // The server calls this once a new connection's pipeline is built.
    public static void callListeners(Channel channel) {
        LISTENERS.values().forEach(listener -> listener.afterInitChannel(channel));
    }
}
