// Stand-in for Minecraft's StructureTemplateManager (not the real class): finds structure templates by id; the stand-in has none (the mods' templates are scenes, not shipped), so every lookup is empty.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class StructureTemplateManager {
    /** get: the template under the id, if one exists */
    public Optional<StructureTemplate> m_230407_(ResourceLocation id) { return Optional.empty(); }
}
