/*
 * Carries one visual cue from the server to a client, with an optional world position. encode
 * writes the coordinates only when hasTarget is set, and decode reads that flag before deciding
 * whether three doubles follow, so a cue without a target is 24 bytes shorter. handle passes the
 * decoded packet to NemesisOrbitClientState on the client.
 */
package net.dorvavan.ffbox.network;

import java.util.function.Supplier;

import net.dorvavan.ffbox.client.NemesisOrbitClientState;
import net.dorvavan.ffbox.common.nemesis.NemesisVisualEventType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One visual cue (main#2), optionally at a world position. Wire: varint type ordinal, long server
 * game time, float intensity, boolean hasTarget, then three doubles x, y, z only when hasTarget.
 */
public final class NemesisVisualEventPacket {
    private final int eventTypeId;
    private final long serverGameTime;
    private final float intensity;
    private final boolean hasTarget;
    private final double x;
    private final double y;
    private final double z;

    /** An event with no position. */
    public NemesisVisualEventPacket(int eventTypeId, long serverGameTime, float intensity) {
        this(eventTypeId, serverGameTime, intensity, false, 0.0D, 0.0D, 0.0D);
    }

    public NemesisVisualEventPacket(int eventTypeId, long serverGameTime, float intensity, boolean hasTarget,
                                    double x, double y, double z) {
        this.eventTypeId = eventTypeId;
        this.serverGameTime = serverGameTime;
        this.intensity = intensity;
        this.hasTarget = hasTarget;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Never null: an unknown id reads as THRUSTER. */
    public NemesisVisualEventType eventType() {
        return NemesisVisualEventType.byId(eventTypeId);
    }

    public long serverGameTime() { return serverGameTime; }

    public float intensity() { return intensity; }

    public boolean hasTarget() { return hasTarget; }

    /**
     * Builds a new Vec3 on each call; without a target the coordinates are 0, 0, 0, so check
     * hasTarget first.
     */
    public Vec3 targetPosition() { return new Vec3(x, y, z); }

    static void encode(NemesisVisualEventPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.eventTypeId);
        b.writeLong(p.serverGameTime);
        b.writeFloat(p.intensity);
        b.writeBoolean(p.hasTarget);
        if (p.hasTarget) {
            b.writeDouble(p.x);
            b.writeDouble(p.y);
            b.writeDouble(p.z);
        }
    }

    /**
     * For type 2 with no target, the reads take 1 + 8 + 4 + 1 = 14 bytes; a target adds 24 more.
     */
    static NemesisVisualEventPacket decode(FriendlyByteBuf b) {
        int type = b.m_130242_();
        long time = b.readLong();
        float intensity = b.readFloat();
        // A false flag ends the packet, and the no-position constructor restores the zero
        // coordinates.
        if (!b.readBoolean()) return new NemesisVisualEventPacket(type, time, intensity);
        return new NemesisVisualEventPacket(type, time, intensity, true, b.readDouble(), b.readDouble(), b.readDouble());
    }

    static void handle(NemesisVisualEventPacket p, Supplier<NetworkEvent.Context> c) {
        // addVisualEvent is reached only on the physical client; on a dedicated server the packet
        // is just marked handled.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NemesisOrbitClientState.addVisualEvent(p));
        c.get().setPacketHandled(true);
    }
}
