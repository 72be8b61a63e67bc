// Stand-in for Minecraft's ReceivingLevelScreen (not the real class): the blank screen shown while a level loads.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.m_237119_());
    }
}
