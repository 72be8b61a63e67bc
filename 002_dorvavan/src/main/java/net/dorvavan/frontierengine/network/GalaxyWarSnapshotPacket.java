/*
 * The galaxy war snapshot is serialised field by field for the trip from server to client, and
 * decoding rebuilds it in exactly the same order. The open flag travels alongside the snapshot.
 * Planet and operation lists are sent as a count followed by their entries, and decode rejects
 * counts outside 0 to 128 before allocating anything. On receipt, the work is queued, and on the
 * client the snapshot and flag are passed to GalaxyMapClientState.accept.
 */
package net.dorvavan.frontierengine.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.dorvavan.frontierengine.api.GalaxyMapOperation;
import net.dorvavan.frontierengine.client.GalaxyMapClientState;
import net.dorvavan.frontierengine.war.GalaxyWarSnapshot;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record GalaxyWarSnapshotPacket(boolean open, GalaxyWarSnapshot snapshot) {
    /**
     * These caps apply only when decoding. The encoder writes whatever sizes the snapshot holds,
     * so a snapshot with more than 128 planets or operations will fail to decode on the client.
     */
    private static final int MAX_PLANETS = 128;
    private static final int MAX_OPERATIONS = 128;

    public static void encode(GalaxyWarSnapshotPacket packet, FriendlyByteBuf buffer) {
        GalaxyWarSnapshot snapshot = packet.snapshot();
        buffer.writeBoolean(packet.open());
        buffer.writeBoolean(snapshot.warEnabled());
        // A presence flag comes before the optional active front, because a null has no written
        // form. Decode reads the flag to know whether a location follows.
        buffer.writeBoolean(snapshot.activeFront() != null);
        if (snapshot.activeFront() != null) buffer.m_130085_(snapshot.activeFront());
        buffer.writeFloat(snapshot.enemyPressure());
        buffer.writeFloat(snapshot.counterattackThreshold());
        buffer.writeFloat(snapshot.fortifyThreshold());
        buffer.writeLong(snapshot.serverGameTime());
        buffer.m_130130_(snapshot.planets().size());
        for (GalaxyWarSnapshot.Planet planet : snapshot.planets()) {
            buffer.m_130085_(planet.id());
            // The string limits used here are 64, 160 and 32, and decode passes the same values
            // for each field.
            buffer.m_130072_(planet.faction(), 64);
            buffer.writeFloat(planet.liberation());
            buffer.writeFloat(planet.escalation());
            buffer.writeBoolean(planet.activeFront());
            buffer.m_130130_(planet.deployedPlayers());
            buffer.writeBoolean(planet.homeworld());
            buffer.writeBoolean(planet.campaignWorld());
        }
        buffer.m_130130_(snapshot.operations().size());
        for (GalaxyMapOperation operation : snapshot.operations()) {
            buffer.m_130085_(operation.id());
            buffer.m_130085_(operation.world());
            buffer.m_130072_(operation.titleKey(), 160);
            buffer.m_130072_(operation.statusKey(), 160);
            buffer.m_130072_(operation.category(), 32);
            buffer.m_130130_(operation.severity());
            buffer.writeFloat(operation.progress());
            buffer.writeLong(operation.updatedGameTime());
            buffer.writeLong(operation.expiresGameTime());
        }
    }

    /**
     * Every read must match the order and type of the corresponding write in encode. Reordering a
     * single field shifts everything after it.
     */
    public static GalaxyWarSnapshotPacket decode(FriendlyByteBuf buffer) {
        boolean open = buffer.readBoolean();
        boolean enabled = buffer.readBoolean();
        ResourceLocation activeFront = buffer.readBoolean() ? buffer.m_130281_() : null;
        float pressure = buffer.readFloat();
        float counterattack = buffer.readFloat();
        float fortify = buffer.readFloat();
        long serverTime = buffer.readLong();
        int count = buffer.m_130242_();
        // The count is checked before the ArrayList is sized. A value of 200, or a negative one,
        // throws here instead of allocating space or looping over corrupt data.
        if (count < 0 || count > MAX_PLANETS) {
            throw new IllegalArgumentException("Invalid galaxy planet count: " + count);
        }
        List<GalaxyWarSnapshot.Planet> planets = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so these reads consume the
            // buffer in the same order as the planet fields were written.
            planets.add(new GalaxyWarSnapshot.Planet(
                    buffer.m_130281_(),
                    buffer.m_130136_(64),
                    buffer.readFloat(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.m_130242_(),
                    buffer.readBoolean(),
                    buffer.readBoolean()));
        }
        // The same range check is applied to operations as to planets.
        int opCount = buffer.m_130242_();
        if (opCount < 0 || opCount > MAX_OPERATIONS) {
            throw new IllegalArgumentException("Invalid galaxy operation count: " + opCount);
        }
        List<GalaxyMapOperation> operations = new ArrayList<>(opCount);
        for (int i = 0; i < opCount; i++) {
            operations.add(new GalaxyMapOperation(
                    buffer.m_130281_(),
                    buffer.m_130281_(),
                    buffer.m_130136_(160),
                    buffer.m_130136_(160),
                    buffer.m_130136_(32),
                    buffer.m_130242_(),
                    buffer.readFloat(),
                    buffer.readLong(),
                    buffer.readLong()));
        }
        // The snapshot is rebuilt with the same constructor argument order that encode read its
        // fields from.
        return new GalaxyWarSnapshotPacket(open, new GalaxyWarSnapshot(enabled, activeFront, pressure,
                counterattack, fortify, serverTime, planets, operations));
    }

    /**
     * The update is queued through the network context, and DistExecutor runs it only on
     * Dist.CLIENT, so the client-only state class is touched only there. The packet is marked
     * handled straight after queueing.
     */
    public static void handle(GalaxyWarSnapshotPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> GalaxyMapClientState.accept(packet.snapshot(), packet.open())));
        context.setPacketHandled(true);
    }
}
