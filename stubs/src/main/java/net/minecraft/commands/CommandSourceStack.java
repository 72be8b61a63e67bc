// Stand-in for Minecraft's CommandSourceStack (not the real class): who runs a command, where, and with what permission.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String name;
    private final Component displayName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permission, String name,
            Component displayName, MinecraftServer server, Entity entity) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.name = name;
        this.displayName = displayName;
        this.server = server;
        this.entity = entity;
    }

    /** The source of a player's chat commands. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player::m_213846_, player.m_20182_(), player.m_284548_(),
                player.f_8924_.m_129944_(player.m_36316_()), player.m_36316_().getName(), player.m_7755_(), player.f_8924_, player);
    }

    /** withPermission: the same source with another operator level */
    public CommandSourceStack m_81325_(int permissionLevel) {
        return new CommandSourceStack(output, position, level, permissionLevel, name, displayName, server, entity);
    }

    /** withSuppressedOutput: the same source, telling nobody what its commands did */
    public CommandSourceStack m_81324_() {
        return new CommandSourceStack(message -> {}, position, level, permission, name, displayName, server, entity);
    }

    /** The same source in another level, as /execute in gives it. */
    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(output, position, level, permission, name, displayName, server, entity);
    }

    /** hasPermission */
    public boolean m_6761_(int level) { return permission >= level; }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { output.accept(message.get()); }

    /** sendFailure */
    public void m_81352_(Component message) { output.accept(message.m_6881_().m_130940_(ChatFormatting.RED)); }

    /** getServer */
    public MinecraftServer m_81377_() { return server; }

    /** getLevel */
    public ServerLevel m_81372_() { return level; }

    /** getPosition */
    public Vec3 m_81371_() { return position; }

    /** getEntity, or null */
    public Entity m_81373_() { return entity; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }
}
