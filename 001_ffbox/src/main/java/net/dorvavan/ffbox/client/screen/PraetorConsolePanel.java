/*
 * Draws the Praetor console panel through a caller-supplied Canvas, turning a combat network
 * Report and a station PraetorSnapshot into rectangles and text at fixed offsets inside a 580 by
 * 360 area. Offense severity picks the lit doctrine stage and fills the severity bar, and sector
 * heat fills the ring. CATALOG lays out one status row per tracked offense. When fresh is false,
 * most report-driven parts fall back to dim or placeholder output, while the station rows along
 * the bottom always show live values.
 */
package net.dorvavan.ffbox.client.screen;

import java.util.Arrays;
import java.util.List;

import net.dorvavan.ffbox.common.praetor.PraetorBallistics;
import net.dorvavan.ffbox.common.praetor.PraetorCombatNetwork;
import net.dorvavan.ffbox.common.praetor.PraetorRules;
import net.dorvavan.ffbox.common.praetor.PraetorSnapshot;

public final class PraetorConsolePanel {
    public static final int WIDTH = 580;public static final int HEIGHT = 360;public static final int ROWS_TOP = 95;public static final int ROW_HEIGHT = 38;
    /**
     * Colours are ARGB with a fully opaque alpha byte.
     */
    private static final int INK = 0xFFE0E7EC; private static final int MUTED = 0xFF94A0A5; private static final int LINE = 0xFF354047;
    private static final int RED = 0xFFEE796D; private static final int AMBER = 0xFFE9B84A; private static final int CYAN = 0xFF70B7C8;
    static final int[][] HEAT_RING = heatRing();

    /**
     * Index i holds the x and y offset of the point i degrees clockwise from the top on a 68-pixel
     * radius, because the -90 shift starts at the top and screen y grows downward; index 0 is (0,
     * -68) and index 90 is (68, 0).
     */
    private static int[][] heatRing() {
        int[][] points = new int[360][2];
        for (int i = 0; i < points.length; i++) {
            double angle = Math.toRadians(i - 90);
            points[i][0] = (int) Math.round(Math.cos(angle) * 68);
            points[i][1] = (int) Math.round(Math.sin(angle) * 68);
        }
        return points;
    }

    /**
     * All drawing goes through Canvas, so render only chooses positions, sizes, text and colours.
     */
    public interface Canvas { void fill(int x, int y, int width, int height, int color); void text(String text, int x, int y, int width, int color); }
    public record OffenseRow(PraetorRules.Offense offense, String title, String trigger, String response) {}
    /**
     * List order sets the row order in render, but each row's status bit comes from its offense
     * ordinal.
     */
    public static final List<OffenseRow> CATALOG = List.of(
        new OffenseRow(PraetorRules.Offense.DOOMED, "Doomed", "Active Doomed hard-mode state", "Interdiction"),
        new OffenseRow(PraetorRules.Offense.WMD_MANUFACTURE, "Nuclear weapons", "Crafting or placing a tracked nuclear weapon", "Siege"),
        new OffenseRow(PraetorRules.Offense.WMD_DETONATION, "Nuclear detonation", "An attributed nuclear detonation", "Extermination"),
        new OffenseRow(PraetorRules.Offense.SPORE_CULTIVATION, "Spore cultivation", "Placing a tracked Spore cultivation block", "Siege"),
        new OffenseRow(PraetorRules.Offense.NEMESIS_DESTRUCTION, "Nemesis destroyed", "Credited destruction of the orbital core", "Extermination"));

