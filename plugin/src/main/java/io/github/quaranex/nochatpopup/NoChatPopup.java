/*
 * Adds an outbound Netty handler to each channel that Paper initializes, placing it before
 * packet_handler, and the handler passes every written message through JoinPacketRewriter.
 * onEnable has to build the rewriter and register a reflectively created channel listener first,
 * or the plugin disables itself. Two pieces of state connect enabling, writes and disabling: the
 * volatile active flag and the channels set, which is guarded by its own monitor. onDisable clears
 * the flag, unregisters the listener and removes the handler from each tracked channel on that
 * channel's event loop.
 */
package io.github.quaranex.nochatpopup;

import io.github.quaranex.nochatpopup.libs.bstats.bukkit.Metrics;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.kyori.adventure.key.Key;

import org.bukkit.plugin.java.JavaPlugin;

public final class NoChatPopup extends JavaPlugin {

    private static final int BSTATS_PLUGIN_ID = 34379;

    private static final String HANDLER_NAME = "nochatpopup";
    private static final Key LISTENER_KEY = Key.key(HANDLER_NAME, "join");

    private final Set<Channel> channels = new HashSet<>();
    /**
     * Shared by every channel's handler, so only the first rewrite failure is logged.
     */
    private final AtomicBoolean rewriteErrorLogged = new AtomicBoolean();
    /**
     * Read on channel event-loop threads and written by onEnable and onDisable, hence volatile.
     */
    private volatile boolean active;
    private Method removeListener;
    private JoinPacketRewriter rewriter;

    @Override
    public void onEnable() {
        // Needs an exact string match; any other version disables the plugin before metrics or any
        // reflection.
        if (!getServer().getMinecraftVersion().equals("26.3")) {
            getLogger().severe("NoChatPopup requires Paper 26.3. Disabling.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        new Metrics(this, BSTATS_PLUGIN_ID);

        try {
            Class<?> joinPacket = Class.forName("net.minecraft.network.protocol.game.ClientboundLoginPacket");
            rewriter = new JoinPacketRewriter(joinPacket);

            Class<?> listenerType = Class.forName("io.papermc.paper.network.ChannelInitializeListener");
            Class<?> holderType = Class.forName("io.papermc.paper.network.ChannelInitializeListenerHolder");
            Method addListener = holderType.getMethod("addListener", Key.class, listenerType);
            removeListener = holderType.getMethod("removeListener", Key.class);

            // A dynamic proxy implements the Paper listener interface found by reflection. It
            // answers equals, hashCode and toString by identity so the holder can store and
            // compare it, and it throws for any other unknown method.
            Object listener = Proxy.newProxyInstance(
                    listenerType.getClassLoader(),
                    new Class<?>[] {listenerType},
                    (proxy, method, args) -> {
                        switch (method.getName()) {
                            case "afterInitChannel" -> attach((Channel) args[0]);
                            case "equals" -> {
                                return proxy == args[0];
                            }
                            case "hashCode" -> {
                                return System.identityHashCode(proxy);
                            }
                            case "toString" -> {
                                return "NoChatPopup channel listener";
                            }
                            default -> {
                                throw new UnsupportedOperationException(method.toString());
                            }
                        }
                        return null;
                    });

            // Set before registration so channels initialized right after addListener are not
            // skipped by the check in attach.
            active = true;
            addListener.invoke(null, LISTENER_KEY, listener);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            getLogger().log(Level.SEVERE, "Cannot install the Paper 26.3 join-packet hook. Disabling.", exception);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    private void attach(Channel channel) {
        // Sharing a lock with onDisable means a channel cannot be added after onDisable has copied
        // and cleared the set.
        synchronized (channels) {
            if (!active) {
                return;
            }
            // addBefore needs packet_handler as an anchor, so a pipeline without it is left
            // unhooked.
            if (channel.pipeline().get("packet_handler") == null) {
                getLogger().severe("Missing packet_handler; cannot hide the popup on this connection.");
                return;
            }

            channels.add(channel);
            channel.pipeline().addBefore("packet_handler", HANDLER_NAME, new ChannelDuplexHandler() {
                @Override
                public void write(ChannelHandlerContext context, Object message, ChannelPromise promise)
                        throws Exception {
                    Object outgoing = message;
                    // Handlers that outlive disabling still forward messages, just unmodified.
                    if (active) {
                        try {
                            outgoing = rewriter.rewrite(message);
                        } catch (ReflectiveOperationException | RuntimeException exception) {
                            // On failure outgoing keeps the original message, so the client still
                            // receives the packet.
                            if (rewriteErrorLogged.compareAndSet(false, true)) {
                                getLogger().log(
                                        Level.SEVERE,
                                        "Cannot hide the join popup; forwarding the original packet.",
                                        exception);
                            }
                        }
                    }
                    context.write(outgoing, promise);
                }

                @Override
                public void handlerRemoved(ChannelHandlerContext context) {
                    // Runs whenever Netty removes this handler, whether onDisable removes it or
                    // the pipeline is torn down, and stops tracking the channel.
                    synchronized (channels) {
                        channels.remove(context.channel());
                    }
                }
            });
        }
    }

    @Override
    public void onDisable() {
        // Cleared first so writes stop being rewritten at once and attach ignores channels
        // initialized while unregistering.
        active = false;
        // Still null if onEnable failed before the lookup or never got past the version check.
        if (removeListener != null) {
            try {
                removeListener.invoke(null, LISTENER_KEY);
            } catch (ReflectiveOperationException exception) {
                getLogger().log(Level.SEVERE, "Cannot unregister the channel listener.", exception);
            }
        }

        synchronized (channels) {
            for (Channel channel : Set.copyOf(channels)) {
                // Pipeline changes are queued onto the channel's own event loop, and the get check
                // skips channels whose handler is already gone by the time the task runs.
                channel.eventLoop().execute(() -> {
                    if (channel.pipeline().get(HANDLER_NAME) != null) {
                        channel.pipeline().remove(HANDLER_NAME);
                    }
                });
            }
            // The queued removals later call handlerRemoved, which finds the set already empty.
            channels.clear();
        }
    }
}
