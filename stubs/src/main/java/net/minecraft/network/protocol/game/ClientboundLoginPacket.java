// Stand-in for the Paper 26.3 server's join packet, which no registry serves.
package net.minecraft.network.protocol.game;

public record ClientboundLoginPacket(int playerId, boolean hardcore, int maxPlayers, boolean enforcesSecureChat) {
}
