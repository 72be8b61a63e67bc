/*
 * Draws a console screen with six tabs on a fixed-size canvas that ConsoleViewport scales into the
 * window, and converts every mouse event back into canvas units. Each tick it checks that the
 * player, level, dimension and console block are still valid, closing the screen otherwise, and
 * asks the server for a refresh every 20 ticks. Rendering compares the cached snapshot, report,
 * Praetor state, combat report and language with the client stores by reference, and calls rebuild
 * only when one differs. Text tabs draw cells that rebuild lays out in two columns; the Nemesis
 * tab hands off to NemesisWatchPanel or PraetorConsolePanel, and the Galaxy tab embeds a
 * GalaxyMapScreen clipped to the body.
 */
package net.dorvavan.ffbox.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.dorvavan.ffbox.client.ClientNemesisData;
import net.dorvavan.ffbox.client.citadel.CitadelClient;
import net.dorvavan.ffbox.client.praetor.PraetorClient;
import net.dorvavan.ffbox.client.praetor.PraetorCombatClient;
import net.dorvavan.ffbox.common.FFContent;
import net.dorvavan.ffbox.common.citadel.CitadelSnapshot;
import net.dorvavan.ffbox.common.console.FrontierConsoleReport;
import net.dorvavan.ffbox.common.nemesis.NemesisPlatformState;
import net.dorvavan.ffbox.common.nemesis.WorldStateSnapshot;
import net.dorvavan.ffbox.common.praetor.PraetorCombatNetwork;
import net.dorvavan.ffbox.common.praetor.PraetorRules;
import net.dorvavan.ffbox.common.praetor.PraetorSnapshot;
import net.dorvavan.ffbox.common.praetor.PraetorTimeline;
import net.dorvavan.ffbox.network.FrontierConsoleNetwork;
import net.dorvavan.frontierengine.client.screen.GalaxyMapScreen;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Fields and drawing calls use canvas units. The matrix pushed while rendering maps them through
 * viewport, so only scissor rectangles and raw mouse input need converting.
 */
public class FrontierConsoleScreen extends Screen {
    private static final int BG = 0xFF101315;
    private static final int SURFACE = 0xFF171E24;
    private static final int LINE = 0xFF34404A;
    private static final int INK = 0xFFE0E7EC;
    private static final int MUTED = 0xFF81909A;
    private static final int CYAN = 0xFF70B7C8;
    private static final int AMBER = 0xFFE9B84A;
    private static final int RED = 0xFFE15B55;
    /**
     * Every translation key goes through tr, which adds this prefix. A label key such as
     * "label.hive" therefore resolves under the console's own namespace.
     */
    private static final String PREFIX = "screen.ffbox.frontier_console.";

    /**
     * Declaration order matters: the ordinal indexes the per-tab scroll array and places the tab
     * buttons, six to a row.
     */
    private enum Tab {
        /**
         * Each tab carries its own canvas size, so switching tabs resizes the viewport. While
         * Praetor has arrived, NEMESIS is widened further to 620 by 484.
         */
        NEMESIS("nemesis", "cataclysm:mech_eye", CYAN, 540, 462),
        STORM("storm", "witherstormmod:withered_nether_star", AMBER, 560, 360),
        SPORE("spore", "spore:documents", 0xFFB7CE80, 520, 360),
        TITAN("titan", "minecraft:recovery_compass", 0xFFEE9C81, 580, 400),
        GALAXY("galaxy", "minecraft:end_crystal", 0xFFA8C4F5, 900, 580),
        UNKNOWN("unknown", "ffbox:exploding_star", 0xFFF08A9E, 560, 360);

        final String key;
        final String iconId;
        final int color;
        final int canvasWidth;
        final int canvasHeight;

        Tab(String key, String iconId, int color, int w, int h) {
            this.key = key;
            this.iconId = iconId;
            this.color = color;
            this.canvasWidth = w;
            this.canvasHeight = h;
        }

