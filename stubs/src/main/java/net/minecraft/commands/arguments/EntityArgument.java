// Stand-in for Minecraft's EntityArgument (not the real class): a player name or an @p/@a/@e/@s/@r selector with [type=,tag=,limit=,distance=..] filters.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    /** A parsed selector; resolved against a command source when the command runs. */
    public record Selector(String name, char kind, ResourceLocation type, boolean typeNegated, List<String> tags,
            int limit, double maxDistance) {
        public List<Entity> find(CommandSourceStack source) {
            List<Entity> found = new ArrayList<>();
            if (name != null) {
                ServerPlayer p = source.m_81377_().m_6846_().m_11255_(name);
                if (p != null) found.add(p);
                return found;
            }
            if (kind == 's') {
                if (source.m_81373_() != null) found.add(source.m_81373_());
                return found;
            }
            Vec3 origin = source.m_81371_();
            // Only the source's level is searched. In the game, @a and @e without position options
            // search every loaded level.
            Iterable<? extends Entity> pool = kind == 'e' ? source.m_81372_().m_8583_() : source.m_81372_().m_6907_();
            for (Entity e : pool) {
                // Dead entities are dropped for every kind here, whereas the game drops them only
                // for @e.
                if (!e.m_6084_()) continue;
                if (type != null && type.equals(idOf(e)) == typeNegated) continue;
                if (!e.m_19880_().containsAll(tags)) continue;
                if (maxDistance >= 0 && e.m_20182_().m_82557_(origin) > maxDistance * maxDistance) continue;
                found.add(e);
            }
            // @e is sorted nearest first here. The game leaves @e and @a unsorted unless sort= is
            // given.
            if (kind == 'p' || kind == 'e') found.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(origin)));
            if (kind == 'r') Collections.shuffle(found);
            // limit= is ignored for @p and @r, which always give at most one here; the game
            // honours it.
            int max = kind == 'p' || kind == 'r' ? 1 : limit;
            return max < found.size() ? new ArrayList<>(found.subList(0, max)) : found;
        }

        private static ResourceLocation idOf(Entity e) {
            return e instanceof ServerPlayer ? new ResourceLocation("player") : BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
        }
    }

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument entities() { return new EntityArgument(false, false); }

    /** player: one player */
    public static EntityArgument m_91466_() { return new EntityArgument(true, true); }

    /** players: any number of players */
    public static EntityArgument m_91470_() { return new EntityArgument(false, true); }

    /** The selected entities; none is an error, as in the game. */
    public static List<Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return found;
    }

    /** getPlayer: the one selected player. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return m_91477_(context, name).iterator().next();
    }

    /** getPlayers: the selected players; none is an error. */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : context.getArgument(name, Selector.class).find(context.getSource())) if (e instanceof ServerPlayer p) players.add(p);
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }

    /** Parses the selector, refusing ones that may pick several entities or non-players where this argument does not allow them. */
    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Selector selector = read(reader);
        if (single && selector.limit() > 1 && "ae".indexOf(selector.kind()) >= 0) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one", reader.getString(), start);
        }
        boolean onlyPlayers = selector.kind() != 'e' || (!selector.typeNegated() && new ResourceLocation("player").equals(selector.type()));
        if (playersOnly && !onlyPlayers) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities", reader.getString(), start);
        }
        return selector;
    }

    private static Selector read(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != '@') {
            String name = reader.readUnquotedString();
            if (name.isEmpty()) throw new CommandSyntaxException("Expected a player name or a selector", reader.getString(), reader.getCursor());
            return new Selector(name, 'n', null, false, List.of(), Integer.MAX_VALUE, -1);
        }
        reader.skip();
        char kind = reader.canRead() ? reader.read() : ' ';
        if ("pares".indexOf(kind) < 0) throw new CommandSyntaxException("Unknown selector type '@" + kind + "'", reader.getString(), reader.getCursor());
        ResourceLocation type = null;
        boolean negated = false;
        List<String> tags = new ArrayList<>();
        int limit = Integer.MAX_VALUE;
        double distance = -1;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            while (reader.canRead() && reader.peek() != ']') {
                String key = reader.readUnquotedString();
                if (!reader.canRead() || reader.read() != '=') throw new CommandSyntaxException("Expected value for option '" + key + "'", reader.getString(), reader.getCursor());
                switch (key) {
                    case "type" -> {
                        negated = reader.canRead() && reader.peek() == '!';
                        if (negated) reader.skip();
                        type = ResourceLocationArgument.read(reader);
                    }
                    // tag=!name is not read as a negation here, unlike the game.
                    case "tag" -> tags.add(reader.readUnquotedString());
                    case "limit" -> limit = reader.readInt();
                    // distance= is always a maximum here: 5 and ..5 both mean within 5 blocks, and
                    // 2..5 fails to parse. The game reads 5 as exactly 5 and accepts ranges.
                    case "distance" -> {
                        if (reader.canRead(2) && reader.peek() == '.' && reader.getString().charAt(reader.getCursor() + 1) == '.') reader.setCursor(reader.getCursor() + 2);
                        distance = reader.readDouble();
                    }
                    // The game's other options, such as sort, name or x, give this error here.
                    default -> throw new CommandSyntaxException("Unknown option '" + key + "'", reader.getString(), reader.getCursor());
                }
                if (reader.canRead() && reader.peek() == ',') reader.skip();
            }
            if (!reader.canRead()) throw new CommandSyntaxException("Expected end of options", reader.getString(), reader.getCursor());
            reader.skip();
        }
        return new Selector(null, kind, type, negated, tags, limit, distance);
    }

}
