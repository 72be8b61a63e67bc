/*
 * Builds the entrance NPC. It looks up the humanoid entity type in the easy_npc namespace and
 * creates a mob from it. It then fills an NBT template with fixed settings, a name and one custom
 * dialog whose button runs the fftower raid command. After loading that NBT into the mob and
 * placing it near the platform, it returns the mob tagged with MARKER, without adding it to the
 * level.
 */
package net.dorvavan.ffbox.common.tower;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

final class TowerNpc {
    static final String MARKER = "FFTowerEntrance";

    private TowerNpc() {}

    /**
     * Throws when the entity type is missing or does not create a Mob; entrance.origin must
     * already be set.
     */
    static Mob create(ServerLevel level, TowerEntrance entrance, TowerContent content) throws Exception {
        EntityType<?> type = BuiltInRegistries.f_256780_
                .m_6612_(new ResourceLocation("easy_npc", "humanoid"))
                .orElseThrow(() -> new IllegalStateException("Easy NPC humanoid is unavailable"));
        if (!(type.m_20615_(level) instanceof Mob npc))
            throw new IllegalStateException("Easy NPC did not create a mob");
        // Fixed settings are parsed from SNBT; the name and dialog are added afterwards because
        // they are built from components and content.
        CompoundTag nbt = TagParser.m_129359_("""
                {EasyNPCVersion:3,VariantType:"STEVE",Invulnerable:1b,PersistenceRequired:1b,
                 Owner:[I;0,0,0,0],CustomNameVisible:0b,
                 SkinData:{Type:"DEFAULT",Name:"STEVE",Content:"",URL:"",DisableLayers:0b,UUID:[I;0,0,0,0]},
                 Status:{finalized:1b},
                 EntityAttribute:{IsInvulnerable:1b,IsAttackableByPlayers:0b,IsAttackableByMonsters:0b,IsPushable:0b,PushEntities:0b,CanBeLeashed:0b,CanUseNetherPortal:0b},
                 ObjectiveData:{HasObjectives:1b,ObjectiveDataSet:[{Prio:9,Type:"LOOK_AT_PLAYER"},{Prio:10,Type:"LOOK_AT_RESET"}]},
                 ActionData:{ActionPermissionLevel:0,ActionEventSet:{ON_INTERACTION:[{Type:"OPEN_DEFAULT_DIALOG"}]}},
                 TradingData:{TradingDataSet:{Type:"NONE"}}}
                """);
        // The name is stored as serialized component JSON text, the form the CustomName key takes
        // in entity NBT.
        nbt.m_128359_("CustomName", Component.Serializer.m_130703_(
                Component.m_237113_("Frontier Tower")));
        // A single dialog labelled default, carrying the text from content.npcDialogue.
        CompoundTag dialogue = new CompoundTag();
        dialogue.m_128359_("Label", "default");
        dialogue.m_128359_("Name", "Frontier Tower");
        CompoundTag text = new CompoundTag();
        text.m_128359_("Text", content.npcDialogue());
        ListTag texts = new ListTag();
        texts.add(text);
        dialogue.m_128365_("Texts", texts);
        CompoundTag button = new CompoundTag();
        button.m_128359_("Name", "Start Raid");
        button.m_128359_("Label", "start_raid");
        button.m_128359_("Type", "ACTION");
        // The button's actions are listed in order: the command first, then the dialog close.
        ListTag actions = new ListTag();
        CompoundTag command = new CompoundTag();
        command.m_128359_("Type", "COMMAND");
        // The @initiator-uuid and @npc-uuid tokens are passed on unchanged in the command string.
        command.m_128359_("Cmd","fftower raid @initiator-uuid @npc-uuid");
        command.m_128379_("ExecAsUser", true);
        command.m_128405_("PermLevel", 0);
        command.m_128379_("Debug", false);
        actions.add(command);
        CompoundTag close = new CompoundTag();
        close.m_128359_("Type", "CLOSE_DIALOG");
        actions.add(close);
        button.m_128365_("Actions", actions);
        ListTag buttons = new ListTag();
        buttons.add(button);
        dialogue.m_128365_("Buttons", buttons);
        CompoundTag dialogs = new CompoundTag();
        dialogs.m_128359_("Type", "CUSTOM");
        ListTag entries = new ListTag();
        entries.add(dialogue);
        dialogs.m_128365_("DialogDataSet", entries);
        nbt.m_128365_("DialogData", dialogs);
        npc.m_20258_(nbt);
        // Stands at origin plus 23.5, 6 and 14.5, centred on a block and inside the gathering box
        // of TowerEntrance, with angles -90 and 0.
        npc.m_7678_(entrance.origin.m_123341_() + 23.5,
                entrance.origin.m_123342_() + 6,
                entrance.origin.m_123343_() + 14.5, -90, 0);
        npc.m_20331_(true);
        npc.m_21530_();
        // The marker lives in the entity's persistent data, so it travels with the mob's saved
        // NBT.
        npc.getPersistentData().m_128379_(MARKER, true);
        return npc;
    }
}
