/*
 * Registers the Nemesis commands and turns each parsed command into a single call on
 * NemesisOrbitManager, NemesisSectorHeatManager or NemesisPlanetaryAnnihilationManager.
 * onRegisterCommands builds every command tree on the dispatcher carried by the event. Each
 * executes lambda reads its arguments from the context, fills in defaults for omitted trailing
 * arguments, and passes them to a private handler in this class. Handlers parse word arguments
 * through the parse methods of NemesisSequenceKind, NemesisOrbitPhase, NemesisVisualEventType or
 * NemesisDoctrine, and call the matching manager singleton with source.m_81377_(). They return the
 * command result: 1 or a manager-supplied number on success, and 0 when the manager refuses.
 */
package net.dorvavan.ffbox.common.nemesis;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.Collection;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds no state of its own, so every effect of a command lives in the manager singletons it
 * calls; the class only maps command syntax onto those calls.
 */
public final class NemesisOrbitCommand
{
    public static final NemesisOrbitCommand INSTANCE = new NemesisOrbitCommand();

    private NemesisOrbitCommand()
    {
    }

    /**
     * Every root node is gated by the same requires predicate, which calls m_6761_(2) on the
     * source, so a source that fails that check can neither see nor run these commands. Optional
     * trailing arguments are written as nested then-nodes, each with its own executes. The shorter
     * paths pass fixed defaults, for example speed 1.0F, intensity 1.0F or duration -1.
     */
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event)
    {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Syntax is target, type, then optional speed. Type is a single word. Speed is bounded to
        // 0.25–8.0, so a value such as 10 is rejected by the argument parser before sequence ever
        // runs. When speed is omitted the handler receives 1.0F.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_sequence")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Suggestions only help tab completion. Any single word is
                                    // still accepted and handed to NemesisSequenceKind.parse,
                                    // which alone decides what an unlisted word becomes.
                                    builder.suggest("awakening");
                                    builder.suggest("ping_pass");
                                    builder.suggest("global_sweep");
                                    builder.suggest("interdiction");
                                    return builder.buildFuture();
                                })
                                .executes(context -> sequence(
                                        context.getSource(),
                                        EntityArgument.m_91474_(context, "target"),
                                        StringArgumentType.getString(context, "type"),
                                        1.0F
                                ))
                                .then(Commands.m_82129_("speed", FloatArgumentType.floatArg(0.25F, 8.0F))
                                        .executes(context -> sequence(
                                                context.getSource(),
                                                EntityArgument.m_91474_(context, "target"),
                                                StringArgumentType.getString(context, "type"),
                                                FloatArgumentType.getFloat(context, "speed")
                                        ))))));

        // Shortcut that behaves like ffbox_nemesis_sequence with the type fixed to the literal
        // "global_sweep". It has the same speed bounds and the same 1.0F default.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_global_sweep")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> sequence(
                                context.getSource(),
                                EntityArgument.m_91474_(context, "target"),
                                "global_sweep",
                                1.0F
                        ))
                        .then(Commands.m_82129_("speed", FloatArgumentType.floatArg(0.25F, 8.0F))
                                .executes(context -> sequence(
                                        context.getSource(),
                                        EntityArgument.m_91474_(context, "target"),
                                        "global_sweep",
                                        FloatArgumentType.getFloat(context, "speed")
                                )))));

        // Uses the same speed bounds and 1.0F default as the sequence commands, but goes straight
        // to awakenNow with no type argument.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_awaken_now")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> awakenNow(context.getSource(), EntityArgument.m_91474_(context, "target"), 1.0F))
                        .then(Commands.m_82129_("speed", FloatArgumentType.floatArg(0.25F, 8.0F))
                                .executes(context -> awakenNow(
                                        context.getSource(),
                                        EntityArgument.m_91474_(context, "target"),
                                        FloatArgumentType.getFloat(context, "speed")
                                )))));

        // Has no speed argument, and unlike ffbox_nemesis_sequence its suggestions leave out
        // "awakening". The handler sends no message, so the outcome is visible only as the 1 or 0
        // command result.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_request")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    builder.suggest("ping_pass");
                                    builder.suggest("global_sweep");
                                    builder.suggest("interdiction");
                                    return builder.buildFuture();
                                })
                                .executes(context -> request(
                                        context.getSource(),
                                        EntityArgument.m_91474_(context, "target"),
                                        StringArgumentType.getString(context, "type")
                                )))));

        // release, detect, force_full_interdiction, test_artillery and escalate each take exactly
        // one player and have no optional arguments.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_release")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> release(context.getSource(), EntityArgument.m_91474_(context, "target")))));

        dispatcher.register(Commands.m_82127_("ffbox_nemesis_detect")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> detect(context.getSource(), EntityArgument.m_91474_(context, "target")))));

        // Single-player command whose handler reports failure through m_81352_ when the manager
        // returns false.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_force_full_interdiction")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> forceFullInterdiction(
                                context.getSource(),
                                EntityArgument.m_91474_(context, "target")
                        ))));

        // The result of this command is the manager's own number rather than a fixed 1 (see
        // testArtillery).
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_test_artillery")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> testArtillery(
                                context.getSource(),
                                EntityArgument.m_91474_(context, "target")
                        ))));

        dispatcher.register(Commands.m_82127_("ffbox_nemesis_escalate")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> escalate(context.getSource(), EntityArgument.m_91474_(context, "target")))));

        // Syntax is target, phase, then optional duration_ticks. When the duration is omitted the
        // handler receives -1. That value lies outside the 0–72000 range the argument accepts, so
        // it can never be confused with a duration that was typed.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_pass")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("phase", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    // Suggests each NemesisOrbitPhase constant in lower case, then
                                    // adds "acquired". That word does not come from the loop, so
                                    // what it maps to depends entirely on NemesisOrbitPhase.parse.
                                    for (NemesisOrbitPhase phase : NemesisOrbitPhase.values())
                                    {
                                        builder.suggest(phase.name().toLowerCase());
                                    }
                                    builder.suggest("acquired");
                                    return builder.buildFuture();
                                })
                                .executes(context -> manualPhase(
                                        context.getSource(),
                                        EntityArgument.m_91474_(context, "target"),
                                        StringArgumentType.getString(context, "phase"),
                                        -1
                                ))
                                .then(Commands.m_82129_("duration_ticks", IntegerArgumentType.integer(0, 72000))
                                        .executes(context -> manualPhase(
                                                context.getSource(),
                                                EntityArgument.m_91474_(context, "target"),
                                                StringArgumentType.getString(context, "phase"),
                                                IntegerArgumentType.getInteger(context, "duration_ticks")
                                        ))))));

        // clear, hard_clear, reset_awaken, set_uptime, gate and the plain debug commands take no
        // player argument. They act only through values taken from the source.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_clear")
                .requires(source -> source.m_6761_(2))
                .executes(context -> clearSmooth(context.getSource())));

        dispatcher.register(Commands.m_82127_("ffbox_nemesis_hard_clear")
                .requires(source -> source.m_6761_(2))
                .executes(context -> hardClear(context.getSource())));

        dispatcher.register(Commands.m_82127_("ffbox_nemesis_reset_awaken")
                .requires(source -> source.m_6761_(2))
                .executes(context -> resetAwaken(context.getSource())));

        // Accepts any long from 0 upward, so the parser rejects negative tick counts before
        // setUptime runs.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_set_uptime")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("ticks", LongArgumentType.longArg(0L))
                        .executes(context -> setUptime(context.getSource(), LongArgumentType.getLong(context, "ticks")))));

        // Sends no message at all; its only output is the command result returned by gate.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_gate")
                .requires(source -> source.m_6761_(2))
                .executes(context -> gate(context.getSource())));

        dispatcher.register(Commands.m_82127_("ffbox_nemesis_debug")
                .requires(source -> source.m_6761_(2))
                .executes(context -> debug(context.getSource())));

        // Alias of ffbox_nemesis_debug.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_sequence_debug")
                .requires(source -> source.m_6761_(2))
                .executes(context -> debug(context.getSource())));

        // Unlike the other debug commands, this reads from NemesisSectorHeatManager rather than
        // the orbit manager.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_campaign_debug")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> campaignDebug(context.getSource(), EntityArgument.m_91474_(context, "target")))));

        // The manager builds the whole reply Component for this command; the handler adds no text
        // of its own.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_bridge_debug")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> bridgeDebug(context.getSource(), EntityArgument.m_91474_(context, "target")))));

        // The command result is the serial number itself rather than 1 (see contactSerial).
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_contact_serial")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .executes(context -> contactSerial(context.getSource(), EntityArgument.m_91474_(context, "target")))));

        // Syntax is type, then optional intensity, bounded to 0.0–4.0 with a default of 1.0F. No
        // position is supplied, so the handler calls the three-argument sendVisualEvent.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_event")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("type", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            // Suggests the constant names exactly as declared. This differs from
                            // ffbox_nemesis_pass, which lower-cases its phase names.
                            for (NemesisVisualEventType type : NemesisVisualEventType.values())
                            {
                                builder.suggest(type.name());
                            }
                            return builder.buildFuture();
                        })
                        .executes(context -> visualEvent(
                                context.getSource(),
                                StringArgumentType.getString(context, "type"),
                                1.0F
                        ))
                        .then(Commands.m_82129_("intensity", FloatArgumentType.floatArg(0.0F, 4.0F))
                                .executes(context -> visualEvent(
                                        context.getSource(),
                                        StringArgumentType.getString(context, "type"),
                                        FloatArgumentType.getFloat(context, "intensity")
                                )))));

        // Follows the same type and intensity rules as ffbox_nemesis_event, but anchors the event
        // to the target player's position, read at the moment the command runs.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_event_at")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    for (NemesisVisualEventType type : NemesisVisualEventType.values())
                                    {
                                        builder.suggest(type.name());
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(context -> visualEventAt(
                                        context.getSource(),
                                        EntityArgument.m_91474_(context, "target"),
                                        StringArgumentType.getString(context, "type"),
                                        1.0F
                                ))
                                .then(Commands.m_82129_("intensity", FloatArgumentType.floatArg(0.0F, 4.0F))
                                        .executes(context -> visualEventAt(
                                                context.getSource(),
                                                EntityArgument.m_91474_(context, "target"),
                                                StringArgumentType.getString(context, "type"),
                                                FloatArgumentType.getFloat(context, "intensity")
                                        ))))));

        // Intensity has no default here: type, intensity, x, y and z must all be given. The
        // coordinates are plain doubles with no bounds, and they are taken literally rather than
        // relative to the source.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_event_pos")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("type", StringArgumentType.word())
                        .suggests((context, builder) -> {
                            for (NemesisVisualEventType type : NemesisVisualEventType.values())
                            {
                                builder.suggest(type.name());
                            }
                            return builder.buildFuture();
                        })
                        .then(Commands.m_82129_("intensity", FloatArgumentType.floatArg(0.0F, 4.0F))
                                .then(Commands.m_82129_("x", DoubleArgumentType.doubleArg())
                                        .then(Commands.m_82129_("y", DoubleArgumentType.doubleArg())
                                                .then(Commands.m_82129_("z", DoubleArgumentType.doubleArg())
                                                        .executes(context -> visualEventPos(
                                                                context.getSource(),
                                                                StringArgumentType.getString(context, "type"),
                                                                FloatArgumentType.getFloat(context, "intensity"),
                                                                DoubleArgumentType.getDouble(context, "x"),
                                                                DoubleArgumentType.getDouble(context, "y"),
                                                                DoubleArgumentType.getDouble(context, "z")
                                                        ))))))));

        // The reply text comes entirely from the manager's visualDebug.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_visual_debug")
                .requires(source -> source.m_6761_(2))
                .executes(context -> visualDebug(context.getSource())));

        // Syntax is target, then a doctrine word. The handler matches "auto" case-insensitively
        // and clears the override; any other word goes through NemesisDoctrine.parse.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_doctrine")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("doctrine", StringArgumentType.word())
                                .suggests((context, builder) -> {
                                    builder.suggest("auto");
                                    builder.suggest("dormant");
                                    builder.suggest("watch");
                                    builder.suggest("hunt");
                                    builder.suggest("lockdown");
                                    builder.suggest("exterminate");
                                    builder.suggest("suppressed");
                                    builder.suggest("planetary_annihilation");
                                    return builder.buildFuture();
                                })
                                .executes(context -> doctrine(
                                        context.getSource(),
                                        EntityArgument.m_91474_(context, "target"),
                                        StringArgumentType.getString(context, "doctrine")
                                )))));

        // Syntax is target, anger, certainty, then optional reason. Anger and certainty are each
        // bounded to 0.0–250.0. The reason is a greedy string, so it takes the rest of the line
        // including spaces; when omitted it defaults to "operator".
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_provoke")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                        .then(Commands.m_82129_("anger", FloatArgumentType.floatArg(0.0F, 250.0F))
                                .then(Commands.m_82129_("certainty", FloatArgumentType.floatArg(0.0F, 250.0F))
                                        .executes(context -> provoke(
                                                context.getSource(),
                                                EntityArgument.m_91474_(context, "target"),
                                                FloatArgumentType.getFloat(context, "anger"),
                                                FloatArgumentType.getFloat(context, "certainty"),
                                                "operator"
                                        ))
                                        .then(Commands.m_82129_("reason", StringArgumentType.greedyString())
                                                .executes(context -> provoke(
                                                        context.getSource(),
                                                        EntityArgument.m_91474_(context, "target"),
                                                        FloatArgumentType.getFloat(context, "anger"),
                                                        FloatArgumentType.getFloat(context, "certainty"),
                                                        StringArgumentType.getString(context, "reason")
                                                )))))));

        // Has three literal branches under one root: start, stop and debug. start defaults to
        // 21600 seconds and severity 1. Duration is bounded to 60–86400 and severity to 1–3, and
        // severity can only follow an explicit duration. For example, "start @p 600" runs 600
        // seconds at severity 1.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_planetary")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("start")
                        .then(Commands.m_82129_("target", EntityArgument.m_91466_())
                                .executes(context -> planetaryStart(
                                        context.getSource(),
                                        EntityArgument.m_91474_(context, "target"),
                                        21600,
                                        1
                                ))
                                .then(Commands.m_82129_("duration_seconds", IntegerArgumentType.integer(60, 86400))
                                        .executes(context -> planetaryStart(
                                                context.getSource(),
                                                EntityArgument.m_91474_(context, "target"),
                                                IntegerArgumentType.getInteger(context, "duration_seconds"),
                                                1
                                        ))
                                        .then(Commands.m_82129_("severity", IntegerArgumentType.integer(1, 3))
                                                .executes(context -> planetaryStart(
                                                        context.getSource(),
                                                        EntityArgument.m_91474_(context, "target"),
                                                        IntegerArgumentType.getInteger(context, "duration_seconds"),
                                                        IntegerArgumentType.getInteger(context, "severity")
                                                ))))))
                .then(Commands.m_82127_("stop")
                        .executes(context -> planetaryStop(context.getSource())))
                .then(Commands.m_82127_("debug")
                        .executes(context -> planetaryDebug(context.getSource()))));

        // Legacy alias that maps a numeric mode onto a manual phase; the anchor coordinates are accepted but ignored.
        dispatcher.register(Commands.m_82127_("ffbox_nemesis_orbit")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("mode", IntegerArgumentType.integer(0, 4))
                                .then(Commands.m_82129_("ticks", IntegerArgumentType.integer(1, 1200))
                                        .executes(context -> legacy(
                                                EntityArgument.m_91477_(context, "targets"),
                                                IntegerArgumentType.getInteger(context, "mode"),
                                                IntegerArgumentType.getInteger(context, "ticks")
                                        ))
                                .then(Commands.m_82129_("anchor_x", DoubleArgumentType.doubleArg())
                                        .then(Commands.m_82129_("anchor_z", DoubleArgumentType.doubleArg())
                                                .executes(context -> legacy(
                                                        EntityArgument.m_91477_(context, "targets"),
                                                        IntegerArgumentType.getInteger(context, "mode"),
                                                        IntegerArgumentType.getInteger(context, "ticks")
                                                ))))))));
    }

    /**
     * Parses the type and asks the manager to start it. On refusal it reports through m_81352_ and
     * returns 0. On success the confirmation is built lazily inside a supplier and uses
     * kind.name() rather than the typed word, so it shows what parse resolved the input to. The
     * float is concatenated directly, so a speed of 2 reads "at 2.0x speed."
     */
    private int sequence(CommandSourceStack source, ServerPlayer target, String type, float speed)
    {
        NemesisSequenceKind kind = NemesisSequenceKind.parse(type);
        boolean started = NemesisOrbitManager.INSTANCE.startSequence(source.m_81377_(), target, kind, speed);
        if (!started)
        {
            source.m_81352_(Component.m_237113_("Nemesis sequence could not start."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_(
                "Nemesis sequence " + kind.name()
                        + " targeting " + target.m_36316_().getName()
                        + " at " + speed + "x speed."
        ), false);
        return 1;
    }

    /**
     * No result from the manager is checked, so this always sends the confirmation and returns 1.
     */
    private int awakenNow(CommandSourceStack source, ServerPlayer target, float speed)
    {
        NemesisOrbitManager.INSTANCE.awakenNow(source.m_81377_(), target, speed);
        source.m_288197_(() -> Component.m_237113_("Nemesis awakening forced."), false);
        return 1;
    }

    /**
     * Sends no message in either case. The caller learns whether the request was accepted only
     * from the 1 or 0 result.
     */
    private int request(CommandSourceStack source, ServerPlayer target, String type)
    {
        NemesisSequenceKind kind = NemesisSequenceKind.parse(type);
        boolean accepted = NemesisOrbitManager.INSTANCE.requestSequence(source.m_81377_(), target, kind);
        return accepted ? 1 : 0;
    }

    /**
     * Silent like request: the boolean from releaseTarget becomes the 1 or 0 result with no reply
     * text.
     */
    private int release(CommandSourceStack source, ServerPlayer target)
    {
        return NemesisOrbitManager.INSTANCE.releaseTarget(source.m_81377_(), target) ? 1 : 0;
    }

    /**
     * A false return from forceDetect is reported with the not-searching message and returns 0. A
     * true return sends the confirmation built from the target's name.
     */
    private int detect(CommandSourceStack source, ServerPlayer target)
    {
        boolean detected = NemesisOrbitManager.INSTANCE.forceDetect(source.m_81377_(), target);
        if (!detected)
        {
            source.m_81352_(Component.m_237113_("Nemesis is not currently searching that target."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Nemesis detection forced for " + target.m_36316_().getName()), false);
        return 1;
    }

    /**
     * The success text is fixed: it is sent whenever forceFullInterdiction returns true, with no
     * further check here.
     */
    private int forceFullInterdiction(CommandSourceStack source, ServerPlayer target)
    {
        boolean started = NemesisOrbitManager.INSTANCE.forceFullInterdiction(source.m_81377_(), target);
        if (!started)
        {
            source.m_81352_(Component.m_237113_("Nemesis full interdiction test could not start for that target."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_(
                "Nemesis full interdiction forced for " + target.m_36316_().getName()
                        + ". Java lock/lighting is active and the KubeJS payload bridge was requested."
        ), false);
        return 1;
    }

    /**
     * A positive result from testArtilleryBridge is passed through as the command result, so a
     * value above 1 reaches the caller unchanged. Zero or a negative value yields the failure
     * message and a result of 0.
     */
    private int testArtillery(CommandSourceStack source, ServerPlayer target)
    {
        int result = NemesisOrbitManager.INSTANCE.testArtilleryBridge(source.m_81377_(), target);
        if (result <= 0)
        {
            source.m_81352_(Component.m_237113_("Nemesis artillery test failed. Diagnostic details were written to server.log."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_(
                "Nemesis artillery test launched for " + target.m_36316_().getName()
                        + ". A projectile should descend from at least 320 blocks above the target."
        ), false);
        return result;
    }

    /**
     * Success depends only on escalateDetected returning true; the confirmation text is then sent
     * unchanged.
     */
    private int escalate(CommandSourceStack source, ServerPlayer target)
    {
        boolean accepted = NemesisOrbitManager.INSTANCE.escalateDetected(source.m_81377_(), target);
        if (!accepted)
        {
            source.m_81352_(Component.m_237113_("Nemesis does not currently hold a confirmed lock on that target."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_(
                "Nemesis interdiction armed for " + target.m_36316_().getName()
                        + "; ACQUIRED and LOCK will complete before authorization."
        ), false);
        return 1;
    }

    /**
     * Forwards durationTicks unchanged, including the -1 default from the shorter command path.
     * Unlike sequence, a refused start returns 0 without sending any message.
     */
    private int manualPhase(CommandSourceStack source, ServerPlayer target, String phaseName, int durationTicks)
    {
        NemesisOrbitPhase phase = NemesisOrbitPhase.parse(phaseName);
        boolean started = NemesisOrbitManager.INSTANCE.startManualPhase(source.m_81377_(), target, phase, durationTicks);
        if (!started)
        {
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_(
                "Nemesis direct phase " + phase.name() + " targeting " + target.m_36316_().getName()
                        + ". This skips the global approach sequence."
        ), false);
        return 1;
    }

    /**
     * Unconditionally confirms and returns 1; clearSmooth returns nothing that is checked.
     */
    private int clearSmooth(CommandSourceStack source)
    {
        NemesisOrbitManager.INSTANCE.clearSmooth(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Nemesis egress/return started."), false);
        return 1;
    }

    /**
     * Same pattern as clearSmooth: always confirms and returns 1.
     */
    private int hardClear(CommandSourceStack source)
    {
        NemesisOrbitManager.INSTANCE.hardClear(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Nemesis hard-reset to its dormant/home state."), false);
        return 1;
    }

    /**
     * Always returns 1 after calling resetAwakening.
     */
    private int resetAwaken(CommandSourceStack source)
    {
        NemesisOrbitManager.INSTANCE.resetAwakening(source.m_81377_());
        source.m_288197_(() -> Component.m_237113_("Nemesis awakening and uptime reset."), false);
        return 1;
    }

    /**
     * The tick count is echoed back exactly as parsed, for example "Nemesis uptime set to 1200
     * ticks."
     */
    private int setUptime(CommandSourceStack source, long ticks)
    {
        NemesisOrbitManager.INSTANCE.setUptimeTicks(source.m_81377_(), ticks);
        source.m_288197_(() -> Component.m_237113_("Nemesis uptime set to " + ticks + " ticks."), false);
        return 1;
    }

    /**
     * Returns 1 when isAwakened is true and 0 otherwise, sending nothing, so the command result is
     * the only way to read the state.
     */
    private int gate(CommandSourceStack source)
    {
        return NemesisOrbitManager.INSTANCE.isAwakened(source.m_81377_()) ? 1 : 0;
    }

    /**
     * Both the target's name and the NemesisSectorHeatManager debug string are evaluated inside
     * the supplier, when the message is actually produced.
     */
    private int campaignDebug(CommandSourceStack source, ServerPlayer target)
    {
        source.m_288197_(() -> Component.m_237113_(
                "Nemesis campaign " + target.m_36316_().getName()
                        + ": " + NemesisSectorHeatManager.INSTANCE.debug(target)
        ), false);
        return 1;
    }

    private int bridgeDebug(CommandSourceStack source, ServerPlayer target)
    {
        source.m_288197_(() -> NemesisOrbitManager.INSTANCE.bridgeDebug(target), false);
        return 1;
    }

    /**
     * The serial is read once, before the supplier is created, so the message and the returned
     * result always show the same number. That number becomes the command result even when it is
     * 0.
     */
    private int contactSerial(CommandSourceStack source, ServerPlayer target)
    {
        int serial = NemesisOrbitManager.INSTANCE.contactSerialFor(target);
        source.m_288197_(() -> Component.m_237113_("Nemesis detection serial for " + target.m_36316_().getName() + ": " + serial), false);
        return serial;
    }

    /**
     * Sends no reply and always returns 1. Whether the type word was valid is left to
     * NemesisVisualEventType.parse.
     */
    private int visualEvent(CommandSourceStack source, String typeName, float intensity)
    {
        NemesisVisualEventType type = NemesisVisualEventType.parse(typeName);
        NemesisOrbitManager.INSTANCE.sendVisualEvent(source.m_81377_(), type, intensity);
        return 1;
    }

    /**
     * Copies the target's three coordinate getters into a new Vec3 when the handler runs, then
     * uses the four-argument sendVisualEvent.
     */
    private int visualEventAt(CommandSourceStack source, ServerPlayer target, String typeName, float intensity)
    {
        NemesisVisualEventType type = NemesisVisualEventType.parse(typeName);
        NemesisOrbitManager.INSTANCE.sendVisualEvent(
                source.m_81377_(),
                type,
                intensity,
                new Vec3(target.m_20185_(), target.m_20186_(), target.m_20189_())
        );
        return 1;
    }

    /**
     * Same as visualEventAt, except that the position comes directly from the typed x, y and z
     * values.
     */
    private int visualEventPos(CommandSourceStack source, String typeName, float intensity, double x, double y, double z)
    {
        NemesisVisualEventType type = NemesisVisualEventType.parse(typeName);
        NemesisOrbitManager.INSTANCE.sendVisualEvent(
                source.m_81377_(),
                type,
                intensity,
                new Vec3(x, y, z)
        );
        return 1;
    }

    private int visualDebug(CommandSourceStack source)
    {
        source.m_288197_(() -> NemesisOrbitManager.INSTANCE.visualDebug(), false);
        return 1;
    }

    /**
     * For "auto" the override passed to setDoctrineOverride is null and the reply says AUTO. The
     * extra sentence is appended only when the parsed doctrine is PLANETARY_ANNIHILATION; for auto
     * the null comparison is false, so the reply simply ends with ".".
     */
    private int doctrine(CommandSourceStack source, ServerPlayer target, String doctrineName)
    {
        boolean automatic = "auto".equalsIgnoreCase(doctrineName);
        NemesisDoctrine doctrine = automatic ? null : NemesisDoctrine.parse(doctrineName);
        NemesisSectorHeatManager.INSTANCE.setDoctrineOverride(target, doctrine);

        source.m_288197_(() -> Component.m_237113_(
                "Nemesis doctrine for " + target.m_36316_().getName()
                        + " set to " + (automatic ? "AUTO" : doctrine.name())
                        + (doctrine == NemesisDoctrine.PLANETARY_ANNIHILATION
                        ? ". This changes doctrine state only; use /ffbox_nemesis_planetary start to fire the world event."
                        : ".")
        ), false);
        return 1;
    }

    /**
     * The amounts are forwarded exactly as parsed. The reply concatenates them after a plus sign,
     * so anger 12.5 and certainty 3 read "anger +12.5, certainty +3.0".
     */
    private int provoke(CommandSourceStack source, ServerPlayer target, float anger, float certainty, String reason)
    {
        NemesisSectorHeatManager.INSTANCE.addProvocation(target, anger, certainty, reason);
        source.m_288197_(() -> Component.m_237113_(
                "Nemesis provocation recorded for " + target.m_36316_().getName()
                        + ": anger +" + anger + ", certainty +" + certainty + ", reason=" + reason
        ), false);
        return 1;
    }

    /**
     * Both this reply and the one in planetaryStop pass true as the second argument of m_288197_,
     * while every other reply in this class passes false. Because severity cannot exceed 3, only
     * severity 3 selects the terrain-scarring wording; 1 and 2 get the budget-capped wording.
     */
    private int planetaryStart(CommandSourceStack source, ServerPlayer target, int durationSeconds, int severity)
    {
        boolean started = NemesisPlanetaryAnnihilationManager.INSTANCE.start(source.m_81377_(), target, durationSeconds, severity);
        if (!started)
        {
            source.m_81352_(Component.m_237113_("Planetary Annihilation could not start."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_(
                "Planetary Annihilation started around " + target.m_36316_().getName()
                        + " for " + durationSeconds + " seconds at severity " + severity
                        + (severity >= 3
                        ? ". Admin severity 3 permits severe terrain scarring."
                        : ". Terrain mutation is budget-capped.")
        ), true);
        return 1;
    }

    /**
     * stop passes the fixed reason "operator". A false return is reported as there being no active
     * event.
     */
    private int planetaryStop(CommandSourceStack source)
    {
        boolean stopped = NemesisPlanetaryAnnihilationManager.INSTANCE.stop(source.m_81377_(), "operator");
        if (!stopped)
        {
            source.m_81352_(Component.m_237113_("No Planetary Annihilation event is active."));
            return 0;
        }

        source.m_288197_(() -> Component.m_237113_("Planetary Annihilation stopped."), true);
        return 1;
    }

    /**
     * The manager's debug output for that value becomes the whole reply.
     */
    private int planetaryDebug(CommandSourceStack source)
    {
        source.m_288197_(() -> NemesisPlanetaryAnnihilationManager.INSTANCE.debug(source.m_81377_()), false);
        return 1;
    }

    /**
     * player is null whenever m_81373_() is not a ServerPlayer, including when it returns null,
     * since instanceof is false for null. The manager's debug is then called with that null.
     */
    private int debug(CommandSourceStack source)
    {
        ServerPlayer player = source.m_81373_() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
        source.m_288197_(() -> NemesisOrbitManager.INSTANCE.debug(player, source.m_81377_()), false);
        return 1;
    }

    /**
     * Maps the numeric mode to a phase: 1 and 2 both give PING, 3 gives SWEEP, 4 gives LOCK, and 0
     * falls to the default RETURN. It sends no message and does not take the source. With mode 3
     * and ticks 200 for two players, SWEEP is tried for the first player and the second is tried
     * only if the first fails.
     */
    private int legacy(Collection<ServerPlayer> players, int mode, int ticks)
    {
        NemesisOrbitPhase phase;
        switch (mode)
        {
            case 1, 2 -> phase = NemesisOrbitPhase.PING;
            case 3 -> phase = NemesisOrbitPhase.SWEEP;
            case 4 -> phase = NemesisOrbitPhase.LOCK;
            default -> phase = NemesisOrbitPhase.RETURN;
        }

        for (ServerPlayer player : players)
        {
            // Players whose m_20194_() is null are skipped; that value is checked before it is
            // handed to startManualPhase.
            if (player.m_20194_() != null && NemesisOrbitManager.INSTANCE.startManualPhase(player.m_20194_(), player, phase, ticks))
            {
                // Returns on the first successful start, so any later players in the collection
                // are not started.
                return 1;
            }
        }

        // Reached when the collection is empty or every start was refused or skipped.
        return 0;
    }
}
