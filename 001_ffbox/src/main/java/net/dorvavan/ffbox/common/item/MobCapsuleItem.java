/*
 * Stores one living creature inside a capsule stack's tag and spawns it back later. Capture runs
 * through captureEntity, which is reached from m_6880_ and from the nested event handler. It
 * checks the target, saves the entity to NBT without a few identity keys, writes the registry id,
 * display name and data under three tag keys, then discards the entity. Release happens in m_6225_
 * on a block: it rebuilds the entity from that tag, places it next to the clicked face, adds it to
 * the world and only then clears the tag. The tooltip reads the same keys.
 */
package net.dorvavan.ffbox.common.item;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

public class MobCapsuleItem extends Item {
    /**
     * These three keys are the capsule's whole state; hasCapturedEntity needs the id and data
     * keys, while the name key is only for display.
     */
    private static final String ENTITY_ID_KEY = "CapturedEntityId";
    private static final String ENTITY_NAME_KEY = "CapturedEntityName";
    private static final String ENTITY_DATA_KEY = "CapturedEntity";

    public MobCapsuleItem() {
        super(new Item.Properties().m_41487_(1));
    }

    /**
     * Delegates to captureEntity, which the event handler below also calls, so both routes apply
     * the same checks and messages.
     */
    @Override
    public InteractionResult m_6880_(ItemStack pStack, Player pPlayer, LivingEntity pInteractionTarget, InteractionHand pUsedHand) {
        return captureEntity(pStack, pPlayer, pInteractionTarget);
    }

    /**
     * The checks run in a fixed order: full capsule, capturable target, then registry id. A full
     * capsule therefore reports its contents before the target is judged, and each refusal sends
     * an actionbar message and leaves both the stack and the entity untouched.
     */
    private static InteractionResult captureEntity(ItemStack pStack, Player pPlayer, LivingEntity pInteractionTarget) {
        Level level = pPlayer.m_9236_();
        // While f_46443_ is set, only SUCCESS is returned, so every change to the stack and the
        // world happens in the other branch.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (hasCapturedEntity(pStack)) {
            pPlayer.m_5661_(Component.m_237113_("The capsule already contains " + capturedName(pStack) + "."), true);
            return InteractionResult.SUCCESS;
        }

        if (!canCapture(pInteractionTarget)) {
            pPlayer.m_5661_(Component.m_237113_("This creature resists the capsule."), true);
            return InteractionResult.FAIL;
        }

        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(pInteractionTarget.m_6095_());
        if (entityId == null) {
            pPlayer.m_5661_(Component.m_237113_("This creature cannot be identified."), true);
            return InteractionResult.FAIL;
        }

        // UUID, leash and passenger data are dropped from the saved tag so the released copy
        // carries none of the discarded entity's identity or links.
        CompoundTag entityData = new CompoundTag();
        pInteractionTarget.m_20240_(entityData);
        entityData.m_128473_("UUID");
        entityData.m_128473_("Leash");
        entityData.m_128473_("Passengers");

        CompoundTag itemTag = pStack.m_41784_();
        itemTag.m_128359_(ENTITY_ID_KEY, entityId.toString());
        itemTag.m_128359_(ENTITY_NAME_KEY, pInteractionTarget.m_5446_().getString());
        itemTag.m_128365_(ENTITY_DATA_KEY, entityData);

        // The entity is removed only after the tag is fully written, so a refusal above never
        // loses the creature.
        pInteractionTarget.m_142687_(Entity.RemovalReason.DISCARDED);
        level.m_5594_(null, pPlayer.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.7F, 0.8F);
        pPlayer.m_5661_(Component.m_237113_("Captured " + capturedName(pStack) + "."), true);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResult m_6225_(UseOnContext pContext) {
        ItemStack stack = pContext.m_43722_();
        Level level = pContext.m_43725_();
        Player player = pContext.m_43723_();

        // An empty capsule returns PASS, so it does nothing special when used on a block.
        if (!hasCapturedEntity(stack)) {
            return InteractionResult.PASS;
        }

        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.FAIL;
        }

        // If the stored id no longer resolves to an entity type, the capsule is emptied and FAIL
        // is returned, so the stored data is dropped rather than kept for a retry.
        Optional<EntityType<?>> entityType = EntityType.m_20632_(stack.m_41784_().m_128461_(ENTITY_ID_KEY));
        if (entityType.isEmpty()) {
            clearCapturedEntity(stack);
            if (player != null) {
                player.m_5661_(Component.m_237113_("The capsule's contents could not be restored."), true);
            }
            return InteractionResult.FAIL;
        }

        Entity entity = entityType.get().m_20615_(serverLevel);
        if (entity == null) {
            return InteractionResult.FAIL;
        }

