/*
 * Keeps the persistent set of gas zones for the server and applies them every tick. Each zone's
 * strength at a point comes from `density`, scaled by `spread` (how much it has emitted) and
 * `life` (time left before `expires`). `tick` first drops expired zones. Once per second it then
 * doses players and animals, and on every unpaused tick it scorches surface vegetation column by
 * column through a cursor stored on the zone. Saving and loading round-trip every zone field under
 * schema 1. An optional Doomed mod is reached only through reflection in the nested helper.
 */
package net.dorvavan.ffbox.common.praetor;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.dorvavan.ffbox.common.compat.DoomedCompat;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ambient.AmbientCreature;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.SpreadingSnowyDirtBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

public final class PraetorGas extends SavedData {
    private static final class EquipmentTags {
        /**
         * Items in this tag count toward `shielding`, one share per armour slot.
         */
        static final TagKey<Item> HAZMAT = TagKey.m_203882_(Registries.f_256913_, new ResourceLocation("ffbox", "hazmat"));
        /**
         * Blocks in this tag are treated as vegetation by the scorch pass in `tick`, beside the
         * built-in tags and block classes.
         */
        static final TagKey<Block> SCORCHABLE = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("ffbox", "gas_scorchable"));
    }
    /**
     * `DISCHARGE_TICKS` is also the ceiling for `emitted`: `load` clamps to it, and `spread`
     * reaches 1 at exactly 600.
     */
    public static final int CHARGE_TICKS = 6000, DISCHARGE_TICKS = 600, MAX_ZONES = 8;
    /**
     * 72 hours in milliseconds; `life` falls linearly from 1 to 0 over this span before `expires`.
     */
    public static final long DECAY_MILLIS = 72L * 60L * 60L * 1000L;
    /**
     * Full horizontal reach of a zone; the scorch grid spans center ±150, giving the 300-column
     * side used in `tick`.
     */
    public static final double RADIUS = 150.0;
    public static final class Zone {
        /**
         * `emitted` and `cursor` are mutable progress counters saved with the zone. `cursor`
         * indexes the scorch grid and is reduced modulo 90000 on use and on load.
         */
        public final UUID id,target; public final String dimension; public final BlockPos center; public final long expires; public int emitted,cursor; public boolean groundWitnessed;
        /**
         * The center is stored as an immutable copy of the given position, so a mutable position
         * passed in cannot shift the zone later.
         */
        public Zone(UUID id,UUID target,String dimension,BlockPos center,long expires){this.id=id;this.target=target;this.dimension=dimension;this.center=center.m_7949_();this.expires=expires;}
    }
    /**
     * Insertion order is kept, so saving, broadcasting and the rotation in `tick` all walk zones
     * in a stable order.
     */
    public final Map<UUID,Zone> zones=new LinkedHashMap<>();

    /**
     * One instance per server, stored with the overworld's data under "ffbox_praetor_gas"; it is
     * created empty when absent and read through `load` otherwise.
     */
    public static PraetorGas get(MinecraftServer server){return server.m_129783_().m_8895_().m_164861_(PraetorGas::load,PraetorGas::new,"ffbox_praetor_gas");}
    /**
     * Takes coordinates relative to the zone center; `spread` and `life` are clamped to 0..1.
     */
    public static double density(double x,double y,double z,double spread,double life){
        // The radius grows with spread, and zero spread yields no gas at all.
        double r=RADIUS*Math.max(0,Math.min(1,spread)); if(r<=0)return 0;
        // A 4-norm gives a rounded-square footprint. For example, x=100,z=100 gives about 118.9,
        // whereas plain distance would be about 141.4.
        double horizontal=Math.pow(Math.pow(Math.abs(x),4)+Math.pow(Math.abs(z),4),.25);
        // This is a falloff band up to 35 blocks wide inside the edge. At r=150 and horizontal=140
        // it gives 10/35≈0.286, which the smoothstep below turns into about 0.198. In a small zone
        // (r<35) the whole radius is the band.
        double edge=Math.max(0,Math.min(1,(r-horizontal)/Math.min(35,r)));
        // Full strength holds between y=-12 and y=16. Below that it fades out over 48 blocks, so
        // y=-36 gives 0.5. Above it fades over 70 blocks, reaching 0 at y=86.
        double floor=y<-12?Math.max(0,1-(-y-12)/48):Math.max(0,1-Math.max(0,y-16)/70);
        // Smoothstep of the edge, times vertical falloff, times remaining life; each factor lies
        // in 0..1, so the result does too.
        return edge*edge*(3-2*edge)*floor*Math.max(0,Math.min(1,life));
    }
    /**
     * Nothing spreads for the first 140 emitted ticks, then spread rises linearly: 370 gives 0.5
     * and 600 gives 1.
     */
    public static double spread(int emitted){return Math.min(1,Math.max(0,emitted-140)/460.0);}
    public static double life(long expires,long now){return Math.max(0,Math.min(1,(expires-now)/(double)DECAY_MILLIS));}
    /**
     * This is the open-field value with no occlusion; `status`, `tick` and the network state use
     * `PraetorAir.concentration` for what reaches a player.
     */
    public static double concentration(Zone z,Vec3 at,long now){return density(at.f_82479_-z.center.m_123341_(),at.f_82480_-z.center.m_123342_(),at.f_82481_-z.center.m_123343_(),spread(z.emitted),life(z.expires,now));}
    /**
     * The four slot shares add up to exactly 1.0 (0.25+0.4+0.2+0.15), so a full hazmat set blocks
     * all gas; the clamp only guards the sum.
     */
    public static float shielding(LivingEntity e){float s=0;if(e.m_6844_(EquipmentSlot.HEAD).m_204117_(EquipmentTags.HAZMAT))s+=.25f;if(e.m_6844_(EquipmentSlot.CHEST).m_204117_(EquipmentTags.HAZMAT))s+=.4f;if(e.m_6844_(EquipmentSlot.LEGS).m_204117_(EquipmentTags.HAZMAT))s+=.2f;if(e.m_6844_(EquipmentSlot.FEET).m_204117_(EquipmentTags.HAZMAT))s+=.15f;return Math.min(1,s);}

    /**
     * Returns true whenever the Doomed mod is absent; it is false only when that mod is loaded but
     * its methods could not be resolved.
     */
    public static boolean available(){return GasDoomed.available();}
    /**
     * Builds a one-line readout for a player: strongest field and air-path exposure across zones
     * in the player's dimension, hazmat share, Doomed body state, and remaining poison seconds.
     */
    public static String status(ServerPlayer p){
        long now=System.currentTimeMillis();double field=0,seep=0;
        // Zones are matched by dimension id string, the same way `tick` and the broadcast select
        // them.
        for(Zone z:get(p.f_8924_).zones.values())if(z.dimension.equals(p.m_9236_().m_46472_().m_135782_().toString())){field=Math.max(field,concentration(z,p.m_146892_(),now));seep=Math.max(seep,PraetorAir.concentration(p.m_284548_(),z,p.m_146892_(),now));}
        MobEffectInstance old=p.m_21124_(MobEffects.f_19614_);
        // Poison duration is stored in ticks and shown as whole seconds rounded up.
        return "Field "+Math.round(field*100)+"% | Air-path exposure "+Math.round(seep*100)+"% | Hazmat "+Math.round(shielding(p)*100)+"% | "+GasDoomed.body(p)+" | Vanilla poison "+(old==null?0:Math.ceil(old.m_19557_()/20.0))+"s";
    }

    /**
     * Runs once per server tick; `combat.clock` drives the once-per-second work and the rotation
     * of zone order.
     */
    public static void tick(MinecraftServer server,PraetorCombatData combat){
        PraetorGas data=get(server);long now=System.currentTimeMillis();
        // Expiry runs even while paused, so zones still time out during a pause.
        if(data.zones.values().removeIf(z->now>=z.expires))data.m_77762_();
        if(combat.paused)return;
        // Both limits are shared by all zones in this tick: `budget` caps columns visited and
        // `changes` caps block writes. Later zones can therefore get none.
        int budget=12,changes=16;
        var ordered=new ArrayList<>(data.zones.values());
        // Rotating by the clock changes which zone goes first each tick, so one zone cannot take
        // the whole shared budget every time.
        if(!ordered.isEmpty())Collections.rotate(ordered,-(int)(combat.clock%ordered.size()));
        for(Zone z:ordered){
            ServerLevel level=server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,new ResourceLocation(z.dimension)));
            // Zones in unloaded dimensions, or that have not emitted yet, are skipped entirely.
            if(level==null||z.emitted<1)continue;
            if(PraetorAdvancements.groundArrived(z)){PraetorAdvancements.ground(server,z);data.m_77762_();}
            if(combat.clock%20==0){
                // Dosing skips dead, creative or spectator players, players in a protected ending,
                // and players inside a server claim. Exposure is the air-path value reduced by
                // hazmat. For example, seep 0.8 with only a hazmat chest gives 0.8×0.6=0.48.
                for(ServerPlayer p:level.m_6907_())if(p.m_6084_()&&!p.m_7500_()&&!p.m_5833_()&&!DoomedCompat.protectedEnding(p)&&PraetorClaims.outsideServerClaim(level,p.m_20183_())){float seep=(float)PraetorAir.concentration(level,z,p.m_146892_(),now);float amt=seep*(1-shielding(p));if(amt<=.001)continue;PraetorAdvancements.exposed(p,combat,z);
                    // Without Doomed, a 3-second poison effect applies, at level 1 only above 0.65
                    // exposure. Direct damage of amt×3 is added above 0.1, so 0.48 deals about
                    // 1.44.
                    if(DoomedCompat.isActive(p))GasDoomed.expose(p,amt); else {p.m_7292_(new MobEffectInstance(MobEffects.f_19614_,60,amt>.65?1:0,false,false,true));if(amt>.1)p.m_6469_(level.m_269111_().m_269425_(),amt*3f);}}
                // The box is 150 blocks out horizontally and 90 vertically around the center.
                AABB area=new AABB(z.center).m_82377_(RADIUS,90,RADIUS);int hit=0;
                // At most 64 animals per zone per second are damaged, at 12× concentration; only
                // those actually hit count toward the cap.
                for(LivingEntity e:level.m_6443_(LivingEntity.class,area,x->x instanceof Animal||x instanceof AmbientCreature||x instanceof WaterAnimal))if(hit<64){float c=(float)PraetorAir.concentration(level,z,e.m_146892_(),now);if(c>.02&&PraetorClaims.outsideServerClaim(level,e.m_20183_())){e.m_6469_(level.m_269111_().m_269425_(),c*12f);hit++;}}
            }
            // Walk the zone's 300x300 column grid a few columns per tick, scorching exposed vegetation near the surface.
            while(budget>0&&changes>0){budget--;int cursor=z.cursor++%90000;int x=z.center.m_123341_()-150+cursor%300,zcoord=z.center.m_123343_()-150+cursor/300;if(!level.m_7232_(x>>4,zcoord>>4))continue;int surface=level.m_6924_(Heightmap.Types.MOTION_BLOCKING,x,zcoord);BlockPos.MutableBlockPos p=new BlockPos.MutableBlockPos(x,surface,zcoord);if(!PraetorClaims.outsideServerClaim(level,p))continue;for(int y=surface;y>=Math.max(level.m_141937_(),surface-32)&&changes>0;y--){p.m_142448_(y);if(concentration(z,Vec3.m_82512_(p),now)<.08)continue;BlockState s=level.m_8055_(p);if(s.m_155947_())continue;Block transformed=null;boolean vegetation=s.m_204336_(BlockTags.f_13035_)||s.m_60734_()instanceof CropBlock||s.m_204336_(BlockTags.f_13073_)||s.m_60734_()instanceof SpreadingSnowyDirtBlock||s.m_204336_(EquipmentTags.SCORCHABLE);if(vegetation&&PraetorAir.exposed(level,z,p.m_7494_(),now)){if(s.m_204336_(BlockTags.f_13035_))transformed=Blocks.f_50016_;else if(s.m_60734_()instanceof CropBlock||s.m_204336_(BlockTags.f_13073_)){if(changes<2)break;if(level.m_8055_(p.m_7495_()).m_60734_()instanceof FarmBlock){level.m_7731_(p.m_7495_(),Blocks.f_50546_.m_49966_(),2);changes--;}transformed=Blocks.f_50036_;}else if(s.m_60734_()instanceof SpreadingSnowyDirtBlock||s.m_204336_(EquipmentTags.SCORCHABLE))transformed=Blocks.f_50546_;}if(transformed!=null&&!s.m_60713_(transformed)){level.m_7731_(p,transformed.m_49966_(),2);changes--;}}
            }
        }
        // The escape check runs once per second after all zones have been processed, then the data
        // is marked changed unconditionally.
        if(combat.clock%20==0){PraetorAdvancements.escapes(server,combat,data,now);data.m_77762_();}
    }

    /**
     * Writes schema 1, then one compound per zone. The center is packed into a single long.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag){tag.m_128405_("schema",1);ListTag list=new ListTag();for(Zone z:zones.values()){CompoundTag t=new CompoundTag();t.m_128362_("id",z.id);t.m_128362_("target",z.target);t.m_128359_("dimension",z.dimension);t.m_128356_("center",z.center.m_121878_());t.m_128356_("expires",z.expires);t.m_128405_("emitted",z.emitted);t.m_128405_("cursor",z.cursor);t.m_128379_("groundWitnessed",z.groundWitnessed);list.add(t);}tag.m_128365_("zones",list);return tag;}
    /**
     * Any other schema number loads as empty. Entries missing ids, with a bad dimension or with no
     * positive expiry are dropped, and at most `MAX_ZONES` are kept. `emitted` and `cursor` are
     * brought back into range. Older saves without `groundWitnessed` infer it from emitted>140,
     * the point at which spread starts.
     */
    public static PraetorGas load(CompoundTag tag){PraetorGas data=new PraetorGas();if(tag.m_128451_("schema")!=1)return data;for(Tag value:tag.m_128437_("zones",10)){if(data.zones.size()>=MAX_ZONES)break;CompoundTag t=(CompoundTag)value;if(t.m_128403_("id")&&t.m_128403_("target")&&ResourceLocation.m_135820_(t.m_128461_("dimension"))!=null&&t.m_128454_("expires")>0){Zone z=new Zone(t.m_128342_("id"),t.m_128342_("target"),t.m_128461_("dimension"),BlockPos.m_122022_(t.m_128454_("center")),t.m_128454_("expires"));z.emitted=Math.max(0,Math.min(DISCHARGE_TICKS,t.m_128451_("emitted")));z.cursor=Math.max(0,t.m_128451_("cursor"))%90000;data.zones.put(z.id,z);z.groundWitnessed=t.m_128441_("groundWitnessed")?t.m_128471_("groundWitnessed"):z.emitted>140;}}return data;}

    private static final class GasDoomed {
        /**
         * Method handles are filled in once by `available`; `resolved` stops a second lookup even
         * if the first one failed.
         */
        private static boolean resolved; private static Method get,active,poison,radiation,sync;
        /**
         * If lookup throws, the error is logged once and the null handles make every later call
         * return false.
         */
        static boolean available(){if(!ModList.get().isLoaded("doomedmatu"))return true;if(!resolved){resolved=true;try{Class<?> util=Class.forName("net.dorvavan.doomedmatu.capability.DoomedDataUtil"),data=Class.forName("net.dorvavan.doomedmatu.capability.DoomedData");get=util.getMethod("get",Player.class);active=data.getMethod("isActive");poison=data.getMethod("addVenomTotal",float.class);radiation=data.getMethod("addRadiationSickness",float.class);sync=util.getMethod("sync",ServerPlayer.class);}catch(ReflectiveOperationException|LinkageError error){LogUtils.getLogger().error("PRAETOR gas requires matching Doomed exposure API",error);}}return get!=null&&active!=null&&poison!=null&&radiation!=null&&sync!=null;}
        /**
         * Applies a dose only when Doomed data is present and active: venom at 2.5× and radiation
         * sickness at 1.5× the amount, then syncs the player. Failures are logged and the dose is
         * skipped.
         */
        static void expose(ServerPlayer player,float amount){if(!available())return;try{Optional<?> data=(Optional<?>)get.invoke(null,player);if(data.isEmpty()||!Boolean.TRUE.equals(active.invoke(data.get())))return;poison.invoke(data.get(),amount*2.5f);radiation.invoke(data.get(),amount*1.5f);sync.invoke(null,player);}catch(ReflectiveOperationException|LinkageError error){LogUtils.getLogger().error("PRAETOR gas dose failed",error);}}
        /**
         * Reads three totals through reflection on the data's runtime class; any failure gives a
         * fixed fallback text instead of an exception.
         */
        static String body(ServerPlayer player){if(!available()||get==null)return "Doomed unavailable";try{Optional<?> data=(Optional<?>)get.invoke(null,player);if(data.isEmpty()||!Boolean.TRUE.equals(active.invoke(data.get())))return "Doomed inactive";Object value=data.get();Class<?> type=value.getClass();return String.format(Locale.ROOT,"Absorbed venom %.1f / radiation %.1f / sickness %.1f",((Number)type.getMethod("getVenomTotal").invoke(value)).doubleValue(),((Number)type.getMethod("getRadiationSickness").invoke(value)).doubleValue(),((Number)type.getMethod("getSicknessAmount").invoke(value)).doubleValue());}catch(ReflectiveOperationException|LinkageError error){return "Doomed readout unavailable";}}
    }
}
