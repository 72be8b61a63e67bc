/*
 * Draws a full-screen galaxy war map from the latest GalaxyMapClientState snapshot: an orbital
 * overview of every planet, and a focused view that grows one planet into a large isometric voxel
 * cube next to an inspector panel listing its operations. On each frame the render method rebuilds
 * the cached PlanetView, OperationView and Node data only when the snapshot object changes. It
 * recomputes layout only when the size, the zoom or the dirty flag changes, then queues every
 * shape in one GalaxyMapPrimitiveBatch and flushes it before drawing any text. m_86600_ advances
 * the focus and zoom animations and asks for a new snapshot every 20 calls, and the render method
 * blends the previous and current animation values with partialTick. Clicking a node sets the
 * selection and the focus origin; right-click, the back arrow or key 256 leave focus; the wheel
 * either scrolls the operation list or changes the overview zoom target.
 */
package net.dorvavan.frontierengine.client.screen;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.dorvavan.frontierengine.api.GalaxyMapOperation;
import net.dorvavan.frontierengine.client.GalaxyMapClientState;
import net.dorvavan.frontierengine.war.GalaxyWarSnapshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.slf4j.Logger;

public final class GalaxyMapScreen extends Screen {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once when the class loads. Boolean.getBoolean is true only when this system property is
     * set to "true" (any case), and only then does rendering time itself and log through
     * recordTiming.
     */
    private static final boolean DEBUG_TIMING = Boolean.getBoolean("frontierengine.galaxyMapDebug");

    /**
     * Colors are packed ints: alpha() treats the top byte as alpha, and shade() treats the low
     * three bytes as red, green and blue.
     */
    private static final int BACKGROUND = 0xFF04070A;
    private static final int PANEL = 0xF40A1016;
    private static final int PANEL_ALT = 0xFF111A21;
    private static final int LINE = 0xFF29404B;
    private static final int TEXT = 0xFFE5ECEE;
    private static final int TEXT_DIM = 0xFF8BA0A9;
    private static final int CYAN = 0xFF57D8D3;
    private static final int GREEN = 0xFF67CE84;
    private static final int AMBER = 0xFFF1B84B;
    private static final int RED = 0xFFE75555;
    private static final int CRITICAL = 0xFFFF4646;

    // Planets per orbital ring, innermost first.
    private static final int[] RING_COUNTS = {2, 2, 2, 2, 3, 3, 3, 1};
    /**
     * Sort order for planets by id path. A planet's index here decides its place in the sorted
     * list, and so which ring slot layoutNodes gives it. The 18 entries match the 18 slots in
     * RING_COUNTS (2+2+2+2+3+3+3+1).
     */
    private static final List<String> CANONICAL_ORDER = List.of(
            "overworld", "mercury_wasteland", "venuslands", "solar_system", "earth_moon",
            "marslands", "jupiterlands", "europa_lands", "saturn_lands", "uranus_lands",
            "neptune_lands", "plutowastelands", "glacio_lands", "alpha_system",
            "b_1400_centauri", "j_1407blands", "j_1900", "gaia_bh_1");
    /**
     * Built once by voxelProfiles() and keyed by id path. profileFor falls back to a plain ROCK
     * profile for paths that are not in this map.
     */
    private static final Map<String, VoxelProfile> PROFILES = voxelProfiles();

    /**
     * Collects every shape of a frame between batch.begin and batch.flush in the render method, so
     * all geometry is drawn before any text.
     */
    private final GalaxyMapPrimitiveBatch batch = new GalaxyMapPrimitiveBatch();
    /**
     * nodes, planetViews and planetById are cleared and refilled together in rebuildPresentation
     * and hold the same PlanetView objects in canonical order. nodes also carry the screen
     * positions written by layoutNodes.
     */
    private final List<Node> nodes = new ArrayList<>();
    private final List<PlanetView> planetViews = new ArrayList<>();
    private final Map<ResourceLocation, PlanetView> planetById = new HashMap<>();

    /**
     * Compared by identity in the render method, so a different snapshot object triggers a full
     * rebuild even when its contents are equal.
     */
    private GalaxyWarSnapshot cachedSnapshot;
    /**
     * The selection survives rebuilds by id. ensureSelection replaces it when the snapshot no
     * longer contains that id.
     */
    private ResourceLocation selectedPlanet = GalaxyWarSnapshot.EARTH;
    private PlanetView selectedView;
    /**
     * Target of the focus animation: while it is true, focusAnimation moves toward 1, otherwise
     * toward 0. The previous* fields keep the last step's values so the render method can blend
     * them with partialTick.
     */
    private boolean focusRequested;
    private float focusAnimation;
    private float previousFocusAnimation;
    /**
     * overviewZoom eases toward overviewZoomTarget, which the wheel sets. previousOverviewZoom is
     * the value from the step before, used for blending.
     */
    private float overviewZoom = 1.0F;
    private float previousOverviewZoom = 1.0F;
    private float overviewZoomTarget = 1.0F;
    /**
     * Counts update calls up to 20, then asks for a snapshot refresh and restarts.
     */
    private int refreshTicks;
    private int animationTicks;
    /**
     * Pixels the operation list is scrolled. operationScrollMax is recomputed on every inspector
     * draw, and the four viewport fields record the list's area so the wheel handler can test the
     * pointer against it.
     */
    private int operationScroll;
    private int operationScrollMax;
    private int operationViewportLeft;
    private int operationViewportTop;
    private int operationViewportRight;
    private int operationViewportBottom;
    /**
     * Text width the status lines were last wrapped for. The value -1 forces wrapOperations on the
     * next inspector draw; rebuildPresentation relies on this because new OperationViews start
     * with an empty first line.
     */
    private int wrappedOperationWidth = -1;

    /**
     * Node position and size captured by the click that started focus, so the cube grows out of
     * the spot that was clicked. hasFocusOrigin is cleared in m_86600_ once the focus animation
     * has fully returned to 0.
     */
    private int focusOriginX;
    private int focusOriginY;
    private int focusOriginSize = 5;
    private boolean hasFocusOrigin;

    /**
     * Screen rectangle values written only by computeLayout. left/top/right/bottom are the screen
     * inset by the margin, and headerBottom ends the 32 px header. mapRight/mapBottom bound the
     * map beside or above the inspector panel, and focusCenter and focusTargetSize place the
     * focused cube.
     */
    private int margin;
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int headerBottom;
    private boolean stackedInspector;
    private int panelLeft;
    private int panelTop;
    private int mapRight;
    private int mapBottom;
    private int focusCenterX;
    private int focusCenterY;
    private int focusTargetSize;

    /**
     * Totals from the snapshot's own operation list, shown in the overview summary and the timing
     * log.
     */
    private int operationCount;
    private int criticalCount;
    /**
     * Localized texts cached by rebuildPresentation. They hold the strings resolved at the last
     * rebuild and are not looked up again on each frame.
     */
    private String mapTitle = "";
    private String subtitleText = "";
    private String activeFrontText = "";
    private String summaryOperationsText = "";
    private String summaryCriticalText = "";
    private String designationText = "";
    private String homeworldText = "";
    private String occupierText = "";
    private String operationLogText = "";
    private String noOperationsText = "";

    /**
     * Screen size and zoom of the last layout pass. updateLayout compares against them; NaN and -1
     * make the first frame always lay out.
     */
    private int layoutWidth = -1;
    private int layoutHeight = -1;
    private float layoutZoom = Float.NaN;
    private boolean layoutDirty = true;

    /**
     * Where this map's local origin lands on screen, and its scale, when another screen draws it
     * under a scaled pose: screen = origin + local * scale.
     */
    private float viewportX;
    private float viewportY;
    private float viewportScale = 1.0F;

    /**
     * Running totals for recordTiming, reset after every log line.
     */
    private long timingNanos;
    private long timingMaxNanos;
    private int timingFrames;

    public GalaxyMapScreen() {
        // The title uses the same translation key that rebuildPresentation later stores in
        // mapTitle.
        super(Component.m_237115_("screen.frontierengine.galaxy_map.title"));
    }

    /**
     * The scissor takes screen coordinates, not the pose's, so it is placed with this transform.
     */
    public void setViewportTransform(float x, float y, float scale) {
        // With the defaults (0, 0, 1), scissor coordinates equal local ones. With x=20, y=10 and
        // scale=0.5, local point (200, 100) lands at (20 + 100, 10 + 50) = (120, 60).
        viewportX = x;
        viewportY = y;
        viewportScale = scale;
    }

