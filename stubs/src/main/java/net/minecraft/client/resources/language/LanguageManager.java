// Stand-in for Minecraft's LanguageManager (not the real class): the client's language, which is always en_us here.
package net.minecraft.client.resources.language;

public class LanguageManager {
    /** getSelected: the language code */
    public String m_264236_() { return "en_us"; }
}
