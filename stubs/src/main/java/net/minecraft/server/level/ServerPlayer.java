// Stand-in for Minecraft's ServerPlayer (not the real class): a player on the server, with game mode, stats,
// advancements and menus; what they are told and hear is printed.
package net.minecraft.server.level;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stats;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    /** server */
    public final MinecraftServer f_8924_;
    /** connection */
    public ServerGamePacketListenerImpl f_8906_;
    private GameType gameMode = GameType.SURVIVAL;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    /** serverLevel */
    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    /** sendSystemMessage: printed as the player's chat */
    public void m_213846_(Component message) {
        System.out.println("[" + m_36316_().getName() + "] " + message.getString());
    }

    @Override
    public void m_5661_(Component message, boolean actionBar) {
        if (actionBar) {
            System.out.println("[" + m_36316_().getName() + " action bar] " + message.getString());
        } else {
            m_213846_(message);
        }
    }

    /** addEffect: a new effect shows its icon to the player, so it is printed */
    @Override
    public boolean m_7292_(MobEffectInstance effect) {
        if (!m_21023_(effect.m_19544_())) {
            System.out.println("[" + m_36316_().getName() + " effect] " + BuiltInRegistries.f_256974_.m_7981_(effect.m_19544_()) + " for " + effect.m_19557_() + " ticks");
        }
        return super.m_7292_(effect);
    }

    /** playNotifySound: a sound only this player hears */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        System.out.println("[sound] " + sound.m_11660_() + " to " + m_36316_().getName());
    }

    /** The player's own tick, with Forge's PlayerTickEvent around it; a menu that is no longer valid is closed. */
    public void doTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        m_8119_();
        if (f_36096_ != f_36095_ && !f_36096_.m_6875_(this)) m_6915_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    /** setGameMode */
    public boolean m_143403_(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        m_150110_().f_35937_ = mode == GameType.CREATIVE;
        m_150110_().f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        m_150110_().f_35934_ = m_150110_().f_35936_;
        if (!m_150110_().f_35936_) m_150110_().f_35935_ = false;
        return true;
    }

    @Override
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }

    /** getStats */
    public ServerStatsCounter m_8951_() { return stats; }

    /** getAdvancements: kept by the player list, one per player */
    public PlayerAdvancements m_8960_() { return f_8924_.m_6846_().getPlayerAdvancements(this); }

    /** createCommandSourceStack: the player's own command source, with their operator level */
    @Override
    public CommandSourceStack m_20203_() { return CommandSourceStack.of(this); }

    /** openMenu: closes any open menu, then opens the provider's; empty when it made none */
    public OptionalInt m_5893_(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (f_36096_ != f_36095_) m_6915_();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, m_150109_(), this);
        if (menu == null) return OptionalInt.empty();
        f_36096_ = menu;
        System.out.println("[" + m_36316_().getName() + " opened] " + provider.m_5446_().getString());
        return OptionalInt.of(containerCounter);
    }

    /** closeContainer: back to the inventory menu */
    public void m_6915_() {
        if (f_36096_ == f_36095_) return;
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
        System.out.println("[" + m_36316_().getName() + " closed] menu");
    }

    /** teleportTo: to a place in a level, moving the player across levels through the player list when needed */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yaw, float pitch) {
        m_8127_();
        m_7678_(x, y, z, yaw, pitch);
        f_8924_.m_6846_().moveToLevel(this, level);
    }

    /** die: the death counts in the player's DEATHS stat */
    @Override
    public void m_6667_(DamageSource source) {
        boolean wasDead = f_20890_;
        super.m_6667_(source);
        if (!wasDead && f_20890_) stats.increment(Stats.f_12988_.m_12902_(Stats.f_12935_), 1);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("playerGameType", gameMode.ordinal());
        tag.m_128365_("Stats", stats.save());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("playerGameType")) m_143403_(GameType.values()[Math.floorMod(tag.m_128451_("playerGameType"), GameType.values().length)]);
        stats.load(tag.m_128469_("Stats"));
    }
}
