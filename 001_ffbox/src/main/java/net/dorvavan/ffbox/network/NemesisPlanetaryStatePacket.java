/*
 * Carries one immutable snapshot of the planetary annihilation event from the server to a client.
 * Server code builds it through the constructor, or through inactive() when no event runs. encode
 * writes the 36 values to the buffer, and decode reads them back into a new instance. handle then
 * passes that instance to NemesisPlanetaryClientState, but only on the client side. The
 * constructor parameters, the writes in encode and the reads in decode must stay in the same
 * order, because the wire has no field tags and one mismatch shifts every value after it.
 */
package net.dorvavan.ffbox.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.dorvavan.ffbox.client.NemesisPlanetaryClientState;
import net.dorvavan.ffbox.common.nemesis.NemesisPlanetaryPhase;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The planetary annihilation event state (main#3); an inactive one when nothing runs. The wire
 * holds the 36 constructor values in constructor order: longs as longs, ints (phase ordinal
 * included) as varints, booleans, the UUID, the name as a string, doubles as doubles.
 */
public final class NemesisPlanetaryStatePacket {
    /**
     * Target id that inactive() sends, since an inactive event has no player; one shared instance
     * serves every such packet.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    private final long eventId;
    private final boolean active;
    /**
     * Kept as the raw phase ordinal so it can travel as a varint; phase() turns it back into the
     * enum on demand.
     */
    private final int phaseId;
    private final UUID targetUuid;
    private final String targetName;
    private final long startGameTime;
    private final long phaseStartTime;
    private final long chargeEndTime;
    private final long purgeEndTime;
    private final long ventEndTime;
    private final long returnEndTime;
    private final int severity;
    private final long seed;
    private final long segmentStartTime;
    private final int segmentDuration;
    private final double segmentStartX;
    private final double segmentStartY;
    private final double segmentStartZ;
    private final double segmentEndX;
    private final double segmentEndY;
    private final double segmentEndZ;
    private final int waypointIndex;
    private final double headingX;
    private final double headingZ;
    private final double ventX;
    private final double ventY;
    private final double ventZ;
    private final int campaignIndex;
    private final boolean campaignActive;
    private final double campaignTargetX;
    private final double campaignTargetZ;
    private final long scorchedColumns;
    private final long changedBlocks;
    private final long damagedEntities;
    private final long salvos;
    private final long gasRounds;

    /**
     * Stores each argument exactly as given, with no range or null checks here, so callers must
     * supply all 36 values in the order encode writes them.
     */
    public NemesisPlanetaryStatePacket(long eventId, boolean active, int phaseId, UUID targetUuid, String targetName,
                                       long startGameTime, long phaseStartTime, long chargeEndTime, long purgeEndTime,
                                       long ventEndTime, long returnEndTime, int severity, long seed,
                                       long segmentStartTime, int segmentDuration,
                                       double segmentStartX, double segmentStartY, double segmentStartZ,
                                       double segmentEndX, double segmentEndY, double segmentEndZ,
                                       int waypointIndex, double headingX, double headingZ,
                                       double ventX, double ventY, double ventZ,
                                       int campaignIndex, boolean campaignActive, double campaignTargetX,
                                       double campaignTargetZ, long scorchedColumns, long changedBlocks,
                                       long damagedEntities, long salvos, long gasRounds) {
        this.eventId = eventId;
        this.active = active;
        this.phaseId = phaseId;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.startGameTime = startGameTime;
        this.phaseStartTime = phaseStartTime;
        this.chargeEndTime = chargeEndTime;
        this.purgeEndTime = purgeEndTime;
        this.ventEndTime = ventEndTime;
        this.returnEndTime = returnEndTime;
        this.severity = severity;
        this.seed = seed;
        this.segmentStartTime = segmentStartTime;
        this.segmentDuration = segmentDuration;
        this.segmentStartX = segmentStartX;
        this.segmentStartY = segmentStartY;
        this.segmentStartZ = segmentStartZ;
        this.segmentEndX = segmentEndX;
        this.segmentEndY = segmentEndY;
        this.segmentEndZ = segmentEndZ;
        this.waypointIndex = waypointIndex;
        this.headingX = headingX;
        this.headingZ = headingZ;
        this.ventX = ventX;
        this.ventY = ventY;
        this.ventZ = ventZ;
        this.campaignIndex = campaignIndex;
        this.campaignActive = campaignActive;
        this.campaignTargetX = campaignTargetX;
        this.campaignTargetZ = campaignTargetZ;
        this.scorchedColumns = scorchedColumns;
        this.changedBlocks = changedBlocks;
        this.damagedEntities = damagedEntities;
        this.salvos = salvos;
        this.gasRounds = gasRounds;
    }

    /**
     * Nothing running: phase INACTIVE, no target, every time at gameTime, severity 1 and the rest
     * zero. It still carries the last event id.
     */
    public static NemesisPlanetaryStatePacket inactive(long eventId, long gameTime) {
        // For example, inactive(7, 1200) gives event id 7 and active false. The start, phase,
        // charge, purge, vent, return and segment start times are all 1200, severity is 1, and the
        // seed, segment duration, coordinates, indexes and counters are 0.
        return new NemesisPlanetaryStatePacket(eventId, false, NemesisPlanetaryPhase.INACTIVE.ordinal(), NIL_UUID, "",
                gameTime, gameTime, gameTime, gameTime, gameTime, gameTime, 1, 0L, gameTime, 0,
                0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D,
                0, false, 0.0D, 0.0D, 0L, 0L, 0L, 0L, 0L);
    }

    public long eventId() { return eventId; }
    public boolean active() { return active; }
    /**
     * Converts the stored ordinal through NemesisPlanetaryPhase.byId on every call, so the result
     * for an id the enum does not know depends entirely on byId.
     */
    public NemesisPlanetaryPhase phase() { return NemesisPlanetaryPhase.byId(phaseId); }
    public long startGameTime() { return startGameTime; }
    public long phaseStartTime() { return phaseStartTime; }
    public long chargeEndTime() { return chargeEndTime; }
    public long purgeEndTime() { return purgeEndTime; }
    public long returnEndTime() { return returnEndTime; }
    public int severity() { return severity; }
    public long segmentStartTime() { return segmentStartTime; }
    public int segmentDuration() { return segmentDuration; }
    public double segmentStartX() { return segmentStartX; }
    public double segmentStartY() { return segmentStartY; }
    public double segmentStartZ() { return segmentStartZ; }
    public double segmentEndX() { return segmentEndX; }
    public double segmentEndY() { return segmentEndY; }
    public double segmentEndZ() { return segmentEndZ; }
    public double headingX() { return headingX; }
    public double headingZ() { return headingZ; }
    public double ventX() { return ventX; }
    public double ventY() { return ventY; }
    public double ventZ() { return ventZ; }

    /**
     * Writes the fields in declaration order. Longs and doubles are fixed at 8 bytes and the UUID
     * at 16, so only the varint ints and the name vary in length; for example, a phaseId or
     * severity below 128 takes one byte.
     */
    static void encode(NemesisPlanetaryStatePacket p, FriendlyByteBuf b) {
        b.writeLong(p.eventId);
        b.writeBoolean(p.active);
        b.m_130130_(p.phaseId);
        b.m_130077_(p.targetUuid);
        b.m_130070_(p.targetName);
        b.writeLong(p.startGameTime);
        b.writeLong(p.phaseStartTime);
        b.writeLong(p.chargeEndTime);
        b.writeLong(p.purgeEndTime);
        b.writeLong(p.ventEndTime);
        b.writeLong(p.returnEndTime);
        b.m_130130_(p.severity);
        b.writeLong(p.seed);
        b.writeLong(p.segmentStartTime);
        b.m_130130_(p.segmentDuration);
        b.writeDouble(p.segmentStartX);
        b.writeDouble(p.segmentStartY);
        b.writeDouble(p.segmentStartZ);
        b.writeDouble(p.segmentEndX);
        b.writeDouble(p.segmentEndY);
        b.writeDouble(p.segmentEndZ);
        b.m_130130_(p.waypointIndex);
        b.writeDouble(p.headingX);
        b.writeDouble(p.headingZ);
        b.writeDouble(p.ventX);
        b.writeDouble(p.ventY);
        b.writeDouble(p.ventZ);
        b.m_130130_(p.campaignIndex);
        b.writeBoolean(p.campaignActive);
        b.writeDouble(p.campaignTargetX);
        b.writeDouble(p.campaignTargetZ);
        b.writeLong(p.scorchedColumns);
        b.writeLong(p.changedBlocks);
        b.writeLong(p.damagedEntities);
        b.writeLong(p.salvos);
        b.writeLong(p.gasRounds);
    }

    /** Java evaluates arguments left to right, so the reads follow the wire order. */
    static NemesisPlanetaryStatePacket decode(FriendlyByteBuf b) {
        // Each read consumes exactly the bytes its matching write produced: 8 for a long or
        // double, 1 for a boolean, and 1 to 5 for a varint. A new field must be added at the same
        // position here, in encode and in the constructor.
        return new NemesisPlanetaryStatePacket(b.readLong(), b.readBoolean(), b.m_130242_(), b.m_130259_(),
                b.m_130277_(), b.readLong(), b.readLong(), b.readLong(), b.readLong(), b.readLong(), b.readLong(),
                b.m_130242_(), b.readLong(), b.readLong(), b.m_130242_(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.m_130242_(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.m_130242_(), b.readBoolean(), b.readDouble(), b.readDouble(),
                b.readLong(), b.readLong(), b.readLong(), b.readLong(), b.readLong());
    }

    static void handle(NemesisPlanetaryStatePacket p, Supplier<NetworkEvent.Context> c) {
        // The outer supplier is invoked only on the physical client, so
        // NemesisPlanetaryClientState is referenced only there; on a dedicated server this call
        // does nothing.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NemesisPlanetaryClientState.accept(p));
        // Set on every side, including a dedicated server where the packet otherwise has no
        // effect.
        c.get().setPacketHandled(true);
    }
}
