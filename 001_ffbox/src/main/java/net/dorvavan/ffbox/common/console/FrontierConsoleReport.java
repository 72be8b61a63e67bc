/*
 * Holds one immutable console snapshot and its network form. `Campaign` is derived from named
 * tags, mapping each flag to -1, 0 or 1. `encode` and `decode` write and read every field in the
 * same fixed order, with no tags or lengths between the fields, so the two must change together.
 */
package net.dorvavan.ffbox.common.console;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/** Immutable snapshot shown by the Watch console. */
public record FrontierConsoleReport(
    int platformState, String owner, int rods, Campaign campaign, Spore spore, Tension tension) {
  /**
   * Platform state -1 and an unavailable Spore part with -1 counts mark this as the "nothing
   * known" report.
   */
  public static final FrontierConsoleReport EMPTY = new FrontierConsoleReport(-1, "", 0,
      Campaign.from(new CompoundTag()), new Spore(false, -1, -1, -1),
      new Tension(false, 0D, 0L, "", 0D, 0));

  /** Flags use -1 for unknown, 0 for false and 1 for true. */
  public record Campaign(int titanState, int unsealed, int decon, int reactor,
      int victory, int failure, String failureType, int proto, int stormPressure, int ritual) {
    /**
     * Each key is read on its own, so any missing key becomes -1 without affecting the others.
     */
    public static Campaign from(CompoundTag tag) {
      return new Campaign(number(tag, "ff_titan_red_state"),
          flag(tag, "ff_titan_red_titan_unsealed"), flag(tag, "ff_titan_red_decon_done"),
          flag(tag, "ff_titan_red_reactor_scan_done"), flag(tag, "ff_titan_red_victory_done"),
          flag(tag, "ff_titan_red_failure_active"), failureType(tag),
          flag(tag, "ff_titan_red_proto_formed"), flag(tag, "ffFrontierStormPressureActive"),
          flag(tag, "ffHiddenLibraryRunning"));
    }
    /**
     * Returns the victory flag unchanged, so the caller sees -1 for unknown as well as 0 or 1.
     */
    public int tensionGate() { return victory; }
    private static String failureType(CompoundTag tag) {
      String value = tag.m_128461_("ff_titan_red_failure_type");
      // Any other value, including an absent key, is normalised to "".
      return value.equals("nemesis") || value.equals("reactor") ? value : "";
    }
    // 99 matches any numeric tag type.
    private static int number(CompoundTag tag, String key) {
      // A key that is absent or not numeric gives -1. A stored number is returned as it is, even
      // when it is negative.
      return tag.m_128425_(key, 99) ? tag.m_128451_(key) : -1;
    }
    private static int flag(CompoundTag tag, String key) {
      // For example, stored 5 gives 1, 0 gives 0, and -3 or a missing key gives -1.
      int value = number(tag, key); return value < 0 ? -1 : value == 0 ? 0 : 1;
    }
  }

  public record Spore(boolean available, int entities, int protos, int calamities) {
    /**
     * An unknown calamity count of -1 does not count as stirring.
     */
    public boolean stirring() { return protos > 0 || calamities > 0; }
  }

  public record Tension(boolean available, double value, long revision, String lastSource,
      double lastDelta, int milestones) {}

  /**
   * The string limits of 64 and 128 must match the limits used in `decode`.
   */
  public void encode(FriendlyByteBuf b) {
    b.m_130130_(platformState); b.m_130072_(owner, 64); b.m_130130_(rods);
    b.m_130130_(campaign.titanState); b.m_130130_(campaign.unsealed);
    b.m_130130_(campaign.decon); b.m_130130_(campaign.reactor);
    b.m_130130_(campaign.victory); b.m_130130_(campaign.failure);
    b.m_130072_(campaign.failureType, 64);
    b.m_130130_(campaign.proto); b.m_130130_(campaign.stormPressure);
    b.m_130130_(campaign.ritual); b.writeBoolean(spore.available);
    b.m_130130_(spore.entities); b.m_130130_(spore.protos); b.m_130130_(spore.calamities);
    b.writeBoolean(tension.available); b.writeDouble(tension.value);
    b.m_130103_(tension.revision); b.m_130072_(tension.lastSource, 128);
    b.writeDouble(tension.lastDelta); b.m_130130_(tension.milestones);
  }

  /**
   * Java evaluates constructor arguments from left to right, so the inline reads take the fields
   * in exactly the order `encode` wrote them.
   */
  public static FrontierConsoleReport decode(FriendlyByteBuf b) {
    int state = b.m_130242_(); String owner = b.m_130136_(64); int rods = b.m_130242_();
    Campaign c = new Campaign(b.m_130242_(), b.m_130242_(), b.m_130242_(),
        b.m_130242_(), b.m_130242_(), b.m_130242_(), b.m_130136_(64),
        b.m_130242_(), b.m_130242_(), b.m_130242_());
    return new FrontierConsoleReport(state, owner, rods, c,
        new Spore(b.readBoolean(), b.m_130242_(), b.m_130242_(), b.m_130242_()),
        new Tension(b.readBoolean(), b.readDouble(), b.m_130258_(), b.m_130136_(128),
            b.readDouble(), b.m_130242_()));
  }
}
