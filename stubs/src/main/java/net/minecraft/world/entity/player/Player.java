// Stand-in for Minecraft's Player (not the real class): a player, with an inventory and abilities.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** PLAYER type */
    public static final EntityType<Player> TYPE = new EntityType<>((t, l) -> null, 20.0F);

    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();

    protected Player(Level level, GameProfile profile) {
        super(TYPE, level);
        this.profile = profile;
        m_20084_(profile.getId());
    }

    /** getGameProfile */
    public GameProfile m_36316_() { return profile; }

    /** getInventory */
    public Inventory m_150109_() { return inventory; }

    /** getAbilities */
    public Abilities m_150110_() { return abilities; }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.m_36056_() : ItemStack.f_41583_;
    }

    /** getMainHandItem */
    public ItemStack m_21205_() { return m_21120_(InteractionHand.MAIN_HAND); }

    @Override
    public Component m_7755_() { return Component.m_237113_(profile.getName()); }

    /** displayClientMessage: a chat line, or the action bar */
    public void m_5661_(Component message, boolean actionBar) {
    }
}
