/*
 * Scales damage that non-player living attackers deal to players by 15% for each frontier_age
 * stage the player holds. Stages are queried by reflection, so the code has no compile-time
 * dependency on that helper. The lookup is resolved once and cached.
 */
package net.dorvavan.ffbox.common.combat;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Makes mobs hit players harder for each frontier_age_1..5 game stage the player has. */
public final class FrontierAgeScaling {
	public static final FrontierAgeScaling INSTANCE = new FrontierAgeScaling();

	private static final String[] AGES = {
			"frontier_age_1", "frontier_age_2", "frontier_age_3", "frontier_age_4", "frontier_age_5"
	};
	private static final float DMG_PER_AGE = 0.15F;

	private FrontierAgeScaling() {}

	@SubscribeEvent(priority = EventPriority.LOW)
	public void onLivingHurt(LivingHurtEvent event) {
		// Any failure is swallowed, and the damage stays unchanged.
		try {
			if (!(event.getEntity() instanceof Player victim) || victim.m_9236_().m_5776_())
				return;
			Entity source = event.getSource().m_7639_();
			if (!(source instanceof LivingEntity attacker) || attacker instanceof Player)
				return;

			int age = ageOf(victim);
			if (age <= 0)
				return;

			// For example, with three stages the multiplier is 1 + 0.15 × 3 = 1.45, so 10 damage
			// becomes 14.5.
			event.setAmount(event.getAmount() * (1.0F + DMG_PER_AGE * age));
		} catch (Throwable ignored) {}
	}

	private static int ageOf(Player player) {
		Method method = stageMethod();
		if (method == null)
			return 0;

		int highest = 0;
		// This counts stages held, not the highest. Holding only age 3 counts as 1. The first
		// invoke failure stops the loop and keeps the count so far.
		for (String stage : AGES) {
			try {
				if (Boolean.TRUE.equals(method.invoke(null, player, stage)))
					highest++;
			} catch (Throwable ignored) {
				break;
			}
		}
		return highest;
	}

	private static Method stageMethod() {
		// resolved is set before the attempt, so a missing class is not retried and null stays
		// cached.
		if (!resolved) {
			resolved = true;
			try {
				Class<?> helper = Class.forName("net.darkhax.gamestages.GameStageHelper");
				hasStage = helper.getMethod("hasStage", Player.class, String.class);
			} catch (Throwable ignored) {
				hasStage = null;
			}
		}
		return hasStage;
	}

	private static Method hasStage;
	private static boolean resolved;
}
