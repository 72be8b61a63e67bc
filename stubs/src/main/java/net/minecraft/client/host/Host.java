// Stand-in for a singleplayer Minecraft session (not the real game): loads the mods, starts the integrated server, joins the local player with a headless client, and runs the console's lines.
package net.minecraft.client.host;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.locale.Language;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.GamePackets;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;

public class Host implements Main.Console {
    private final MinecraftServer server;
    /** The local player's id: a respawn replaces its ServerPlayer, so it is looked up each time. */
    private final UUID localId;
    private final Minecraft client;
    private boolean stopped;

    public Host(File runDir, String world) throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        FMLPaths.setGameDir(runDir.toPath());
        Bootstrap.m_135870_();
        List<ModLoader.ModContainer> mods = ModLoader.loadMods(loader);
        List<String> namespaces = new ArrayList<>(List.of("minecraft"));
        mods.forEach(m -> namespaces.add(m.id()));
        Language.load(loader, namespaces);
        ModLoader.lifecycle(mods);

        server = new MinecraftServer(new File(runDir, world));
        server.start();
        System.out.println("[host] server started, world " + new File(runDir, world).getPath());

        NetworkRegistry.channels().forEach((name, channel) -> System.out.println("[host] channel " + name + " protocol " + channel.version()
                + (channel.accepts() ? " accepted" : " REFUSED")));
        if (!NetworkRegistry.refusedChannels().isEmpty()) {
            throw new IllegalStateException("Incompatible mod channels: " + NetworkRegistry.refusedChannels());
        }
        Connection serverEnd = GamePackets.serverEnd();
        Connection clientEnd = GamePackets.clientEnd();
        Connection.pair(serverEnd, clientEnd);
        ServerPlayer localPlayer = newPlayer("Dev", serverEnd);
        localId = localPlayer.m_20148_();
        server.setOp(localPlayer.m_36316_(), 4);
        client = new Minecraft(clientEnd, new ClientLevel(localPlayer.m_9236_().m_46472_()));
        client.login(localPlayer.m_36316_());
        client.setBlockEntitiesInView(this::blockEntitiesInView);
        server.m_6846_().m_11261_(localPlayer);
    }

    private ServerPlayer localPlayer() { return server.m_6846_().m_11259_(localId); }

    /** The client level's block entities in the chunks within 8 of the local player's. */
    private Iterable<BlockEntity> blockEntitiesInView() {
        List<BlockEntity> seen = new ArrayList<>();
        ChunkPos at = client.f_91074_.m_146902_();
        for (LevelChunk chunk : client.f_91073_.chunks()) {
            ChunkPos c = chunk.m_7697_();
            if (Math.abs(c.f_45578_ - at.f_45578_) <= 8 && Math.abs(c.f_45579_ - at.f_45579_) <= 8) seen.addAll(chunk.m_62954_().values());
        }
        return seen;
    }

    private ServerPlayer newPlayer(String name, Connection connection) {
        ServerLevel overworld = server.m_129783_();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer player = new ServerPlayer(server, overworld, profile);
        player.m_6034_(0.5, 63.0, 0.5);
        player.f_8906_ = new ServerGamePacketListenerImpl(connection, player);
        // Every player's game runs these same mods, so at login it announces every channel.
        NetworkRegistry.channels().values().forEach(channel -> channel.remotePresent(connection));
        return player;
    }

    @Override
    public void tick() {
        if (stopped) return;
        server.tickServer();
        Vec3 at = localPlayer().m_20182_();
        // The client's player is copied from the server player each tick (position, game mode,
        // effects, and the level's day time), where the game would receive these from the server
        // as packets.
        client.f_91074_.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        client.f_91074_.creative = localPlayer().m_7500_();
        client.f_91074_.spectator = localPlayer().m_5833_();
        client.f_91074_.activeEffects().clear();
        localPlayer().activeEffects().forEach((effect, held) -> client.f_91074_.activeEffects().put(effect, new MobEffectInstance(held)));
        client.f_91073_.setDayTime(localPlayer().m_9236_().m_46468_());
        client.tick();
    }

    @Override
    public void stop() {
        if (stopped) return;
        stopped = true;
        client.m_91152_(null);
        server.stop();
        System.out.println("[host] stopped");
    }

    @Override
    public void line(String line) {
        if (stopped) return;
        try {
            run(line.strip(), localPlayer());
        } catch (RuntimeException e) {
            System.out.println("[host] " + line + ": " + e);
            e.printStackTrace(System.out);
        }
    }

    private void run(String line, ServerPlayer actor) {
        String[] w = line.split("\\s+");
        if (line.startsWith("/")) {
            // The local player's chat tries the client's commands first.
            if (!actor.m_20148_().equals(localId) || !client.clientCommand(line)) server.m_129892_().m_230957_(CommandSourceStack.of(actor), line);
            return;
        }
        switch (w[0]) {
            case "join" -> {
                ServerPlayer p = newPlayer(w[1], GamePackets.serverEnd());
                server.m_6846_().m_11261_(p);
            }
            case "leave" -> {
                ServerPlayer p = player(w[1]);
                server.m_6846_().m_11286_(p);
                p.f_8906_.f_9742_.disconnect();
            }
            case "as" -> run(line.split("\\s+", 3)[2], player(w[1]));
            case "use" -> {
                if (w.length == 1) {
                    System.out.println("[host] use " + actor.m_21205_() + ": "
                            + actor.m_21205_().m_41682_(actor.m_9236_(), actor, InteractionHand.MAIN_HAND).m_19089_());
                } else {
                    BlockPos pos = pos(w);
                    BlockHitResult hit = new BlockHitResult(Vec3.f_82478_.m_82520_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5), Direction.UP, pos, false);
                    // As the game does: Forge's RightClickBlock first (cancelled, it ends the use; it may deny the block or the item).
                    PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(actor, InteractionHand.MAIN_HAND, pos, hit);
                    InteractionResult result = InteractionResult.PASS;
                    if (MinecraftForge.EVENT_BUS.post(event)) {
                        result = event.getCancellationResult();
                    } else {
                        // In the game, a sneaking player holding an item skips the block's own use
                        // unless the event sets useBlock to ALLOW; here the block is used whatever
                        // the sneak state, unless useBlock is DENY.
                        if (event.getUseBlock() != Event.Result.DENY) {
                            result = actor.m_9236_().m_8055_(pos).m_60664_(actor.m_9236_(), actor, InteractionHand.MAIN_HAND, hit);
                        }
                        if (!result.m_19077_() && event.getUseItem() != Event.Result.DENY) {
                            result = actor.m_21205_().m_41661_(new UseOnContext(actor.m_9236_(), actor, InteractionHand.MAIN_HAND, actor.m_21205_(), hit));
                        }
                    }
                    System.out.println("[host] use " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ": " + result
                            + " -> " + actor.m_9236_().m_8055_(pos));
                }
            }
            case "place" -> {
                BlockPos pos = pos(w);
                ItemStack held = actor.m_21205_();
                String what = held.toString();
                InteractionResult result = held.m_41720_() instanceof BlockItem item
                        ? item.m_40576_(new BlockPlaceContext(actor.m_9236_(), actor, InteractionHand.MAIN_HAND, held,
                                new BlockHitResult(Vec3.f_82478_, Direction.UP, pos, false)))
                        : InteractionResult.FAIL;
                System.out.println("[host] place " + what + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_()
                        + ": " + result + " -> " + actor.m_9236_().m_8055_(pos));
            }
            case "break" -> {
                BlockPos pos = pos(w);
                if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(actor.m_9236_(), pos, actor.m_9236_().m_8055_(pos), actor))) {
                    System.out.println("[host] breaking the block at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " was cancelled");
                    return;
                }
                // Unlike the game, where a player breaking a block also runs the block's own
                // destroy logic, drops its items and wears the held tool, this only sets the block
                // to air (flags 3: neighbours are updated and clients told) once Forge's
                // BreakEvent is not cancelled.
                actor.m_9236_().m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                System.out.println("[host] broke block at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
            }
            case "useon", "attack" -> {
                for (Entity target : select(w[1], actor)) {
                    if (w[0].equals("useon")) {
                        System.out.println("[host] use on " + target + ": " + actor.m_36157_(target, InteractionHand.MAIN_HAND));
                    } else if (target instanceof LivingEntity living) {
                        // Every attack deals exactly 1 point of damage from a plain "player"
                        // source, whatever is held; the game's attack also adds the weapon's
                        // damage, its enchantments and critical hits.
                        living.m_6469_(new DamageSource("player", actor), 1.0F);
                        System.out.println("[host] attacked " + target + (living.m_6084_() ? "" : ", which died"));
                    }
                }
            }
            case "energy" -> {
                // As a neighbouring energy mod's cable does: offered through the block entity's energy capability.
                BlockPos pos = pos(w);
                BlockEntity target = actor.m_9236_().m_7702_(pos);
                int accepted = target == null ? 0 : target.getCapability(ForgeCapabilities.ENERGY, null).resolve()
                        .map(storage -> storage.receiveEnergy(Integer.parseInt(w[4]), false)).orElse(0);
                System.out.println("[host] energy " + w[4] + " FE to " + (target == null ? "no block entity" : target.getClass().getSimpleName())
                        + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + ": accepted " + accepted);
            }
            case "tooltip" -> {
                // The held item's tooltip, as hovering it in the inventory shows it: its name, its own lines, then Forge's ItemTooltipEvent.
                ItemStack held = actor.m_21205_();
                List<Component> lines = new ArrayList<>(List.of(held.m_41611_()));
                held.m_41720_().m_7373_(held, client.f_91073_, lines, new TooltipFlag() {});
                MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(held, client.f_91074_, lines));
                lines.forEach(l -> System.out.println("[tooltip] " + l.getString()));
            }
            case "fly" -> {
                // The player takes off, as a flight item (a jetpack, a tiara) lets a survival player fly.
                actor.m_150110_().f_35936_ = true;
                actor.m_150110_().f_35935_ = true;
                actor.m_6885_();
                System.out.println("[host] " + actor.m_36316_().getName() + " flies");
            }
            case "sneak" -> {
                // The player holds Shift, or lets it go.
                actor.m_20260_(!actor.m_6144_());
                System.out.println("[host] " + actor.m_36316_().getName() + (actor.m_6144_() ? " sneaks" : " stops sneaking"));
            }
            case "claim" -> {
                // The chunk the player stands in, in the Open Parties and Claims stand-in.
                var claim = xaero.pac.common.server.api.OpenPACServerAPI.claimFor(actor);
                System.out.println("[host] claim chunk " + actor.m_146902_().f_45578_ + " " + actor.m_146902_().f_45579_ + ": "
                        + (claim.getPlayerId().equals(actor.m_20148_()) ? "claimed by " + actor.m_36316_().getName() : "already claimed by " + claim.getPlayerId()));
            }
            case "screen" -> {
                client.render();
                System.out.println("[screen] " + (client.f_91080_ == null ? "none" : client.f_91080_.getClass().getName()));
                for (GuiGraphics.DrawnText t : client.lastFrame()) System.out.println("  " + t.x() + "," + t.y() + " " + t.text());
            }
            case "hud" -> {
                List<GuiGraphics.DrawnText> drawn = client.lastHud();
                List<GuiGraphics.Fill> fills = client.lastHudFills();
                System.out.println("[hud] frame " + client.levelFrames() + ", " + client.f_91074_.m_36316_().getName() + " in "
                        + client.f_91073_.m_46472_().m_135782_() + ": " + (drawn.isEmpty() && fills.isEmpty() ? "nothing drawn" : drawn.size() + " texts"));
                for (GuiGraphics.DrawnText t : drawn) System.out.println("  " + t.x() + "," + t.y() + " " + t.text());
                for (GuiGraphics.Fill f : fills) System.out.println("  " + f);
                System.out.println("  E: " + client.f_91063_.entitiesDrawn() + "/" + client.f_91073_.entityCount());
            }
            case "click" -> {
                client.moveMouse(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                boolean handled = client.f_91080_ != null && client.f_91080_.m_6375_(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                        w.length > 3 ? Integer.parseInt(w[3]) : 0);
                System.out.println("[screen] click " + w[1] + " " + w[2] + (handled ? ": handled" : ": not handled"));
            }
            case "scroll" -> {
                client.moveMouse(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                boolean handled = client.f_91080_ != null && client.f_91080_.m_6050_(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
                System.out.println("[screen] scroll " + w[3] + (handled ? ": handled" : ": not handled"));
            }
            case "key" -> {
                boolean handled = client.f_91080_ != null && client.f_91080_.m_7933_(Integer.parseInt(w[1]), 0, 0);
                System.out.println("[screen] key " + w[1] + (handled ? ": handled" : ": not handled"));
            }
            case "close" -> {
                if (client.f_91080_ != null) client.f_91080_.m_7379_();
            }
            case "wait" -> {
                for (int i = Math.round(Float.parseFloat(w[1]) * 20); i > 0; i--) tick();
            }
            case "quit" -> stop();
            default -> System.out.println("[host] unknown line: " + line
                    + " (lines: /command, join, leave, as, use, place, break, useon, attack, energy, tooltip, fly, sneak, claim, screen, hud, click, scroll, key, close, wait, quit)");
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.m_6846_().m_11255_(name);
        if (p == null) throw new IllegalArgumentException("no player named " + name);
        return p;
    }

    private static BlockPos pos(String[] w) {
        return new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
    }

    private List<Entity> select(String selector, ServerPlayer actor) {
        try {
            return EntityArgument.entities().parse(new com.mojang.brigadier.StringReader(selector)).find(CommandSourceStack.of(actor));
        } catch (com.mojang.brigadier.exceptions.CommandSyntaxException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
