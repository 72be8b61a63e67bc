/*
 * Prevents awarding any advancement that NemesisAdvancementManager marks as a nemesis advancement
 * once NemesisStateAuthority reports the platform destroyed for the player's f_8924_.
 */
package net.dorvavan.ffbox.mixin;

import net.dorvavan.ffbox.common.nemesis.NemesisAdvancementManager;
import net.dorvavan.ffbox.common.nemesis.NemesisStateAuthority;
import net.minecraft.advancements.Advancement;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PlayerAdvancements.class)
public abstract class NemesisAdvancementMixin {
    @Shadow
    private ServerPlayer f_135968_;

    @Inject(method = "award", at = @At("HEAD"), cancellable = true)
    private void ffbox$requireLivingNemesis(Advancement advancement, String criterion, CallbackInfoReturnable<Boolean> callback) {
        // Both conditions must hold for the award to be blocked; otherwise award runs normally.
        if (!NemesisAdvancementManager.isNemesisAdvancement(advancement.m_138327_()) || !NemesisStateAuthority.isPlatformDestroyed(this.f_135968_.f_8924_)) {
            return;
        }

        // Setting the return value cancels award at its head, so nothing is recorded, and its
        // caller receives false.
        callback.setReturnValue(false);
    }
}