        // A copy of the stored data is loaded with UUID, position and rotation removed, so the new
        // entity keeps its own UUID and is placed by the code below rather than where it was
        // caught.
        CompoundTag entityData = stack.m_41784_().m_128469_(ENTITY_DATA_KEY).m_6426_();
        entityData.m_128473_("UUID");
        entityData.m_128473_("Pos");
        entityData.m_128473_("Rotation");
        entity.m_20258_(entityData);

        // Spawns in the block beside the clicked face; clicking the top of the block at (10, 64,
        // 10) gives (10, 65, 10).
        BlockPos spawnPos = pContext.m_8083_().m_121945_(pContext.m_43719_());
        Vec3 spawnVec = Vec3.m_82539_(spawnPos);
        // Yaw follows the player, or is 0 when the context has no player; pitch is always 0.
        entity.m_7678_(spawnVec.f_82479_, spawnVec.f_82480_, spawnVec.f_82481_, player == null ? 0.0F : player.m_146908_(), 0.0F);
        if (entity instanceof Mob mob) {
            mob.m_21530_();
        }

        // The capsule is cleared only after the world accepts the entity, so a refused spawn
        // leaves the contents in place for another try.
        if (!serverLevel.m_7967_(entity)) {
            return InteractionResult.FAIL;
        }

        clearCapturedEntity(stack);
        level.m_5594_(null, spawnPos, SoundEvents.f_12013_, SoundSource.PLAYERS, 0.8F, 1.1F);
        if (player != null) {
            player.m_5661_(Component.m_237113_("Released " + entity.m_5446_().getString() + "."), true);
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_7373_(ItemStack pStack, @Nullable Level pLevel, List<Component> pTooltipComponents, TooltipFlag pIsAdvanced) {
        if (hasCapturedEntity(pStack)) {
            pTooltipComponents.add(Component.m_237113_("Contains: " + capturedName(pStack)).m_130940_(ChatFormatting.AQUA));
            pTooltipComponents.add(Component.m_237113_("Right-click a block to release.").m_130940_(ChatFormatting.GRAY));
        } else {
            pTooltipComponents.add(Component.m_237113_("Right-click a creature to carry it safely.").m_130940_(ChatFormatting.GRAY));
            pTooltipComponents.add(Component.m_237113_("Cannot capture players, mounted mobs, the Wither, or the Ender Dragon.").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Refuses players, the Ender Dragon and the Wither by type, then any target that fails m_6084_
     * or for which m_20159_ or m_20160_ is true.
     */
    private static boolean canCapture(LivingEntity target) {
        if (target instanceof Player) {
            return false;
        }
        if (target instanceof EnderDragon || target instanceof WitherBoss) {
            return false;
        }
        if (!target.m_6084_()) {
            return false;
        }
        if (target.m_20159_()) {
            return false;
        }
        return !target.m_20160_();
    }

    private static boolean hasCapturedEntity(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(ENTITY_ID_KEY) && tag.m_128441_(ENTITY_DATA_KEY);
    }

    /**
     * Prefers the stored name; an empty name, which is what a missing key reads as, falls back to
     * the id string, and a stack with no tag reads "Unknown".
     */
    private static String capturedName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return "Unknown";
        }
        String name = tag.m_128461_(ENTITY_NAME_KEY);
        return name.isEmpty() ? tag.m_128461_(ENTITY_ID_KEY) : name;
    }

    /**
     * Removes the three capsule keys and drops the tag entirely if nothing else remains. An
     * emptied capsule then has no tag, like a new one, and hasCapturedEntity returns false for it.
     */
    private static void clearCapturedEntity(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null) {
            tag.m_128473_(ENTITY_ID_KEY);
            tag.m_128473_(ENTITY_NAME_KEY);
            tag.m_128473_(ENTITY_DATA_KEY);
            if (tag.m_128456_()) {
                stack.m_41751_(null);
            }
        }
    }

    /**
     * Listens to both entity interaction events at HIGHEST priority, so the capture runs before
     * lower-priority handlers see the click.
     */
    @Mod.EventBusSubscriber(modid = "ffbox")
    public static final class InteractionEvents {
        private InteractionEvents() {
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
            handle(event, event.getTarget());
        }

        @SubscribeEvent(priority = EventPriority.HIGHEST)
        public static void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
            handle(event, event.getTarget());
        }

        /**
         * Skips events that are already canceled, stacks that are not capsules and targets that
         * are not living. It cancels the event with the capture result only when m_19077_ holds
         * for that result; otherwise the event goes on.
         */
        private static void handle(PlayerInteractEvent event, Entity target) {
            if (event.isCanceled()) {
                return;
            }

            ItemStack stack = event.getItemStack();
            if (!(stack.m_41720_() instanceof MobCapsuleItem) || !(target instanceof LivingEntity livingEntity)) {
                return;
            }

            InteractionResult result = captureEntity(stack, event.getEntity(), livingEntity);
            if (result.m_19077_()) {
                event.setCancellationResult(result);
                event.setCanceled(true);
            }
        }
    }
}
