/*
 * Raises players' incoming hits from non-player attackers whose entity type is in a floored
 * namespace. Runs at HIGHEST priority, so it acts before LOW-priority listeners on the same event.
 * Each hit is compared against 80% of the attacker's attack damage attribute.
 */
package net.dorvavan.ffbox.common.combat;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/** Raises hits on players by mobs from the floored namespaces to their full attack damage when below 80% of it. */
@Mod.EventBusSubscriber(modid = "ffbox")
public final class MobDamageFloor {
	private static final Set<String> FLOORED_NAMESPACES = Set.of("wom");
	private static final float FLOOR_FRACTION = 0.80F;

	private MobDamageFloor() {}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		// Only ServerPlayer victims are handled, so client-side events are ignored.
		if (!(event.getEntity() instanceof ServerPlayer))
			return;

		Entity direct = event.getSource().m_7640_();
		if (!(direct instanceof LivingEntity attacker) || attacker instanceof Player)
			return;

		ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(attacker.m_6095_());
		// A type without a registry key is skipped.
		if (key == null || !FLOORED_NAMESPACES.contains(key.m_135827_()))
			return;

		AttributeInstance attack = attacker.m_21051_(Attributes.f_22281_);
		if (attack == null)
			return;

		// With base 10 the floor is 8. A hit of 7 becomes 10, while 8.5 is left alone. A base of
		// zero or less never changes the amount.
		float base = (float) attack.m_22135_();
		if (base > 0F && event.getAmount() < base * FLOOR_FRACTION)
			event.setAmount(base);
	}
}
