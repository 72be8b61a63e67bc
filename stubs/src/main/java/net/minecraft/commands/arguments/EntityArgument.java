// Stand-in for Minecraft's EntityArgument (not the real class): a player name or an @p/@a/@e/@s/@r selector with [type=,tag=,limit=,distance=..] filters.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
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
            Iterable<? extends Entity> pool = kind == 'e' ? source.m_81372_().m_8583_() : source.m_81372_().m_6907_();
            for (Entity e : pool) {
                if (!e.m_6084_()) continue;
                if (type != null && type.equals(idOf(e)) == typeNegated) continue;
                if (!e.m_19880_().containsAll(tags)) continue;
                if (maxDistance >= 0 && e.m_20182_().m_82557_(origin) > maxDistance * maxDistance) continue;
                found.add(e);
            }
            if (kind == 'p' || kind == 'e') found.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82557_(origin)));
            if (kind == 'r') Collections.shuffle(found);
            int max = kind == 'p' || kind == 'r' ? 1 : limit;
            return max < found.size() ? new ArrayList<>(found.subList(0, max)) : found;
        }

        private static ResourceLocation idOf(Entity e) {
            return e instanceof ServerPlayer ? new ResourceLocation("player") : BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
        }
    }

    public static EntityArgument entities() { return new EntityArgument(); }

    /** The selected entities; none is an error, as in the game. */
    public static List<Entity> getEntities(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<Entity> found = context.getArgument(name, Selector.class).find(context.getSource());
        if (found.isEmpty()) throw new CommandSyntaxException("No entity was found");
        return found;
    }

    /** The one selected player. */
    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        for (Entity e : getEntities(context, name)) if (e instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("No player was found");
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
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
                    case "tag" -> tags.add(reader.readUnquotedString());
                    case "limit" -> limit = reader.readInt();
                    case "distance" -> {
                        if (reader.canRead(2) && reader.peek() == '.' && reader.getString().charAt(reader.getCursor() + 1) == '.') reader.setCursor(reader.getCursor() + 2);
                        distance = reader.readDouble();
                    }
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
