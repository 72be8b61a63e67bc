// Stand-in for Minecraft's vanilla commands (not the real ones): /tp, /give, /setblock, /summon, /kill, /tag, /gamemode, /time and /execute in, as far as playing the mods needs them.
package net.minecraft.server.commands;

import static net.minecraft.commands.Commands.m_82127_;
import static net.minecraft.commands.Commands.m_82129_;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Registers a cut-down set of vanilla commands on the dispatcher; each handler works on the
 * source's level or the selected entities and answers through reply.
 */
public final class VanillaCommands {
    private VanillaCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The destination form may match several entities and uses the first of them; Minecraft's
        // /tp requires exactly one destination entity.
        d.register(m_82127_("tp").requires(s -> s.m_6761_(2))
                .then(m_82129_("location", Vec3Argument.vec3()).executes(c -> teleport(c, List.of(c.getSource().m_81375_()), Vec3Argument.getVec3(c, "location"))))
                .then(m_82129_("targets", EntityArgument.entities())
                        .then(m_82129_("location", Vec3Argument.vec3()).executes(c -> teleport(c, EntityArgument.getEntities(c, "targets"), Vec3Argument.getVec3(c, "location"))))
                        .then(m_82129_("destination", EntityArgument.entities()).executes(c -> teleport(c, EntityArgument.getEntities(c, "targets"),
                                EntityArgument.getEntities(c, "destination").get(0).m_20182_())))));
        // Targets may be any entities, and non-players are skipped, and the item is a bare id with
        // no item data; Minecraft's /give takes only players and accepts item data.
        d.register(m_82127_("give").requires(s -> s.m_6761_(2))
                .then(m_82129_("targets", EntityArgument.entities()).then(m_82129_("item", ResourceLocationArgument.id())
                        .executes(c -> give(c, 1))
                        .then(m_82129_("count", IntegerArgumentType.integer(1)).executes(c -> give(c, IntegerArgumentType.getInteger(c, "count")))))));
        // There is no destroy, keep or replace mode and no block-entity data; the greedy text goes
        // to parseState as id[prop=value,...].
        d.register(m_82127_("setblock").requires(s -> s.m_6761_(2))
                .then(m_82129_("pos", Vec3Argument.vec3()).then(m_82129_("block", StringArgumentType.greedyString()).executes(VanillaCommands::setblock))));
        d.register(m_82127_("summon").requires(s -> s.m_6761_(2))
                .then(m_82129_("entity", ResourceLocationArgument.id())
                        .executes(c -> summon(c, c.getSource().m_81371_(), new CompoundTag()))
                        .then(m_82129_("pos", Vec3Argument.vec3())
                                .executes(c -> summon(c, Vec3Argument.getVec3(c, "pos"), new CompoundTag()))
                                .then(m_82129_("nbt", CompoundTagArgument.compoundTag())
                                        .executes(c -> summon(c, Vec3Argument.getVec3(c, "pos"), CompoundTagArgument.getCompoundTag(c, "nbt")))))));
        d.register(m_82127_("kill").requires(s -> s.m_6761_(2))
                .executes(c -> kill(c, List.of(c.getSource().m_81375_())))
                .then(m_82129_("targets", EntityArgument.entities()).executes(c -> kill(c, EntityArgument.getEntities(c, "targets")))));
        d.register(m_82127_("tag").requires(s -> s.m_6761_(2))
                .then(m_82129_("targets", EntityArgument.entities())
                        .then(m_82127_("add").then(m_82129_("name", StringArgumentType.word()).executes(c -> tag(c, true))))
                        .then(m_82127_("remove").then(m_82129_("name", StringArgumentType.word()).executes(c -> tag(c, false))))
                        .then(m_82127_("list").executes(VanillaCommands::listTags))));
        // The mode is any word matched against a GameType constant name, ignoring case; Minecraft
        // offers only fixed literals.
        d.register(m_82127_("gamemode").requires(s -> s.m_6761_(2))
                .then(m_82129_("mode", StringArgumentType.word())
                        .executes(c -> gamemode(c, c.getSource().m_81375_()))
                        .then(m_82129_("target", EntityArgument.entities()).executes(c -> gamemode(c, EntityArgument.m_91474_(c, "target"))))));
        // Only plain non-negative tick counts are taken, and only gametime can be queried;
        // Minecraft also accepts day, noon, night, midnight and time units, and can query daytime
        // and day.
        d.register(m_82127_("time").requires(s -> s.m_6761_(2))
                .then(m_82127_("set").then(m_82129_("time", IntegerArgumentType.integer(0)).executes(c -> setTime(c, IntegerArgumentType.getInteger(c, "time"), false))))
                .then(m_82127_("add").then(m_82129_("time", IntegerArgumentType.integer(0)).executes(c -> setTime(c, IntegerArgumentType.getInteger(c, "time"), true))))
                .then(m_82127_("query").then(m_82127_("gametime").executes(c -> reply(c, "The time is " + c.getSource().m_81372_().m_46467_())))));
        // Only the "in … run" form exists here; Minecraft's execute has many more subcommands.
        d.register(m_82127_("execute").requires(s -> s.m_6761_(2))
                .then(m_82127_("in").then(m_82129_("dimension", ResourceLocationArgument.id()).then(m_82127_("run")
                        .then(m_82129_("command", StringArgumentType.greedyString()).executes(c -> executeIn(c, d)))))));
    }

    /** Runs the rest of the line as the same source in the named dimension's level. */
    private static int executeIn(CommandContext<CommandSourceStack> c, CommandDispatcher<CommandSourceStack> d) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "dimension");
        ServerLevel level = c.getSource().m_81377_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        if (level == null) throw new CommandSyntaxException("Unknown dimension '" + id + "'");
        return d.execute(StringArgumentType.getString(c, "command"), c.getSource().withLevel(level));
    }

    private static int reply(CommandContext<CommandSourceStack> c, String text) {
        c.getSource().m_288197_(() -> Component.m_237113_(text), true);
        return 1;
    }

    private static String name(List<Entity> entities) {
        return entities.size() == 1 ? entities.get(0).m_7755_().getString() : entities.size() + " entities";
    }

    private static int teleport(CommandContext<CommandSourceStack> c, List<Entity> targets, Vec3 to) {
        ServerLevel level = c.getSource().m_81372_();
        for (Entity e : targets) {
            // A player in another level than the command's (as after /execute in) is moved to that level.
            if (e instanceof ServerPlayer p && p.m_284548_() != level) p.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, p.m_146908_(), p.m_146909_());
            else e.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        }
        return reply(c, String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f", name(targets), to.f_82479_, to.f_82480_, to.f_82481_));
    }

    private static int give(CommandContext<CommandSourceStack> c, int count) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "item");
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null) throw new CommandSyntaxException("Unknown item '" + id + "'");
        List<Entity> targets = EntityArgument.getEntities(c, "targets");
        for (Entity e : targets) {
            if (e instanceof ServerPlayer p) p.m_150109_().m_36054_(new ItemStack(item, count));
        }
        return reply(c, "Gave " + count + " [" + new ItemStack(item).m_41611_().getString() + "] to " + name(targets));
    }

    private static int setblock(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        BlockPos pos = Vec3Argument.getBlockPos(c, "pos");
        String text = StringArgumentType.getString(c, "block");
        BlockState state = parseState(text);
        ServerLevel level = c.getSource().m_81372_();
        if (!level.m_7731_(pos, state, 2)) throw new CommandSyntaxException("Could not set the block");
        return reply(c, "Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_());
    }

    /** Reads id[prop=value,...]. */
    private static BlockState parseState(String text) throws CommandSyntaxException {
        int bracket = text.indexOf('[');
        ResourceLocation id = ResourceLocation.m_135820_(bracket < 0 ? text : text.substring(0, bracket));
        Block block = id == null ? null : BuiltInRegistries.f_256975_.m_7745_(id);
        if (block == null) throw new CommandSyntaxException("Unknown block type '" + text + "'");
        BlockState state = block.m_49966_();
        if (bracket >= 0 && text.endsWith("]")) {
            for (String pair : text.substring(bracket + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                BlockState next = kv.length == 2 ? state.withText(kv[0], kv[1]) : null;
                if (next == null) throw new CommandSyntaxException("Block " + id + " does not accept '" + pair + "'");
                state = next;
            }
        }
        return state;
    }

    private static int summon(CommandContext<CommandSourceStack> c, Vec3 pos, CompoundTag nbt) throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "entity");
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        Entity e = type == null ? null : type.m_20615_(c.getSource().m_81372_());
        if (e == null) throw new CommandSyntaxException("Unable to summon entity " + id);
        // Unlike Minecraft, a summon without NBT does not run a mob's initial spawn setup.
        e.m_20258_(nbt);
        e.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        c.getSource().m_81372_().m_7967_(e);
        return reply(c, "Summoned new " + e.m_7755_().getString() + " (#" + e.m_19879_() + ")");
    }

    private static int kill(CommandContext<CommandSourceStack> c, List<Entity> targets) {
        for (Entity e : targets) e.m_6074_();
        return reply(c, "Killed " + name(targets));
    }

    private static int tag(CommandContext<CommandSourceStack> c, boolean add) throws CommandSyntaxException {
        List<Entity> targets = EntityArgument.getEntities(c, "targets");
        String tag = StringArgumentType.getString(c, "name");
        int changed = 0;
        for (Entity e : targets) if (add ? e.m_20049_(tag) : e.m_20137_(tag)) changed++;
        if (changed == 0) throw new CommandSyntaxException("Nothing changed");
        return reply(c, (add ? "Added tag '" + tag + "' to " : "Removed tag '" + tag + "' from ") + name(targets));
    }

    private static int listTags(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        List<Entity> targets = EntityArgument.getEntities(c, "targets");
        for (Entity e : targets) reply(c, e.m_7755_().getString() + " has " + e.m_19880_().size() + " tags: " + String.join(", ", e.m_19880_()));
        return targets.size();
    }

    private static int gamemode(CommandContext<CommandSourceStack> c, ServerPlayer target) throws CommandSyntaxException {
        String mode = StringArgumentType.getString(c, "mode");
        GameType type;
        try {
            type = GameType.valueOf(mode.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Unknown game mode '" + mode + "'");
        }
        target.m_143403_(type);
        return reply(c, target == c.getSource().m_81373_() ? "Set own game mode to " + type.m_46405_()
                : "Set " + target.m_7755_().getString() + "'s game mode to " + type.m_46405_());
    }

    private static int setTime(CommandContext<CommandSourceStack> c, int value, boolean add) {
        long time = 0;
        for (ServerLevel level : c.getSource().m_81377_().m_129785_()) {
            time = add ? level.m_46468_() + value : value;
            level.m_8615_(time);
        }
        return reply(c, "Set the time to " + time);
    }
}