    @Override
    public void m_86600_() {
        // Every time-based effect reads animationTicks + partialTick, so this counter must advance
        // exactly once per call.
        animationTicks++;
        // Storing the previous values before advancing lets the render method blend between the
        // last step and this one with partialTick.
        previousFocusAnimation = focusAnimation;
        previousOverviewZoom = overviewZoom;
        float target = focusRequested ? 1.0F : 0.0F;
        // Moves 0.26 per call and snaps when the target is within one step. A full transition
        // takes four calls: 0, 0.26, 0.52, 0.78, then 1.0, because the remaining 0.22 is within
        // 0.26.
        focusAnimation = approach(focusAnimation, target, 0.26F);
        // Closes 20% of the remaining gap per call: from 1.0 toward a target of 0.86 it goes
        // 0.972, 0.9496 and so on. It snaps to the target once the gap drops under 0.001, which
        // lets updateLayout stop recomputing.
        overviewZoom += (overviewZoomTarget - overviewZoom) * 0.20F;
        if (Math.abs(overviewZoomTarget - overviewZoom) < 0.001F) {
            overviewZoom = overviewZoomTarget;
        }
        // Once the view is fully back in the overview, the stored click origin is dropped, so a
        // later focus that starts without a click begins from the node's current position.
        if (!focusRequested && focusAnimation <= 0.0F) {
            hasFocusOrigin = false;
        }
        // Every 20th call asks GalaxyMapClientState for a refresh. The new data only takes effect
        // when the render method sees a different snapshot object.
        if (++refreshTicks >= 20) {
            refreshTicks = 0;
            GalaxyMapClientState.requestRefresh();
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Timing starts only when DEBUG_TIMING is set, so ordinary frames never call
        // System.nanoTime.
        long started = DEBUG_TIMING ? System.nanoTime() : 0L;
        GalaxyWarSnapshot snapshot = GalaxyMapClientState.snapshot();
        // The rebuild must come before ensureSelection and updateLayout, because those read
        // planetById and nodes.
        if (snapshot != cachedSnapshot) {
            rebuildPresentation(snapshot);
        }
        ensureSelection(snapshot);

        // Fractional tick time, so animations move smoothly between update calls.
        float time = animationTicks + partialTick;
        float rawFocus = Mth.m_14179_(partialTick, previousFocusAnimation, focusAnimation);
        // Every later threshold compares against this eased value, not the linear one; for
        // example, raw progress 0.25 becomes about 0.10.
        float focus = smootherstep(rawFocus);
        float zoom = Mth.m_14179_(partialTick, previousOverviewZoom, overviewZoom);
        // Layout uses the blended zoom, so node positions follow the zoom animation frame by
        // frame.
        updateLayout(zoom);

        graphics.m_280509_(0, 0, f_96543_, f_96544_, BACKGROUND);
        graphics.m_280262_();
        // Shapes between begin and flush are queued in the batch. Text is drawn after the flush so
        // it lies on top of every shape.
        batch.begin(graphics);

        drawStarfield(time);
        drawHeaderGeometry(snapshot);
        // The overview and focused view cross-fade. For focus between 0.001 and 0.999 both are
        // drawn, with the overview at visibility 1 - focus.
        if (focus < 0.999F) {
            drawOverviewGeometry(snapshot, time, zoom, 1.0F - focus);
        }
        if (focus > 0.001F && selectedView != null) {
            drawFocusedGeometry(selectedView, time, focus);
        }
        batch.flush();

        // Text uses its own thresholds: overview labels and summary disappear early (below focus
        // 0.22), focused text appears above 0.08, and hover labels only show below 0.20.
        drawHeaderText(graphics, focus);
        if (focus < 0.22F) {
            drawOverviewLabels(graphics, 1.0F - focus);
            drawOverviewSummary(graphics, 1.0F - focus);
        }
        if (focus > 0.08F && selectedView != null) {
            drawFocusedText(graphics, selectedView, focus);
        }
        drawNavigation(graphics, mouseX, mouseY, focus);
        if (focus < 0.20F) {
            drawHoverLabel(graphics, mouseX, mouseY);
        }

        if (DEBUG_TIMING) {
            recordTiming(System.nanoTime() - started, focus);
        }
    }

    /**
     * Turns a snapshot into cached views: operations grouped per world, extra front and
     * fortification entries, status strings and colors, and one Node per planet. It then refreshes
     * every cached header string and marks both the layout and the line wrapping as stale.
     */
    private void rebuildPresentation(GalaxyWarSnapshot snapshot) {
        cachedSnapshot = snapshot;
        planetViews.clear();
        planetById.clear();
        nodes.clear();
        operationCount = snapshot.operations().size();
        // criticalCount counts only snapshot operations of severity 3 or more. The extra entries
        // added below never add to it or to operationCount.
        criticalCount = 0;

        Map<ResourceLocation, List<GalaxyMapOperation>> grouped = new HashMap<>();
        for (GalaxyMapOperation operation : snapshot.operations()) {
            // Operations are grouped by world id. A group whose world is not a planet in the
            // snapshot is never drawn, but it still counts toward the two totals.
            grouped.computeIfAbsent(operation.world(), ignored -> new ArrayList<>()).add(operation);
            if (operation.severity() >= 3) {
                criticalCount++;
            }
        }
        for (List<GalaxyMapOperation> operations : grouped.values()) {
            // Within a world the highest severity comes first, and ties are ordered by operation
            // id, so rows keep their order across snapshots.
            operations.sort(Comparator.comparingInt(GalaxyMapOperation::severity).reversed()
                    .thenComparing(GalaxyMapOperation::id));
        }

        List<GalaxyWarSnapshot.Planet> sorted = new ArrayList<>(snapshot.planets());
        // Planets listed in CANONICAL_ORDER come first, in that order. Any other planet gets
        // Integer.MAX_VALUE and follows, ordered by its full id string.
        sorted.sort(Comparator.comparingInt((GalaxyWarSnapshot.Planet planet) -> canonicalIndex(planet.id()))
                .thenComparing(planet -> planet.id().toString()));

        for (GalaxyWarSnapshot.Planet planet : sorted) {
            List<GalaxyMapOperation> operations = grouped.getOrDefault(planet.id(), List.of());
            int maxSeverity = 0;
            // The extra capacity fits the up to two extra entries added below.
            List<OperationView> operationViews = new ArrayList<>(operations.size() + 2);
            for (GalaxyMapOperation operation : operations) {
                maxSeverity = Math.max(maxSeverity, operation.severity());
                operationViews.add(new OperationView(
                        localize(operation.titleKey()),
                        localize(operation.statusKey()),
                        operation.severity(),
                        operation.progress()));
            }
            // The active front gets an extra entry. Its severity is 3 once enemy pressure reaches
            // the counterattack threshold, otherwise 2. Its progress is pressure / threshold kept
            // in 0..1, e.g. 30 / 40 = 0.75. A threshold of 0 or less gives -1, which
            // drawOperationRow reads as "no progress bar".
            if (planet.activeFront()) {
                int severity = snapshot.enemyPressure() >= snapshot.counterattackThreshold() ? 3 : 2;
                maxSeverity = Math.max(maxSeverity, severity);
                float progress = snapshot.counterattackThreshold() <= 0.0F ? -1.0F
                        : Mth.m_14036_(snapshot.enemyPressure() / snapshot.counterattackThreshold(), 0.0F, 1.0F);
                operationViews.add(new OperationView(
                        tr("screen.frontierengine.galaxy_map.operation.front"),
                        tr("screen.frontierengine.galaxy_map.status.active_front"),
                        severity,
                        progress));
            }
            // Fortification level is escalation divided by the fortify threshold, truncated.
            // Escalation 7.5 with threshold 2 gives 3 (3.75 cut down). A threshold of 0 or less
            // yields 0, which adds no entry.
            int fortification = snapshot.fortifyThreshold() <= 0.0F ? 0
                    : (int) (planet.escalation() / snapshot.fortifyThreshold());
            if (fortification > 0) {
                // Levels above 3 still show their number in the title, but severity is capped at
                // 3.
                int severity = Math.min(3, fortification);
                maxSeverity = Math.max(maxSeverity, severity);
                operationViews.add(new OperationView(
                        tr("screen.frontierengine.galaxy_map.operation.fortified", fortification),
                        tr("screen.frontierengine.galaxy_map.fortification"),
                        severity,
                        -1.0F));
            }
            // The sort is stable, so entries of equal severity keep their earlier order: sorted
            // snapshot operations first, then the front entry, then the fortification entry.
            operationViews.sort(Comparator.comparingInt(OperationView::severity).reversed());

            String name = planetName(planet.id());
            String faction = factionName(planet.faction());
            // hasOperations looks only at snapshot operations, while maxSeverity includes the
            // extra entries as well.
            String status = statusText(snapshot, planet, maxSeverity, !operations.isEmpty());
            PlanetView view = new PlanetView(planet,
                    name,
                    faction,
                    status,
                    statusColor(snapshot, planet, maxSeverity, !operations.isEmpty()),
                    maxSeverity,
                    List.copyOf(operationViews),
                    profileFor(planet.id()));
            // All three collections are filled in the same canonical order. layoutNodes relies on
            // the order of nodes to assign ring slots.
            planetViews.add(view);
            planetById.put(planet.id(), view);
            nodes.add(new Node(view));
        }

        // selectedView may be null here when the selected id has disappeared. ensureSelection,
        // called right after this in the render method, picks a replacement.
        selectedView = planetById.get(selectedPlanet);
        mapTitle = tr("screen.frontierengine.galaxy_map.title");
        subtitleText = tr("screen.frontierengine.galaxy_map.subtitle");
        // The front name is the no-front text when there is no active front. It is the planet's
        // cached name when the front is in the snapshot, and otherwise a name built from its id.
        String frontName = snapshot.activeFront() == null
                ? tr("screen.frontierengine.galaxy_map.no_front")
                : planetById.containsKey(snapshot.activeFront())
                ? planetById.get(snapshot.activeFront()).name
                : planetName(snapshot.activeFront());
        activeFrontText = tr("screen.frontierengine.galaxy_map.front") + ": " + frontName;
        summaryOperationsText = tr("screen.frontierengine.galaxy_map.summary.operations", operationCount);
        summaryCriticalText = tr("screen.frontierengine.galaxy_map.summary.critical", criticalCount);
        designationText = tr("screen.frontierengine.galaxy_map.designation");
        homeworldText = tr("screen.frontierengine.galaxy_map.homeworld");
        occupierText = tr("screen.frontierengine.galaxy_map.occupier");
        operationLogText = tr("screen.frontierengine.galaxy_map.operation_log");
        noOperationsText = tr("screen.frontierengine.galaxy_map.no_operations");
        // Forces a rewrap for the new OperationView objects and a layout pass for the new nodes on
        // the next frame.
        wrappedOperationWidth = -1;
        layoutDirty = true;
    }

    /**
     * Recomputes the screen rectangles and node positions only after a rebuild, a change of screen
     * size, or a zoom change larger than 0.001. layoutZoom starts as NaN, so the first call always
     * runs.
     */
    private void updateLayout(float zoom) {
        boolean sizeChanged = f_96543_ != layoutWidth || f_96544_ != layoutHeight;
        boolean zoomChanged = Float.isNaN(layoutZoom) || Math.abs(zoom - layoutZoom) > 0.001F;
        if (!layoutDirty && !sizeChanged && !zoomChanged) {
            return;
        }
        // computeLayout must run first, because layoutNodes reads the left, right, headerBottom
        // and bottom values it sets.
        computeLayout();
        layoutNodes(zoom);
        layoutWidth = f_96543_;
        layoutHeight = f_96544_;
        layoutZoom = zoom;
        layoutDirty = false;
    }

    private void computeLayout() {
        // The margin grows with width at 1/70 and is held between 6 and 10. For example, 854 wide
        // gives 854 / 70 = 12, which is held to 10.
        margin = Mth.m_14045_(f_96543_ / 70, 6, 10);
        left = margin;
        top = margin;
        right = f_96543_ - margin;
        bottom = f_96544_ - margin;
        // The header is a fixed 32 px band; all other content is laid out in the area below it.
        headerBottom = top + 32;
        int contentWidth = right - left;
        int contentHeight = bottom - headerBottom;
        // Below 560 px of content width, the inspector moves under the map instead of beside it.
        stackedInspector = contentWidth < 560;
        if (stackedInspector) {
            // The stacked panel takes 58% of the content height, at least 158 px, and at most the
            // height that leaves 96 px of map above it (never less than 158).
            int panelHeight = Mth.m_14045_(Math.round(contentHeight * 0.58F), 158,
                    Math.max(158, contentHeight - 96));
            panelLeft = left;
            panelTop = bottom - panelHeight;
            mapRight = right;
            mapBottom = panelTop;
        } else {
            // The side panel takes 42% of the width, held between 230 and min(280, width - 250).
            // For 834 px of content, 42% is 350 and the upper bound is min(280, 584) = 280, so the
            // panel is 280 wide and starts at right - 280.
            int panelWidth = Mth.m_14045_(Math.round(contentWidth * 0.42F), 230, Math.min(280, contentWidth - 250));
            panelLeft = right - panelWidth;
            panelTop = headerBottom;
            mapRight = panelLeft;
            mapBottom = bottom;
        }
        // The focused cube sits in the middle of the map area, 5 px above its vertical center.
        focusCenterX = left + (mapRight - left) / 2;
        focusCenterY = headerBottom + (mapBottom - headerBottom) / 2 - 5;
        // Cube size is a quarter of the map's shorter side, held between 44 and 82.
        focusTargetSize = Mth.m_14045_(Math.min(mapRight - left, mapBottom - headerBottom) / 4, 44, 82);
    }

    /**
     * Places nodes on concentric ellipses around the center of the content area. Ring r sits at
     * fraction (r + 1) / 8.55 of the zoomed maximum radius, so ring 0 is at about 0.117 and ring 7
     * at about 0.936. Unlike the focused view, this uses the full content width, not mapRight.
     */
    private void layoutNodes(float zoom) {
        int mapWidth = right - left;
        int mapHeight = bottom - headerBottom;
        int centerX = left + mapWidth / 2;
        int centerY = headerBottom + mapHeight / 2;
        // The base radii leave 28 px horizontally and 20 px vertically to the edge, with floors of
        // 48 and 30. For example, 834 px wide gives 417 - 28 = 389, which is then multiplied by
        // zoom.
        int maxRadiusX = Math.round(Math.max(48, mapWidth / 2 - 28) * zoom);
        int maxRadiusY = Math.round(Math.max(30, mapHeight / 2 - 20) * zoom);
        int planetIndex = 0;
        for (int ring = 0; ring < RING_COUNTS.length && planetIndex < nodes.size(); ring++) {
            int count = RING_COUNTS[ring];
            float fraction = (ring + 1.0F) / (RING_COUNTS.length + 0.55F);
            // Each radius is also capped 8 px inside the half-size, so a zoom above 1 cannot push
            // nodes past the content edge. Ring 7 at zoom 1 with base 389 gets round(389 × 0.936)
            // = 364, below the cap of 409.
            int radiusX = Math.min(mapWidth / 2 - 8, Math.round(maxRadiusX * fraction));
            int radiusY = Math.min(mapHeight / 2 - 8, Math.round(maxRadiusY * fraction));
            // Planets fill the slots in list order. Once the 18 slots are used up, this loop gives
            // no position to any further nodes.
            for (int slot = 0; slot < count && planetIndex < nodes.size(); slot++, planetIndex++) {
                Node node = nodes.get(planetIndex);
                // Slots in a ring are spaced evenly by 2π / count, and each outer ring is turned a
                // further 0.43 rad, so rings with equal counts do not line up. In a 2-slot ring
                // the two planets sit opposite each other.
                double angle = -1.7592918860102844 + (Math.PI * 2.0 * slot / count) + ring * 0.43;
                node.x = centerX + (int) Math.round(Math.cos(angle) * radiusX);
                node.y = centerY + (int) Math.round(Math.sin(angle) * radiusY);
                node.size = overviewSize(node.view.planet);
            }
        }
    }

    private void drawStarfield(float time) {
        // Star count grows with screen area at one star per 5200 px², kept between 45 and 120. For
        // example, 854 × 480 = 409920 gives 78 stars.
        int count = Math.min(120, Math.max(45, f_96543_ * f_96544_ / 5200));
        for (int i = 0; i < count; i++) {
            // Three layers drift right at 0.002, 0.003 and 0.004 px per tick. Because of the int
            // cast, a layer-0 star moves one pixel every 500 ticks.
            int layer = i % 3;
            int driftX = (int) (time * (0.002F + layer * 0.001F));
            // Positions come from fixed index formulas wrapped with floorMod, so the same stars
            // appear in the same places every frame without any stored state. Math.max(1, ...)
            // avoids a modulus of zero.
            int x = Math.floorMod(i * 73 + i * i * 19 + 11 + driftX, Math.max(1, f_96543_));
            int y = Math.floorMod(i * 47 + i * i * 7 + 23, Math.max(1, f_96544_));
            // Every 17th star gets the brightest color; otherwise every 5th gets the middle one.
            // Every 43rd star is 1.5 px instead of 1.
            int color = i % 17 == 0 ? 0x8FCFE3E8 : i % 5 == 0 ? 0x607B96A2 : 0x354F6672;
            float size = i % 43 == 0 ? 1.5F : 1.0F;
            batch.rect(x, y, x + size, y + size, color);
        }
    }

    private void drawHeaderGeometry(GalaxyWarSnapshot snapshot) {
        batch.rect(left, top, right, headerBottom, PANEL);
        batch.rect(left, headerBottom - 1, right, headerBottom, LINE);
        // The small vertical accent bar is CYAN while the war is enabled and TEXT_DIM otherwise.
        batch.rect(left + 8, top + 7, left + 11, headerBottom - 7, snapshot.warEnabled() ? CYAN : TEXT_DIM);
    }

    private void drawOverviewGeometry(GalaxyWarSnapshot snapshot, float time, float zoom, float visibility) {
        // Skips all overview geometry once the overview has almost faded out.
        if (visibility <= 0.01F) {
            return;
        }
        int centerX = (left + right) / 2;
        int centerY = (headerBottom + bottom) / 2;
        // These equal the base radii in layoutNodes before zoom. Zoom is applied per ring below,
        // so the drawn rings follow the nodes.
        int maxRadiusX = Math.max(48, (right - left) / 2 - 28);
        int maxRadiusY = Math.max(30, (bottom - headerBottom) / 2 - 20);
        // Dims the map area. alpha() scales this color's 0xA8 alpha byte by visibility, e.g. 168 ×
        // 0.5 = 84 halfway through a transition.
        batch.rect(left, headerBottom, right, bottom, alpha(0xA8060B10, visibility));
        // Rings are drawn from the outermost inward, using the same (ring + 1) / 8.55 fractions as
        // layoutNodes.
        for (int ring = RING_COUNTS.length - 1; ring >= 0; ring--) {
            float fraction = (ring + 1.0F) / (RING_COUNTS.length + 0.55F);
            batch.ellipse(centerX, centerY, maxRadiusX * fraction * zoom, maxRadiusY * fraction * zoom, 0.0F, 360.0F,
                    48, 1.0F, alpha(0x4B294653, visibility));
        }

        // sunPulse follows time and widens the halo around the central diamond.
        float sunPulse = 0.5F + 0.5F * Mth.m_14031_(time * 0.035F);
        batch.diamond(centerX, centerY, 9.0F, alpha(0xFFF3C55C, visibility));
        batch.ellipse(centerX, centerY, 13.0F + sunPulse, 9.0F + sunPulse * 0.5F, 0.0F, 360.0F, 24, 1.0F,
                alpha(0x78F2B84B, visibility));
        // The route is drawn before the nodes, so the planet cubes sit on top of its ends.
        drawCampaignRoute(snapshot, time, visibility);

        for (Node node : nodes) {
            // While focus is above 0.001 (the same threshold that starts drawFocusedGeometry), the
            // selected planet is left out here, because the focused view draws it moving from its
            // node to the center.
            if (node.view.planet.id().equals(selectedPlanet) && 1.0F - visibility > 0.001F) {
                continue;
            }
            drawOverviewNode(node, time, visibility);
        }
    }

    private void drawCampaignRoute(GalaxyWarSnapshot snapshot, float time, float visibility) {
        if (snapshot.activeFront() == null) {
            return;
        }
        // If several planets are flagged as homeworld, the last one in node order becomes the
        // origin.
        Node origin = null;
        Node destination = null;
        for (Node node : nodes) {
            if (node.view.planet.homeworld()) {
                origin = node;
            }
            if (node.view.planet.id().equals(snapshot.activeFront())) {
                destination = node;
            }
        }
        // No route is drawn when either end has no node, or when the front is the homeworld
        // itself.
        if (origin == null || destination == null || origin == destination) {
            return;
        }
        // Curved dashed route from the homeworld to the active front.
        float controlX = (origin.x + destination.x) * 0.5F - (destination.y - origin.y) * 0.12F;
        float controlY = (origin.y + destination.y) * 0.5F + (destination.x - origin.x) * 0.12F;
        float previousX = origin.x;
        float previousY = origin.y;
        for (int segment = 1; segment <= 32; segment++) {
            float t = segment / 32.0F;
            float nextX = quadratic(origin.x, controlX, destination.x, t);
            float nextY = quadratic(origin.y, controlY, destination.y, t);
            // Of the 32 segments, every third one starting at segment 1 (1, 4, 7, ...) is skipped,
            // which leaves dashes two segments long.
            if (segment % 3 != 1) {
                batch.line(previousX, previousY, nextX, nextY, 1.0F, alpha(0x806F613B, visibility));
            }
            previousX = nextX;
            previousY = nextY;
        }
        for (int marker = 0; marker < 2; marker++) {
            // Two markers travel half a curve apart. t advances 0.0035 per tick, so each marker
            // crosses the route in about 286 ticks before wrapping back to 0.
            float t = ((time * 0.0035F) + marker * 0.5F) % 1.0F;
            batch.diamond(quadratic(origin.x, controlX, destination.x, t),
                    quadratic(origin.y, controlY, destination.y, t), 1.5F, alpha(AMBER, visibility));
        }
    }

    private void drawOverviewNode(Node node, float time, float visibility) {
        // The pulse phase is offset by the id's hash, so neighbouring planets do not pulse
        // together.
        float pulse = 0.5F + 0.5F * Mth.m_14031_(time * 0.04F + node.view.planet.id().hashCode() * 0.013F);
        // The active front gets a pulsing AMBER ring. Any other planet with severity above 0 gets
        // a steady ring in severityColor, and planets at severity 0 get none.
        if (node.view.planet.activeFront()) {
            batch.ellipse(node.x, node.y, node.size * 2.0F + 5.0F + pulse, node.size * 1.6F + 4.0F, 0.0F, 360.0F,
                    24, 1.0F, alpha(AMBER, visibility));
        } else if (node.view.maxSeverity > 0) {
            batch.ellipse(node.x, node.y, node.size * 2.0F + 4.0F, node.size * 1.6F + 3.0F, 0.0F, 360.0F,
                    24, 1.0F, alpha(severityColor(node.view.maxSeverity), visibility));
        }
        drawVoxelWorld(node.view, node.x, node.y, node.size, false, time, visibility);
    }

    private void drawFocusedGeometry(PlanetView view, float time, float focus) {
        // The cube starts from the clicked position if there is one, otherwise from the planet's
        // node, otherwise already at the focus center. It is then blended toward the center as
        // focus moves to 1.
        Node origin = nodeFor(view.planet.id());
        int startX = hasFocusOrigin ? focusOriginX : origin == null ? focusCenterX : origin.x;
        int startY = hasFocusOrigin ? focusOriginY : origin == null ? focusCenterY : origin.y;
        int startSize = hasFocusOrigin ? focusOriginSize : origin == null ? 5 : origin.size;
        float x = Mth.m_14179_(focus, startX, focusCenterX);
        float y = Mth.m_14179_(focus, startY, focusCenterY);
        // Size grows from the start size to focusTargetSize and never drops below 3.
        float size = Math.max(3.0F, Mth.m_14179_(focus, startSize, focusTargetSize));
        // Panel and telemetry only start fading in after focus 0.16: (focus - 0.16) / 0.84, kept
        // in 0..1 and eased. Focus 0.58 gives 0.5, which smootherstep leaves at 0.5.
        // drawFocusedText repeats this formula so its text stays aligned with this panel.
        float content = smootherstep(Mth.m_14036_((focus - 0.16F) / 0.84F, 0.0F, 1.0F));

        batch.rect(left, headerBottom, mapRight, mapBottom, alpha(0xD0050A0E, content));
        int telemetryColor = view.maxSeverity > 0 ? severityColor(view.maxSeverity) : CYAN;
        float outerX = size * 1.72F;
        float outerY = size * 1.30F;
        batch.ellipse(x, y, outerX, outerY, 0.0F, 360.0F, 48, 1.0F, alpha(0x49344E59, content));
        // Two partial telemetry arcs turn in opposite directions over time. The first spans 114
        // degrees and moves +0.08 per tick; the second spans 98 degrees and moves -0.05.
        batch.ellipse(x, y, outerX + 16.0F, outerY + 12.0F, -72.0F + time * 0.08F, 42.0F + time * 0.08F,
                20, 1.0F, alpha(telemetryColor, content * 0.62F));
        batch.ellipse(x, y, outerX + 27.0F, outerY + 20.0F, 114.0F - time * 0.05F, 212.0F - time * 0.05F,
                18, 1.0F, alpha(TEXT_DIM, content * 0.42F));
        // Eight short tick marks at 45-degree steps, between the two outer ellipse sizes.
        for (int angle = 0; angle < 360; angle += 45) {
            double radians = Math.toRadians(angle);
            float x0 = x + (float) Math.cos(radians) * (outerX + 22.0F);
            float y0 = y + (float) Math.sin(radians) * (outerY + 16.0F);
            float x1 = x + (float) Math.cos(radians) * (outerX + 27.0F);
            float y1 = y + (float) Math.sin(radians) * (outerY + 20.0F);
            batch.line(x0, y0, x1, y1, 1.0F, alpha(LINE, content));
        }

        drawVoxelWorld(view, x, y, size, true, time, focus);
        drawFocusedMarkers(view, x, y, size, time, content);

        // The panel slides in from 38 px to the right (or 26 px below when stacked) as content
        // goes from 0 to 1. drawFocusedText uses the same offsets for the inspector text.
        int slide = Math.round((1.0F - content) * (stackedInspector ? 26.0F : 38.0F));
        int actualPanelLeft = stackedInspector ? panelLeft : panelLeft + slide;
        int actualPanelTop = stackedInspector ? panelTop + slide : panelTop;
        batch.rect(actualPanelLeft, actualPanelTop, right, bottom, alpha(PANEL, content));
        if (stackedInspector) {
            batch.rect(actualPanelLeft, actualPanelTop, right, actualPanelTop + 1, alpha(LINE, content));
        } else {
            batch.rect(actualPanelLeft, actualPanelTop, actualPanelLeft + 1, bottom, alpha(LINE, content));
        }
    }

    private void drawFocusedMarkers(PlanetView view, float x, float y, float size, float time, float visibility) {
        int count = view.operations.size();
        for (int index = 0; index < count; index++) {
            OperationView operation = view.operations.get(index);
            // Markers are spread over a 270-degree arc starting at -0.75π, evenly spaced with both
            // ends left empty. One marker sits at angle 0; three sit at -0.375π, 0 and 0.375π.
            double angle = (-0.75 * Math.PI) + (Math.PI * 1.5 * (index + 1.0) / (count + 1.0));
            // Odd-index markers sit 7 px further out horizontally and 5 px vertically, so
            // neighbouring markers alternate between two radii.
            float radiusX = size * 1.58F + 14.0F + (index % 2) * 7.0F;
            float radiusY = size * 1.18F + 10.0F + (index % 2) * 5.0F;
            float markerX = x + (float) Math.cos(angle) * radiusX;
            float markerY = y + (float) Math.sin(angle) * radiusY;
            int color = severityColor(operation.severity);
            // The leader line starts at the cube's edge, with its vertical reach scaled by 0.75,
            // and is drawn at half opacity.
            batch.line(x + (float) Math.cos(angle) * size, y + (float) Math.sin(angle) * size * 0.75F,
                    markerX, markerY, 1.0F, alpha(color, visibility * 0.5F));
            // Only severity 3 and above pulses. The time term is offset by index so critical
            // markers do not pulse in step.
            float pulse = operation.severity >= 3 ? 0.8F + 0.4F * Mth.m_14031_(time * 0.045F + index) : 1.0F;
            batch.diamond(markerX, markerY, 3.0F * pulse, alpha(color, visibility));
        }
    }

    /**
     * Draws a planet as an isometric cube. VOID bodies are handed to drawVoxelBlackHole. Other
     * bodies draw the back half of the ring, the shadow and atmosphere when focused, three tiled
     * faces, the outline, the front half of the ring and the highlights. This order is what puts
     * the ring both behind and in front of the cube.
     */
    private void drawVoxelWorld(PlanetView view, float x, float y, float size, boolean focused, float time,
            float visibility) {
        VoxelProfile profile = view.profile;
        if (profile.kind == BodyKind.VOID) {
            drawVoxelBlackHole(view, x, y, size, focused, time, visibility);
            return;
        }
        if (profile.kind == BodyKind.RINGED) {
            drawPixelRing(x, y, size, focused, visibility, false);
        }
        if (focused) {
            drawCubeShadow(x, y, size, visibility);
            drawCubeAtmosphere(profile, x, y, size, time, visibility);
        }

        // Corners of an isometric cube: top face, left face and right face.
        float topX = x;
        float topY = y - size;
        float rightTopX = x + size;
        float rightTopY = y - size * 0.5F;
        float centerX = x;
        // The cube's near corner is the given center point; the top, left and right faces all meet
        // there.
        float centerY = y;
        float leftTopX = x - size;
        float leftTopY = y - size * 0.5F;
        float bottomX = x;
        float bottomY = y + size;
        float leftBottomX = x - size;
        float leftBottomY = y + size * 0.5F;
        float rightBottomX = x + size;
        float rightBottomY = y + size * 0.5F;

        // Focused cubes use 8×8 tiles per face (192 quads in total); overview cubes use 2×2 (12).
        int grid = focused ? 8 : 2;
        // phase shifts cloud overlays by one column every 80 time units and wraps at grid.
        // Overlays are only drawn when focused.
        int phase = Math.floorMod((int) (time / 80.0F), Math.max(1, grid));
        // Face index 0 is the top, 1 the left and 2 the right. voxelTileColor uses it to seed its
        // hashes and to pick the face shading.
        drawVoxelFace(view, 0, grid, phase, focused,
                topX, topY, rightTopX, rightTopY, centerX, centerY, leftTopX, leftTopY, visibility);
        drawVoxelFace(view, 1, grid, phase, focused,
                leftTopX, leftTopY, centerX, centerY, bottomX, bottomY, leftBottomX, leftBottomY, visibility);
        drawVoxelFace(view, 2, grid, phase, focused,
                centerX, centerY, rightTopX, rightTopY, rightBottomX, rightBottomY, bottomX, bottomY, visibility);

        // The outline is drawn after the faces so it stays visible over the tile edges.
        int edge = alpha(profile.edge, visibility);
        float edgeWidth = focused ? 1.5F : 1.0F;
        batch.line(topX, topY, rightTopX, rightTopY, edgeWidth, edge);
        batch.line(rightTopX, rightTopY, rightBottomX, rightBottomY, edgeWidth, edge);
        batch.line(rightBottomX, rightBottomY, bottomX, bottomY, edgeWidth, edge);
        batch.line(bottomX, bottomY, leftBottomX, leftBottomY, edgeWidth, edge);
        batch.line(leftBottomX, leftBottomY, leftTopX, leftTopY, edgeWidth, edge);
        batch.line(leftTopX, leftTopY, topX, topY, edgeWidth, edge);
        batch.line(leftTopX, leftTopY, centerX, centerY, edgeWidth, edge);
        batch.line(centerX, centerY, rightTopX, rightTopY, edgeWidth, edge);
        batch.line(centerX, centerY, bottomX, bottomY, edgeWidth, edge);
        if (profile.kind == BodyKind.RINGED) {
            drawPixelRing(x, y, size, focused, visibility, true);
        }
        if (focused) {
            drawVoxelHighlights(profile, x, y, size, visibility);
        }
    }

    // Splits the quad a-b-c-d into a grid of tiles, each tile colored from the planet's profile.
    private void drawVoxelFace(PlanetView view,
            int face,
            int grid,
            int phase,
            boolean focused,
            float ax,
            float ay,
            float bx,
            float by,
            float cx,
            float cy,
            float dx,
            float dy,
            float visibility) {
        // Each tile's four corners are found by blending the face quad at (u, v) in steps of 1 /
        // grid. u runs along a→b and v along a→d, so even a non-rectangular face is tiled without
        // gaps.
        for (int row = 0; row < grid; row++) {
            float v0 = row / (float) grid;
            float v1 = (row + 1.0F) / grid;
            for (int column = 0; column < grid; column++) {
                float u0 = column / (float) grid;
                float u1 = (column + 1.0F) / grid;
                float x0 = bilerp(ax, bx, cx, dx, u0, v0);
                float y0 = bilerp(ay, by, cy, dy, u0, v0);
                float x1 = bilerp(ax, bx, cx, dx, u1, v0);
                float y1 = bilerp(ay, by, cy, dy, u1, v0);
                float x2 = bilerp(ax, bx, cx, dx, u1, v1);
                float y2 = bilerp(ay, by, cy, dy, u1, v1);
                float x3 = bilerp(ax, bx, cx, dx, u0, v1);
                float y3 = bilerp(ay, by, cy, dy, u0, v1);

                // Colors come from hashes of face, column and row, so each tile keeps the same
                // color every frame.
                int color = voxelTileColor(view, face, column, row, grid);
                batch.quad(x0, y0, x1, y1, x2, y2, x3, y3, alpha(color, visibility));
                if (focused) {
                    int overlay = voxelOverlayColor(view, face, column, row, grid, phase);
                    // An overlay whose alpha byte is 0 means no overlay for this tile.
                    if ((overlay >>> 24) != 0) {
                        // The overlay covers the inner part of the tile, inset 14% on each side,
                        // which leaves 72% of the tile's width and height.
                        float inset = 0.14F;
                        float ox0 = bilerp(ax, bx, cx, dx, Mth.m_14179_(inset, u0, u1), Mth.m_14179_(inset, v0, v1));
                        float oy0 = bilerp(ay, by, cy, dy, Mth.m_14179_(inset, u0, u1), Mth.m_14179_(inset, v0, v1));
                        float ox1 = bilerp(ax, bx, cx, dx, Mth.m_14179_(1.0F - inset, u0, u1), Mth.m_14179_(inset, v0, v1));
                        float oy1 = bilerp(ay, by, cy, dy, Mth.m_14179_(1.0F - inset, u0, u1), Mth.m_14179_(inset, v0, v1));
                        float ox2 = bilerp(ax, bx, cx, dx, Mth.m_14179_(1.0F - inset, u0, u1), Mth.m_14179_(1.0F - inset, v0, v1));
                        float oy2 = bilerp(ay, by, cy, dy, Mth.m_14179_(1.0F - inset, u0, u1), Mth.m_14179_(1.0F - inset, v0, v1));
                        float ox3 = bilerp(ax, bx, cx, dx, Mth.m_14179_(inset, u0, u1), Mth.m_14179_(1.0F - inset, v0, v1));
                        float oy3 = bilerp(ay, by, cy, dy, Mth.m_14179_(inset, u0, u1), Mth.m_14179_(1.0F - inset, v0, v1));
                        batch.quad(ox0, oy0, ox1, oy1, ox2, oy2, ox3, oy3, alpha(overlay, visibility));
                    }
                }
            }
        }
    }

    /**
     * Picks a tile's color from the profile by body kind using two hashes. broad is shared by 2×2
     * blocks of tiles because column and row are halved; detail is per tile. Each hash is 0..99,
     * so a test like broad < 47 holds for 47 of the 100 values.
     */
    private int voxelTileColor(PlanetView view, int face, int column, int row, int grid) {
        VoxelProfile profile = view.profile;
        int seed = view.planet.id().hashCode();
        int broad = pixelHash(seed, face * 19 + column / 2, row / 2);
        int detail = pixelHash(seed ^ 0x6D2B79F5, face * 31 + column, row);
        int color = profile.base;
        switch (profile.kind) {
            case EARTH -> {
                // EARTH: top-row tiles may become polar caps. Land comes from the broad blocks
                // with detail along their edges, and water is base with a few lighter tiles.
                boolean polar = row == 0 && detail < 72;
                boolean land = broad < 47 || (broad < 61 && detail < 34);
                color = polar ? profile.secondary : land ? (detail < 18 ? profile.secondary : profile.accent) :
                        (detail < 14 ? shade(profile.base, 1.22F) : profile.base);
            }
            case GAS, RINGED -> {
                // Gas bands depend on row, face and seed mod 7. Values 0 and 1 give accent, 4
                // gives secondary and the rest give base, so the bands run across the face.
                int band = Math.floorMod(row * 2 + face + seed, 7);
                color = band <= 1 ? profile.accent : band == 4 ? profile.secondary : profile.base;
                if (detail < 13) {
                    color = shade(color, detail < 6 ? 1.20F : 0.82F);
                }
            }
            case ICE -> {
                // ICE: about one tile in 11, along a diagonal pattern, becomes a fracture in the
                // accent color.
                boolean fracture = Math.floorMod(column * 3 + row * 5 + face * 2 + seed, 11) == 0;
                color = fracture ? profile.accent : broad < 31 ? profile.secondary : profile.base;
            }
            case STATION -> {
                // STATION: the face's border tiles form an accent frame. Inner tiles alternate
                // between base and secondary, and a few dark tiles override either.
                boolean frame = column == 0 || row == 0 || column == grid - 1 || row == grid - 1;
                color = frame ? profile.accent :
                        ((column + row + face) % 2 == 0 ? profile.base : profile.secondary);
                if (detail < 9) {
                    color = shade(profile.base, 0.58F);
                }
            }
            case VOID -> {
                color = detail < 8 ? profile.accent : profile.base;
            }
            case ROCK -> {
                // ROCK: a crater needs both a low broad value and detail under 55. Otherwise a
                // high broad value gives secondary and a low one gives accent.
                boolean crater = broad < 19 && detail < 55;
                color = crater ? shade(profile.base, 0.56F) :
                        broad > 80 ? profile.secondary : broad < 38 ? profile.accent : profile.base;
            }
        }

        // Fixed lighting per face: top ×1.16, left ×0.62, right ×0.86. shade keeps each channel in
        // range and always returns full alpha.
        float faceShade = face == 0 ? 1.16F : face == 1 ? 0.62F : 0.86F;
        return shade(color, faceShade);
    }

    /**
     * Returns an overlay color, or 0 for none. Clouds use movingColumn, which shifts with phase,
     * so the EARTH cloud pattern slides across the face over time.
     */
    private int voxelOverlayColor(PlanetView view, int face, int column, int row, int grid, int phase) {
        VoxelProfile profile = view.profile;
        int seed = view.planet.id().hashCode();
        int movingColumn = Math.floorMod(column + phase, grid);
        int cloud = pixelHash(seed ^ 0x3C6EF372, face * 23 + movingColumn / 2, row);
        int detail = pixelHash(seed ^ 0x1B873593, face * 37 + column, row);
        return switch (profile.kind) {
            // EARTH: clouds on any row except the top one; otherwise a few light spots, on the
            // left face only.
            case EARTH -> cloud < 15 && row > 0 ? 0x88F1FAF7 :
                    face == 1 && detail < 7 ? 0xB8F0C95A : 0;
            case GAS, RINGED -> {
                // GAS and RINGED: one spot on the right face, in the two middle rows and the last
                // three columns. With grid 8 that is rows 3 to 4 and columns 5 to 7.
                if (face == 2 && row >= grid / 2 - 1 && row <= grid / 2 && column >= grid - 3 && detail < 64) {
                    yield alpha(profile.secondary, 0.72F);
                }
                yield 0;
            }
            case ICE -> detail < 9 ? 0x9CDDFBFF : 0;
            // The STATION overlay uses no hash: it lights tiles where column + 3·row + 5·face is a
            // multiple of 11.
            case STATION -> (column + row * 3 + face * 5) % 11 == 0 ? 0xE8FFF1A1 : 0;
            case VOID -> detail < 5 ? 0xA8EF77C9 : 0;
            case ROCK -> detail < 6 ? alpha(profile.secondary, 0.72F) : 0;
        };
    }

    private void drawCubeShadow(float x, float y, float size, float visibility) {
        // A copy of the three face quads, shifted right and down by 7% of size, but at least 2 px.
        // Size 82 gives an offset of 5.74.
        float offset = Math.max(2.0F, size * 0.07F);
        int shadow = alpha(0x74000000, visibility);
        batch.quad(x + offset, y - size + offset,
                x + size + offset, y - size * 0.5F + offset,
                x + offset, y + offset,
                x - size + offset, y - size * 0.5F + offset,
                shadow);
        batch.quad(x - size + offset, y - size * 0.5F + offset,
                x + offset, y + offset,
                x + offset, y + size + offset,
                x - size + offset, y + size * 0.5F + offset,
                shadow);
        batch.quad(x + offset, y + offset,
                x + size + offset, y - size * 0.5F + offset,
                x + size + offset, y + size * 0.5F + offset,
                x + offset, y + size + offset,
                shadow);
    }

    private void drawCubeAtmosphere(VoxelProfile profile, float x, float y, float size, float time, float visibility) {
        // ROCK and STATION bodies get no atmosphere shell.
        if (profile.kind == BodyKind.ROCK || profile.kind == BodyKind.STATION) {
            return;
        }
        float pulse = 2.4F + 0.5F * Mth.m_14031_(time * 0.025F);
        // The shell is the cube outline grown by a pulsing margin of about 2.4 px. It is filled
        // faintly at 7.5% and outlined at 38% of visibility.
        float shell = size + pulse;
        int fill = alpha(profile.glow, visibility * 0.075F);
        int edge = alpha(profile.glow, visibility * 0.38F);
        batch.quad(x, y - shell, x + shell, y - shell * 0.5F, x, y, x - shell, y - shell * 0.5F, fill);
        batch.quad(x - shell, y - shell * 0.5F, x, y, x, y + shell, x - shell, y + shell * 0.5F, fill);
        batch.quad(x, y, x + shell, y - shell * 0.5F, x + shell, y + shell * 0.5F, x, y + shell, fill);
        batch.line(x, y - shell, x + shell, y - shell * 0.5F, 1.0F, edge);
        batch.line(x + shell, y - shell * 0.5F, x + shell, y + shell * 0.5F, 1.0F, edge);
        batch.line(x + shell, y + shell * 0.5F, x, y + shell, 1.0F, edge);
        batch.line(x, y + shell, x - shell, y + shell * 0.5F, 1.0F, edge);
        batch.line(x - shell, y + shell * 0.5F, x - shell, y - shell * 0.5F, 1.0F, edge);
        batch.line(x - shell, y - shell * 0.5F, x, y - shell, 1.0F, edge);
    }

    private void drawVoxelHighlights(VoxelProfile profile, float x, float y, float size, float visibility) {
        // shade always returns full alpha, so alpha() scales from 255 here. The upper-left edge
        // applies alpha a second time, ending near 0.68 × 0.72 ≈ 0.49 of full opacity.
        int highlight = alpha(shade(profile.glow, 1.12F), visibility * 0.68F);
        int shadow = alpha(shade(profile.edge, 0.62F), visibility * 0.72F);
        batch.line(x, y - size, x + size, y - size * 0.5F, 1.0F, highlight);
        batch.line(x, y - size, x - size, y - size * 0.5F, 1.0F, alpha(highlight, 0.72F));
        // The lower edges get darkened 2 px lines.
        batch.line(x - size, y + size * 0.5F, x, y + size, 2.0F, shadow);
        batch.line(x, y + size, x + size, y + size * 0.5F, 2.0F, shadow);
    }

    /**
     * Draws one half of a ring. The back half (180..360 degrees) is drawn before the cube at 58%
     * strength, and the front half (0..180) after it at 94%, so the cube sits inside the ring.
     * Focused rings get more segments, a thickness that scales with size, and an extra inner band.
     */
    private void drawPixelRing(float x, float y, float size, boolean focused, float visibility, boolean front) {
        float start = front ? 0.0F : 180.0F;
        float end = front ? 180.0F : 360.0F;
        int segments = focused ? 24 : 12;
        float thickness = focused ? Math.max(2.0F, size * 0.075F) : 1.0F;
        float alphaScale = front ? 0.94F : 0.58F;
        batch.ellipse(x, y, size * 1.72F, size * 0.58F, start, end, segments,
                thickness + (focused ? 2.0F : 0.0F), alpha(0xFF655841, visibility * alphaScale * 0.55F));
        batch.ellipse(x, y, size * 1.66F, size * 0.54F, start, end, segments,
                thickness, alpha(0xFFF0D894, visibility * alphaScale));
        if (focused) {
            batch.ellipse(x, y, size * 1.48F, size * 0.46F, start, end, segments,
                    Math.max(1.0F, thickness * 0.55F), alpha(0xFFC39C62, visibility * alphaScale));
        }
    }

    /**
     * Draws a VOID body in layers: the back half of the accretion disk, the shadow, the three
     * faces, a dark outline with accent rims on the upper edges, then the front half of the disk
     * over the cube. The disk changes size by 4% over time, but only when focused.
     */
    private void drawVoxelBlackHole(PlanetView view, float x, float y, float size, boolean focused, float time,
            float visibility) {
        VoxelProfile profile = view.profile;
        int segments = focused ? 28 : 14;
        float diskThickness = focused ? Math.max(2.0F, size * 0.10F) : 1.0F;
        float pulse = focused ? 1.0F + 0.04F * Mth.m_14031_(time * 0.035F) : 1.0F;
        float diskX = size * 1.92F * pulse;
        float diskY = size * 0.57F * pulse;
        // Back half of the accretion disk, drawn behind the cube.
        batch.ellipse(x, y, diskX + size * 0.20F, diskY + size * 0.08F, 180.0F, 360.0F, segments,
                diskThickness + 2.0F, alpha(0x6DE064B5, visibility));
        batch.ellipse(x, y, diskX, diskY, 180.0F, 360.0F, segments, diskThickness,
                alpha(0xDDF2B84B, visibility));
        if (focused) {
            batch.ellipse(x, y, diskX * 0.76F, diskY * 0.68F, 190.0F, 350.0F, segments - 4,
                    Math.max(1.0F, diskThickness * 0.55F), alpha(0xC9FFF0B0, visibility));
            batch.line(x, y - size * 1.42F, x, y - size * 1.05F, 2.0F, alpha(0x6FD88DCE, visibility));
            batch.line(x, y + size * 1.05F, x, y + size * 1.42F, 2.0F, alpha(0x4FD88DCE, visibility));
        }

        drawCubeShadow(x, y, size, visibility);
        float topY = y - size;
        float sideY = y - size * 0.5F;
        float bottomY = y + size;

        int grid = focused ? 8 : 2;
        // Overlays here shift every 60 time units instead of every 80.
        int phase = Math.floorMod((int) (time / 60.0F), Math.max(1, grid));
        drawVoxelFace(view, 0, grid, phase, focused,
                x, topY, x + size, sideY, x, y, x - size, sideY, visibility);
        drawVoxelFace(view, 1, grid, phase, focused,
                x - size, sideY, x, y, x, bottomY, x - size, y + size * 0.5F, visibility);
        drawVoxelFace(view, 2, grid, phase, focused,
                x, y, x + size, sideY, x + size, y + size * 0.5F, x, bottomY, visibility);

        int horizon = alpha(0xFF07050B, visibility);
        int rim = alpha(profile.accent, visibility * 0.78F);
        // The upper edges use the profile's accent as a rim; the lower outline uses the fixed dark
        // horizon color.
        batch.line(x, topY, x + size, sideY, focused ? 2.0F : 1.0F, rim);
        batch.line(x + size, sideY, x + size, y + size * 0.5F, focused ? 2.0F : 1.0F, horizon);
        batch.line(x + size, y + size * 0.5F, x, bottomY, focused ? 2.0F : 1.0F, horizon);
        batch.line(x, bottomY, x - size, y + size * 0.5F, focused ? 2.0F : 1.0F, horizon);
        batch.line(x - size, y + size * 0.5F, x - size, sideY, focused ? 2.0F : 1.0F, horizon);
        batch.line(x - size, sideY, x, topY, focused ? 2.0F : 1.0F, rim);
        batch.line(x - size, sideY, x, y, focused ? 1.5F : 1.0F, rim);
        batch.line(x, y, x + size, sideY, focused ? 1.5F : 1.0F, alpha(rim, 0.76F));
        batch.line(x, y, x, bottomY, focused ? 1.5F : 1.0F, horizon);

        // Front half of the accretion disk, drawn over the cube.
        batch.ellipse(x, y, diskX, diskY, 0.0F, 180.0F, segments, diskThickness + 1.0F,
                alpha(0xFFF2B84B, visibility));
        batch.ellipse(x, y, diskX * 0.82F, diskY * 0.72F, 8.0F, 172.0F, segments - 2,
                Math.max(1.0F, diskThickness * 0.62F), alpha(0xFFE064B5, visibility));
        if (focused) {
            batch.ellipse(x, y, diskX + size * 0.34F, diskY + size * 0.15F,
                    -48.0F + time * 0.025F, 42.0F + time * 0.025F, 12, 1.0F,
                    alpha(0x8FDFA5D0, visibility));
        }
    }

    // Deterministic value in [0, 100) for a tile position.
    private static int pixelHash(int seed, int x, int y) {
        // Multiplies, rotates and xor-shifts seed, x and y. floorMod keeps the result in 0..99
        // even when the mixed int is negative. Changing any constant here reshuffles every
        // planet's tile pattern.
        int value = seed;
        value ^= x * 0x45d9f3b;
        value = Integer.rotateLeft(value, 13);
        value ^= y * 0x119de1f3;
        value ^= value >>> 16;
        value *= 0x7feb352d;
        value ^= value >>> 15;
        return Math.floorMod(value, 100);
    }

    private void drawHeaderText(GuiGraphics graphics, float focus) {
        // The front label gets at most 180 px and at least 70 px, and shrinks as the header
        // narrows (content width minus 225).
        String label = ellipsize(activeFrontText, Math.max(70, Math.min(180, right - left - 225)));
        String heading = mapTitle;
        // Past focus 0.55 the heading gains the focused planet's name.
        if (focus > 0.55F && selectedView != null) {
            heading = heading + "  /  " + selectedView.name;
        }
        // The heading gets the space left after the front label plus 54 px of padding, but never
        // less than 100 px.
        int headingWidth = Math.max(100, right - left - f_96547_.m_92895_(label) - 54);
        graphics.m_280056_(f_96547_, ellipsize(heading, headingWidth), left + 17, top + 6, TEXT, false);
        graphics.m_280056_(f_96547_, subtitleText, left + 17, top + 18, TEXT_DIM, false);
        // The front label is right-aligned, 22 px from the header's right edge.
        graphics.m_280056_(f_96547_, label, right - f_96547_.m_92895_(label) - 22, top + 12, AMBER, false);
    }

    private void drawOverviewLabels(GuiGraphics graphics, float visibility) {
        // Uses the same 560 px threshold as stackedInspector; on narrow screens names are cut at
        // 64 px instead of 92.
        boolean compact = right - left < 560;
        for (Node node : nodes) {
            // Only the homeworld, the active front and the selected planet get permanent labels.
            // Other names appear through drawHoverLabel.
            boolean priority = node.view.planet.homeworld() || node.view.planet.activeFront()
                    || node.view.planet.id().equals(selectedPlanet);
            if (!priority) {
                continue;
            }
            String name = ellipsize(node.view.name, compact ? 64 : 92);
            int labelWidth = f_96547_.m_92895_(name) + 6;
            // Labels go to the right of nodes in the left half and to the left of nodes in the
            // right half, so they point away from the center. They are then kept inside the header
            // line and the screen edges.
            int x = node.x < (left + right) / 2 ? node.x + node.size + 7 : node.x - node.size - 7 - labelWidth;
            int y = Mth.m_14045_(node.y - 5, headerBottom + 3, bottom - 13);
            x = Mth.m_14045_(x, left + 3, right - labelWidth - 3);
            graphics.m_280509_(x, y, x + labelWidth, y + 10, alpha(0xD4070C12, visibility));
            int color = node.view.planet.homeworld() ? CYAN :
                    node.view.planet.activeFront() ? AMBER : TEXT_DIM;
            graphics.m_280056_(f_96547_, name, x + 3, y + 1, alpha(color, visibility), false);
        }
    }

    private void drawOverviewSummary(GuiGraphics graphics, float visibility) {
        String operations = summaryOperationsText;
        String critical = summaryCriticalText;
        // The box is as wide as the wider of the two texts plus 18 px, and sits 8 px from the
        // right and bottom edges.
        int width = Math.max(f_96547_.m_92895_(operations), f_96547_.m_92895_(critical)) + 18;
        int x = right - width - 8;
        int y = bottom - 35;
        graphics.m_280509_(x, y, right - 8, bottom - 7, alpha(PANEL, visibility));
        // The accent bar and the critical line turn RED as soon as any critical operation exists.
        graphics.m_280509_(x, y, x + 3, bottom - 7,
                alpha(criticalCount > 0 ? RED : CYAN, visibility));
        graphics.m_280056_(f_96547_, operations, x + 9, y + 6, alpha(TEXT, visibility), false);
        graphics.m_280056_(f_96547_, critical, x + 9, y + 17,
                alpha(criticalCount > 0 ? RED : TEXT_DIM, visibility), false);
    }

    private void drawFocusedText(GuiGraphics graphics, PlanetView view, float focus) {
        float content = smootherstep(Mth.m_14036_((focus - 0.16F) / 0.84F, 0.0F, 1.0F));
        int slide = Math.round((1.0F - content) * (stackedInspector ? 26.0F : 38.0F));
        int actualLeft = stackedInspector ? panelLeft : panelLeft + slide;
        int actualTop = stackedInspector ? panelTop + slide : panelTop;
        // Skips drawing while the sliding panel still lies entirely beyond the right or bottom
        // edge.
        if (actualLeft >= right || actualTop >= bottom) {
            return;
        }

        String caption = ellipsize(view.name, Math.max(80, mapRight - left - 20));
        // The caption sits 17 px below the cube's target size, but at least 18 px above the bottom
        // of the map.
        int captionY = Math.min(mapBottom - 18, focusCenterY + focusTargetSize + 17);
        // Centers the caption under the cube: at scale 1.20, half of the scaled width is width ×
        // 0.60.
        drawScaledString(graphics, caption, focusCenterX - Math.round(f_96547_.m_92895_(caption) * 0.60F),
                captionY, 1.20F, alpha(TEXT, content));
        drawInspector(graphics, view, actualLeft, actualTop, content);
    }

    /**
     * Draws the inspector: name, status line, a homeworld designation or the occupier with a
     * liberation meter, then a clipped, scrollable list of operation rows. It also stores the list
     * viewport for the wheel handler and updates operationScrollMax.
     */
    private void drawInspector(GuiGraphics graphics, PlanetView view, int inspectorLeft, int inspectorTop,
            float visibility) {
        int padding = 10;
        int x = inspectorLeft + padding;
        int contentWidth = Math.max(110, right - x - padding);
        int y = inspectorTop + 8;

        // The name is drawn at scale 1.30, so its width budget is divided by 1.30 to still fit
        // after scaling.
        String name = ellipsize(view.name, Math.max(70, Math.round(contentWidth / 1.30F)));
        drawScaledString(graphics, name, x, y, 1.30F, alpha(TEXT, visibility));
        y += 15;
        drawStatusLine(graphics, x, y, contentWidth, view.status, view.statusColor, visibility);
        y += 17;

        // Homeworlds show a designation line. Other planets show the occupier in its faction color
        // plus a liberation meter; liberation 42.5 fills 42.5% of the bar and reads 42.5%.
        if (view.planet.homeworld()) {
            drawInlineValue(graphics, x, y, contentWidth, designationText, homeworldText, CYAN, visibility);
            y += 13;
        } else {
            drawInlineValue(graphics, x, y, contentWidth, occupierText, view.faction,
                    factionColor(view.planet.faction()), visibility);
            y += 13;
            drawCompactMeter(graphics, x, y, contentWidth, view.planet.liberation() / 100.0F,
                    GREEN, format1(view.planet.liberation()) + "%", visibility);
            y += 12;
        }

        // The log header sits a fixed 70 px below the panel top, so the list starts at the same
        // height in both cases. The homeworld rows end at 53 px and the others at 65 px, both
        // above it.
        int headerLimit = inspectorTop + 70;
        y = Math.min(y, headerLimit - 3);
        graphics.m_280509_(x, headerLimit, right - padding, headerLimit + 1, alpha(LINE, visibility));
        graphics.m_280056_(f_96547_, operationLogText + "  " + view.operations.size(), x, headerLimit + 7,
                alpha(TEXT_DIM, visibility), false);

        int viewportTop = headerLimit + 20;
        int viewportBottom = bottom - 8;
        // Stored for m_6050_, which scrolls only while the pointer is inside this rectangle.
        operationViewportLeft = inspectorLeft;
        operationViewportTop = viewportTop;
        operationViewportRight = right;
        operationViewportBottom = viewportBottom;

        int textWidth = Math.max(70, contentWidth - 18);
        // Status lines are rewrapped only when the text width changes or after a rebuild resets
        // wrappedOperationWidth.
        if (wrappedOperationWidth != textWidth) {
            wrapOperations(textWidth);
            wrappedOperationWidth = textWidth;
        }

        // Rows start above the viewport by operationScroll pixels.
        int contentY = viewportTop - operationScroll;
        int contentHeight = 0;
        // Local coordinates are converted with the viewport transform (screen = origin + local ×
        // scale) before they reach the scissor.
        graphics.m_280588_(Math.round(viewportX + inspectorLeft * viewportScale),
                Math.round(viewportY + viewportTop * viewportScale),
                Math.round(viewportX + right * viewportScale), Math.round(viewportY + viewportBottom * viewportScale));
        if (view.operations.isEmpty()) {
            drawScaledString(graphics, noOperationsText, x, contentY + 7, 1.10F, alpha(TEXT_DIM, visibility));
            // An empty list counts as 52 px of content, so it never scrolls in a viewport at least
            // that tall.
            contentHeight = 52;
        } else {
            for (OperationView operation : view.operations) {
                drawOperationRow(graphics, operation, x, contentY, contentWidth, visibility);
                // Each row takes 56 px: a 50 px card and a 6 px gap.
                contentY += 56;
                contentHeight += 56;
            }
        }
        graphics.m_280618_();
        // The scroll limit is the content height minus the viewport height; four rows (224 px) in
        // a 150 px viewport give 74. Clamping here also corrects a scroll offset that became too
        // large after the list shrank.
        operationScrollMax = Math.max(0, contentHeight - Math.max(1, viewportBottom - viewportTop));
        operationScroll = Mth.m_14045_(operationScroll, 0, operationScrollMax);
        drawScrollBar(graphics, right - 5, viewportTop, viewportBottom, contentHeight, visibility);
    }

    private void drawOperationRow(GuiGraphics graphics, OperationView operation, int x, int y, int width,
            float visibility) {
        int color = severityColor(operation.severity);
        graphics.m_280509_(x, y, x + width, y + 50, alpha(PANEL_ALT, visibility));
        graphics.m_280509_(x, y, x + 3, y + 50, alpha(color, visibility));
        // The title is drawn at scale 1.20, so its budget (width minus 18) is divided by 1.20.
        String title = ellipsize(operation.title, Math.max(40, Math.round((width - 18) / 1.20F)));
        drawScaledString(graphics, title, x + 10, y + 6, 1.20F, alpha(TEXT, visibility));

        // Shows up to two wrapped status lines from wrapOperations; any further lines are not
        // drawn.
        drawScaledSequence(graphics, operation.statusLine1, x + 10, y + 23, 1.08F, alpha(color, visibility));
        if (operation.statusLine2 != null) {
            drawScaledSequence(graphics, operation.statusLine2, x + 10, y + 34, 1.08F, alpha(color, visibility));
        }
        // A negative progress means no bar. Otherwise the fill is (width - 18) × progress: width
        // 260 and progress 0.75 give 181.5, which rounds to 182.
        if (operation.progress >= 0.0F) {
            int barY = y + 46;
            graphics.m_280509_(x + 10, barY, x + width - 8, barY + 3, alpha(0xFF1A2830, visibility));
            graphics.m_280509_(x + 10, barY,
                    x + 10 + Math.round((width - 18) * operation.progress), barY + 3,
                    alpha(color, visibility));
        }
    }

    /**
     * Rewraps the operations of every planet, not only the selected one, so switching planets
     * needs no new wrap. Lines are wrapped at width / 1.08 (at least 30) because they are drawn at
     * scale 1.08. The first line falls back to an empty sequence, and the second is null when the
     * status fits on one line.
     */
    private void wrapOperations(int width) {
        for (PlanetView view : planetViews) {
            for (OperationView operation : view.operations) {
                List<FormattedCharSequence> lines = f_96547_.m_92923_(Component.m_237113_(operation.status), Math.max(30, Math.round(width / 1.08F)));
                operation.statusLine1 = lines.isEmpty() ? FormattedCharSequence.f_13691_ : lines.get(0);
                operation.statusLine2 = lines.size() > 1 ? lines.get(1) : null;
            }
        }
    }

    private void drawNavigation(GuiGraphics graphics, int mouseX, int mouseY, float focus) {
        // The hover box of the close mark is the same rectangle that m_6375_ tests for a close
        // click.
        int closeX = right - 13;
        int closeY = top + 5;
        int closeColor = mouseX >= closeX - 4 && mouseX <= closeX + 10
                && mouseY >= closeY - 3 && mouseY <= closeY + 11 ? TEXT : TEXT_DIM;
        graphics.m_280056_(f_96547_, "x", closeX, closeY - 1, closeColor, false);
        // The back arrow shows once the eased focus passes 0.20. m_6375_ accepts the back click
        // when the raw focusAnimation is above 0.20.
        if (focus > 0.20F) {
            int backX = left + 17;
            int backY = top + 16;
            int color = mouseX >= left + 3 && mouseX <= left + 34
                    && mouseY >= top + 2 && mouseY <= top + 30 ? TEXT : CYAN;
            graphics.m_280056_(f_96547_, "<", backX - 5, backY - 4, alpha(color, focus), false);
        }
    }

    private void drawHoverLabel(GuiGraphics graphics, int mouseX, int mouseY) {
        for (Node node : nodes) {
            // The hover radius is twice the node size plus 7 px, e.g. 15 px for size 4. Only the
            // first node in list order under the pointer gets a label.
            if (distanceSq(mouseX, mouseY, node.x, node.y) > square(node.size * 2 + 7)) {
                continue;
            }
            String suffix = node.view.operations.isEmpty() ? ""
                    : "  " + tr("screen.frontierengine.galaxy_map.hover.operations", node.view.operations.size());
            String text = node.view.name + suffix;
            int labelWidth = f_96547_.m_92895_(text) + 8;
            // The label is kept 4 px inside the right edge and at least 15 px above the bottom of
            // the screen.
            int x = Math.min(f_96543_ - labelWidth - 4, mouseX + 10);
            int y = Math.min(f_96544_ - 15, mouseY + 8);
            graphics.m_280509_(x, y, x + labelWidth, y + 13, 0xF20C1219);
            border(graphics, x, y, x + labelWidth, y + 13, LINE);
            graphics.m_280056_(f_96547_, text, x + 4, y + 3, TEXT, false);
            return;
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Clicks are checked in this order: close button, right button to leave focus, back
        // button, then planet picking. The first match consumes the click.
        int closeX = right - 13;
        int closeY = top + 5;
        if (button == 0 && mouseX >= closeX - 4 && mouseX <= closeX + 10
                && mouseY >= closeY - 3 && mouseY <= closeY + 11) {
            m_7379_();
            return true;
        }
        // Button 1 leaves focus wherever it is pressed.
        if (button == 1 && focusRequested) {
            leaveFocus();
            return true;
        }
        if (button == 0 && focusAnimation > 0.20F && mouseX >= left + 3 && mouseX <= left + 34
                && mouseY >= top + 2 && mouseY <= top + 30) {
            leaveFocus();
            return true;
        }
        // Planets can only be picked while mostly in the overview (focusAnimation below 0.25). The
        // pick radius is twice the size plus 8 px, one pixel more than the hover radius, and the
        // first node in list order wins where two overlap.
        if (button == 0 && focusAnimation < 0.25F) {
            for (Node node : nodes) {
                if (distanceSq(mouseX, mouseY, node.x, node.y) <= square(node.size * 2 + 8)) {
                    selectedPlanet = node.view.planet.id();
                    selectedView = node.view;
                    // Records where the node was, so drawFocusedGeometry grows the cube out of it,
                    // and resets the list scroll for the new planet.
                    focusOriginX = node.x;
                    focusOriginY = node.y;
                    focusOriginSize = node.size;
                    hasFocusOrigin = true;
                    operationScroll = 0;
                    focusRequested = true;
                    return true;
                }
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel scrolls the operation list only when a planet is focused, the list can scroll,
        // and the pointer is over it. Each step moves 28 px using only the sign of delta, so the
        // size of delta does not matter.
        boolean overOperations = mouseX >= operationViewportLeft && mouseX <= operationViewportRight
                && mouseY >= operationViewportTop && mouseY <= operationViewportBottom;
        if (focusRequested && operationScrollMax > 0 && overOperations) {
            operationScroll = Mth.m_14045_(operationScroll - (int) Math.signum(delta) * 28, 0, operationScrollMax);
            return true;
        }
        // In the overview the wheel changes the zoom target by 0.07 per unit of delta, kept
        // between 0.84 and 1.06. From 1.0, one step up reaches 1.06 (1.07 cut down) and two steps
        // down reach 0.86; m_86600_ then eases the zoom toward the target.
        if (!focusRequested && focusAnimation < 0.2F) {
            overviewZoomTarget = Mth.m_14036_(overviewZoomTarget + (float) delta * 0.07F, 0.84F, 1.06F);
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW Escape key code. While a planet is focused it leaves focus instead of
        // being passed to super.m_7933_.
        if (keyCode == 256 && focusRequested) {
            leaveFocus();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void leaveFocus() {
        // Keeps the selection, so the planet stays labeled in the overview. The click origin is
        // dropped later by m_86600_, once the animation reaches 0.
        focusRequested = false;
        operationScroll = 0;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    private void ensureSelection(GalaxyWarSnapshot snapshot) {
        // Runs on every frame. It keeps the selection while its id is in the snapshot. Otherwise
        // it falls back to the first homeworld, then the active front, then the first planet in
        // canonical order, and becomes null only when there are no planets.
        if (selectedPlanet != null && planetById.containsKey(selectedPlanet)) {
            selectedView = planetById.get(selectedPlanet);
            return;
        }
        selectedView = null;
        for (PlanetView view : planetViews) {
            if (view.planet.homeworld()) {
                selectedView = view;
                break;
            }
        }
        if (selectedView == null && snapshot.activeFront() != null) {
            selectedView = planetById.get(snapshot.activeFront());
        }
        if (selectedView == null && !planetViews.isEmpty()) {
            selectedView = planetViews.get(0);
        }
        selectedPlanet = selectedView == null ? null : selectedView.planet.id();
    }

    private Node nodeFor(ResourceLocation id) {
        // Linear search that returns null when no node has the id; drawFocusedGeometry then starts
        // the cube at the focus center.
        for (Node node : nodes) {
            if (node.view.planet.id().equals(id)) {
                return node;
            }
        }
        return null;
    }

    private void drawStatusLine(GuiGraphics graphics, int x, int y, int width, String status, int color,
            float visibility) {
        // A 13 px bar with a 3 px accent in the status color. The text leaves 10 px of width for
        // the accent and padding.
        graphics.m_280509_(x, y, x + width, y + 13, alpha(PANEL_ALT, visibility));
        graphics.m_280509_(x, y, x + 3, y + 13, alpha(color, visibility));
        graphics.m_280056_(f_96547_, ellipsize(status, width - 10), x + 7, y + 3, alpha(color, visibility), false);
    }

    private void drawInlineValue(GuiGraphics graphics, int x, int y, int width, String label, String value,
            int valueColor, float visibility) {
        // The value is right-aligned and cut to the width left after the label, keeping at least
        // 45 px.
        String safeValue = ellipsize(value, Math.max(45, width - f_96547_.m_92895_(label) - 12));
        graphics.m_280056_(f_96547_, label, x, y, alpha(TEXT_DIM, visibility), false);
        graphics.m_280056_(f_96547_, safeValue, x + width - f_96547_.m_92895_(safeValue), y,
                alpha(valueColor, visibility), false);
    }

    private void drawCompactMeter(GuiGraphics graphics, int x, int y, int width, float fraction, int color,
            String value, float visibility) {
        int valueWidth = f_96547_.m_92895_(value);
        graphics.m_280056_(f_96547_, value, x + width - valueWidth, y - 1, alpha(color, visibility), false);
        // The bar fills the width left of the value text, at least 20 px, and its fill is fraction
        // kept in 0..1.
        int barWidth = Math.max(20, width - valueWidth - 7);
        graphics.m_280509_(x, y + 2, x + barWidth, y + 7, alpha(0xFF192730, visibility));
        graphics.m_280509_(x, y + 2, x + Math.round(barWidth * Mth.m_14036_(fraction, 0.0F, 1.0F)), y + 7,
                alpha(color, visibility));
    }

    private void drawScrollBar(GuiGraphics graphics, int x, int top, int bottom, int contentHeight, float visibility) {
        // Nothing is drawn when the list fits or the viewport has no height.
        if (operationScrollMax <= 0 || bottom <= top) {
            return;
        }
        int viewport = bottom - top;
        // Thumb length is the visible share of the content, at least 14 px. A 150 px viewport with
        // 224 px of content gives 150 × 150 / 224 ≈ 100.4, rounded to 100, leaving 50 px of
        // travel; scroll 37 of 74 puts the thumb 25 px down.
        int thumb = Mth.m_14045_(Math.round(viewport * (viewport / (float) Math.max(viewport, contentHeight))), 14, viewport);
        int travel = viewport - thumb;
        int thumbTop = top + Math.round(travel * (operationScroll / (float) operationScrollMax));
        graphics.m_280509_(x, top, x + 2, bottom, alpha(0xFF16252D, visibility));
        graphics.m_280509_(x, thumbTop, x + 2, thumbTop + thumb, alpha(CYAN, visibility * 0.82F));
    }

    private void drawScaledString(GuiGraphics graphics, String text, float x, float y, float scale, int color) {
        // The pose is moved to (x, y) and scaled before the text is drawn at 0,0, so scale changes
        // the glyph size but not the position. drawScaledSequence does the same for wrapped
        // sequences.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void drawScaledSequence(GuiGraphics graphics, FormattedCharSequence text, float x, float y, float scale,
            int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0.0F);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280649_(f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    private void recordTiming(long elapsed, float focus) {
        // Adds up frame time and the peak over 120 frames, then logs the average and peak in
        // milliseconds and resets. The mode comes from the focus of the frame that triggers the
        // log.
        timingNanos += elapsed;
        timingMaxNanos = Math.max(timingMaxNanos, elapsed);
        if (++timingFrames >= 120) {
            LOGGER.info("[GalaxyMapTiming] mode={} averageMs={} maxMs={} planets={} operations={}",
                    focus > 0.95F ? "focused" : focus < 0.05F ? "overview" : "transition",
                    format3(timingNanos / (timingFrames * 1_000_000.0D)),
                    format3(timingMaxNanos / 1_000_000.0D),
                    planetViews.size(),
                    operationCount);
            timingNanos = 0L;
            timingMaxNanos = 0L;
            timingFrames = 0;
        }
    }

    private String planetName(ResourceLocation id) {
        // Looks up planet.frontierengine.<namespace>.<path>. Without a translation it uses the
        // path with underscores turned into spaces and the first letter capitalized, so
        // europa_lands becomes Europa lands; an empty path falls back to the full id.
        String key = "planet.frontierengine." + id.m_135827_() + "." + id.m_135815_();
        if (I18n.m_118936_(key)) {
            return I18n.m_118938_(key);
        }
        String path = id.m_135815_().replace('_', ' ');
        return path.isEmpty() ? id.toString() : Character.toUpperCase(path.charAt(0)) + path.substring(1);
    }

    private String factionName(String faction) {
        // A null or blank faction is shown as the hostile faction text.
        if (faction == null || faction.isBlank()) {
            return tr("faction.frontierengine.hostile");
        }
        // To build the key it lower-cases the name and replaces any character outside a-z, 0-9,
        // underscore, dot and hyphen with an underscore, so Iron Guard becomes iron_guard. The
        // fallback capitalizes the raw name instead.
        String safe = faction.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_.-]", "_");
        String key = "faction.frontierengine." + safe;
        return I18n.m_118936_(key) ? I18n.m_118938_(key) : Character.toUpperCase(faction.charAt(0)) + faction.substring(1);
    }

    /**
     * Checks in priority order: homeworld (emergency at severity 3, otherwise depending on whether
     * it has snapshot operations), liberated at 100, counterattack on the front once pressure
     * reaches the threshold, active front, contested when liberation is above 0, otherwise
     * occupied.
     */
    private static String statusText(GalaxyWarSnapshot snapshot, GalaxyWarSnapshot.Planet planet, int severity,
            boolean hasOperations) {
        if (planet.homeworld()) {
            if (severity >= 3) {
                return tr("screen.frontierengine.galaxy_map.status.homeworld_emergency");
            }
            return hasOperations ? tr("screen.frontierengine.galaxy_map.status.homeworld_operations")
                    : tr("screen.frontierengine.galaxy_map.status.homeworld_secure");
        }
        if (planet.liberation() >= 100.0F) {
            return tr("screen.frontierengine.galaxy_map.status.liberated");
        }
        if (planet.activeFront() && snapshot.enemyPressure() >= snapshot.counterattackThreshold()) {
            return tr("screen.frontierengine.galaxy_map.status.counterattack");
        }
        if (planet.activeFront()) {
            return tr("screen.frontierengine.galaxy_map.status.active_front");
        }
        if (planet.liberation() > 0.0F) {
            return tr("screen.frontierengine.galaxy_map.status.contested");
        }
        return tr("screen.frontierengine.galaxy_map.status.occupied");
    }

    /**
     * Unlike statusText, severity 3 is checked first, so even a homeworld or a liberated planet
     * turns RED when it has a critical entry.
     */
    private static int statusColor(GalaxyWarSnapshot snapshot, GalaxyWarSnapshot.Planet planet, int severity,
            boolean hasOperations) {
        if (severity >= 3) {
            return RED;
        }
        if (planet.homeworld()) {
            return hasOperations ? AMBER : GREEN;
        }
        if (planet.liberation() >= 100.0F) {
            return GREEN;
        }
        if (planet.activeFront() && snapshot.enemyPressure() >= snapshot.counterattackThreshold()) {
            return RED;
        }
        if (planet.activeFront()) {
            return AMBER;
        }
        return planet.liberation() > 0.0F ? CYAN : TEXT_DIM;
    }

    private String ellipsize(String text, int maxWidth) {
        // Text that fits is returned unchanged. Otherwise it is cut to the width left after the
        // three dots (never below 0) and the dots are appended.
        if (f_96547_.m_92895_(text) <= maxWidth) {
            return text;
        }
        String suffix = "...";
        return f_96547_.m_92834_(text, Math.max(0, maxWidth - f_96547_.m_92895_(suffix))) + suffix;
    }

    private static int canonicalIndex(ResourceLocation id) {
        // Matches only the path part of the id, so the same path in another namespace gets the
        // same index.
        int index = CANONICAL_ORDER.indexOf(id.m_135815_());
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    private static VoxelProfile profileFor(ResourceLocation id) {
        // GalaxyWarSnapshot.EARTH uses the overworld profile. Other ids look up their path, with a
        // fixed ROCK profile for unknown paths.
        if (GalaxyWarSnapshot.EARTH.equals(id)) {
            return PROFILES.get("overworld");
        }
        return PROFILES.getOrDefault(id.m_135815_(), new VoxelProfile(BodyKind.ROCK,
                0xFF728591, 0xFF546771, 0xFFA4B3B9, 0xFFB8D8DE, 0xFF273943));
    }

    private static int overviewSize(GalaxyWarSnapshot.Planet planet) {
        // Overview cube size by path: 3 for the listed small bodies, 5 for the listed large ones,
        // 4 otherwise. The homeworld and the active front are raised to at least 5.
        int size = switch (planet.id().m_135815_()) {
            case "earth_moon", "europa_lands", "plutowastelands" -> 3;
            case "jupiterlands", "saturn_lands", "j_1407blands" -> 5;
            case "solar_system", "gaia_bh_1" -> 5;
            default -> 4;
        };
        if (planet.homeworld() || planet.activeFront()) {
            size = Math.max(size, 5);
        }
        return size;
    }

    private static int severityColor(int severity) {
        // Severity 3 or more maps to CRITICAL, 2 to AMBER, 1 to CYAN, and 0 or any negative value
        // to GREEN.
        return severity >= 3 ? CRITICAL : severity == 2 ? AMBER : severity == 1 ? CYAN : GREEN;
    }

    private static int factionColor(String faction) {
        if (faction == null) {
            return TEXT_DIM;
        }
        // Case-insensitive match on the raw name; unknown factions use TEXT_DIM.
        return switch (faction.toLowerCase(Locale.ROOT)) {
            case "nemesis" -> RED;
            case "frontier" -> CYAN;
            case "warium" -> 0xFFFF8A4C;
            case "crownless" -> 0xFFB37AC8;
            case "spore" -> 0xFF8FCB67;
            case "titan" -> 0xFF70A5CC;
            default -> TEXT_DIM;
        };
    }

    private static String localize(String key) {
        // Keys without a translation show a generic unknown-operation text instead of the raw key.
        return I18n.m_118936_(key) ? I18n.m_118938_(key)
                : tr("screen.frontierengine.galaxy_map.operation.unknown");
    }

    private static String tr(String key, Object... args) {
        // Resolves the translation to a plain String right away; args fill the key's placeholders.
        return Component.m_237110_(key, args).getString();
    }

    private static String format1(float value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }

    private static String format3(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static float approach(float value, float target, float step) {
        // Steps a fixed amount toward the target and lands exactly on it, so checks such as
        // focusAnimation <= 0 eventually become true.
        if (Math.abs(target - value) <= step) {
            return target;
        }
        return value + Math.signum(target - value) * step;
    }

    private static float smootherstep(float value) {
        // Computes 6x^5 - 15x^4 + 10x^3 for x kept in 0..1. 0 and 1 map to themselves with zero
        // slope, 0.5 maps to 0.5, and 0.25 to about 0.104.
        float x = Mth.m_14036_(value, 0.0F, 1.0F);
        return x * x * x * (x * (x * 6.0F - 15.0F) + 10.0F);
    }

    private static float quadratic(float start, float control, float end, float t) {
        // Quadratic Bezier point; at t = 0.5 it is a quarter of start, half of control and a
        // quarter of end.
        float inverse = 1.0F - t;
        return inverse * inverse * start + 2.0F * inverse * t * control + t * t * end;
    }

    private static float bilerp(float a, float b, float c, float d, float u, float v) {
        // Blends a→b at v = 0 and d→c at v = 1, both by u, then blends the two results by v. The
        // corners a, b, c, d run around the quad.
        return Mth.m_14179_(v, Mth.m_14179_(u, a, b), Mth.m_14179_(u, d, c));
    }

    private static int shade(int color, float factor) {
        // Each channel is multiplied and kept in 0..255, so 240 × 1.16 = 278.4 becomes 255. The
        // input's alpha is dropped, and the result is always opaque.
        int red = Mth.m_14045_(Math.round(((color >> 16) & 0xFF) * factor), 0, 255);
        int green = Mth.m_14045_(Math.round(((color >> 8) & 0xFF) * factor), 0, 255);
        int blue = Mth.m_14045_(Math.round((color & 0xFF) * factor), 0, 255);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static int alpha(int color, float visibility) {
        // Scales the color's own alpha byte by visibility kept in 0..1, so a partly transparent
        // color stays proportionally transparent; RGB is unchanged.
        int original = color >>> 24;
        int next = Mth.m_14045_(Math.round(original * Mth.m_14036_(visibility, 0.0F, 1.0F)), 0, 255);
        return (next << 24) | (color & 0x00FFFFFF);
    }

    private static int distanceSq(double x1, double y1, double x2, double y2) {
        // Squared distance rounded to int. Callers compare it against square() of a pixel radius,
        // which avoids a square root.
        double dx = x1 - x2;
        double dy = y1 - y2;
        return (int) Math.round(dx * dx + dy * dy);
    }

    private static int square(int value) {
        return value * value;
    }

    private static void border(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        // Draws four 1 px strips just inside the rectangle's edges.
        graphics.m_280509_(left, top, right, top + 1, color);
        graphics.m_280509_(left, bottom - 1, right, bottom, color);
        graphics.m_280509_(left, top, left + 1, bottom, color);
        graphics.m_280509_(right - 1, top, right, bottom, color);
    }

    private static Map<String, VoxelProfile> voxelProfiles() {
        // Profiles keyed by id path; Map.copyOf makes the returned map unmodifiable.
        Map<String, VoxelProfile> profiles = new HashMap<>();
        profiles.put("overworld", new VoxelProfile(BodyKind.EARTH,
                0xFF34799C, 0xFF5A9A61, 0xFFD8ECE8, 0xFF67DDE4, 0xFF203E4A));
        profiles.put("mercury_wasteland", new VoxelProfile(BodyKind.ROCK,
                0xFF858B8B, 0xFF626969, 0xFFB3B7B4, 0xFFADB7B8, 0xFF333B3D));
        profiles.put("venuslands", new VoxelProfile(BodyKind.GAS,
                0xFFD09B4F, 0xFFE2C06D, 0xFF9D6639, 0xFFE4C27A, 0xFF5B452D));
        profiles.put("solar_system", new VoxelProfile(BodyKind.STATION,
                0xFF63747B, 0xFF9AA6AA, 0xFF9D3036, 0xFF6BD5D1, 0xFF24343C));
        profiles.put("earth_moon", new VoxelProfile(BodyKind.ROCK,
                0xFF929A9C, 0xFF656D70, 0xFFC4C9C8, 0xFFB7CED1, 0xFF384044));
        profiles.put("marslands", new VoxelProfile(BodyKind.ROCK,
                0xFFB65340, 0xFF7D342D, 0xFFD47A4F, 0xFFC87059, 0xFF552D29));
        profiles.put("jupiterlands", new VoxelProfile(BodyKind.GAS,
                0xFFC5845E, 0xFFE0B17D, 0xFF9A463A, 0xFFE1C495, 0xFF604538));
        profiles.put("europa_lands", new VoxelProfile(BodyKind.ICE,
                0xFFA8D1D4, 0xFF6F9B9F, 0xFFE0E8DA, 0xFFBDE9EB, 0xFF46646A));
        profiles.put("saturn_lands", new VoxelProfile(BodyKind.RINGED,
                0xFFD5B66F, 0xFFF0D894, 0xFFA38350, 0xFFE8D49E, 0xFF64573B));
        profiles.put("uranus_lands", new VoxelProfile(BodyKind.GAS,
                0xFF76BFC2, 0xFFA2DDDC, 0xFF4D8D96, 0xFFAEE9E8, 0xFF3C676D));
        profiles.put("neptune_lands", new VoxelProfile(BodyKind.GAS,
                0xFF486BB8, 0xFF6E92D7, 0xFF294A91, 0xFF7FA6E4, 0xFF2B3F72));
        profiles.put("plutowastelands", new VoxelProfile(BodyKind.ROCK,
                0xFFAA9B91, 0xFF76675F, 0xFFD1C6BD, 0xFFC3B9B2, 0xFF504641));
        profiles.put("glacio_lands", new VoxelProfile(BodyKind.ICE,
                0xFFC6E5E7, 0xFF8FC8CD, 0xFFF0F8F5, 0xFFD8F2F2, 0xFF57767C));
        profiles.put("alpha_system", new VoxelProfile(BodyKind.ROCK,
                0xFFC84D5F, 0xFF7F2834, 0xFFF07985, 0xFFE96E87, 0xFF58262F));
        profiles.put("b_1400_centauri", new VoxelProfile(BodyKind.EARTH,
                0xFF4F7751, 0xFF80B06D, 0xFFB5C68C, 0xFF91C987, 0xFF314934));
        profiles.put("j_1407blands", new VoxelProfile(BodyKind.RINGED,
                0xFF9565B0, 0xFFC391D8, 0xFF624175, 0xFFCC9EE1, 0xFF4B3458));
        profiles.put("j_1900", new VoxelProfile(BodyKind.GAS,
                0xFF5B86BE, 0xFF91B6DF, 0xFF385F99, 0xFFA1C7E7, 0xFF304B6E));
        profiles.put("gaia_bh_1", new VoxelProfile(BodyKind.VOID,
                0xFF090A10, 0xFFE064B5, 0xFF4D274D, 0xFFF2B84B, 0xFFB86A9F));
        return Map.copyOf(profiles);
    }

    /**
     * Selects the tile and overlay patterns in voxelTileColor and voxelOverlayColor. VOID also
     * switches to drawVoxelBlackHole, RINGED adds rings, and ROCK and STATION skip the atmosphere.
     */
    private enum BodyKind {
        EARTH, ROCK, GAS, ICE, RINGED, STATION, VOID
    }

    /**
     * Colors for one body: base, accent and secondary feed the tile patterns, glow the atmosphere
     * and highlights, and edge the cube outline.
     */
    private record VoxelProfile(
            BodyKind kind,
            int base,
            int accent,
            int secondary,
            int glow,
            int edge) {
    }

    /**
     * Pairs a PlanetView with its overview position and size, which layoutNodes rewrites whenever
     * the layout is recomputed.
     */
    private static final class Node {
        private final PlanetView view;
        private int x;
        private int y;
        private int size;

        private Node(PlanetView view) {
            this.view = view;
        }
    }

    /**
     * Per-planet data computed once per snapshot: display strings, status color, highest severity,
     * the sorted operation entries and the voxel profile.
     */
    private static final class PlanetView {
        private final GalaxyWarSnapshot.Planet planet;
        private final String name;
        private final String faction;
        private final String status;
        private final int statusColor;
        private final int maxSeverity;
        private final List<OperationView> operations;
        private final VoxelProfile profile;

        private PlanetView(GalaxyWarSnapshot.Planet planet, String name, String faction, String status,
                int statusColor, int maxSeverity, List<OperationView> operations, VoxelProfile profile) {
            this.planet = planet;
            this.name = name;
            this.faction = faction;
            this.status = status;
            this.statusColor = statusColor;
            this.maxSeverity = maxSeverity;
            this.operations = operations;
            this.profile = profile;
        }
    }

    /**
     * One row of the operation log. Title, status, severity and progress are fixed at rebuild
     * time, while statusLine1 and statusLine2 are filled in by wrapOperations.
     */
    private static final class OperationView {
        private final String title;
        private final String status;
        private final int severity;
        private final float progress;
        private FormattedCharSequence statusLine1 = FormattedCharSequence.f_13691_;
        /**
         * Null when the status fits on one line; drawOperationRow then draws only the first line.
         */
        private FormattedCharSequence statusLine2;

        private OperationView(String title, String status, int severity, float progress) {
            this.title = title;
            this.status = status;
            this.severity = severity;
            this.progress = progress;
        }

        /**
         * Accessor used by the severity comparators in rebuildPresentation.
         */
        private int severity() {
            return severity;
        }
    }
}
