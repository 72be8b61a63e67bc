// Stand-in for Minecraft's Minecraft (not the real class): the headless client: its connection, level, player, open screen, sounds, client commands, renderers and frame (the level, the HUD, the screen).
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    /** The GUI size of an 854x480 window at scale 2. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    /** Frames are drawn once per tick, on the tick. */
    private static final float PARTIAL_TICK = 0.0F;
    /** ON_OSX */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");

    private static Minecraft instance;

    /** screen */
    public Screen f_91080_;
    /** level */
    public ClientLevel f_91073_;
    /** player, or null before login */
    public LocalPlayer f_91074_;
    // level and player under their plain names (PraetorGasClient); login keeps both names in step.
    public ClientLevel level;
    public LocalPlayer player;
    /** gameRenderer */
    public final GameRenderer f_91063_ = new GameRenderer(this);
    public final GameRenderer gameRenderer = f_91063_;
    /** font */
    public final Font f_91062_ = new Font();
    /** options */
    public final Options f_91066_ = new Options();
    private final Window window = new Window(GUI_WIDTH * 2, GUI_HEIGHT * 2, 2);
    private final RenderTarget mainRenderTarget = new TextureTarget(GUI_WIDTH * 2, GUI_HEIGHT * 2, true, f_91002_);
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager = new LanguageManager();
    private final Connection connection;
    private final ClientPacketListener listener = new ClientPacketListener(this);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher(f_91063_.m_109153_());
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockRenderDispatcher blockRenderDispatcher = new BlockRenderDispatcher();
    private final Set<String> clientCommandNames = new HashSet<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>() {
        @Override
        public LiteralCommandNode<CommandSourceStack> register(LiteralArgumentBuilder<CommandSourceStack> command) {
            LiteralCommandNode<CommandSourceStack> node = super.register(command);
            clientCommandNames.add(node.getLiteral());
            return node;
        }
    };
    private Supplier<Iterable<BlockEntity>> blockEntitiesInView = List::of;
    private List<GuiGraphics.DrawnText> lastFrame = List.of();
    private List<GuiGraphics.DrawnText> lastHud = List.of();
    private List<GuiGraphics.Fill> lastHudFills = List.of();
    private long levelFrames;
    private int mouseX;
    private int mouseY;

    /** Starts the client: its level, and the mods' client commands (Forge's RegisterClientCommandsEvent, posted once). */
    public Minecraft(Connection connection, ClientLevel level) {
        this.connection = connection;
        this.f_91073_ = level;
        this.level = level;
        instance = this;
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    /** getInstance */
    public static Minecraft m_91087_() { return instance; }

    /** getInstance, by its plain name */
    public static Minecraft getInstance() { return instance; }

    /** The client's end of the connection. */
    public Connection connection() { return connection; }

    /** getConnection */
    public ClientPacketListener m_91403_() { return listener; }

    /** The local player joins the client's level, as the login packet makes it. */
    public LocalPlayer login(GameProfile profile) {
        f_91074_ = new LocalPlayer(f_91073_, profile);
        player = f_91074_;
        f_91073_.addPlayer(f_91074_);
        return f_91074_;
    }

    /** getSoundManager */
    public SoundManager m_91106_() { return soundManager; }

    /** getSoundManager, by its plain name */
    public SoundManager getSoundManager() { return soundManager; }

    /** getWindow */
    public Window m_91268_() { return window; }

    /** getWindow, by its plain name */
    public Window getWindow() { return window; }

    /** getMainRenderTarget */
    public RenderTarget m_91385_() { return mainRenderTarget; }

    /** renderBuffers */
    public RenderBuffers m_91269_() { return renderBuffers; }

    /** getEntityRenderDispatcher */
    public EntityRenderDispatcher m_91290_() { return entityRenderDispatcher; }

    /** getBlockRenderer */
    public BlockRenderDispatcher m_91289_() { return blockRenderDispatcher; }

    /** The block entity renderers (the level frame asks them to draw). */
    public BlockEntityRenderDispatcher blockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }

    /** getTextureAtlas: the sprites of an atlas by texture id (no atlas is stitched here: each spans it all) */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) { return TextureAtlasSprite::new; }

    /** getLanguageManager */
    public LanguageManager m_91102_() { return languageManager; }

    /** isPaused: a singleplayer game pauses while a screen that pauses is open */
    public boolean m_91104_() { return f_91080_ != null && f_91080_.m_7043_(); }

    /** isPaused, by its plain name */
    public boolean isPaused() { return m_91104_(); }

    /** getFrameTime: how far the frame is into the tick */
    public float m_91296_() { return PARTIAL_TICK; }

    /** getFrameTime, by its plain name */
    public float getFrameTime() { return PARTIAL_TICK; }

    /** Forge's getPartialTick */
    public float getPartialTick() { return PARTIAL_TICK; }

    /**
     * setScreen: Forge's ScreenEvent.Opening may cancel or replace the new screen; the old one is removed, the new one
     * sized and initialised.
     */
    public void m_91152_(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening opening = new ScreenEvent.Opening(screen);
            if (MinecraftForge.EVENT_BUS.post(opening)) return;
            screen = opening.getNewScreen();
        }
        if (f_91080_ != null && f_91080_ != screen) {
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

    /**
     * Runs a chat line as a client command when its first word names one (Forge's client commands); false leaves it
     * to the server. Feedback goes to the local player's chat.
     */
    public boolean clientCommand(String line) {
        String input = line.startsWith("/") ? line.substring(1) : line;
        if (!clientCommandNames.contains(input.split(" ", 2)[0])) return false;
        String name = f_91074_ == null ? "client" : f_91074_.m_36316_().getName();
        Vec3 at = f_91074_ == null ? f_91063_.m_109153_().m_90583_() : f_91074_.m_20182_();
        // The local player is an operator (level 4), as the host joins it.
        CommandSourceStack source = new CommandSourceStack(message -> System.out.println("[" + name + "] " + message.getString()),
                at, null, f_91074_ == null ? 0 : 4, name, Component.m_237113_(name), null, f_91074_);
        try {
            clientCommands.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getMessage()));
        }
        return true;
    }

    /** One client tick: packets in, the local player's tick, the open screen's tick, the sounds, then a frame. */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        connection.handleReceived(listener);
        f_91073_.tickTime();
        if (f_91074_ != null) f_91074_.m_8119_();
        if (f_91080_ != null) f_91080_.m_86600_();
        soundManager.tick(m_91104_());
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        render();
    }

    /** What the level renderer sees: the block entities near the camera. */
    public void setBlockEntitiesInView(Supplier<Iterable<BlockEntity>> inView) { blockEntitiesInView = inView; }

    /** The block entities near the camera. */
    public Iterable<BlockEntity> blockEntitiesInView() { return blockEntitiesInView.get(); }

    /**
     * One frame: once in a level, the level (GameRenderer.renderLevel) and the in-game HUD (Forge's RenderGuiEvent.Pre,
     * the overlays' RenderGuiOverlayEvent.Post, RenderGuiEvent.Post; the vanilla HUD itself draws nothing here), then the
     * open screen at the last mouse position.
     */
    public void render() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, PARTIAL_TICK));
        if (f_91073_ != null && f_91074_ != null) {
            f_91063_.renderLevel(PARTIAL_TICK, System.nanoTime(), new PoseStack());
            levelFrames++;
            GuiGraphics hud = new GuiGraphics();
            // A cancelled Pre skips the HUD. Each of the stand-in's HUD overlays is followed by its Post.
            if (!MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Pre(hud))) {
                for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) {
                    MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(hud, PARTIAL_TICK, overlay.type()));
                }
                MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud));
            }
            lastHud = hud.drawn();
            lastHudFills = hud.fills();
        }
        if (f_91080_ != null) {
            GuiGraphics graphics = new GuiGraphics();
            f_91080_.m_88315_(graphics, mouseX, mouseY, PARTIAL_TICK);
            lastFrame = graphics.drawn();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, PARTIAL_TICK));
    }

    /** The strings the open screen drew in the last frame. */
    public List<GuiGraphics.DrawnText> lastFrame() { return lastFrame; }

    /** The strings the in-game HUD drew in the last frame. */
    public List<GuiGraphics.DrawnText> lastHud() { return lastHud; }

    /** The rectangles the in-game HUD filled in the last frame. */
    public List<GuiGraphics.Fill> lastHudFills() { return lastHudFills; }

    /** How many frames of the level have been drawn. */
    public long levelFrames() { return levelFrames; }

    /** Moves the mouse (the host's click and scroll lines). */
    public void moveMouse(int x, int y) {
        mouseX = x;
        mouseY = y;
    }
}
