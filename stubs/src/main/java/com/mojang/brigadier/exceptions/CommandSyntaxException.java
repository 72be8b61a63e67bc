// Stand-in for Brigadier's CommandSyntaxException (not the real library): a command error with optional input position.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final int CONTEXT_AMOUNT = 10;

    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /**
     * Takes a plain message string, where Brigadier's exception takes a CommandExceptionType and a
     * Message; Brigadier's getInput, getRawMessage and getContext are absent here.
     */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String raw = super.getMessage();
        if (input == null || cursor < 0) {
            return raw;
        }
        int end = Math.min(cursor, input.length());
        int start = Math.max(0, end - CONTEXT_AMOUNT);
        return raw + " at position " + cursor + ": " + (start > 0 ? "..." : "")
                + input.substring(start, end) + "<--[HERE]";
    }

    public int getCursor() {
        return cursor;
    }
}
