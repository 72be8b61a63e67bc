/*
 * Caches the last watch-console sync on the client for the console screen to read: world snapshot,
 * console position, report and arrival time. An "open" sync always takes effect, clears the old
 * report and opens the screen if needed. Any other sync, and every report, is dropped unless the
 * console screen is already showing that same console position. fresh() lets readers tell recent
 * data from stale.
 */
package net.dorvavan.ffbox.client;

import net.dorvavan.ffbox.client.screen.WatchConsoleScreen;
import net.dorvavan.ffbox.common.console.FrontierConsoleReport;
import net.dorvavan.ffbox.common.nemesis.WorldStateSnapshot;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Client-side cache populated by watch-console sync packets. */
public final class ClientNemesisData {

    private static volatile WorldStateSnapshot snapshot = WorldStateSnapshot.BLANK;
    private static volatile BlockPos consolePos = BlockPos.f_121853_;
    private static FrontierConsoleReport report = FrontierConsoleReport.EMPTY;
    /** Time of the last sync, in milliseconds. */
    private static long received;

    private ClientNemesisData() { }

    /**
     * Example: a non-open sync for console A while the screen shows console B fails the position
     * check and returns early, leaving B's data intact.
     */
    public static void accept(BlockPos pos, boolean open, WorldStateSnapshot snap) {
        if (!open && !(Minecraft.m_91087_().f_91080_ instanceof WatchConsoleScreen
                && consolePos.equals(pos))) {
            return;
        }
        if (open) {
            // A newly opened console starts with no report, so one from a previously viewed
            // console is never shown against the new snapshot.
            report = FrontierConsoleReport.EMPTY;
        }
        consolePos = pos;
        // A null snapshot becomes BLANK, so readers never have to null-check.
        snapshot = snap == null ? WorldStateSnapshot.BLANK : snap;
        received = Util.m_137550_();
        if (open) {
            Minecraft mc = Minecraft.m_91087_();
            if (!(mc.f_91080_ instanceof WatchConsoleScreen)) {
                mc.m_91152_(new WatchConsoleScreen());
            }
        }
    }

    public static WorldStateSnapshot snapshot() { return snapshot; }

    public static BlockPos consolePos() { return consolePos; }

    public static void acceptReport(BlockPos pos, FrontierConsoleReport next) {
        if (consolePos.equals(pos) && Minecraft.m_91087_().f_91080_ instanceof WatchConsoleScreen) {
            report = next;
        }
    }

    public static FrontierConsoleReport report() { return report; }

    /** True if a sync arrived within the last five seconds. */
    public static boolean fresh() {
        // Until the first sync, received stays 0.
        return Util.m_137550_() - received < 5000L;
    }
}
