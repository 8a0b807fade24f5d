/*
 * Defines one Forge SimpleChannel and fourteen message records that carry ability state between
 * server and client. Server-side senders such as sync, syncSlots, syncLoadouts, gate and plough
 * read player data from AuthData and Abilities. They pack it into a record and address it to one
 * player, an entity's trackers or everyone. Client-side senders (requestActivate, reportHeld,
 * requestSelect, editLoadout) go to the server. Each record pairs an encode with a decode that
 * must read fields in the order they were written, plus a handle that defers its work to the main
 * thread. register() must run before any send, since every sender returns silently while the
 * channel is still null.
 */
package com.alvevo.authcore;

import com.alvevo.authcore.api.Ability;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.api.Variant;
import com.alvevo.authcore.client.ClientLoadouts;
import com.alvevo.authcore.client.ClientMadness;
import com.alvevo.authcore.client.ClientSlots;
import com.alvevo.authcore.client.ClientWornSkins;
import com.alvevo.authcore.client.box.BoxScene;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The channel between server and client. The server computes the player state and
 * sends the resulting readouts; the client receives and draws them.
 *
 * Versions must match exactly on both sides for a client to connect.
 */
public final class AuthNetwork {

    /**
     * The same string is both advertised and required from the other side, so changing it here
     * cuts off any peer still built with the old value.
     */
    private static final String VERSION = "1";
    /**
     * Null until register() runs; every send method checks this and drops its message instead of
     * failing.
     */
    private static SimpleChannel channel;

    /**
     * Holds only static members and is never instantiated.
     */
    private AuthNetwork() {
    }

    public static void register() {
        // The two VERSION::equals predicates test the version the client and the server report;
        // only an exact match with this side's VERSION is accepted.
        channel = NetworkRegistry.newSimpleChannel(
                ResourceLocation.m_135820_("reauthcore:net"),
                () -> VERSION,
                VERSION::equals,
                VERSION::equals
        );
        // Discriminators 0 to 13 are given out here and identify each packet, so both sides must
        // register the same records under the same numbers; renumbering or reordering breaks
        // compatibility with peers on the old layout.
        channel.registerMessage(0, SyncMsg.class, SyncMsg::encode, SyncMsg::decode, SyncMsg::handle);
        channel.registerMessage(1, ActivateMsg.class, ActivateMsg::encode, ActivateMsg::decode, ActivateMsg::handle);
        channel.registerMessage(2, SlotsMsg.class, SlotsMsg::encode, SlotsMsg::decode, SlotsMsg::handle);
        channel.registerMessage(3, HoldMsg.class, HoldMsg::encode, HoldMsg::decode, HoldMsg::handle);
        channel.registerMessage(4, SelectMsg.class, SelectMsg::encode, SelectMsg::decode, SelectMsg::handle);
        // BoxMsg.encode is an instance method, so BoxMsg::encode takes the message as its receiver
        // and still fits the (message, buffer) encoder shape that the other records provide
        // statically.
        channel.registerMessage(5, BoxMsg.class, BoxMsg::encode, BoxMsg::decode, BoxMsg::handle);
        channel.registerMessage(6, LoadoutsMsg.class, LoadoutsMsg::encode, LoadoutsMsg::decode, LoadoutsMsg::handle);
        channel.registerMessage(7, LoadoutEditMsg.class, LoadoutEditMsg::encode, LoadoutEditMsg::decode, LoadoutEditMsg::handle);
        channel.registerMessage(8, WornMsg.class, WornMsg::encode, WornMsg::decode, WornMsg::handle);
        channel.registerMessage(9, BorrowMsg.class, BorrowMsg::encode, BorrowMsg::decode, BorrowMsg::handle);
        channel.registerMessage(10, GateMsg.class, GateMsg::encode, GateMsg::decode, GateMsg::handle);
        channel.registerMessage(11, PloughMsg.class, PloughMsg::encode, PloughMsg::decode, PloughMsg::handle);
        channel.registerMessage(12, SonarMsg.class, SonarMsg::encode, SonarMsg::decode, SonarMsg::handle);
        channel.registerMessage(13, WrathfulMsg.class, WrathfulMsg::encode, WrathfulMsg::decode, WrathfulMsg::handle);
    }

