/*
 * Draws an ordnance entity from stretched block models, one box call per part, all inside one
 * outer pose bracket. While landed() is zero and the m_82556_ of its m_20184_ vector exceeds
 * 1.0E-4, the model is turned to follow that vector; otherwise it stays unrotated. Kind 2 draws a
 * pod with four doors whose angle grows with landed(). Any other kind draws a post with a band and
 * a crossbar, larger for kind 3.
 */
package net.dorvavan.ffbox.client.praetor;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.dorvavan.ffbox.common.praetor.PraetorOrdnance;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class PraetorOrdnanceRenderer extends EntityRenderer<PraetorOrdnance> {
    public PraetorOrdnanceRenderer(EntityRendererProvider.Context context) { super(context); }
    @Override public ResourceLocation m_5478_(PraetorOrdnance entity) { return InventoryMenu.f_39692_; }

    @Override public void m_7392_(PraetorOrdnance e, float yaw, float partial,
                                  PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        if (e.landed() == 0 && e.m_20184_().m_82556_() > 1.0E-4) {
            Vec3 direction = e.m_20184_().m_82541_();
            // rotationTo turns local (0, -1, 0) onto the direction, so the parts, which extend up
            // from y = 0, point the opposite way.
            pose.m_252781_(new Quaternionf().rotationTo(0f, -1f, 0f,
                    (float) direction.f_82479_, (float) direction.f_82480_, (float) direction.f_82481_));
        }
        if (e.kind() == 2) {
            box(pose, buffers, light, Blocks.f_152559_, -.75, 0, -.75, 1.5, 2.6, 1.5);
            box(pose, buffers, light, Blocks.f_50075_, -.9, 0, -.9, 1.8, .3, 1.8);
            box(pose, buffers, 0xF000F0, Blocks.f_50330_, -.3, 2.2, -.3, .6, .5, .6);
            // Side doors swing open over 20 ticks after landing.
            double open = e.landed() == 0 ? 0 : Math.min(1, (e.landed() + partial) / 20.0);
            // Landed 10 with partial .5 gives open .525, so each door turns 43 degrees. From tick
            // 20 on, doors hold at 82 degrees.
            for (int side = 0; side < 4; side++) {
                pose.m_85836_(); pose.m_252781_(Axis.f_252436_.m_252977_(side * 90));
                pose.m_85837_(0, .2, .82);
                pose.m_252781_(Axis.f_252529_.m_252977_((float) (open * 82)));
                box(pose, buffers, light, Blocks.f_50075_, -.65, 0, 0, 1.3, 2.1, .16);
                pose.m_85849_();
            }
        } else {
            // Kind 3 gives a .7-wide, 5-tall post; every other kind gives .3 by 1.8.
            double width = e.kind() == 3 ? .7 : .3, height = e.kind() == 3 ? 5 : 1.8;
            box(pose, buffers, light, Blocks.f_50075_, -width / 2, 0, -width / 2, width, height, width);
            // The band sits at 70% of the height: 3.5 for kind 3 and 1.26 otherwise.
            box(pose, buffers, 0xF000F0, Blocks.f_50330_, -width / 2, height * .7, -width / 2, width, .2, width);
            box(pose, buffers, light, Blocks.f_50505_, -width, 0, -.1, width * 2, .6, .2);
        }
        pose.m_85849_();
        super.m_7392_(e, yaw, partial, pose, buffers, light);
    }

    /**
     * Draws the block's m_49966_ state at the corner (x, y, z) with size (sx, sy, sz). Its own
     * bracket keeps one part's changes from reaching the next.
     */
    private static void box(PoseStack pose, MultiBufferSource buffers, int light, Block block,
                            double x, double y, double z, double sx, double sy, double sz) {
        pose.m_85836_(); pose.m_85837_(x, y, z); pose.m_85841_((float) sx, (float) sy, (float) sz);
        Minecraft.m_91087_().m_91289_().m_110912_(block.m_49966_(), pose, buffers, light, OverlayTexture.f_118083_);
        pose.m_85849_();
    }
}
