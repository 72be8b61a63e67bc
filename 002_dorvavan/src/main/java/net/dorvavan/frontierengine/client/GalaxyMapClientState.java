/*
 * Client-side holder of the latest war snapshot: accept stores a received snapshot and can open
 * the map screen, snapshot() reads it, and requestRefresh sends a request packet to the server.
 */
package net.dorvavan.frontierengine.client;

import net.dorvavan.frontierengine.client.screen.GalaxyMapScreen;
import net.dorvavan.frontierengine.network.FrontierNetwork;
import net.dorvavan.frontierengine.network.GalaxyMapRequestPacket;
import net.dorvavan.frontierengine.war.GalaxyWarSnapshot;
import net.minecraft.client.Minecraft;

public final class GalaxyMapClientState {
    /**
     * Volatile so a snapshot written by accept is visible to readers on other threads; it starts
     * as EMPTY and is never null, because accept replaces null with EMPTY.
     */
    private static volatile GalaxyWarSnapshot snapshot = GalaxyWarSnapshot.EMPTY;

    private GalaxyMapClientState() {
    }

    public static void accept(GalaxyWarSnapshot next, boolean open) {
        snapshot = next == null ? GalaxyWarSnapshot.EMPTY : next;
        Minecraft minecraft = Minecraft.m_91087_();
        if (open && !(minecraft.f_91080_ instanceof GalaxyMapScreen)) {
            minecraft.m_91152_(new GalaxyMapScreen());
        }
    }

    public static GalaxyWarSnapshot snapshot() {
        return snapshot;
    }

    public static void requestRefresh() {
        FrontierNetwork.CHANNEL.sendToServer(GalaxyMapRequestPacket.INSTANCE);
    }
}
