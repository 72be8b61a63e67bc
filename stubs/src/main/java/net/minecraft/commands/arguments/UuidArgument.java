// Stand-in for Minecraft's UuidArgument (not the real class): a UUID typed in a command (hex groups joined by dashes).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UuidArgument implements ArgumentType<UUID> {
    private static final Pattern UUID_TEXT = Pattern.compile("^([-A-Fa-f0-9]+)");

    /** uuid */
    public static UuidArgument m_113850_() { return new UuidArgument(); }

    /** getUuid */
    public static UUID m_113853_(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        Matcher m = UUID_TEXT.matcher(reader.getRemaining());
        if (m.find()) {
            try {
                UUID id = UUID.fromString(m.group(1));
                reader.setCursor(start + m.end());
                return id;
            } catch (IllegalArgumentException ignored) {
                // falls through to the error below
            }
        }
        throw new CommandSyntaxException("Invalid UUID", reader.getString(), start);
    }
}