    /**
     * Announce a player's worn profile to one viewer, or to everyone when viewer is null.
     */
    public static void sendWorn(ServerPlayer viewer, java.util.UUID wearer,
                                net.minecraft.nbt.CompoundTag profile) {
        if (channel == null) return;
        WornMsg msg = new WornMsg(wearer, profile);
        // A null viewer broadcasts to every connected player; otherwise only that one viewer
        // receives the profile.
        if (viewer == null) channel.send(PacketDistributor.ALL.noArg(), msg);
        else channel.send(PacketDistributor.PLAYER.with(() -> viewer), msg);
    }

    /**
     * Carries one wearer's profile tag to clients, which hand it to ClientWornSkins keyed by the
     * wearer's UUID.
     */
    public record WornMsg(java.util.UUID wearer, net.minecraft.nbt.CompoundTag profile) {

        public static void encode(WornMsg m, FriendlyByteBuf buf) {
            buf.m_130077_(m.wearer);
            buf.m_130079_(m.profile);
        }

        public static WornMsg decode(FriendlyByteBuf buf) {
            java.util.UUID wearer = buf.m_130259_();
            net.minecraft.nbt.CompoundTag profile = buf.m_130260_();
            // A null tag read back from the buffer is replaced by an empty one, so
            // ClientWornSkins.accept never receives null from this path.
            return new WornMsg(wearer, profile == null ? new net.minecraft.nbt.CompoundTag() : profile);
        }

        public static void handle(WornMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            // enqueueWork moves the call onto the main thread, and unsafeRunWhenOn runs it only on
            // the client distribution, so client-only classes are not touched on a dedicated
            // server.
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> com.alvevo.authcore.client.ClientWornSkins.accept(m.wearer, m.profile)));
            // Marks the packet handled at once; the queued work still runs later on the main
            // thread.
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server → player: show another Authority's madness look at {@code stage} for {@code ticks}. */
    public static void borrowMadness(ServerPlayer to, Authority sin, int stage, int ticks) {
        if (channel == null) return;
        // Only the authority's id travels, in string form, and the client receives it as that
        // string.
        channel.send(PacketDistributor.PLAYER.with(() -> to), new BorrowMsg(sin.id().toString(), stage, ticks));
    }

    public record BorrowMsg(String sin, int stage, int ticks) {

        public static void encode(BorrowMsg m, FriendlyByteBuf buf) {
            buf.m_130070_(m.sin);
            buf.m_130130_(m.stage);
            buf.m_130130_(m.ticks);
        }

        public static BorrowMsg decode(FriendlyByteBuf buf) {
            // Java evaluates constructor arguments left to right, so sin, stage and ticks are read
            // in the order encode wrote them.
            return new BorrowMsg(buf.m_130277_(), buf.m_130242_(), buf.m_130242_());
        }

        public static void handle(BorrowMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> com.alvevo.authcore.client.madness.MadnessLooks.borrow(m.sin, m.stage, m.ticks)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server → player: the mod ids refused to them. */
    public static void gate(ServerPlayer player, List<String> refused) {
        if (channel == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> player), new GateMsg(refused));
    }

    public record GateMsg(List<String> refused) {

        public static void encode(GateMsg m, FriendlyByteBuf buf) {
            // The count goes first so decode can size its list and know how many strings follow;
            // an empty list sends just a zero count.
            buf.m_130130_(m.refused.size());
            for (String mod : m.refused) buf.m_130070_(mod);
        }

        public static GateMsg decode(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            List<String> refused = new ArrayList<>(n);
            for (int i = 0; i < n; i++) refused.add(buf.m_130277_());
            return new GateMsg(refused);
        }

        public static void handle(GateMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> com.alvevo.authcore.api.ModGate.accept(m.refused)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server → player: their plough state for the next {@code ticks}; 0 ticks clears it. */
    public static void plough(ServerPlayer player, double hardness, boolean keepFloor, String gate, int ticks) {
        if (channel == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> player), new PloughMsg(hardness, keepFloor, gate, ticks));
    }

