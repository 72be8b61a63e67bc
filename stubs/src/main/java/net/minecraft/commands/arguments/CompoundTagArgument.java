// Stand-in for Minecraft's CompoundTagArgument (not the real class): an NBT compound typed in a command.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

public class CompoundTagArgument implements ArgumentType<CompoundTag> {
    public static CompoundTagArgument compoundTag() { return new CompoundTagArgument(); }

    public static CompoundTag getCompoundTag(CommandContext<?> context, String name) {
        return context.getArgument(name, CompoundTag.class);
    }

    /** Reads up to the brace that closes the first one (quoted text skipped), then parses that. */
    @Override
    public CompoundTag parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int depth = 0;
        char quote = 0;
        while (reader.canRead()) {
            char c = reader.read();
            if (quote != 0) {
                if (c == '\\') reader.skip();
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                break;
            }
        }
        return TagParser.m_129359_(reader.getString().substring(start, reader.getCursor()));
    }
}
