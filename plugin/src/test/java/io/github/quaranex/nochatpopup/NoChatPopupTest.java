/*
 * Tests the NoChatPopup plug-in against PaperServer: most tests enable it on a server of a chosen
 * version, open a connection with PaperServer.connect, whose pipeline runs every registered
 * channel listener, and then inspect the handler named nochatpopup or the packets leaving the
 * channel. After each test the plug-in is disabled on whichever server the field then holds.
 */
package io.github.quaranex.nochatpopup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.embedded.EmbeddedChannel;
import io.papermc.paper.PaperServer;
import io.papermc.paper.network.ChannelInitializeListenerHolder;

import java.io.File;

import net.minecraft.network.protocol.game.ClientboundLoginPacket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NoChatPopupTest {

    /**
     * A fresh directory for each test. The data folder is plugins/NoChatPopup, yet startsMetrics
     * expects bStats/config.yml directly under plugins, beside that data folder.
     */
    @TempDir
    File plugins;

    private final NoChatPopup plugin = new NoChatPopup();
    /**
     * Starts with a server so the cleanup always has one, even in tests that never call enable;
     * disabling a plug-in that was never enabled does nothing, since setEnabled acts only on a
     * change.
     */
    private PaperServer server = new PaperServer("26.3");

    private void enable(String version) {
        server = new PaperServer(version);
        server.enablePlugin(plugin, new File(plugins, "NoChatPopup"));
    }

    @AfterEach
    void disable() {
        server.disablePlugin(plugin);
    }

    @Test
    void rewritesOnlyJoinPacketsWithoutSecureChat() {
        enable("26.3");
        EmbeddedChannel channel = PaperServer.connect();
        ClientboundLoginPacket secure = new ClientboundLoginPacket(7, true, 50, true);
        Object chat = "chat";
        channel.writeOutbound(new ClientboundLoginPacket(7, true, 50, false), secure, chat);
        // The first packet, sent with enforcesSecureChat false, comes out equal to (7, true, 50,
        // true): its flag is now true and its other fields are kept.
        assertEquals(secure, channel.readOutbound());
        // A packet that already enforces secure chat leaves as the very same object.
        assertSame(secure, channel.readOutbound());
        // Anything that is not a join packet passes through untouched.
        assertSame(chat, channel.readOutbound());
    }

    @Test
    void disablesItselfOnOtherVersions() {
        // On any version other than 26.3 the plug-in turns itself off while enabling, so new
        // connections get no handler.
        enable("26.2");
        assertFalse(plugin.isEnabled());
        assertNull(PaperServer.connect().pipeline().get("nochatpopup"));
    }

    @Test
    void skipsChannelsWithoutPacketHandler() {
        enable("26.3");
        // A bare channel lacks the packet_handler that connect adds, and the listener must leave
        // such a channel alone.
        EmbeddedChannel channel = new EmbeddedChannel();
        ChannelInitializeListenerHolder.callListeners(channel);
        assertNull(channel.pipeline().get("nochatpopup"));
    }

    @Test
    void disableRemovesHandlersAndListener() {
        enable("26.3");
        EmbeddedChannel channel = PaperServer.connect();
        assertNotNull(channel.pipeline().get("nochatpopup"));
        server.disablePlugin(plugin);
        // Runs tasks queued on the channel's event loop, so any removal scheduled there happens
        // before the check.
        channel.runPendingTasks();
        assertNull(channel.pipeline().get("nochatpopup"));
        // A new connection gets no handler, so the channel listener was removed as well.
        assertNull(PaperServer.connect().pipeline().get("nochatpopup"));
    }

    @Test
    void startsMetrics() {
        enable("26.3");
        assertTrue(new File(plugins, "bStats/config.yml").isFile());
    }

    /**
     * Shares the first and last component names of the join packet, but its flag is an int.
     */
    record NoSecureChat(int playerId, int enforcesSecureChat) {
    }

    @Test
    void rewriterRefusesOtherPacketShapes() {
        // Both classes lack the shape of the join packet, so construction fails with
        // NoSuchMethodException.
        assertThrows(NoSuchMethodException.class, () -> new JoinPacketRewriter(Object.class));
        assertThrows(NoSuchMethodException.class, () -> new JoinPacketRewriter(NoSecureChat.class));
    }
}
