/*
 * Carries the whole orbit presentation state from server to client. The constructor takes flat
 * numbers and packs each X, Y, Z triple into a Vec3 and the four path points into a
 * NemesisPresentationMath.Path. encode writes them back out flat in constructor order, and decode
 * reads that same order straight into the constructor. handle passes the finished packet to
 * NemesisOrbitClientState on the client only, where the accessors and positionAt read it. Adding a
 * field means changing the constructor, encode and decode at the same position, or every later
 * value is read from the wrong bytes.
 */
package net.dorvavan.ffbox.network;

import java.util.UUID;
import java.util.function.Supplier;

import net.dorvavan.ffbox.client.NemesisOrbitClientState;
import net.dorvavan.ffbox.common.nemesis.NemesisOrbitPhase;
import net.dorvavan.ffbox.common.nemesis.NemesisPresentationMath;
import net.dorvavan.ffbox.common.nemesis.NemesisSequenceKind;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The whole orbit presentation state (main#1). Kind and phase travel as ordinals. The wire holds
 * the 58 constructor values in constructor order: long, varint kind, varint phase, boolean, UUID,
 * string, doubles as doubles, floats as floats, ints as varints, booleans as booleans.
 */
public final class NemesisOrbitStatePacket {
    private final long sequenceId;
    /**
     * Kept as a raw ordinal and turned into the enum only when sequenceKind is called, so the wire
     * format does not depend on the enum class.
     */
    private final int sequenceKindId;
    /**
     * Also a raw ordinal, converted by phase() on each call.
     */
    private final int phaseId;
    private final boolean visible;
    private final UUID targetUuid;
    private final String targetName;
    private final double targetX;
    private final double targetY;
    private final double targetZ;
    private final double sampledSurfaceY;
    private final double scanCenterX;
    private final double scanCenterZ;
    private final double scanSurfaceY;
    private final int sectorIndex;
    private final int sectorCount;
    private final float contactScore;
    private final int detectionSerial;
    private final float coverStrength;
    /**
     * One of five Vec3 fields built from three constructor doubles each; encode splits each back
     * into three doubles.
     */
    private final Vec3 coverHit;
    private final boolean coverBlocked;
    private final boolean reinforcedCover;
    private final Vec3 lockFocus;
    private final float jammerStrength;
    private final Vec3 jammer;
    private final float decoyStrength;
    private final Vec3 decoy;
    private final int reacquireCycle;
    private final boolean interdictionAuthorized;
    /**
     * phaseStartGameTime and durationTicks mark out the window that positionAt maps onto 0..1
     * along the path.
     */
    private final long phaseStartGameTime;
    private final int durationTicks;
    private final long pathSeed;
    /**
     * Built from twelve constructor doubles in the order start, control1, control2, end. It has no
     * getter and is read through positionAt.
     */
    private final NemesisPresentationMath.Path path;
    private final int doctrineTier;
    private final UUID secondaryTargetUuid;
    private final Vec3 secondaryTarget;
    private final boolean detected;
    private final boolean nonLethal;

    /**
     * The parameter order is the wire order. decode passes its reads positionally, so reordering
     * parameters changes the protocol.
     */
    public NemesisOrbitStatePacket(long sequenceId, int sequenceKindId, int phaseId, boolean visible, UUID targetUuid,
                                   String targetName, double targetX, double targetY, double targetZ,
                                   double sampledSurfaceY, double scanCenterX, double scanCenterZ, double scanSurfaceY,
                                   int sectorIndex, int sectorCount, float contactScore, int detectionSerial,
                                   float coverStrength, double coverHitX, double coverHitY, double coverHitZ,
                                   boolean coverBlocked, boolean reinforcedCover,
                                   double lockFocusX, double lockFocusY, double lockFocusZ,
                                   float jammerStrength, double jammerX, double jammerY, double jammerZ,
                                   float decoyStrength, double decoyX, double decoyY, double decoyZ,
                                   int reacquireCycle, boolean interdictionAuthorized, long phaseStartGameTime,
                                   int durationTicks, long pathSeed,
                                   double pathStartX, double pathStartY, double pathStartZ,
                                   double control1X, double control1Y, double control1Z,
                                   double control2X, double control2Y, double control2Z,
                                   double endX, double endY, double endZ,
                                   int doctrineTier, UUID secondaryTargetUuid,
                                   double secondaryX, double secondaryY, double secondaryZ,
                                   boolean detected, boolean nonLethal) {
        this.sequenceId = sequenceId;
        this.sequenceKindId = sequenceKindId;
        this.phaseId = phaseId;
        this.visible = visible;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetZ = targetZ;
        this.sampledSurfaceY = sampledSurfaceY;
        this.scanCenterX = scanCenterX;
        this.scanCenterZ = scanCenterZ;
        this.scanSurfaceY = scanSurfaceY;
        this.sectorIndex = sectorIndex;
        this.sectorCount = sectorCount;
        this.contactScore = contactScore;
        this.detectionSerial = detectionSerial;
        this.coverStrength = coverStrength;
        // A new Vec3 is built from each triple at construction time, so the getters return these
        // objects rather than raw numbers.
        this.coverHit = new Vec3(coverHitX, coverHitY, coverHitZ);
        this.coverBlocked = coverBlocked;
        this.reinforcedCover = reinforcedCover;
        this.lockFocus = new Vec3(lockFocusX, lockFocusY, lockFocusZ);
        this.jammerStrength = jammerStrength;
        this.jammer = new Vec3(jammerX, jammerY, jammerZ);
        this.decoyStrength = decoyStrength;
        this.decoy = new Vec3(decoyX, decoyY, decoyZ);
        this.reacquireCycle = reacquireCycle;
        this.interdictionAuthorized = interdictionAuthorized;
        this.phaseStartGameTime = phaseStartGameTime;
        this.durationTicks = durationTicks;
        this.pathSeed = pathSeed;
        // The four path points are packed in the order start, control1, control2, end, which
        // encode writes back in the same sequence.
        this.path = new NemesisPresentationMath.Path(new Vec3(pathStartX, pathStartY, pathStartZ),
                new Vec3(control1X, control1Y, control1Z), new Vec3(control2X, control2Y, control2Z),
                new Vec3(endX, endY, endZ));
        this.doctrineTier = doctrineTier;
        this.secondaryTargetUuid = secondaryTargetUuid;
        this.secondaryTarget = new Vec3(secondaryX, secondaryY, secondaryZ);
        this.detected = detected;
        this.nonLethal = nonLethal;
    }

    public long sequenceId() { return sequenceId; }
    /**
     * Converted on every call from the stored id.
     */
    public NemesisSequenceKind sequenceKind() { return NemesisSequenceKind.byId(sequenceKindId); }
    public NemesisOrbitPhase phase() { return NemesisOrbitPhase.byId(phaseId); }
    public boolean visible() { return visible; }
    public UUID targetUuid() { return targetUuid; }
    public String targetName() { return targetName; }
    public double targetX() { return targetX; }
    public double targetY() { return targetY; }
    public double targetZ() { return targetZ; }
    public double sampledSurfaceY() { return sampledSurfaceY; }
    public double scanCenterX() { return scanCenterX; }
    public double scanCenterZ() { return scanCenterZ; }
    public double scanSurfaceY() { return scanSurfaceY; }
    public int sectorIndex() { return sectorIndex; }
    public int sectorCount() { return sectorCount; }
    public float contactScore() { return contactScore; }
    public int detectionSerial() { return detectionSerial; }
    public float coverStrength() { return coverStrength; }
    /**
     * Accessors for packed vectors end in "Position", unlike the flat coordinate getters.
     */
    public Vec3 coverHitPosition() { return coverHit; }
    public boolean coverBlocked() { return coverBlocked; }
    public boolean reinforcedCover() { return reinforcedCover; }
    public Vec3 lockFocusPosition() { return lockFocus; }
    public float jammerStrength() { return jammerStrength; }
    public Vec3 jammerPosition() { return jammer; }
    public float decoyStrength() { return decoyStrength; }
    public Vec3 decoyPosition() { return decoy; }
    public int reacquireCycle() { return reacquireCycle; }
    public boolean interdictionAuthorized() { return interdictionAuthorized; }
    public long phaseStartGameTime() { return phaseStartGameTime; }
    public int durationTicks() { return durationTicks; }
    public int doctrineTier() { return doctrineTier; }
    public UUID secondaryTargetUuid() { return secondaryTargetUuid; }
    public Vec3 secondaryTargetPosition() { return secondaryTarget; }
    public boolean detected() { return detected; }
    public boolean nonLethal() { return nonLethal; }

    /**
     * The station on its path at a (fractional) game time, as the server's
     * PresentationState.currentPosition: the path end without a duration, else the path sampled
     * at the clamped phase progress.
     */
    public Vec3 positionAt(double gameTime) {
        // A zero or negative duration returns the endpoint directly, which also avoids dividing by
        // zero.
        if (durationTicks <= 0) return path.end();
        // For example, with a phase start of 1000, a duration of 40 and a game time of 1010.5,
        // progress is 10.5 / 40 = 0.2625. Times before the start clamp to 0 and times after the
        // end clamp to 1.
        return path.sample(Mth.m_14008_((gameTime - phaseStartGameTime) / durationTicks, 0.0D, 1.0D));
    }

    static void encode(NemesisOrbitStatePacket p, FriendlyByteBuf b) {
        // The write order below is the wire order, and decode reads it back one-for-one.
        b.writeLong(p.sequenceId);
        // Kind and phase go out as their raw ids, not as names.
        b.m_130130_(p.sequenceKindId);
        b.m_130130_(p.phaseId);
        b.writeBoolean(p.visible);
        // The UUID and the string that follow use the buffer's own writers, and decode reads them
        // with the matching readers.
        b.m_130077_(p.targetUuid);
        b.m_130070_(p.targetName);
        b.writeDouble(p.targetX);
        b.writeDouble(p.targetY);
        b.writeDouble(p.targetZ);
        b.writeDouble(p.sampledSurfaceY);
        b.writeDouble(p.scanCenterX);
        b.writeDouble(p.scanCenterZ);
        b.writeDouble(p.scanSurfaceY);
        b.m_130130_(p.sectorIndex);
        b.m_130130_(p.sectorCount);
        b.writeFloat(p.contactScore);
        b.m_130130_(p.detectionSerial);
        b.writeFloat(p.coverStrength);
        // Each Vec3 becomes three doubles, the same width decode reads for each X, Y, Z triple.
        writeVec(b, p.coverHit);
        b.writeBoolean(p.coverBlocked);
        b.writeBoolean(p.reinforcedCover);
        writeVec(b, p.lockFocus);
        b.writeFloat(p.jammerStrength);
        writeVec(b, p.jammer);
        b.writeFloat(p.decoyStrength);
        writeVec(b, p.decoy);
        b.m_130130_(p.reacquireCycle);
        b.writeBoolean(p.interdictionAuthorized);
        // The phase start travels as a full long, because game time can exceed the int range.
        b.writeLong(p.phaseStartGameTime);
        b.m_130130_(p.durationTicks);
        b.writeLong(p.pathSeed);
        // The path points are written start, control1, control2, end, which lines up with the
        // twelve path parameters.
        writeVec(b, p.path.start());
        writeVec(b, p.path.control1());
        writeVec(b, p.path.control2());
        writeVec(b, p.path.end());
        b.m_130130_(p.doctrineTier);
        // The secondary target UUID and its position follow the doctrine tier, just as in the
        // constructor.
        b.m_130077_(p.secondaryTargetUuid);
        writeVec(b, p.secondaryTarget);
        b.writeBoolean(p.detected);
        // This is the last value, matching decode's final readBoolean. Bytes added after it would
        // be ignored by decode.
        b.writeBoolean(p.nonLethal);
    }

    /** Java evaluates arguments left to right, so the reads follow the wire order. */
    static NemesisOrbitStatePacket decode(FriendlyByteBuf b) {
        // Every read is a constructor argument, so their order must match the parameter list and
        // the writes in encode exactly.
        return new NemesisOrbitStatePacket(b.readLong(), b.m_130242_(), b.m_130242_(), b.readBoolean(),
                b.m_130259_(), b.m_130277_(),
                b.readDouble(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(),
                b.m_130242_(), b.m_130242_(), b.readFloat(), b.m_130242_(),
                b.readFloat(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readBoolean(), b.readBoolean(),
                b.readDouble(), b.readDouble(), b.readDouble(),
                b.readFloat(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.readFloat(), b.readDouble(), b.readDouble(), b.readDouble(),
                b.m_130242_(), b.readBoolean(), b.readLong(), b.m_130242_(), b.readLong(),
                b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(),
                b.readDouble(), b.readDouble(), b.readDouble(),
                b.m_130242_(), b.m_130259_(),
                b.readDouble(), b.readDouble(), b.readDouble(),
                b.readBoolean(), b.readBoolean());
    }

    static void handle(NemesisOrbitStatePacket p, Supplier<NetworkEvent.Context> c) {
        // DistExecutor runs the lambda only on the client side, so the client state class is
        // referenced only there. The packet is then marked handled on both sides.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NemesisOrbitClientState.setState(p));
        c.get().setPacketHandled(true);
    }

    /**
     * Writes a vector as three doubles, the layout decode expects for every X, Y, Z triple.
     */
    private static void writeVec(FriendlyByteBuf b, Vec3 v) {
        b.writeDouble(v.f_82479_);
        b.writeDouble(v.f_82480_);
        b.writeDouble(v.f_82481_);
    }
}
