/*
 * Sends each player a snapshot of the gas fields in their own dimension, plus their current
 * exposure and pause state. `broadcast` builds one `State` per player from the saved gas zones and
 * combat missions. `State` encodes and decodes a fixed field order, and both records validate
 * ranges on construction, so a malformed packet fails while decoding. On arrival, the client hands
 * the state to its gas renderer.
 */
package net.dorvavan.ffbox.common.praetor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.dorvavan.ffbox.client.praetor.PraetorGasClient;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public final class PraetorGasNetwork {
    public record Field(UUID id,BlockPos center,float charge,int emitted,float life,boolean dispensing,boolean station,float chargeRate){
        /**
         * The short form sets chargeRate to 0. The compact constructor rejects non-finite or
         * out-of-range values, including emitted above 600 and horizontal coordinates beyond
         * ±30,000,000. Because `decode` builds through it, bad input throws.
         */
        public Field(UUID id,BlockPos center,float charge,int emitted,float life,boolean dispensing,boolean station){this(id,center,charge,emitted,life,dispensing,station,0f);}        public Field{if(!Float.isFinite(charge+life+chargeRate)||chargeRate<0f||chargeRate>.05f||charge<0||charge>1||life<0||life>1||emitted<0||emitted>600||Math.abs((long)center.m_123341_())>30000000||Math.abs((long)center.m_123343_())>30000000||Math.abs(center.m_123342_())>100000)throw new IllegalArgumentException("Invalid gas field");}
    }
    public record State(List<Field> fields,boolean paused,float exposure){
        /**
         * The field list is copied, so later changes to the caller's list do not reach the packet.
         * More than 10 fields, or an exposure outside 0..1, is rejected.
         */
        public State(List<Field> fields,boolean paused){this(fields,paused,1f);}        public State{fields=List.copyOf(fields);if(!Float.isFinite(exposure)||exposure<0||exposure>1||fields.size()>10)throw new IllegalArgumentException("Invalid gas packet");}
        /**
         * Write order must match `decode` exactly: header first, then per field id, center,
         * charge, emitted, life, two flags, chargeRate.
         */
        public void encode(FriendlyByteBuf b){b.writeBoolean(paused);b.writeFloat(exposure);b.m_130130_(fields.size());for(Field f:fields){b.m_130077_(f.id);b.m_130064_(f.center);b.writeFloat(f.charge);b.m_130130_(f.emitted);b.writeFloat(f.life);b.writeBoolean(f.dispensing);b.writeBoolean(f.station);b.writeFloat(f.chargeRate);}}
        /**
         * The count is checked before any field is read, so an oversized count fails before the
         * loop.
         */
        public static State decode(FriendlyByteBuf b){boolean paused=b.readBoolean();float exposure=b.readFloat();int n=b.m_130242_();if(n<0||n>10)throw new IllegalArgumentException("Oversized gas packet");var fields=new ArrayList<Field>();for(int i=0;i<n;i++)fields.add(new Field(b.m_130259_(),b.m_130135_(),b.readFloat(),b.m_130242_(),b.readFloat(),b.readBoolean(),b.readBoolean(),b.readFloat()));return new State(fields,paused,exposure);}
        /**
         * Client code is reached only on the client side; the packet is marked handled either way.
         */
        static void handle(State state,Supplier<NetworkEvent.Context> c){DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->PraetorGasClient.accept(state));c.get().setPacketHandled(true);}
    }

    /**
     * Registered as message id 2 on the shared combat channel, server to client only, and handled
     * on the main thread.
     */
    public static void register(){PraetorCombatNetwork.CHANNEL.messageBuilder(State.class,2,NetworkDirection.PLAY_TO_CLIENT).encoder(State::encode).decoder(State::decode).consumerMainThread(State::handle).add();}

    /**
     * Live zones always report charge 1. A zone counts as a station only when its mission is the
     * current active battery, and it dispenses only while emitted is under 600. A SANCTION battery
     * that has not yet discharged in the player's dimension adds a charging field. Its rate is one
     * over the preparation span, with a floor of 20 ticks, so it stays at or below 0.05. The pause
     * flag is set when either combat or the current session is paused.
     */
    public static void broadcast(MinecraftServer server){PraetorGas gas=PraetorGas.get(server);PraetorCombatData combat=PraetorCombatData.get(server);long now=System.currentTimeMillis();PraetorCombatData.Mission battery=PraetorCombat.battery(combat);for(ServerPlayer p:server.m_6846_().m_11314_()){var fields=new ArrayList<Field>();String dimension=p.m_9236_().m_46472_().m_135782_().toString();float exposure=0f;for(PraetorGas.Zone z:gas.zones.values())if(z.dimension.equals(dimension)){exposure=Math.max(exposure,(float)PraetorAir.concentration(p.m_284548_(),z,p.m_146892_(),now));PraetorCombatData.Mission m=combat.missions.get(z.id);boolean reach=m!=null&&m==battery&&m.active();fields.add(new Field(z.id,z.center,1f,z.emitted,(float)PraetorGas.life(z.expires,now),reach&&z.emitted<600,reach));}if(battery!=null&&battery.weapon==PraetorRules.Weapon.SANCTION&&battery.dischargeAt<0&&battery.dimension.equals(dimension))fields.add(new Field(battery.id,battery.impact,(float)PraetorBallistics.charge(combat.clock,battery.preparedAt,battery.due),0,1f,false,true,1f/Math.max(20L,battery.due-battery.preparedAt)));PraetorCombatNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(()->p),new State(fields,combat.paused||PraetorSavedData.get(server).session!=null&&PraetorSavedData.get(server).session.paused,exposure));}}
}
