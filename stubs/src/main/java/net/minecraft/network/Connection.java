// Stand-in for Minecraft's Connection (not the real class): one end of the host's in-process connection; packets cross it as bytes.
package net.minecraft.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.function.Function;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final List<Function<FriendlyByteBuf, ? extends Packet<?>>> inboundDecoders;
    private final List<Class<?>> outboundTypes;
    private final Queue<byte[]> inbound = new ArrayDeque<>();
    private Connection peer;

    /**
     * @param inboundDecoders the packets this end receives, by id
     * @param outboundTypes the packets this end sends, by id (the peer's decoders in the same order)
     */
    public Connection(List<Function<FriendlyByteBuf, ? extends Packet<?>>> inboundDecoders, List<Class<?>> outboundTypes) {
        this.inboundDecoders = inboundDecoders;
        this.outboundTypes = outboundTypes;
    }

    /** Joins two ends. */
    public static void pair(Connection a, Connection b) {
        a.peer = b;
        b.peer = a;
    }

    /** send: encodes the packet with its id; nothing is sent when no peer is connected */
    public void m_129512_(Packet<?> packet) {
        if (peer == null) return;
        int id = outboundTypes.indexOf(packet.getClass());
        if (id < 0) throw new IllegalArgumentException("Unregistered packet " + packet.getClass().getName());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130130_(id);
        packet.m_5779_(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        peer.inbound.add(bytes);
    }

    /** Decodes and handles every packet received since the last call. */
    @SuppressWarnings("unchecked")
    public <T> void handleReceived(T listener) {
        byte[] bytes;
        while ((bytes = inbound.poll()) != null) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
            Packet<T> packet = (Packet<T>) inboundDecoders.get(buf.m_130242_()).apply(buf);
            packet.m_5797_(listener);
        }
    }

    /** Cuts the connection. */
    public void disconnect() {
        if (peer != null) peer.peer = null;
        peer = null;
    }
}
