// Stand-in for Minecraft's ClientboundBlockUpdatePacket (not the real class): a block that changed, sent to the clients in its level.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record ClientboundBlockUpdatePacket(BlockPos pos, BlockState state) implements Packet<ClientGamePacketListener> {
    /** The state goes as its block's id and its property values by name (the game sends one state id). */
    public ClientboundBlockUpdatePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130135_(), read(buffer));
    }

    private static BlockState read(FriendlyByteBuf buffer) {
        BlockState state = BuiltInRegistries.f_256975_.m_7745_(buffer.m_130281_()).m_49966_();
        for (int i = buffer.m_130242_(); i > 0; i--) state = state.withText(buffer.m_130277_(), buffer.m_130277_());
        return state;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buffer) {
        buffer.m_130064_(pos);
        buffer.m_130085_(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()));
        buffer.m_130130_(state.m_61147_().size());
        for (Property<?> p : state.m_61147_()) buffer.m_130070_(p.m_61708_()).m_130070_(String.valueOf(state.m_61143_(p)));
    }

    @Override
    public void m_5797_(ClientGamePacketListener handler) { handler.handleBlockUpdate(this); }
}
