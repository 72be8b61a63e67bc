// Stand-in for Minecraft's Vec3Argument (not the real class): x y z typed in a command, each absolute or ~relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    /** Three coordinates, each with a flag saying whether it is relative. */
    public record Coordinates(double[] values, boolean[] relative) {
        public Vec3 at(Vec3 origin) {
            double[] o = {origin.f_82479_, origin.f_82480_, origin.f_82481_};
            double[] r = new double[3];
            for (int i = 0; i < 3; i++) r[i] = relative[i] ? o[i] + values[i] : values[i];
            return new Vec3(r[0], r[1], r[2]);
        }
    }

    public static Vec3Argument vec3() { return new Vec3Argument(); }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).at(context.getSource().m_81371_());
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        Vec3 v = getVec3(context, name);
        return BlockPos.m_274561_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                if (!reader.canRead() || reader.peek() != ' ') throw new CommandSyntaxException("Incomplete (expected 3 coordinates)", reader.getString(), reader.getCursor());
                reader.skip();
            }
            // Only ~ is read; the game's ^ local coordinates fail to parse here.
            if (reader.canRead() && reader.peek() == '~') {
                reader.skip();
                relative[i] = true;
                values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else {
                // Whole absolute numbers are kept as typed. The game's vec3() adds 0.5 to a whole
                // x or z, so 1 64 1 gives 1.5 64 1.5 there.
                values[i] = reader.readDouble();
            }
        }
        return new Coordinates(values, relative);
    }
}
