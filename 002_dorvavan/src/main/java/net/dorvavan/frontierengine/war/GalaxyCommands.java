/*
 * Registers the operator-gated /galaxy command tree when commands are registered. Each subcommand
 * loads the server's GalaxyWarState, changes fields such as activeFront, liberation, enemyPressure
 * or escalation, calls m_77762_ or a state method, and replies through msg. The add subcommand
 * hands off to GalaxyWar.advanceFront once the front reaches 100%. The status subcommand prints a
 * coloured report of every seeded planet.
 */
package net.dorvavan.frontierengine.war;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Map;

import net.dorvavan.frontierengine.config.FrontierEngineConfig;
import net.dorvavan.frontierengine.network.FrontierNetwork;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "frontierengine", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class GalaxyCommands {
    private GalaxyCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // The requires check sits on the root literal, so it gates every subcommand below it.
        d.register(Commands.m_82127_("galaxy")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("map").executes(c -> {
                FrontierNetwork.sendGalaxySnapshot(c.getSource().m_81375_(), true);
                return 1; }))
            .then(Commands.m_82127_("status").executes(GalaxyCommands::status))
            .then(Commands.m_82127_("front").then(Commands.m_82129_("dim",
                DimensionArgument.m_88805_()).executes(c -> {
                    ServerLevel lvl = DimensionArgument.m_88808_(c, "dim");
                    GalaxyWarState st = GalaxyWarState.get(c.getSource().m_81377_());
                    // putIfAbsent adds an unknown dimension at 0% but keeps an existing percentage
                    // when re-targeting. Pressure is zeroed so the new front starts fresh.
                    st.liberation.putIfAbsent(lvl.m_46472_().m_135782_(), 0f);
                    st.activeFront = lvl.m_46472_().m_135782_();
                    st.enemyPressure = 0f; st.m_77762_();
                    return msg(c, "front set to " + GalaxyWar.planetName(st.activeFront)); })))
            .then(Commands.m_82127_("add").then(Commands.m_82129_("pct",
                FloatArgumentType.floatArg(0, 100)).executes(c -> {
                    MinecraftServer server = c.getSource().m_81377_();
                    GalaxyWarState st = GalaxyWarState.get(server);
                    // Without an active front there is nothing to raise, so the command only
                    // replies and changes no state.
                    if (st.activeFront == null) return msg(c, "no active front");
                    // The sum is clamped at 100. For example, 95 + 10 gives 105, which becomes
                    // 100, and that triggers advanceFront below.
                    float now = Math.min(100f, st.liberationOf(st.activeFront)
                        + FloatArgumentType.getFloat(c, "pct"));
                    st.liberation.put(st.activeFront, now);
                    st.m_77762_();
                    // The front is captured before advanceFront, which reassigns st.activeFront to
                    // the next planet, so the reply still names the planet that was raised.
                    ResourceLocation front = st.activeFront;
                    if (now >= 100f) GalaxyWar.advanceFront(server, st);
                    return msg(c, GalaxyWar.planetName(front) + " -> " + fmt(now) + "%"); })))
            .then(Commands.m_82127_("pressure").then(Commands.m_82129_("v",
                FloatArgumentType.floatArg(0)).executes(c -> {
                    GalaxyWarState st = GalaxyWarState.get(c.getSource().m_81377_());
                    // The argument only enforces a floor of 0. Any value at or above
                    // galaxyCounterattackThreshold makes status show a counterattack.
                    st.enemyPressure = FloatArgumentType.getFloat(c, "v");
                    st.m_77762_();
                    return msg(c, "pressure = " + fmt(st.enemyPressure)); })))
            // Set the planet namespaces and reseed the planet list from them.
            .then(Commands.m_82127_("source").then(Commands.m_82129_("namespaces",
                StringArgumentType.greedyString()).executes(c -> {
                    // greedyString takes the whole rest of the input, spaces included, as the
                    // value. The config field is assigned before reseed is called.
                    FrontierEngineConfig.galaxyPlanetNamespaces =
                        StringArgumentType.getString(c, "namespaces");
                    GalaxyWarState st = GalaxyWarState.get(c.getSource().m_81377_());
                    st.reseed(c.getSource().m_81377_());
                    return msg(c, "provider = '" + FrontierEngineConfig.galaxyPlanetNamespaces
                        + "' -> " + st.liberation.size() + " planets"); })))
            .then(Commands.m_82127_("addplanet").then(Commands.m_82129_("dim",
                DimensionArgument.m_88805_()).executes(c -> {
                    ServerLevel lvl = DimensionArgument.m_88808_(c, "dim");
                    GalaxyWarState st = GalaxyWarState.get(c.getSource().m_81377_());
                    st.addPlanet(lvl.m_46472_().m_135782_());
                    return msg(c, "added " + GalaxyWar.planetName(lvl.m_46472_().m_135782_())); })))
            .then(Commands.m_82127_("faction").then(Commands.m_82129_("dim",
                DimensionArgument.m_88805_())
                .then(Commands.m_82129_("id", StringArgumentType.word()).executes(c -> {
                    ServerLevel lvl = DimensionArgument.m_88808_(c, "dim");
                    GalaxyWarState st = GalaxyWarState.get(c.getSource().m_81377_());
                    ResourceLocation id = lvl.m_46472_().m_135782_();
                    // Ensures the planet is in the liberation map, at 0% if new, so status lists
                    // it alongside its faction. An existing percentage is left untouched.
                    st.liberation.putIfAbsent(id, 0f);
                    st.setFaction(id, StringArgumentType.getString(c, "id"));
                    return msg(c, GalaxyWar.planetName(id) + " occupier = " + st.factionOf(id)); }))))
            .then(Commands.m_82127_("escalate").then(Commands.m_82129_("v",
                FloatArgumentType.floatArg(0)).executes(c -> {
                    GalaxyWarState st = GalaxyWarState.get(c.getSource().m_81377_());
                    if (st.activeFront == null) return msg(c, "no active front");
                    // Overwrites the front's escalation rather than adding to it. The reply reads
                    // the value back through escalationOf.
                    st.escalation.put(st.activeFront, FloatArgumentType.getFloat(c, "v"));
                    st.m_77762_();
                    return msg(c, GalaxyWar.planetName(st.activeFront) + " escalation = "
                        + fmt(st.escalationOf(st.activeFront))); })))
            .then(Commands.m_82127_("reseed").executes(c -> {
                GalaxyWarState st = GalaxyWarState.get(c.getSource().m_81377_());
                st.reseed(c.getSource().m_81377_());
                return msg(c, "reseeded -> " + st.liberation.size() + " planets"); })));
    }

    private static int status(CommandContext<CommandSourceStack> c) {
        GalaxyWarState st = GalaxyWarState.get(c.getSource().m_81377_());
        // Uses the same >= test against the threshold as the tick driver. For example, with
        // threshold 100 and pressure 100, the header turns red and is tagged.
        boolean counter = st.enemyPressure >= (float) FrontierEngineConfig.galaxyCounterattackThreshold;
        c.getSource().m_288197_(() -> Component.m_237113_(
            "== GALAXY WAR ==  front: " + GalaxyWar.planetName(st.activeFront)
            + "  pressure: " + fmt(st.enemyPressure) + "/"
            + fmt((float) FrontierEngineConfig.galaxyCounterattackThreshold)
            + (counter ? "  [COUNTERATTACK]" : "")
        ).m_130940_(counter ? ChatFormatting.RED : ChatFormatting.GOLD), false);
        // An empty map gets an explanatory grey line. The loop below then prints nothing.
        if (st.liberation.isEmpty()) {
            c.getSource().m_288197_(() -> Component.m_237113_("  (no planets seeded - no cosmos dimensions loaded)")
                .m_130940_(ChatFormatting.GRAY), false);
        }
        // Rows follow the liberation map's iteration order, which is also the order advanceFront
        // scans for the next front.
        for (Map.Entry<ResourceLocation, Float> en : st.liberation.entrySet()) {
            boolean active = en.getKey().equals(st.activeFront);
            float pct = en.getValue();
            float esc = st.escalationOf(en.getKey());
            // Liberated beats active: an active planet at 100% is shown green, not yellow.
            ChatFormatting col = pct >= 100f ? ChatFormatting.GREEN
                : (active ? ChatFormatting.YELLOW : ChatFormatting.GRAY);
            // The tail is " [liberated]" at 100%, otherwise the fortification value when
            // escalation is above 0, otherwise empty.
            String tail = pct >= 100f ? " [liberated]" : (esc > 0 ? " fort " + fmt(esc) : "");
            // %-20s left-pads the name into a 20-character column and %5s right-aligns the
            // percentage. For example, 42.5 becomes " 42.5" followed by a literal %. The active
            // front is marked ">".
            String line = String.format("  %s %-20s %5s%%  [%s]",
                active ? ">" : " ", GalaxyWar.planetName(en.getKey()), fmt(pct), st.factionOf(en.getKey())) + tail;
            c.getSource().m_288197_(() -> Component.m_237113_(line).m_130940_(col), false);
        }
        return 1;
    }

    /**
     * Formats to one decimal using the default locale. For example, 12.345 becomes "12.3".
     */
    private static String fmt(float f) { return String.format("%.1f", f); }

    /**
     * Always returns 1, so every command ending in msg counts as successful, including refusals
     * such as "no active front".
     */
    private static int msg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().m_288197_(() -> Component.m_237113_("[galaxy] " + s), false);
        return 1;
    }
}
