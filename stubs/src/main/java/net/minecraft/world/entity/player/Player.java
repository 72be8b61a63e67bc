// Stand-in for Minecraft's Player (not the real class): a player, with an inventory, abilities, item cooldowns,
// experience and the menu they have open.
package net.minecraft.world.entity.player;

import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private int experienceLevel;
    private int totalExperience;
    private float experienceProgress;
    /** inventoryMenu: the menu open when no other is */
    public final InventoryMenu f_36095_;
    /** containerMenu: the menu open now */
    public AbstractContainerMenu f_36096_;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        m_20084_(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory, !level.f_46443_, this);
        this.f_36096_ = f_36095_;
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** getAbilities */
    public Abilities m_150110_() { return abilities; }

    /** onUpdateAbilities: tells the client; the host's client keeps no abilities of its own */
    public void m_6885_() {
    }

    /** getCooldowns */
    public ItemCooldowns m_36335_() { return cooldowns; }

    /** isCreative */
    public abstract boolean m_7500_();

    /** isSpectator */
    @Override
    public abstract boolean m_5833_();

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : ItemStack.f_41583_;
    }

    /** getMainHandItem */
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) { return slot == EquipmentSlot.MAINHAND ? m_21205_() : ItemStack.f_41583_; }

    @Override
    protected float eyeHeight() { return 1.62F; }

    @Override
    public Component m_7755_() { return Component.m_237113_(profile.getName()); }

    /** displayClientMessage: a chat line, or the action bar */
    public void m_5661_(Component message, boolean actionBar) {
    }

    /** tick: the living tick, then the item cooldowns run down */
    @Override
    public void m_8119_() {
        super.m_8119_();
        cooldowns.m_41518_();
    }

    /** Creative players are invulnerable to all but kills and the void. */
    @Override
    public boolean m_6673_(DamageSource source) {
        return super.m_6673_(source) || abilities.f_35934_ && !source.bypassesInvulnerability();
    }

    /**
     * interactOn: the player right-clicks an entity. Forge's EntityInteractSpecific and EntityInteract come first (a
     * cancelled one ends it with its result), then the entity's own interact, then the held item's use on a living one.
     */
    public InteractionResult m_36157_(Entity target, InteractionHand hand) {
        PlayerInteractEvent.EntityInteractSpecific specific = new PlayerInteractEvent.EntityInteractSpecific(this, hand, target);
        MinecraftForge.EVENT_BUS.post(specific);
        if (specific.isCanceled()) return specific.getCancellationResult();
        PlayerInteractEvent.EntityInteract event = new PlayerInteractEvent.EntityInteract(this, hand, target);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        InteractionResult result = target.m_6096_(this, hand);
        if (result.m_19077_()) return result;
        ItemStack stack = m_21120_(hand);
        if (!stack.m_41619_() && target instanceof LivingEntity living) {
            result = stack.m_41720_().m_6880_(stack, this, living, hand);
            if (result.m_19077_()) return result;
        }
        return InteractionResult.PASS;
    }

    /** drop: throws the stack from the player's eyes; the dropped item entity, or null for an empty stack */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel level) level.m_7967_(item);
        return item;
    }

    /** giveExperiencePoints: adds experience, filling levels as the game does */
    public void m_6756_(int points) {
        experienceProgress += (float) points / xpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + points);
        while (experienceProgress < 0.0F) {
            float lost = experienceProgress * xpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1.0F + lost / xpNeededForNextLevel();
            } else {
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * xpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= xpNeededForNextLevel();
        }
    }

    private int xpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /** A player drops the whole inventory on death. */
    @Override
    protected void m_5907_(List<ItemEntity> drops) {
        for (int i = 0; i < inventory.f_35974_.size(); i++) {
            ItemStack stack = inventory.f_35974_.get(i);
            if (stack.m_41619_()) continue;
            drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack));
            inventory.f_35974_.set(i, ItemStack.f_41583_);
        }
    }

    /** A player's kill gives up to 100 of the experience they had. */
    @Override
    public int m_213860_() { return Math.min(experienceLevel * 7, 100); }

    /** A dead player's body stays in its level until the player respawns. */
    @Override
    protected void onDeath() {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128350_("XpP", experienceProgress);
        tag.m_128405_("XpLevel", experienceLevel);
        tag.m_128405_("XpTotal", totalExperience);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        inventory.f_35977_ = Math.floorMod(tag.m_128451_("SelectedItemSlot"), 9);
        experienceProgress = tag.m_128457_("XpP");
        experienceLevel = tag.m_128451_("XpLevel");
        totalExperience = tag.m_128451_("XpTotal");
    }
}