    public record PloughMsg(double hardness, boolean keepFloor, String gate, int ticks) {

        public static void encode(PloughMsg m, FriendlyByteBuf buf) {
            buf.writeDouble(m.hardness);
            buf.writeBoolean(m.keepFloor);
            buf.m_130070_(m.gate);
            buf.m_130130_(m.ticks);
        }

        public static PloughMsg decode(FriendlyByteBuf buf) {
            return new PloughMsg(buf.readDouble(), buf.readBoolean(), buf.m_130277_(), buf.m_130242_());
        }

        public static void handle(PloughMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                // f_91073_ is the client's world and may be null, for instance while no world is
                // loaded; the message is then dropped.
                var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
                // Passes the client world's current game time along with the relative tick count.
                if (level != null) com.alvevo.authcore.api.Plough.heard(m.hardness, m.keepFloor, m.gate, m.ticks,
                        level.m_46467_());
            }));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server → listener: a noise at {@code where}; the room pings, and the body that made it (-1: none). */
    public static void sonarPing(ServerPlayer listener, net.minecraft.world.phys.Vec3 where, boolean room, int body) {
        if (channel == null) return;
        channel.send(PacketDistributor.PLAYER.with(() -> listener),
                new SonarMsg((float) where.f_82479_, (float) where.f_82480_, (float) where.f_82481_, room, body));
    }

    public record SonarMsg(float x, float y, float z, boolean room, int body) {

        public static void encode(SonarMsg m, FriendlyByteBuf buf) {
            buf.writeFloat(m.x);
            buf.writeFloat(m.y);
            buf.writeFloat(m.z);
            buf.writeBoolean(m.room);
            buf.m_130130_(m.body);
        }

        public static SonarMsg decode(FriendlyByteBuf buf) {
            return new SonarMsg(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readBoolean(), buf.m_130242_());
        }

        public static void handle(SonarMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> com.alvevo.authcore.sonar.SonarView.heard(m.x, m.y, m.z, m.room, m.body)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server → the entity's trackers and itself: it burns from wrathful flames for {@code ticks}. */
    public static void wrathful(Entity entity, int ticks) {
        if (channel == null) return;
        // The entity travels as the int from m_19879_, which each receiving client looks up again
        // with m_6815_ in its own world.
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new WrathfulMsg(entity.m_19879_(), ticks));
    }

    public record WrathfulMsg(int entityId, int ticks) {

        public static void encode(WrathfulMsg m, FriendlyByteBuf buf) {
            buf.m_130130_(m.entityId);
            buf.m_130130_(m.ticks);
        }

        public static WrathfulMsg decode(FriendlyByteBuf buf) {
            return new WrathfulMsg(buf.m_130242_(), buf.m_130242_());
        }

