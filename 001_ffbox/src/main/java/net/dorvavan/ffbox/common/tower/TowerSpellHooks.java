/*
 * Forwards the spell library's summon-owner event to TowerTestController.INSTANCE.inheritSummon,
 * passing the summon and its owner.
 */
package net.dorvavan.ffbox.common.tower;

import io.redspace.ironsspellbooks.api.events.SetSummonOwnerEvent;

import net.minecraftforge.eventbus.api.SubscribeEvent;

final class TowerSpellHooks {
    @SubscribeEvent public void owner(SetSummonOwnerEvent event) { TowerTestController.INSTANCE.inheritSummon(event.getSummon(), event.getOwner()); }
}
