package net.dorvavan.ffbox.network;

import java.util.function.Supplier;

import net.dorvavan.ffbox.client.NemesisOrbitClientState;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The older "mode" packet (main#0): a stationary manual orbit state from a mode index (0 home,
 * 1-2 ping, 3 sweep, 4 lock), its duration and the scan anchor. It keeps id 0 so the later ids stay
 * put. Wire: varint mode, varint ticks, double anchorX, double anchorZ.
 */
public record NemesisOrbitPacket(int mode, int ticks, double anchorX, double anchorZ) {
    static void encode(NemesisOrbitPacket p, FriendlyByteBuf b) {
        b.m_130130_(p.mode);
        b.m_130130_(p.ticks);
        b.writeDouble(p.anchorX);
        b.writeDouble(p.anchorZ);
    }

    static NemesisOrbitPacket decode(FriendlyByteBuf b) {
        return new NemesisOrbitPacket(b.m_130242_(), b.m_130242_(), b.readDouble(), b.readDouble());
    }

    static void handle(NemesisOrbitPacket p, Supplier<NetworkEvent.Context> c) {
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> NemesisOrbitClientState.set(p.mode, p.ticks, p.anchorX, p.anchorZ));
        c.get().setPacketHandled(true);
    }
}
