// Stand-in for Minecraft's ClickEvent (not the real class): what clicking a piece of chat text does.
package net.minecraft.network.chat;

import java.util.Locale;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    Action action() { return action; }

    String value() { return value; }

    public enum Action {
        RUN_COMMAND;

        /** The action's name in chat JSON. */
        String id() { return name().toLowerCase(Locale.ROOT); }
    }
}
