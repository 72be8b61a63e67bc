// Stand-in for Brigadier's CommandSyntaxException (not the real library): a command error with optional input position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final int CONTEXT_AMOUNT = 10;

    private final transient Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(new LiteralMessage(message), null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        this(new LiteralMessage(message), input, cursor);
    }

    CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString());
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String raw = message.getString();
        if (input == null || cursor < 0) {
            return raw;
        }
        int end = Math.min(cursor, input.length());
        int start = Math.max(0, end - CONTEXT_AMOUNT);
        return raw + " at position " + cursor + ": " + (start > 0 ? "..." : "")
                + input.substring(start, end) + "<--[HERE]";
    }

    public Message getRawMessage() {
        return message;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
