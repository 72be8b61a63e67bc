/*
 * Registers the /fe command tree on the Forge bus; each subcommand writes one static field in
 * FrontierEngineConfig or resets BeThrottleStats, then reports back through msg, so a change
 * applies wherever that field is next read. With the config defaults, /fe status prints "[FE]
 * ai=true (1/4) tracking=true be=false (1/4) | " followed by whatever BeThrottleStats.summary()
 * returns.
 */
package net.dorvavan.frontierengine.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.dorvavan.frontierengine.config.FrontierEngineConfig;
import net.dorvavan.frontierengine.tick.BeThrottleStats;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "frontierengine", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FeCommands {
    private FeCommands() {}

    @SubscribeEvent
    public static void onRegister(RegisterCommandsEvent e) {
        CommandDispatcher<CommandSourceStack> d = e.getDispatcher();
        // The m_6761_(2) predicate sits on the root node, so every subcommand below it gets the
        // same check. The fields written below are volatile, so other threads see the new value on
        // their next read.
        d.register(Commands.m_82127_("fe").requires(s -> s.m_6761_(2))
                // master switch: /fe be on|off
                .then(Commands.m_82127_("be").then(Commands.m_82129_("on", BoolArgumentType.bool())
                        .executes(c -> { FrontierEngineConfig.beThrottle = BoolArgumentType.getBool(c, "on");
                            return msg(c, "beThrottle=" + FrontierEngineConfig.beThrottle); })))
                .then(Commands.m_82127_("ai").then(Commands.m_82129_("on", BoolArgumentType.bool())
                        .executes(c -> { FrontierEngineConfig.aiThrottle = BoolArgumentType.getBool(c, "on");
                            return msg(c, "aiThrottle=" + FrontierEngineConfig.aiThrottle); })))
                .then(Commands.m_82127_("tracking").then(Commands.m_82129_("on", BoolArgumentType.bool())
                        .executes(c -> { FrontierEngineConfig.entityTrackingSkip = BoolArgumentType.getBool(c, "on");
                            return msg(c, "entityTrackingSkip=" + FrontierEngineConfig.entityTrackingSkip); })))
                .then(Commands.m_82127_("beinterval").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 64))
                        .executes(c -> { FrontierEngineConfig.beThrottleInterval = IntegerArgumentType.getInteger(c, "n");
                            return msg(c, "beThrottleInterval=" + FrontierEngineConfig.beThrottleInterval); })))
                .then(Commands.m_82127_("aiinterval").then(Commands.m_82129_("n", IntegerArgumentType.integer(1, 64))
                        .executes(c -> { FrontierEngineConfig.aiThrottleInterval = IntegerArgumentType.getInteger(c, "n");
                            // Brigadier enforces the 1..64 bounds on n while it parses the
                            // command, so an interval of 0 or 65 is rejected before executes runs,
                            // and the field keeps its old value.
                            return msg(c, "aiThrottleInterval=" + FrontierEngineConfig.aiThrottleInterval); })))
                .then(Commands.m_82127_("bereset").executes(c -> { BeThrottleStats.reset(); return msg(c, "be stats reset"); }))
                .then(Commands.m_82127_("status").executes(c -> msg(c,
                        "ai=" + FrontierEngineConfig.aiThrottle + " (1/" + FrontierEngineConfig.aiThrottleInterval + ")"
                                + " tracking=" + FrontierEngineConfig.entityTrackingSkip
                                + " be=" + FrontierEngineConfig.beThrottle + " (1/" + FrontierEngineConfig.beThrottleInterval + ")"
                                + " | " + BeThrottleStats.summary())))
        );
    }

    /**
     * Sends the text to the command source with an "[FE] " prefix, building it lazily in a
     * supplier, and returns 1, which Brigadier counts as one successful run.
     */
    private static int msg(CommandContext<CommandSourceStack> c, String s) {
        c.getSource().m_288197_(() -> Component.m_237113_("[FE] " + s), false);
        return 1;
    }
}