    /**
     * Treats bit n of mask as the offense with ordinal n and returns the highest severity among
     * the set bits, or 0 when no known bit is set.
     */
    public static int severity(int mask) { return Arrays.stream(PraetorRules.Offense.values()).filter(o -> (mask & (1 << o.ordinal())) != 0).mapToInt(o -> o.severity).max().orElse(0); }
    public static void render(Canvas c, PraetorCombatNetwork.Report r, PraetorSnapshot station, boolean fresh) {
        // Stage indexes the ladder below: severity 70 gives stage 2 (SIEGE), 100 or more gives 3,
        // and any positive value below 65 gives 1.
        int severity = severity(r.activeMask()); int stage = severity >= 100 ? 3 : severity >= 65 ? 2 : severity > 0 ? 1 : 0;
        c.text("DOCTRINE", 0, 3, 120, MUTED); c.text(fresh ? r.doctrine() : "NO SIGNAL", 238, 3, 342, fresh ? RED : AMBER);
        String[] ladder = {"OBSERVATION", "INTERDICTION", "SIEGE", "EXTERMINATION"};
        for (int i = 0; i < 4; i++) { int x = i * 145; c.fill(x, 23, 142, 23, i == stage ? 0xFF433130 : 0xFF20272A); c.text(ladder[i], x + 7, 30, 128, i == stage ? INK : MUTED); }
        // The 58 segments light while i < max(1, severity * 0.58): severity 50 lights 29, 100
        // lights all 58, and 0 still lights one cyan segment when fresh.
        for (int i = 0; i < 58; i++) c.fill(i * 10, 51, 7, 5, fresh && i < Math.max(1, severity * .58) ? (stage == 0 ? CYAN : RED) : LINE);
        c.text("SECTOR HEAT", 0, 72, 125, MUTED); c.text(fresh ? Math.round(r.heat())+" / 100" : "--", 139, 72, 90, AMBER);
        // Heat is clamped to 0..100 and scaled to the 360 ring points; heat 80 lights points 0 to
        // 287, and points from 270 onward, the last quarter, are red.
        int cx = 111, cy = 163; for (int i = 0; i < HEAT_RING.length; i++) { int color = fresh && i < Math.max(0,Math.min(100,r.heat()))*3.6 ? (i>=270?RED:AMBER) : LINE; int x = cx + HEAT_RING[i][0], y = cy + HEAT_RING[i][1]; c.fill(x-1,y-1,3,3,color); }
        c.text(fresh ? Math.round(r.heat())+"%" : "--", 91, 151, 57, AMBER);
        // This band reads r.heat() even when not fresh: 65 or more shows CRITICAL, and 35 up to 65
        // shows ELEVATED.
        c.text(r.heat()>=65 ? "CRITICAL" : r.heat()>=35 ? "ELEVATED" : "LOW", 73, 173, 98, MUTED);
        // The artillery round count is split by integer division into one seventh heavy and six
        // sevenths HE plus gas, so 14 rounds show 2 and 12.
        int rounds = PraetorBallistics.rounds(PraetorRules.Weapon.ARTILLERY,r.heat()); c.text((rounds/7)+" HEAVY  /  "+(rounds*6/7)+" HE + GAS", 0, 251, 226, INK);
        // Deployed troops take priority over a held battery, which takes priority over the
        // tracking or lost-link message.
        c.text(r.troops()>0 ? r.troops()+" SOLDATS DEPLOYED" : r.paused() ? "BATTERY HELD" : fresh ? "TRACKING SECTOR" : "LINK LOST", 0, 276, 226, r.troops()>0 ? RED : MUTED);
        c.fill(236, 72, 1, 219, LINE); c.text("OFFENSES", 252, 72, 210, MUTED);
        // Rows step down by ROW_HEIGHT from ROWS_TOP, so the fifth row sits at 95 + 4 * 38 = 247;
        // active outranks cleared when both bits are set.
        for (int i = 0; i < CATALOG.size(); i++) { OffenseRow row = CATALOG.get(i); int y = ROWS_TOP + i * ROW_HEIGHT; int bit = 1 << row.offense.ordinal(); boolean active=(r.activeMask()&bit)!=0, cleared=(r.clearedMask()&bit)!=0;
            c.fill(252,y+3,5,5,!fresh?LINE:active?RED:cleared?CYAN:LINE); c.text(row.title,267,y,202,active?INK:MUTED); c.text(!fresh?"--":active?"ACTIVE":cleared?"CLEARED":"--",483,y,97,active?RED:CYAN); c.fill(267,y+23,313,1,LINE);} 
        // Capacitor is read as a percentage: 18 segments light while i < capacitor * 0.18, so 50%
        // lights 9.
        c.fill(0,306,WIDTH,1,LINE); c.text("CAPACITOR",0,322,100,MUTED); c.text(Math.round(station.capacitor())+"%",111,322,65,CYAN); for(int i=0;i<18;i++)c.fill(i*10,344,7,5,i<station.capacitor()*.18?CYAN:LINE);
        // The three relay pips light for i below station.relays(), and the weapons line checks
        // paused before weaponsOnline.
        c.text("RELAYS",221,322,86,MUTED); for(int i=0;i<3;i++)c.fill(221+i*28,342,18,6,i<station.relays()?RED:LINE); c.text(station.coreExposed()?"CORE EXPOSED":"CORE SCREENED",410,322,170,AMBER); c.text(station.paused()?"SUSPENDED":station.weaponsOnline()?"WEAPONS ONLINE":"WEAPONS INHIBITED",410,342,170,station.weaponsOnline()?RED:CYAN);
    }
}
