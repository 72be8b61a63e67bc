// Stand-in for Minecraft's Minecraft (not the real class): the headless client: its connection, level, open screen and frame.
package net.minecraft.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.network.Connection;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    /** The GUI size of an 854x480 window at scale 2. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    private static Minecraft instance;

    /** screen */
    public Screen f_91080_;
    /** level */
    public ClientLevel f_91073_;
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer();
    /** font */
    public final Font f_91062_ = new Font();
    private final Connection connection;
    private final ClientPacketListener listener = new ClientPacketListener(this);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final MultiBufferSource bufferSource = new MultiBufferSource() {};
    private Supplier<Iterable<BlockEntity>> blockEntitiesInView = List::of;
    private List<GuiGraphics.DrawnText> lastFrame = List.of();
    private int mouseX;
    private int mouseY;

    public Minecraft(Connection connection, ClientLevel level) {
        this.connection = connection;
        this.f_91073_ = level;
        instance = this;
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }

    /** The client's end of the connection. */
    public Connection connection() { return connection; }

    /** setScreen: the old screen is removed, the new one sized and initialised */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
            System.out.println("[screen] closed " + f_91080_.getClass().getName());
        }
        f_91080_ = screen;
        lastFrame = List.of();
        if (screen != null) {
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
            System.out.println("[screen] opened " + screen.getClass().getName() + ": " + screen.m_96636_().getString());
        }
    }

    /** One client tick: packets in, the open screen's tick, then a frame. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        connection.handleReceived(listener);
        f_91073_.tickTime();
        if (f_91080_ != null) f_91080_.m_86600_();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        render();
    }

    /** What the level renderer sees: the block entities near the camera. */
    public void setBlockEntitiesInView(Supplier<Iterable<BlockEntity>> inView) { blockEntitiesInView = inView; }

    /** One frame: the block entities in view, then the open screen at the last mouse position. */
    public void render() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0.0F));
        for (BlockEntity be : blockEntitiesInView.get()) blockEntityRenderDispatcher.render(be, 0.0F, new PoseStack(), bufferSource);
        if (f_91080_ != null) {
            GuiGraphics graphics = new GuiGraphics();
            f_91080_.m_88315_(graphics, mouseX, mouseY, 0.0F);
            lastFrame = graphics.drawn();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0.0F));
    }

    /** The strings the open screen drew in the last frame. */
    public List<GuiGraphics.DrawnText> lastFrame() { return lastFrame; }

    /** Moves the mouse (the host's click and scroll lines). */
    public void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }
}
