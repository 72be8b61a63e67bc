/*
 * A single-use item that, on use, starts a timed Last Stand buff bundle for the player and puts
 * the item on cooldown. It also plays sounds, bursts particles and spawns a lightning bolt at the
 * player. A player already under Last Stand, or whose cooldown is still running, cannot trigger it
 * again.
 */
package net.dorvavan.ffbox.common.item;

import java.util.List;

import net.dorvavan.ffbox.common.FFContent;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class OathbreakersHeartItem extends Item {
    /**
     * At 20 ticks per second these are 24 seconds (480 ticks) and 90 seconds (1800 ticks).
     */
    public static final int LAST_STAND_TICKS = 24 * 20;
    public static final int COOLDOWN_TICKS = 90 * 20;

    public OathbreakersHeartItem() {
        super(new Item.Properties()
                .m_41487_(1)
                .m_41486_()
                .m_41497_(Rarity.EPIC));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Refuses while the cooldown runs or Last Stand is already active, so one activation
        // cannot be stacked on another.
        if (player.m_36335_().m_41519_(this) || player.m_21023_(FFContent.LAST_STAND.get())) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // Returns success without effects when f_46443_ is set; this early return is also what
        // lets the ServerLevel cast below hold.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19090_(stack);
        }

        // Last Stand and the next three effects share LAST_STAND_TICKS, at amplifiers 0, 4, 2 and
        // 1. The fifth effect lasts 160 ticks (8 seconds) at amplifier 1.
        player.m_7292_(new MobEffectInstance(FFContent.LAST_STAND.get(), LAST_STAND_TICKS, 0, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19617_, LAST_STAND_TICKS, 4, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, LAST_STAND_TICKS, 2, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, LAST_STAND_TICKS, 1, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 160, 1, false, true, true));
        player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
        // One item is consumed unless the player's f_35937_ ability flag is set.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }

        level.m_5594_(null, player.m_20183_(), FFContent.LAST_STAND_SOUND_EFFECT.get(), SoundSource.PLAYERS, 1.5F, 0.85F);
        level.m_5594_(null, player.m_20183_(), FFContent.LAST_STAND_MUSIC.get(), SoundSource.PLAYERS, 0.9F, 1.0F);

        ServerLevel serverLevel = (ServerLevel) level;
        serverLevel.m_8767_(ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 80, 0.8D, 0.7D, 0.8D, 0.04D);
        serverLevel.m_8767_(ParticleTypes.f_123744_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 55, 0.6D, 0.5D, 0.6D, 0.03D);
        serverLevel.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.1D, player.m_20189_(), 38, 0.45D, 0.55D, 0.45D, 0.08D);

        // If m_20615_ gives back null, no bolt spawns and only the sounds and particles mark the
        // activation.
        LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
        if (bolt != null) {
            bolt.m_6027_(player.m_20185_(), player.m_20186_(), player.m_20189_());
            bolt.m_20874_(true);
            level.m_7967_(bolt);
        }

        return InteractionResultHolder.m_19090_(stack);
    }

    /**
     * Returns true for every stack, whatever its state.
     */
    @Override
    public boolean m_5812_(ItemStack pStack) {
        return true;
    }

    @Override
    public void m_7373_(ItemStack pStack, Level pLevel, List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        super.m_7373_(pStack, pLevel, pTooltipComponents, pIsAdvanced);
        pTooltipComponents.add(Component.m_237113_("Legends say a king wagered his soul with this shard- and won."));
    }
}