        /**
         * Looks up the icon id in the item registry. A null result, or one equal to
         * Items.f_41852_, is replaced by Items.f_42127_, so the button always gets a stack.
         */
        ItemStack icon() {
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.m_135820_(iconId));
            return new ItemStack(item == null || item == Items.f_41852_ ? Items.f_42127_ : item);
        }
    }

    /**
     * One laid-out label and value block. Its y is measured from the top of the scrolling
     * document, not the canvas, and a negative gauge means no bar is drawn.
     */
    private record Cell(
            int x,
            int y,
            int width,
            int height,
            List<FormattedCharSequence> label,
            List<FormattedCharSequence> value,
            int color,
            float gauge) {
    }

    private final List<Cell> cells = new ArrayList<>();
    /**
     * Scroll offset for each tab, indexed by ordinal, so every tab keeps its own position when the
     * user switches away and back.
     */
    private final int[] scroll = new int[Tab.values().length];
    private Tab selected = Tab.NEMESIS;
    private GalaxyMapScreen galaxy;
    private NemesisWatchPanel watch;
    /**
     * Vertical bounds of the tab body in canvas units: below the tab buttons and above the footer.
     */
    private int bodyTop;
    private int bodyBottom;
    /**
     * Counts ticks up to 20 between refresh requests sent to the server.
     */
    private int refreshTicks;
    private int documentHeight;
    private int titleHeight;
    /**
     * These hold the references rebuild last used. Rendering compares them by identity, so a new
     * object from a store triggers a rebuild even when its contents are equal.
     */
    private WorldStateSnapshot cachedState;
    private FrontierConsoleReport cachedReport;
    private PraetorSnapshot cachedPraetor;
    private PraetorCombatNetwork.Report cachedCombat;
    /**
     * Arrival flag seen at the last layout. It swaps the Nemesis tab's key, canvas size and panel.
     */
    private boolean praetorTab;
    /**
     * Set only while still null, so it keeps the first dimension seen; ticking closes the screen
     * once the level's dimension differs.
     */
    private ResourceKey<Level> dimension;
    /**
     * Heading lines wrapped by rebuild to canvasWidth - 40 and drawn above the instruments on text
     * tabs.
     */
    private List<FormattedCharSequence> heading = List.of();
    private String language = "";
    /**
     * Footer strings resolved in rebuild, so they follow the language check like everything else.
     */
    private String linkLive;
    private String linkStale;
    private ConsoleViewport viewport;
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Space kept for the instrument strip: 0 for the watch panel and Galaxy, 40 for Storm, 64
     * otherwise. titleHeight adds 20 plus the heading height.
     */
    private int instrumentHeight;

    public FrontierConsoleScreen() {
        super(Component.m_237115_("block.ffbox.watch_console"));
    }

    @Override
    protected void m_7856_() {
        // Records the dimension only on the first layout that has a level; later layouts keep the
        // original value.
        if (dimension == null && f_96541_.f_91073_ != null) dimension = f_96541_.f_91073_.m_46472_();
        m_169413_();
        praetorTab = PraetorClient.state().arrived();
        canvasWidth = selected.canvasWidth;
        canvasHeight = selected.canvasHeight;
        // Praetor arrival replaces the Nemesis tab's own size with a larger canvas for
        // PraetorConsolePanel.
        if (selected == Tab.NEMESIS && praetorTab) {
            canvasWidth = 620;
            canvasHeight = 484;
        }
        // Fits the canvas into the current window size. Every later coordinate conversion goes
        // through this viewport.
        viewport = ConsoleViewport.fit(canvasWidth, canvasHeight, f_96543_, f_96544_);
        int columns = 6;
        // With a 540-wide canvas, each slot is (540 - 24) / 6 = 86 units, drawn 83 wide to leave a
        // 3-unit gap. Six tabs and six columns give rows = 1.
        int buttonWidth = (canvasWidth - 24) / columns;
        int rows = (Tab.values().length + columns - 1) / columns;
        for (Tab tab : Tab.values()) {
            int index = tab.ordinal();
            m_142416_(new TabButton(12 + index % columns * buttonWidth, 61 + index / columns * 34, buttonWidth - 3, 31, tab));
        }
        // With one row, bodyTop = 67 + 34 = 101. bodyBottom keeps 20 units at the bottom for the
        // footer.
        bodyTop = 67 + rows * 34;
        bodyBottom = canvasHeight - 20;
        // The map is dropped on every layout and rebuilt only for the Galaxy tab, so its size and
        // transform follow the new canvas.
        galaxy = null;
        watch = new NemesisWatchPanel(f_96547_);
        if (selected == Tab.GALAXY) initGalaxy();
        // Clearing the caches makes the next frame rebuild the cells for the new tab and size.
        invalidate();
    }

    /**
     * Builds the map at canvas width and body height (at least 1). It then passes the screen-space
     * origin of the body, which is the viewport origin plus bodyTop times scale, together with the
     * scale itself. The null check means the map is built only once per layout.
     */
    private void initGalaxy() {
        if (galaxy == null && f_96541_ != null) {
            galaxy = new GalaxyMapScreen();
            galaxy.m_6575_(f_96541_, canvasWidth, Math.max(1, bodyBottom - bodyTop));
            galaxy.setViewportTransform(viewport.x(), viewport.y() + bodyTop * viewport.scale(), viewport.scale());
        }
    }

    /**
     * Does nothing when the current tab is picked again. Otherwise it runs the full layout,
     * because canvas size, buttons and body bounds all depend on the tab.
     */
    private void select(Tab tab) {
        if (selected == tab) return;
        selected = tab;
        m_7856_();
    }

    /**
     * Nulling these makes the identity check in rendering fail, so the next frame calls rebuild.
     */
    private void invalidate() {
        cachedState = null;
        cachedReport = null;
        cachedPraetor = null;
    }

    @Override
    public void m_86600_() {
        // Closes the screen when the player or level is gone, or when the level's dimension no
        // longer equals the recorded one.
        if (f_96541_.f_91074_ == null || f_96541_.f_91073_ == null || !f_96541_.f_91073_.m_46472_().equals(dimension)) {
            m_7379_();
            return;
        }
        BlockPos pos = ClientNemesisData.consolePos();
        // Lays out again when the arrival flag flips, since it changes the Nemesis canvas size and
        // tab key.
        if (praetorTab != PraetorClient.state().arrived()) m_7856_();
        // Closes when the value returned for the console block's centre exceeds 49.0, or when the
        // block at the console position is no longer the watch console.
        if (f_96541_.f_91074_.m_20275_(
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) > 49.0
                || !f_96541_.f_91073_.m_8055_(pos).m_60713_(FFContent.WATCH_CONSOLE.get())) {
            m_7379_();
            return;
        }
        // On every 20th tick, sends a Refresh for the console position; the Unknown tab also
        // forces a rebuild on that tick.
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            FrontierConsoleNetwork.CHANNEL.sendToServer(new FrontierConsoleNetwork.Refresh(pos));
            if (selected == Tab.UNKNOWN) invalidate();
        }
        // The embedded map gets its tick only while its tab is showing.
        if (selected == Tab.GALAXY && galaxy != null) galaxy.m_86600_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Mouse position in canvas units, used for every hit test and child render below.
        int mx = (int) viewport.localX(mouseX);
        int my = (int) viewport.localY(mouseY);
        // The outer push translates to the viewport origin and scales uniformly, so canvas units
        // become screen pixels. It is popped at the very end, after the widgets draw.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(viewport.x(), viewport.y(), 0);
        graphics.m_280168_().m_85841_(viewport.scale(), viewport.scale(), 1);
        graphics.m_280509_(0, 0, canvasWidth, canvasHeight, BG);
        graphics.m_280509_(0, 0, canvasWidth, 28, SURFACE);
        graphics.m_280509_(12, 8, 15, 20, selected.color);
        graphics.m_280614_(f_96547_, f_96539_, 22, 10, INK, false);
        String currentLanguage = f_96541_.m_91102_().m_264236_();
        // Any changed reference or a language switch triggers a rebuild, so translated strings and
        // wrapped lines follow the client language without reopening the screen.
        if (cachedState != ClientNemesisData.snapshot()
                || cachedReport != ClientNemesisData.report()
                || cachedPraetor != PraetorClient.state()
                || cachedCombat != PraetorCombatClient.report()
                || !language.equals(currentLanguage)) {
            rebuild(currentLanguage);
        }
        // The tension bar is drawn on every tab, between the tab buttons and the body.
        renderTension(graphics);

        if (selected == Tab.NEMESIS && !praetorTab) {
            graphics.m_280168_().m_85836_();
            // (canvasWidth - NemesisWatchPanel.WIDTH) / 2 centres the panel horizontally.
            graphics.m_280168_().m_252880_((canvasWidth - NemesisWatchPanel.WIDTH) / 2f, bodyTop, 0);
            watch.render(graphics, cachedState, cachedReport);
            graphics.m_280168_().m_85849_();
        } else if (selected == Tab.NEMESIS) {
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(20, bodyTop, 0);
            // Adapter for the panel's drawing: fill turns width and height into right and bottom
            // edges, and text shrinks to fit w but never enlarges. For example, 200-wide text in a
            // 100-wide slot draws at scale 0.5.
            PraetorConsolePanel.render(new PraetorConsolePanel.Canvas() {
                @Override
                public void fill(int x, int y, int w, int h, int color) {
                    graphics.m_280509_(x, y, x + w, y + h, color);
                }

                @Override
                public void text(String text, int x, int y, int w, int color) {
                    float scale = Math.min(1f, (float) w / Math.max(1, f_96547_.m_92895_(text)));
                    graphics.m_280168_().m_85836_();
                    graphics.m_280168_().m_252880_(x, y, 0);
                    graphics.m_280168_().m_85841_(scale, scale, 1);
                    graphics.m_280056_(f_96547_, text, 0, 0, color, false);
                    graphics.m_280168_().m_85849_();
                }
            }, cachedCombat, cachedPraetor, PraetorCombatClient.fresh());
            // Offense rows start 95 units below bodyTop and are 38 tall; with my at bodyTop + 140,
            // row = 45 / 38 = 1. The my check is still needed, because integer division rounds -37
            // to -1 up to 0.
            int row = (my - bodyTop - 95) / 38;
            if (mx >= 272 && my >= bodyTop + 95 && row >= 0 && row < PraetorConsolePanel.CATALOG.size()) {
                PraetorRules.Offense offense = PraetorConsolePanel.CATALOG.get(row).offense();
                // The tooltip shows the first combat offense line that contains the row's label.
                // Without a match, it falls back to the catalog trigger and response, wrapped to
                // 310 units.
                Optional<String> evidence = cachedCombat.offenses().stream()
                        .filter(line -> line.contains(offense.label)).findFirst();
                PraetorConsolePanel.OffenseRow detail = PraetorConsolePanel.CATALOG.get(row);
                // The y is relative to bodyTop because this branch is drawn inside a translation
                // by bodyTop.
                graphics.m_280245_(f_96547_, f_96547_.m_92923_(Component.m_237113_(evidence.orElse(
                        detail.trigger() + " | " + detail.response())), 310), mx - 20, my - bodyTop);
            }
            graphics.m_280168_().m_85849_();
        } else if (selected == Tab.GALAXY && galaxy != null) {
            // Clips to the body and shifts the mouse y, so the map draws and hit-tests as if its
            // own origin were at bodyTop.
            scissor(graphics, 0, bodyTop, canvasWidth, bodyBottom);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(0, bodyTop, 0);
            galaxy.m_88315_(graphics, mx, my - bodyTop, partialTick);
            graphics.m_280168_().m_85849_();
            graphics.m_280618_();
        } else {
            int y = bodyTop + 5;
            for (FormattedCharSequence line : heading) {
                graphics.m_280649_(f_96547_, line, 20, y, selected.color, false);
                y += 12;
            }
            // The instruments sit in the bottom part of the title area, directly above the
            // document.
            renderInstruments(graphics, bodyTop + titleHeight - instrumentHeight);
            // top is where the scrolling document begins; a one-unit separator line sits 5 units
            // above it.
            int top = bodyTop + titleHeight;
            graphics.m_280509_(20, top - 5, canvasWidth - 20, top - 4, LINE);
            scissor(graphics, 16, top, canvasWidth - 16, bodyBottom);
            for (Cell cell : cells) {
                // Cell positions are document-relative, so the tab's scroll is subtracted. Cells
                // wholly outside top..bodyBottom are skipped.
                int cy = top + cell.y - scroll[selected.ordinal()];
                if (cy + cell.height < top || cy > bodyBottom) continue;
                graphics.m_280509_(cell.x, cy + cell.height - 1, cell.x + cell.width,
                        cy + cell.height, 0xFF202B2C);
                // Labels step 11, then one extra unit, then values step 12; this matches the
                // height Column.add reserves.
                int textY = cy + 3;
                for (FormattedCharSequence line : cell.label) {
                    graphics.m_280649_(f_96547_, line, cell.x, textY, MUTED, false);
                    textY += 11;
                }
                textY++;
                for (FormattedCharSequence line : cell.value) {
                    graphics.m_280649_(f_96547_, line, cell.x, textY, cell.color, false);
                    textY += 12;
                }
                // The bar is 3 units tall and 4 below the last value, and its fill is clamped to
                // 0..1 of the cell width.
                if (cell.gauge >= 0f) {
                    graphics.m_280509_(cell.x, textY + 4, cell.x + cell.width, textY + 7, LINE);
                    graphics.m_280509_(cell.x, textY + 4, cell.x
                            + Math.round(cell.width * Mth.m_14036_(cell.gauge, 0, 1)), textY + 7, cell.color);
                }
            }
            graphics.m_280618_();
            // Example: visible 200 and documentHeight 400 give max 200 and thumb 200*200/400 =
            // 100. A scroll of 100 then puts the thumb at top + 100*100/200 = top + 50.
            int visible = Math.max(1, bodyBottom - top);
            int max = Math.max(0, documentHeight - visible);
            if (max > 0) {
                int thumb = Math.max(16, visible * visible / documentHeight);
                int sy = top + (visible - thumb) * scroll[selected.ordinal()] / max;
                graphics.m_280509_(canvasWidth - 9, top, canvasWidth - 7, bodyBottom, LINE);
                graphics.m_280509_(canvasWidth - 9, sy, canvasWidth - 7, sy + thumb, selected.color);
            }
        }

        graphics.m_280509_(0, canvasHeight - 18, canvasWidth, canvasHeight, SURFACE);
        // Shows live only when Nemesis data is fresh and, after Praetor arrival, Praetor data is
        // fresh too.
        boolean linked = ClientNemesisData.fresh() && (!praetorTab || PraetorClient.fresh());
        graphics.m_280056_(f_96547_, linked ? linkLive : linkStale, 12, canvasHeight - 12,
                linked ? MUTED : AMBER, false);
        // Buttons draw inside the scaled matrix, so they receive canvas mouse coordinates.
        super.m_88315_(graphics, mx, my, partialTick);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Copies the client stores into the caches, then recomputes the heading, title height, footer
     * strings and cells for the selected tab.
     */
    private void rebuild(String currentLanguage) {
        language = currentLanguage;
        cachedState = ClientNemesisData.snapshot();
        cachedReport = ClientNemesisData.report();
        cachedPraetor = PraetorClient.state();
        cachedCombat = PraetorCombatClient.report();
        WorldStateSnapshot state = cachedState;
        FrontierConsoleReport report = cachedReport;
        // Reads the campaign from the report without a null check, so a report must be present
        // whenever a rebuild runs.
        FrontierConsoleReport.Campaign campaign = report.campaign();
        cells.clear();
        // Storm reuses its tab key as the heading; other tabs use a heading key.
        heading = f_96547_.m_92923_(tr((selected == Tab.STORM ? "tab." : "heading.") + tabKey(selected)),
                canvasWidth - 40);
        int headingHeight = heading.size() * 12;
        // && binds tighter than ||, so this reads as (Nemesis without Praetor) or Galaxy.
        instrumentHeight = selected == Tab.NEMESIS && !praetorTab || selected == Tab.GALAXY
                ? 0
                : selected == Tab.STORM ? 40 : 64;
        // Example: a two-line heading is 24 units, so Spore gets titleHeight = 20 + 24 + 64 = 108.
        titleHeight = 20 + headingHeight + instrumentHeight;
        linkLive = tr("live").getString();
        linkStale = tr("stale").getString();
        // Example: a 560 canvas gives columnWidth (560 - 64) / 2 = 248, with the left column at x
        // 20 and the right at 292, leaving a 24-unit gutter.
        int columnWidth = (canvasWidth - 64) / 2;
        Column leftColumn = new Column(20, columnWidth, 0);
        Column rightColumn = new Column(44 + columnWidth, columnWidth, 0);

        // NEMESIS, GALAXY and UNKNOWN add no cells; their content comes from panels or
        // instruments.
        switch (selected) {
            case NEMESIS -> {
            }
            case STORM -> {
                // flag maps -1 to unavailable, 1 to the first key and anything else to the second.
                // Pressure turns red only when the value is exactly 1.
                leftColumn.add("pressure", flag(campaign.stormPressure(), "active", "inactive"),
                        campaign.stormPressure() == 1 ? RED : INK);
                leftColumn.add("ritual", flag(campaign.ritual(), "active", "inactive"), AMBER);
            }
            case SPORE -> {
                leftColumn.add("containment", flag(campaign.victory(), "verified", "incomplete"), INK);
                leftColumn.add("hive", flag(campaign.proto(), "formed", "not_formed"), AMBER);
                // A negative countdown shows as unavailable instead of a clock.
                rightColumn.add("hive_clock", state.titanSecondsLeft() < 0
                        ? tr("unavailable")
                        : clock(state.titanSecondsLeft()), INK);
                rightColumn.add("decon", flag(campaign.decon(), "complete", "incomplete"), INK);
            }
            case TITAN -> {
                leftColumn.add("access", flag(campaign.unsealed(), "unsealed", "sealed"), INK);
                leftColumn.add("decon", flag(campaign.decon(), "complete", "incomplete"), INK);
                leftColumn.add("reactor", flag(campaign.reactor(), "complete", "incomplete"), INK);
                leftColumn.add("containment", flag(campaign.victory(), "verified", "incomplete"), INK);
                rightColumn.add("failure", failure(campaign),
                        campaign.failure() == 1 ? RED : INK);
                rightColumn.add("hive", flag(campaign.proto(), "formed", "not_formed"), AMBER);
                // A negative platform state means unknown. Otherwise it is compared with the
                // ordinal of DESTROYED to pick ceased or present.
                rightColumn.add("nemesis_branch", report.platformState() < 0
                        ? tr("unavailable")
                        : tr(report.platformState() == NemesisPlatformState.DESTROYED.ordinal()
                                ? "nemesis_ceased"
                                : "nemesis_present"), INK);
            }
            case GALAXY -> {
            }
            case UNKNOWN -> {
            }
        }

        // documentHeight is the taller column's stacked height. Insertion order only changes which
        // cells draw first.
        cells.addAll(rightColumn.items);
        documentHeight = Math.max(leftColumn.y, rightColumn.y);
        cells.addAll(leftColumn.items);
        // Clamping keeps a shorter new document from leaving the scroll past its end.
        clampScroll();
    }

    /**
     * Stacks cells downward from y and advances y by each cell's height, so after filling, y
     * equals the column's total height.
     */
    private final class Column {
        final int x;
        final int width;
        int y;
        final List<Cell> items = new ArrayList<>();

        Column(int x, int width, int y) {
            this.x = x;
            // Width is at least 1, so text wrapping never receives zero.
            this.width = Math.max(1, width);
            this.y = y;
        }

        void add(String key, Component value, int color) {
            // A gauge of -1 marks a cell without a bar.
            add(key, value, color, -1f);
        }

        void add(String key, Component value, int color, float gauge) {
            List<FormattedCharSequence> label = f_96547_.m_92923_(tr("label." + key), width);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(value, width);
            // Example: one label line and two value lines without a gauge give 7 + 11 + 24 = 42. A
            // one-line pair gives 30, which is also the minimum.
            int h = Math.max(30, 7 + label.size() * 11 + lines.size() * 12 + (gauge >= 0 ? 11 : 0));
            items.add(new Cell(x, y, width, h, label, lines, color, gauge));
            y += h;
        }
    }

    /**
     * The clip rectangle is given in screen coordinates, so canvas edges are converted through
     * viewport first.
     */
    private void scissor(GuiGraphics graphics, int x, int y, int right, int bottom) {
        graphics.m_280588_(viewport.screenX(x), viewport.screenY(y),
                viewport.screenX(right), viewport.screenY(bottom));
    }

    /**
     * The value is right-aligned at canvasWidth - 20. The bar maps 0..100 onto its width, so 37.5
     * fills 37.5%, and an unavailable reading draws an empty bar.
     */
    private void renderTension(GuiGraphics graphics) {
        FrontierConsoleReport.Tension tension = cachedReport.tension();
        graphics.m_280614_(f_96547_, tr("label.tension"), 20, 35, MUTED, false);
        Component value = tension.available()
                ? tr("tension_value", decimal((float) tension.value()))
                : tr("unavailable");
        graphics.m_280614_(f_96547_, value, canvasWidth - 20 - f_96547_.m_92852_(value), 35, AMBER, false);
        gauge(graphics, 20, 49, canvasWidth - 40, 5, tension.available() ? (float) tension.value() / 100f : 0f, AMBER);
    }

    /**
     * y is the top of the instrument strip; each case has to fit within the instrumentHeight that
     * rebuild set for the tab.
     */
    private void renderInstruments(GuiGraphics graphics, int y) {
        WorldStateSnapshot state = cachedState;
        FrontierConsoleReport report = cachedReport;
        FrontierConsoleReport.Campaign campaign = report.campaign();
        int w = canvasWidth - 40;
        switch (selected) {
            case NEMESIS -> {
                if (praetorTab) {
                    // The phase key is the lower-cased name of the timeline phase for the elapsed
                    // value.
                    row(graphics, 20, y, w, tr("label.praetor_phase"), Component.m_237115_("event.ffbox.praetor.phase."
                            + PraetorTimeline.phase(cachedPraetor.elapsed()).name().toLowerCase(Locale.ROOT)), RED);
                    // Paused takes precedence over online; the colour is red only when weapons are
                    // online.
                    row(graphics, 20, y + 28, w, tr("label.praetor_battery"), tr(cachedPraetor.paused()
                            ? "praetor_paused"
                            : cachedPraetor.weaponsOnline() ? "praetor_online" : "praetor_inhibited"),
                            cachedPraetor.weaponsOnline() ? RED : CYAN);
                }
            }
            case STORM -> {
                graphics.m_280614_(f_96547_, tr("label.storm_gate"), 20, y, MUTED, false);
                Component gate = flag(campaign.tensionGate(), "gate_open", "gate_closed");
                // The gate text scales up to 1.2 times, but shrinks when it would overflow w.
                float scale = Math.min(1.2f, (float) w / Math.max(1, f_96547_.m_92852_(gate)));
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(20, y + 15, 0);
                graphics.m_280168_().m_85841_(scale, scale, 1);
                graphics.m_280614_(f_96547_, gate, 0, 0, AMBER, false);
                graphics.m_280168_().m_85849_();
            }
            case SPORE -> {
                // Three tallies with 12-unit gaps. For the Spore canvas, w = 480 gives sw = 152
                // and x positions 20, 184 and 348.
                int sw = (w - 24) / 3;
                tally(graphics, 20, y, sw, "local_spore",
                        report.spore().available() ? report.spore().entities() : -1, selected.color);
                tally(graphics, 32 + sw, y, sw, "local_proto",
                        report.spore().available() ? report.spore().protos() : -1, AMBER);
                tally(graphics, 44 + sw * 2, y, sw, "local_calamities",
                        report.spore().available() ? report.spore().calamities() : -1, RED);
            }
            case TITAN -> {
                // The fraction is 0 when the total is not positive, which avoids dividing by zero.
                float fraction = state.titanTotalSeconds() > 0
                        ? (float) state.titanSecondsLeft() / state.titanTotalSeconds()
                        : 0f;
                meter(graphics, 20, y, w, "hive_clock", state.titanSecondsLeft() < 0
                                ? tr("unavailable")
                                : clock(state.titanSecondsLeft()), fraction,
                        state.titanSecondsLeft() >= 0 && state.titanSecondsLeft() < 5 * 24 * 3600 ? RED : selected.color);
                row(graphics, 20, y + 33, w, tr("label.titan_state"), titan(campaign.titanState()), selected.color);
            }
            case GALAXY -> {
            }
            case UNKNOWN -> {
                CitadelSnapshot contact = CitadelClient.state();
                // Divides the difference by 1000 and clamps it at zero, so a passed impact reads
                // 0m 0s.
                long seconds = (long) Math.max(0, (contact.impact() - CitadelClient.elapsed()) / 1000.0);
                row(graphics, 20, y, w, tr("label.contact"),
                        tr(contact.visible() ? "contact_unknown" : "none"), RED);
                row(graphics, 20, y + 28, w, tr("label.contact_eta"), contact.visible()
                        ? clock(seconds) : tr("unavailable"), AMBER);
            }
        }
    }

    /**
     * Draws wrapped label lines, then the count scaled to fill w but at most twice its size; a
     * negative count reads as unavailable.
     */
    private void tally(GuiGraphics graphics, int x, int y, int w, String label, int value, int color) {
        int ty = y;
        for (FormattedCharSequence line : f_96547_.m_92923_(tr("label." + label), w)) {
            graphics.m_280649_(f_96547_, line, x, ty, MUTED, false);
            ty += 11;
        }
        Component reading = count(value);
        float scale = Math.min(2f, (float) w / Math.max(1, f_96547_.m_92852_(reading)));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, ty + 5, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        graphics.m_280614_(f_96547_, reading, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void meter(GuiGraphics graphics, int x, int y, int w, String label, Component value,
                       float fraction, int color) {
        row(graphics, x, y, w, tr("label." + label), value, color);
        gauge(graphics, x, y + 15, w, 6, fraction, color);
    }

    /**
     * The value gets at most two thirds of w and is right-aligned; the label is trimmed to what
     * remains minus 12. Example: with w = 480 and a 500-wide value, the value keeps 320 and the
     * label 148.
     */
    private void row(GuiGraphics graphics, int x, int y, int w, Component label, Component value, int color) {
        int valueWidth = Math.min(f_96547_.m_92852_(value), w * 2 / 3);
        String left = f_96547_.m_92834_(label.getString(), Math.max(1, w - valueWidth - 12));
        String right = f_96547_.m_92834_(value.getString(), valueWidth);
        graphics.m_280056_(f_96547_, left, x, y, MUTED, false);
        graphics.m_280056_(f_96547_, right, x + w - f_96547_.m_92895_(right), y, color, false);
    }

    /**
     * Draws the track first, then the fill over it. Clamping means 1.5 fills the whole bar and
     * negative values draw none.
     */
    private static void gauge(GuiGraphics graphics, int x, int y, int w, int h, float fraction, int color) {
        graphics.m_280509_(x, y, x + w, y + h, LINE);
        graphics.m_280509_(x, y, x + Math.round(w * Mth.m_14036_(fraction, 0, 1)), y + h, color);
    }

    /**
     * Limits scroll to 0..documentHeight minus the body space below the title area; a short
     * document pins it to 0.
     */
    private void clampScroll() {
        scroll[selected.ordinal()] = Mth.m_14045_(scroll[selected.ordinal()], 0,
                Math.max(0, documentHeight - (bodyBottom - bodyTop - titleHeight)));
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        x = viewport.localX(x);
        y = viewport.localY(y);
        // Outside the body, the converted coordinates go to the default handling.
        if (y < bodyTop || y >= bodyBottom)
            return super.m_6050_(x, y, delta);
        if (selected == Tab.GALAXY && galaxy != null)
            return galaxy.m_6050_(x, y - bodyTop, delta);
        // Each unit of delta moves 32 canvas units, and a positive delta scrolls toward the top.
        scroll[selected.ordinal()] -= (int) (delta * 32);
        clampScroll();
        return true;
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        x = viewport.localX(x);
        y = viewport.localY(y);
        // Tab buttons get the first chance; the map receives clicks only inside the body.
        if (super.m_6375_(x, y, button)) return true;
        return selected == Tab.GALAXY && galaxy != null
                && y >= bodyTop && y < bodyBottom
                && galaxy.m_6375_(x, y - bodyTop, button);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        x = viewport.localX(x);
        y = viewport.localY(y);
        // The map is told of every release, even outside the body, so a drag it started can still
        // end; its result is not used.
        if (selected == Tab.GALAXY && galaxy != null)
            galaxy.m_6348_(x, y - bodyTop, button);
        return super.m_6348_(x, y, button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        x = viewport.localX(x);
        y = viewport.localY(y);
        // Drag deltas arrive in screen pixels and are divided by the scale into canvas units. Any
        // drag at or below bodyTop goes to the map.
        dx /= viewport.scale();
        dy /= viewport.scale();
        if (selected == Tab.GALAXY && galaxy != null && y >= bodyTop)
            return galaxy.m_7979_(x, y - bodyTop, button, dx, dy);
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Key 256 goes to the map on the Galaxy tab instead of the default handling.
        if (key == 256 && selected == Tab.GALAXY && galaxy != null)
            return galaxy.m_7933_(key, scan, modifiers);
        if (key == 266 || key == 267) {
            // Keys 266 and 267 move a page up or down: the body height below the title area, at
            // least 32.
            scroll[selected.ordinal()] += (key == 267 ? 1 : -1)
                    * Math.max(32, bodyBottom - bodyTop - titleHeight);
            clampScroll();
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private final class TabButton extends AbstractButton {
        private final Tab tab;
        private final ItemStack icon;
        private final List<FormattedCharSequence> lines;

        TabButton(int x, int y, int w, int h, Tab tab) {
            // The button label is the translated tab key, wrapped into the width left after the
            // 29-unit icon area.
            super(x, y, w, h, tr("tab." + tabKey(tab)));
            this.tab = tab;
            this.icon = tab.icon();
            this.lines = f_96547_.m_92923_(m_6035_(), Math.max(1, w - 29));
        }

        @Override
        public void m_5691_() {
            select(tab);
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mx, int my, float partial) {
            graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_,
                    m_252907_() + f_93619_, selected == tab || m_198029_() ? LINE : SURFACE);
            graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 2,
                    m_252754_() + f_93618_, m_252907_() + f_93619_, selected == tab ? tab.color : SURFACE);
            graphics.m_280480_(icon, m_252754_() + 5, m_252907_() + 7);
            // Text shrinks to fit the height. For a 31-tall button with three lines, scale = 25 /
            // 30 ≈ 0.83, then it is centred vertically.
            float scale = Math.min(1f, (f_93619_ - 6f) / Math.max(1, lines.size() * 10));
            float y = m_252907_() + (f_93619_ - lines.size() * 10 * scale) / 2f;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(m_252754_() + 25, y, 0);
            graphics.m_280168_().m_85841_(scale, scale, 1);
            int textY = 0;
            for (FormattedCharSequence line : lines) {
                graphics.m_280649_(f_96547_, line, 0, textY, selected == tab ? tab.color : INK, false);
                textY += 10;
            }
            graphics.m_280168_().m_85849_();
        }

        @Override
        protected void m_168797_(NarrationElementOutput output) {
            m_168802_(output);
        }
    }

    private static Component tr(String key, Object... args) {
        return Component.m_237110_(PREFIX + key, args);
    }

    private String tabKey(Tab tab) {
        // After Praetor arrival, the Nemesis tab uses the praetor key for both button label and
        // heading.
        return tab == Tab.NEMESIS && praetorTab ? "praetor" : tab.key;
    }

    private static String decimal(float n) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.1f", n);
    }

    private static Component count(int n) {
        return n < 0 ? tr("unavailable") : Component.m_237113_(Integer.toString(n));
    }

    private static Component flag(int flag, String yes, String no) {
        return tr(flag < 0 ? "unavailable" : flag == 1 ? yes : no);
    }

    private static Component titan(int state) {
        // Only states 0 to 9 have translation keys; anything else reads as unavailable.
        return state < 0 || state > 9 ? tr("unavailable") : tr("titan." + state);
    }

    private static Component failure(FrontierConsoleReport.Campaign campaign) {
        // Any value other than 1 goes through flag. A value of 1 picks a key for the nemesis or
        // reactor type, and any other type shows "active".
        if (campaign.failure() != 1) return flag(campaign.failure(), "active", "inactive");
        return tr(campaign.failureType().equals("nemesis")
                ? "failure_nemesis"
                : campaign.failureType().equals("reactor") ? "failure_reactor" : "active");
    }

    /**
     * Negative input counts as 0. Examples: 90061 gives "1d 1h", 3725 gives "1h 2m" and 125 gives
     * "2m 5s".
     */
    private static Component clock(long seconds) {
        long n = Math.max(0, seconds);
        return Component.m_237113_(n >= 86400
                ? n / 86400 + "d " + (n % 86400 / 3600) + "h"
                : n >= 3600 ? n / 3600 + "h " + (n % 3600 / 60) + "m" : n / 60 + "m " + (n % 60) + "s");
    }
}
