/*
 * Turns player actions into Praetor offenses. Forge event handlers look at crafted items, placed
 * and broken blocks and the start of explosions. Each matches registry ids against fixed sets or
 * against the canonical Nemesis platform, and passes any match to PraetorCombat.INSTANCE.record
 * with the player, the offense, a block position and a short description. Only server players are
 * ever recorded, so client-side copies of the same events do nothing. The block and explosion
 * handlers run at lowest priority and skip cancelled events, so an action that another handler
 * blocked is not counted.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.Set;

import net.dorvavan.ffbox.common.nemesis.NemesisPlatformDefinition;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

public final class PraetorOffenses {
    public static final PraetorOffenses INSTANCE = new PraetorOffenses();
    /**
     * Registry ids, written as namespace:path strings, whose crafting or placement counts as
     * nuclear weapon manufacture.
     */
    public static final Set<String> WMD = Set.of(
            "crusty_chunks:fission_bomb", "crusty_chunks:fusion_bomb",
            "crusty_chunks:ordinance_inline_fission_warhead", "crusty_chunks:ordinance_inline_fusion_warhead_stage_1",
            "crusty_chunks:ordinance_inline_fusion_warhead_stage_2"
    );
    public static final Set<String> CULTIVATION = Set.of("spore:incubator", "spore:hive_spawn");

    @SubscribeEvent
    public void crafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        String id = ForgeRegistries.ITEMS.getKey(event.getCrafting().m_41720_()).toString();
        if (WMD.contains(id)) {
            // Crafting has no world position, so the record uses the player's own block position.
            PraetorCombat.INSTANCE.record(p, PraetorRules.Offense.WMD_MANUFACTURE, p.m_20183_(), "Crafted " + id);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void placed(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)) return;
        String id = ForgeRegistries.BLOCKS.getKey(event.getPlacedBlock().m_60734_()).toString();
        if (WMD.contains(id)) {
            PraetorCombat.INSTANCE.record(p, PraetorRules.Offense.WMD_MANUFACTURE, event.getPos(), "Emplaced " + id);
        }
        // This is checked separately from the WMD set, so an id listed in both sets would be
        // recorded twice.
        if (CULTIVATION.contains(id)) {
            PraetorCombat.INSTANCE.record(p, PraetorRules.Offense.SPORE_CULTIVATION, event.getPos(), "Installed " + id);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void broken(BlockEvent.BreakEvent event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer p)) return;
        NemesisPlatformDefinition platform = NemesisPlatformDefinition.CANONICAL;
        // All three must match: the player's dimension, the exact core position and the broken
        // block's id. Breaking any other block of the platform records nothing.
        if (p.m_9236_().m_46472_().equals(platform.dimension()) && event.getPos().equals(platform.corePosition())
                && ForgeRegistries.BLOCKS.getKey(event.getState().m_60734_()).equals(platform.coreBlock())) {
            PraetorCombat.INSTANCE.record(p, PraetorRules.Offense.NEMESIS_DESTRUCTION, event.getPos(),
                    "Destroyed the Nemesis control core");
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void explosion(ExplosionEvent.Start event) {
        if (event.isCanceled()) return;
        Entity source = event.getExplosion().m_253049_();
        // Explosions from Praetor's own payloads are skipped, so the encounter's attacks are never
        // charged to a player.
        if (source instanceof PraetorOrdnance) return;
        if (source == null) return;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(source.m_6095_());
        // Only entity types in the same namespace as the WMD ids count, and only if their path
        // contains fission or fusion; a type with no registry key is ignored.
        if (id == null || !id.m_135827_().equals("crusty_chunks")
                || !(id.m_135815_().contains("fission") || id.m_135815_().contains("fusion"))) {
            return;
        }
        // A projectile is charged to its owner, and any other source to the owner the explosion
        // itself reports. A non-player owner records nothing.
        Entity owner = source instanceof Projectile projectile ? projectile.m_19749_() : event.getExplosion().m_252906_();
        if (owner instanceof ServerPlayer p) {
            PraetorCombat.INSTANCE.record(p, PraetorRules.Offense.WMD_DETONATION,
                    BlockPos.m_274446_(event.getExplosion().getPosition()), "Detonated " + id);
        }
    }
}
