/*
 * Watches players who carry an unlock tag and sends them chat lines prefixed "[Albedo]" when world
 * conditions worsen. At the END phase of every 100th server tick, onServerTick reads a
 * WorldStateSnapshot for each unlocked player, and tick compares it with values saved in that
 * player's persistent data at the previous check. Apart from a one-time greeting, it speaks only
 * when a value goes up: a higher doctrine tier, a later Titan countdown bucket, or a condition
 * flag turning on. Each stored value is overwritten after its comparison, so a change is announced
 * once.
 */
package net.dorvavan.ffbox.common.nemesis;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class AlbedoGuide {
    public static final AlbedoGuide INSTANCE = new AlbedoGuide();
    /**
     * A player without this tag is skipped entirely, so nothing is read or stored for them.
     */
    private static final String TAG_UNLOCKED = "ff_albedo_guide_unlocked";
    private static final int CHECK_INTERVAL_TICKS = 100;
    /**
     * These keys hold the values seen at the last check and serve as the baseline for detecting
     * increases.
     */
    private static final String KEY_LAST_TIER = "ffbox_albedo_last_tier";
    private static final String KEY_LAST_TITAN_BUCKET = "ffbox_albedo_last_titan_bucket";
    private static final String KEY_LAST_FLAGS = "ffbox_albedo_last_flags";
    /**
     * Set on the first check, so the greeting and baseline seeding happen once per player.
     */
    private static final String KEY_SEEN = "ffbox_albedo_seen";
    /**
     * Each condition gets its own bit, so rising can test every condition on its own.
     */
    private static final int FLAG_PLANETARY = 1;
    private static final int FLAG_APOCALYPSE = 1 << 1;
    private static final int FLAG_EXPOSED_HOT = 1 << 2;

    private AlbedoGuide() {
    }

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event) {
        // The modulo test passes on ticks 0, 100, 200 and so on, and checking only the END phase
        // keeps it to one pass per such tick.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % CHECK_INTERVAL_TICKS != 0) {
            return;
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (player.m_19880_().contains(TAG_UNLOCKED)) {
                try {
                    // Failures are swallowed per player, so one bad snapshot does not stop the
                    // loop for the remaining players.
                    tick(player);
                } catch (Throwable ignored) {
                }
            }
        }
    }

    private void tick(ServerPlayer player) {
        final WorldStateSnapshot snapshot = WorldStateReader.read(player);
        final CompoundTag data = player.getPersistentData();
        final boolean firstEver = !data.m_128471_(KEY_SEEN);
        // The first check only seeds the baseline and greets. Without it, every condition already
        // present would be announced at once.
        if (firstEver) {
            data.m_128379_(KEY_SEEN, true);
            data.m_128405_(KEY_LAST_TIER, snapshot.doctrineTier());
            data.m_128405_(KEY_LAST_TITAN_BUCKET, titanBucket(snapshot));
            data.m_128405_(KEY_LAST_FLAGS, currentFlags(snapshot));
            say(player, "I am with you now. I will watch the sky so you can watch the ground.");
            return;
        }

        final int lastTier = data.m_128451_(KEY_LAST_TIER);
        // Only an increase speaks. A drop still updates the stored tier, so climbing back to the
        // same tier announces it again.
        if (snapshot.doctrineTier() > lastTier) {
            // The text is picked by the doctrine ordinal, not the tier. Ordinals without their own
            // case, such as 5, get the generic line.
            say(player, doctrineLine(snapshot.doctrineOrdinal()));
        }
        data.m_128405_(KEY_LAST_TIER, snapshot.doctrineTier());

        // A negative countdown skips this block and leaves the stored bucket as it was.
        if (snapshot.titanSecondsLeft() >= 0) {
            final int bucket = titanBucket(snapshot);
            final int lastBucket = data.m_128451_(KEY_LAST_TITAN_BUCKET);
            if (bucket > lastBucket) {
                say(player, titanLine(bucket));
            }
            data.m_128405_(KEY_LAST_TITAN_BUCKET, bucket);
        }

        final int flags = currentFlags(snapshot);
        final int lastFlags = data.m_128451_(KEY_LAST_FLAGS);
        if (rising(flags, lastFlags, FLAG_PLANETARY)) {
            say(player, "It is happening. Planetary annihilation. Get below the sky. Now.");
        }
        if (rising(flags, lastFlags, FLAG_APOCALYPSE)) {
            say(player, "Warium's apocalypse protocols are live. The surface is not yours anymore.");
        }
        if (rising(flags, lastFlags, FLAG_EXPOSED_HOT)) {
            say(player, "You are exposed, and you are hot. That is how people disappear out here.");
        }
        data.m_128405_(KEY_LAST_FLAGS, flags);
    }

    private static int currentFlags(WorldStateSnapshot snapshot) {
        int flags = 0;
        if (snapshot.planetaryActive()) {
            flags |= FLAG_PLANETARY;
        }
        if (snapshot.apocalypse()) {
            flags |= FLAG_APOCALYPSE;
        }
        // Both conditions must hold, and the heat test includes 110 itself.
        if (snapshot.skyExposed() && snapshot.heat() >= 110.0F) {
            flags |= FLAG_EXPOSED_HOT;
        }
        return flags;
    }

    /**
     * Detects a bit turning on. For example, now=3, last=1 with FLAG_APOCALYPSE (2) gives true,
     * while now=3, last=3 gives false.
     */
    private static boolean rising(int now, int last, int flag) {
        return (now & flag) != 0 && (last & flag) == 0;
    }

    /**
     * Buckets rise as time runs out: 1,300,000 seconds gives 0, 1,000,000 gives 1 (under fourteen
     * days), 300,000 gives 2 (under five days), 3,600 gives 3 (under one day), and 0 gives 4. A
     * negative value also maps to 0.
     */
    private static int titanBucket(WorldStateSnapshot snapshot) {
        final long left = snapshot.titanSecondsLeft();
        if (left < 0) {
            return 0;
        }
        // Reached only when left is exactly 0, because negatives have already returned.
        if (left <= 0) {
            return 4;
        }
        if (left < 86400) {
            return 3;
        }
        if (left < 432000) {
            return 2;
        }
        return left < 1209600 ? 1 : 0;
    }

    private static String doctrineLine(int ordinal) {
        switch (ordinal) {
            case 1:
                return "The eye above has opened. You are being watched now. Keep your heat low.";
            case 2:
                return "The doctrine is HUNT. It is looking for you specifically. Move carefully.";
            case 3:
                return "LOCKDOWN. It wants you pinned. Do not be predictable.";
            case 4:
                return "EXTERMINATE. This is not harassment anymore - it is arithmetic. Survive it.";
            case 6:
                return "The last doctrine. There are no warnings left after this one.";
            default:
                return "The doctrine has shifted against you.";
        }
    }

    private static String titanLine(int bucket) {
        switch (bucket) {
            case 1:
                return "Fourteen days of containment remain. Start preparing for the ending.";
            case 2:
                return "Five days. The Titan clock is nearly out. Decide what you will do.";
            case 3:
                return "Less than a day of containment. Whatever you meant to do, do it.";
            case 4:
                return "Containment has failed. The contingency is in motion.";
            default:
                return "The containment clock has moved.";
        }
    }

    /**
     * Every line gets the "[Albedo] " prefix and goes to this one player only.
     */
    private static void say(ServerPlayer player, String line) {
        player.m_213846_(Component.m_237113_("[Albedo] " + line));
    }
}
