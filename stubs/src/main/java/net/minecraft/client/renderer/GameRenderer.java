// Stand-in for Minecraft's GameRenderer (not the real class): the camera, the built-in shaders, and a frame of the level: the camera set, the Forge viewport and level-stage events posted, the client's entities and block entities asked to draw (into discarded buffers).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import org.joml.Matrix4f;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private static final ShaderInstance POSITION_COLOR_TEX = new ShaderInstance("position_color_tex");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color");
    /** The field of view (degrees) and the render distance (12 chunks) the options would give. */
    private static final float FOV = 70.0F;
    private static final float RENDER_DISTANCE = 12 * 16;
    /** The fog colour of a plains day. */
    private static final float[] FOG_COLOR = {0.75F, 0.85F, 1.0F};

    private final Minecraft minecraft;
    private final Camera mainCamera = new Camera();
    private int entitiesDrawn;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getPositionColorShader */
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }

    /** getPositionColorShader, by its plain name */
    public static ShaderInstance getPositionColorShader() { return POSITION_COLOR; }

    /** getPositionColorTexShader */
    public static ShaderInstance m_172814_() { return POSITION_COLOR_TEX; }

    /** getPositionTexColorShader */
    public static ShaderInstance m_172820_() { return POSITION_TEX_COLOR; }

    /** getMainCamera */
    public Camera m_109153_() { return mainCamera; }

    /** getMainCamera, by its plain name */
    public Camera getMainCamera() { return mainCamera; }

    /**
     * renderLevel: one frame of the level seen from the local player's eyes. The projection is put on its own pose
     * stack (mulPoseMatrix) and handed to RenderSystem; the camera's angles go through Forge's ComputeCameraAngles and
     * turn the view pose; then the fog, the sky (turned by the level's time of day), the level-stage events, the client's
     * entities (after the sky) and the block entities in view.
     */
    public void renderLevel(float partialTick, long finishTimeNano, PoseStack poseStack) {
        ClientLevel level = minecraft.f_91073_;
        LocalPlayer player = minecraft.f_91074_;
        mainCamera.m_90584_(player.m_20299_(partialTick));
        mainCamera.m_90572_(player.m_146908_(), player.m_146909_());

        PoseStack projection = new PoseStack();
        float aspect = (float) minecraft.m_91385_().f_83915_ / minecraft.m_91385_().f_83916_;
        projection.mulPoseMatrix(new Matrix4f().setPerspective(FOV * ((float) Math.PI / 180F), aspect, 0.05F, RENDER_DISTANCE * 4.0F));
        RenderSystem.setProjectionMatrix(projection.m_85850_().m_252922_(), RenderSystem.getVertexSorting());

        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(mainCamera, partialTick,
                mainCamera.m_90590_(), mainCamera.m_90589_(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        mainCamera.m_90572_(angles.getYaw(), angles.getPitch());
        poseStack.m_252781_(Axis.f_252403_.m_252977_(angles.getRoll()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(mainCamera.m_90589_()));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(mainCamera.m_90590_() + 180.0F));

        ViewportEvent.ComputeFogColor color = new ViewportEvent.ComputeFogColor(mainCamera, partialTick, FOG_COLOR[0], FOG_COLOR[1], FOG_COLOR[2]);
        MinecraftForge.EVENT_BUS.post(color);
        // Terrain fog thickens over the last tenth of the render distance; Forge takes the listeners' planes only when one cancels the event.
        float fogStart = RENDER_DISTANCE - Mth.m_14036_(RENDER_DISTANCE / 10.0F, 4.0F, 64.0F);
        ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(mainCamera, partialTick, fogStart, RENDER_DISTANCE);
        boolean changed = MinecraftForge.EVENT_BUS.post(fog);
        RenderSystem.setShaderFogStart(changed ? fog.getNearPlaneDistance() : fogStart);
        RenderSystem.setShaderFogEnd(changed ? fog.getFarPlaneDistance() : RENDER_DISTANCE);

        // The sky: the sun and moon turn with the time of day (0 at noon, 0.5 at midnight); nothing is drawn.
        PoseStack sky = new PoseStack();
        sky.m_252781_(Axis.f_252529_.m_252977_(level.m_46942_(partialTick) * 360.0F));
        stage(RenderLevelStageEvent.Stage.AFTER_SKY, poseStack, partialTick);
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        entitiesDrawn = 0;
        Vec3 camera = mainCamera.m_90583_();
        for (Entity e : level.entitiesForRendering()) {
            double x = Mth.m_14139_(partialTick, e.f_19790_, e.m_20185_()), y = Mth.m_14139_(partialTick, e.f_19791_, e.m_20186_());
            double z = Mth.m_14139_(partialTick, e.f_19792_, e.m_20189_());
            if (minecraft.m_91290_().m_114384_(e, x - camera.f_82479_, y - camera.f_82480_, z - camera.f_82481_, Mth.m_14179_(partialTick, e.f_19859_, e.m_146908_()),
                    partialTick, poseStack, buffers, 0xF000F0)) entitiesDrawn++;
        }
        buffers.m_109911_();
        stage(RenderLevelStageEvent.Stage.AFTER_ENTITIES, poseStack, partialTick);
        for (BlockEntity be : minecraft.blockEntitiesInView()) minecraft.blockEntityRenderDispatcher().render(be, partialTick, poseStack, buffers);
        buffers.m_109911_();
        stage(RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS, poseStack, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_PARTICLES, poseStack, partialTick);
        stage(RenderLevelStageEvent.Stage.AFTER_LEVEL, poseStack, partialTick);
    }

    /** How many entities a renderer of their type drew in the last frame. */
    public int entitiesDrawn() { return entitiesDrawn; }

    private void stage(RenderLevelStageEvent.Stage stage, PoseStack poseStack, float partialTick) {
        MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poseStack, partialTick, mainCamera));
    }
}
