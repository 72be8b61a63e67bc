// Stand-in for Forge's SimpleChannel (not the real class): a mod's channel of indexed messages, encoded to bytes and decoded on the other side.
package net.minecraftforge.network.simple;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<M>(Class<M> type, int index, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();
    private final Set<Connection> remotes = new HashSet<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted, Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    /** The protocol version this side reports. */
    public String version() { return version.get(); }

    /** True when both sides accept the version the other reports (both run this same code here). */
    public boolean accepts() { return clientAccepted.test(version.get()) && serverAccepted.test(version.get()); }

    /** True when the game at the other end of the connection announced this channel when it logged in. */
    public boolean isRemotePresent(Connection connection) { return remotes.contains(connection); }

    /** The login of a game at the other end of a connection that has this channel. */
    public void remotePresent(Connection connection) { remotes.add(connection); }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int index, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, index, direction);
    }

    /** Sends to the players of a target, from the server. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        FriendlyByteBuf data = encode(message);
        for (ServerPlayer p : target.players()) p.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(name, data));
    }

    /** Sends to the server, from the client. */
    public <M> void sendToServer(M message) {
        Minecraft.m_91087_().connection().m_129512_(new ServerboundCustomPayloadPacket(name, encode(message)));
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        Message<M> m = (Message<M>) byType.get(message.getClass());
        if (m == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(m.index());
        m.encoder().accept(message, buf);
        return buf;
    }

    /** Decodes a received payload and hands it to its consumer; a message sent the wrong way is refused. */
    @SuppressWarnings("unchecked")
    public void dispatch(FriendlyByteBuf data, NetworkDirection direction, ServerPlayer sender) {
        int index = data.readUnsignedByte();
        Message<Object> m = (Message<Object>) byIndex.get(index);
        if (m == null) throw new IllegalStateException("Received invalid discriminator byte " + index + " on channel " + name);
        if (m.direction() != null && m.direction() != direction) {
            throw new IllegalStateException("Received " + m.type().getSimpleName() + " going " + direction + " on channel " + name);
        }
        Object message = m.decoder().apply(data);
        NetworkEvent.Context context = new NetworkEvent.Context(sender);
        m.consumer().accept(message, () -> context);
    }

    <M> void add(Message<M> message) {
        if (byIndex.putIfAbsent(message.index(), message) != null) throw new IllegalArgumentException("Duplicate discriminator " + message.index());
        byType.put(message.type(), message);
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int index;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> consumer;

        MessageBuilder(SimpleChannel channel, Class<M> type, int index, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.index = index;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> encoder) { this.encoder = encoder; return this; }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> decoder) { this.decoder = decoder; return this; }

        /** The handler runs on the game thread, and the packet counts as handled. */
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
            this.consumer = (m, ctx) -> {
                handler.accept(m, ctx);
                ctx.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            channel.add(new Message<>(type, index, direction, encoder, decoder, consumer));
        }
    }

}
