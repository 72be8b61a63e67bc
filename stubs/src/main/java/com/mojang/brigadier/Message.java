// Stand-in for Brigadier's Message (not the real library): a piece of text shown to the user.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