        public static void handle(WrathfulMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                var level = net.minecraft.client.Minecraft.m_91087_().f_91073_;
                // With no world, or a lookup that finds nothing on this client, the flames are not
                // shown.
                Entity entity = level == null ? null : level.m_6815_(m.entityId);
                if (entity != null) com.alvevo.authcore.api.WrathfulFlames.seen(entity, m.ticks);
            }));
            ctx.get().setPacketHandled(true);
        }
    }

    /** Server → player: both loadouts in full, slot lists as namespaced ids. */
    public static void syncLoadouts(Player player) {
        if (channel == null || !(player instanceof ServerPlayer sp)) return;
        List<String> ids = new ArrayList<>();
        // Ids are flattened loadout by loadout at index loadout * LOADOUT_SLOTS + slot, so with
        // four slots per loadout, slot 1 of loadout 1 lands at index 5; the list always holds 2 *
        // LOADOUT_SLOTS entries.
        for (int loadout = 0; loadout < 2; loadout++) {
            for (int slot = 0; slot < Abilities.LOADOUT_SLOTS; slot++) {
                ResourceLocation id = AuthData.loadoutSlot(player, loadout, slot);
                // An empty slot becomes the empty string so that the later positions stay aligned.
                ids.add(id == null ? "" : id.toString());
            }
        }
        channel.send(PacketDistributor.PLAYER.with(() -> sp),
                new LoadoutsMsg(AuthData.loadoutsOn(player), AuthData.activeLoadout(player), ids));
    }

    /** Client → server: a loadout screen edit. Fire and forget — server validates. */
    public static void editLoadout(int action, int loadout, int slot, String abilityId) {
        if (channel == null) return;
        // Null becomes the empty string for the wire, and LoadoutEditMsg.handle maps an empty id
        // back to null.
        channel.sendToServer(new LoadoutEditMsg(action, loadout, slot, abilityId == null ? "" : abilityId));
    }

    public record LoadoutsMsg(boolean on, int active, List<String> ids) {

        public static void encode(LoadoutsMsg m, FriendlyByteBuf buf) {
            buf.writeBoolean(m.on);
            buf.m_130130_(m.active);
            buf.m_130130_(m.ids.size());
            for (String id : m.ids) buf.m_130070_(id);
        }

        public static LoadoutsMsg decode(FriendlyByteBuf buf) {
            boolean on = buf.readBoolean();
            int active = buf.m_130242_();
            // Decoding reads at most 64 ids, which bounds how many strings the client allocates,
            // however large a count arrives.
            int n = Math.min(buf.m_130242_(), 64);
            List<String> ids = new ArrayList<>(n);
            for (int i = 0; i < n; i++) ids.add(buf.m_130277_());
            return new LoadoutsMsg(on, active, ids);
        }

        public static void handle(LoadoutsMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> com.alvevo.authcore.client.ClientLoadouts.accept(m)));
            ctx.get().setPacketHandled(true);
        }
    }

    public record LoadoutEditMsg(int action, int loadout, int slot, String abilityId) {

        public static void encode(LoadoutEditMsg m, FriendlyByteBuf buf) {
            buf.m_130130_(m.action);
            buf.m_130130_(m.loadout);
            buf.m_130130_(m.slot);
            buf.m_130070_(m.abilityId);
        }

        public static LoadoutEditMsg decode(FriendlyByteBuf buf) {
            return new LoadoutEditMsg(buf.m_130242_(), buf.m_130242_(), buf.m_130242_(), buf.m_130277_());
        }

        public static void handle(LoadoutEditMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                // getSender is the player whose connection sent the packet; a null sender drops
                // the edit.
                if (sp != null) Abilities.editLoadout(sp, m.action, m.loadout, m.slot,
                        m.abilityId.isEmpty() ? null : ResourceLocation.m_135820_(m.abilityId));
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Drive the box scene on the player's client: which sin, and whether it fits.
     */
    public static void boxScene(ServerPlayer sp, Authority sin, boolean fits) {
        if (channel == null) return;
        // Like borrowMadness, the sin travels as its id string.
        channel.send(PacketDistributor.PLAYER.with(() -> sp),
                new BoxMsg(sin.id().toString(), fits));
    }

    /** Server → player: rebuild and push the wheel's readouts. */
    public static void syncSlots(Player player) {
        if (channel == null || !(player instanceof ServerPlayer sp)) return;
        List<Slot> slots = new ArrayList<>();
        // One Slot is added per wheel entry, blanks included, so the list keeps the loadout's
        // length and order.
        Ability[] wheel = Abilities.loadout(player);
        // Stored cooldown ends are compared against this game time.
        long now = player.m_9236_().m_46467_();
        for (Ability ability : wheel) {
            if (ability == null) {
                // An unequipped slot — a blank panel.
                slots.add(new Slot("", 0, 0));
                continue;
            }
            long end = AuthData.getCooldown(player, ability.cooldownId());
            // Remaining ticks: with end 1200 and now 1000, left is 200; an end already in the past
            // clamps to 0.
            int left = (int) Math.max(0L, end - now);
            int total = AuthData.getCooldownTotal(player, ability.cooldownId());
            // A stored total of zero or less falls back to the ability's own cooldownTicks.
            if (total <= 0) total = ability.cooldownTicks();
            // The sent total is at least left and at least 1. With total 400 and left 200 it stays
            // 400, a left of 500 over a total of 400 sends 500, and a zero cooldown with nothing
            // left sends 1.
            slots.add(new Slot(ability.nameKey(), left, Math.max(1, Math.max(total, left))));
        }
        channel.send(PacketDistributor.PLAYER.with(() -> sp), new SlotsMsg(slots));
    }

    /**
     * One wheel readout: a name key, or "" for an empty slot, with the ticks left and the span
     * those ticks count down from.
     */
    public record Slot(String nameKey, int cooldownLeft, int cooldownTotal) {
    }

    /**
     * Client → server: asks to activate the given wheel slot; Abilities.activate on the server
     * decides what happens.
     */
    public static void requestActivate(int slot) {
        if (channel == null) return;
        channel.sendToServer(new ActivateMsg(slot));
    }

    /** Client → server: a slot's key was pressed or released. */
    public static void reportHeld(int slot, boolean down) {
        if (channel == null) return;
        channel.sendToServer(new HoldMsg(slot, down));
    }

    /**
     * Client → server: asks to select the wheel entry at index; Abilities.select on the server
     * applies it.
     */
    public static void requestSelect(int index) {
        if (channel == null) return;
        channel.sendToServer(new SelectMsg(index));
    }

    /** Server → one player: full state replication. */
    public static void sync(Player player) {
        if (channel == null || !(player instanceof ServerPlayer sp)) return;
        Authority sin = AuthData.getSin(player);
        List<String> wheel = new ArrayList<>();
        for (Authority entry : AuthData.wheel(player)) wheel.add(entry.id().toString());
        // Virtues join the wheel as an extra entry once any are held.
        if (!AuthData.getVirtues(player).isEmpty()) wheel.add(Abilities.VIRTUES_ENTRY);
        // The chosen variant of every held authority, as "authority=variant".
        List<String> faces = new ArrayList<>();
        for (Authority held : AuthData.all(player)) {
            Variant v = Abilities.variantOf(player, held);
            // Authorities with no chosen variant are left out, so faces can be shorter than the
            // held list.
            if (v != null) faces.add(held.id() + "=" + v.id());
        }
        channel.send(PacketDistributor.PLAYER.with(() -> sp),
                new SyncMsg(
                        sin == null ? "" : sin.id().toString(),
                        AuthData.getMadness(player),
                        AuthData.isRbdHolder(player),
                        !AuthData.getVirtues(player).isEmpty(),
                        wheel,
                        Abilities.activeIndex(player),
                        faces
                ));
        // The loadouts go in their own message.
        syncLoadouts(player);
    }

    /** The whole state a sync carries. */
    public record SyncMsg(String sinId, int madness, boolean rbdHolder, boolean virtue,
                          List<String> wheel, int active, List<String> faces) {

        /**
         * Field order here must match decode step for step: each m_130070_ string write pairs with
         * an m_130277_ read, each m_130130_ int write pairs with an m_130242_ read, and each list
         * is preceded by its size.
         */
        public static void encode(SyncMsg m, FriendlyByteBuf buf) {
            buf.m_130070_(m.sinId);
            buf.m_130130_(m.madness);
            buf.writeBoolean(m.rbdHolder);
            buf.writeBoolean(m.virtue);
            buf.m_130130_(m.wheel.size());
            for (String id : m.wheel) buf.m_130070_(id);
            buf.m_130130_(m.active);
            buf.m_130130_(m.faces.size());
            for (String f : m.faces) buf.m_130070_(f);
        }

        public static SyncMsg decode(FriendlyByteBuf buf) {
            String sinId = buf.m_130277_();
            int madness = buf.m_130242_();
            boolean rbdHolder = buf.readBoolean();
            boolean virtue = buf.readBoolean();
            int n = buf.m_130242_();
            List<String> wheel = new ArrayList<>(n);
            for (int i = 0; i < n; i++) wheel.add(buf.m_130277_());
            // active is read only after the whole wheel list, matching where encode wrote it.
            int active = buf.m_130242_();
            int f = buf.m_130242_();
            List<String> faces = new ArrayList<>(f);
            for (int i = 0; i < f; i++) faces.add(buf.m_130277_());
            return new SyncMsg(sinId, madness, rbdHolder, virtue, wheel, active, faces);
        }

        public static void handle(SyncMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> com.alvevo.authcore.client.ClientMadness.accept(m)));
            ctx.get().setPacketHandled(true);
        }
    }

    /** The wheel readouts, one per loadout slot. */
    public record SlotsMsg(List<Slot> slots) {

        public static void encode(SlotsMsg m, FriendlyByteBuf buf) {
            // Each slot writes its three fields in record order with no separator, so decode
            // relies on the count to know where the list ends.
            buf.m_130130_(m.slots.size());
            for (Slot s : m.slots) {
                buf.m_130070_(s.nameKey);
                buf.m_130130_(s.cooldownLeft);
                buf.m_130130_(s.cooldownTotal);
            }
        }

        public static SlotsMsg decode(FriendlyByteBuf buf) {
            int n = buf.m_130242_();
            List<Slot> slots = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                // Left-to-right argument evaluation reads nameKey, cooldownLeft and cooldownTotal
                // in the order encode wrote them.
                slots.add(new Slot(buf.m_130277_(), buf.m_130242_(), buf.m_130242_()));
            }
            return new SlotsMsg(slots);
        }

        public static void handle(SlotsMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> com.alvevo.authcore.client.ClientSlots.accept(m)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client → server: the slot index is passed unchanged to Abilities.activate.
     */
    public record ActivateMsg(int slot) {

        public static void encode(ActivateMsg m, FriendlyByteBuf buf) {
            buf.m_130130_(m.slot);
        }

        public static ActivateMsg decode(FriendlyByteBuf buf) {
            return new ActivateMsg(buf.m_130242_());
        }

        public static void handle(ActivateMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                // Runs on the server main thread for the sending player; a null sender drops the
                // request.
                if (sp != null) Abilities.activate(sp, m.slot);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Key state of one slot from the client: down is true on press and false on release.
     */
    public record HoldMsg(int slot, boolean down) {

        public static void encode(HoldMsg m, FriendlyByteBuf buf) {
            buf.m_130130_(m.slot);
            buf.writeBoolean(m.down);
        }

        public static HoldMsg decode(FriendlyByteBuf buf) {
            return new HoldMsg(buf.m_130242_(), buf.readBoolean());
        }

        public static void handle(HoldMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                // Abilities.setHeld receives the press or release as sent, on the server main
                // thread.
                if (sp != null) Abilities.setHeld(sp, m.slot, m.down);
            });
            ctx.get().setPacketHandled(true);
        }
    }

    /** The whole visual state for a box scene: which sin, and whether it fits. */
    public record BoxMsg(String sin, boolean fits) {

        /**
         * Unlike the other records, encode is an instance method; its fields are written in the
         * order decode reads them.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.m_130070_(sin);
            buf.writeBoolean(fits);
        }

        public static BoxMsg decode(FriendlyByteBuf buf) {
            return new BoxMsg(buf.m_130277_(), buf.readBoolean());
        }

        public static void handle(BoxMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> com.alvevo.authcore.client.box.BoxScene.prepare(m.sin, m.fits)));
            ctx.get().setPacketHandled(true);
        }
    }

    /**
     * Client → server: a wheel selection, passed unchanged to Abilities.select.
     */
    public record SelectMsg(int index) {

        public static void encode(SelectMsg m, FriendlyByteBuf buf) {
            buf.m_130130_(m.index);
        }

        public static SelectMsg decode(FriendlyByteBuf buf) {
            return new SelectMsg(buf.m_130242_());
        }

        public static void handle(SelectMsg m, java.util.function.Supplier<NetworkEvent.Context> ctx) {
            ctx.get().enqueueWork(() -> {
                ServerPlayer sp = ctx.get().getSender();
                if (sp != null) Abilities.select(sp, m.index);
            });
            ctx.get().setPacketHandled(true);
        }
    }
}
