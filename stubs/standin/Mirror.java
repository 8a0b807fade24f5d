// Stand-in for the game's entity tracking between the integrated server and its client in one process (the server's
// tracked-entity packets and the client's add/move/data/remove/respawn handlers): the client level mirrors the level
// of the server's player. An entity goes over as a spawn packet through a FriendlyByteBuf (type, id, UUID, position,
// rotation, motion, then Forge's IEntityAdditionalSpawnData bytes); position, rotation, synched entity data and
// removal follow at each delivery, and so do the level's particles and its game and day time; other players are RemotePlayers; a dimension change brings a new ClientLevel and
// the level-loading screen; death opens the death menu and a respawn brings a new local player.
package standin;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData.DataValue;
import net.minecraft.world.item.ItemStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.PlayMessages;

final class Mirror {
  private final Minecraft client;
  /** Server entity id -> {server entity, its client copy}. */
  private final Map<Integer, Entity[]> mirrored = new HashMap<>();
  /** The server player whose synched data the local player last took, and where both last agreed it stands. */
  private ServerPlayer localFrom;
  private double[] agreed;
  /** Whether the player was dead at the last sync. */
  private boolean died;

  Mirror(Minecraft client) {
    this.client = client;
  }

  /** Brings the client level in line with the server level the player is in. */
  void sync(ServerPlayer player) {
    if (player == null || client.level == null) return;
    ServerLevel level = player.serverLevel();
    ClientPacketListener connection = client.getConnection();
    PlayerList list = level.getServer().getPlayerList();
    for (ServerPlayer p : list.getPlayers()) if (connection.getPlayerInfo(p.getUUID()) == null) connection.addPlayer(p.getGameProfile());
    for (PlayerInfo info : new ArrayList<>(connection.getOnlinePlayers())) {
      if (list.getPlayer(info.getProfile().getId()) == null) connection.removePlayer(info.getProfile().getId());
    }
    if (!client.level.dimension().equals(level.dimension())) {
      // The respawn packet of a dimension change: a new level and local player; every entity is sent again.
      ClientLevel fresh = new ClientLevel(connection, level.dimension());
      LocalPlayer local = new LocalPlayer(client, fresh, connection);
      local.setId(player.getId());
      client.joinWorld(fresh, local);
      client.setScreen(new ReceivingLevelScreen());
      mirrored.clear();
      agreed = null;
    } else if (localFrom != null && localFrom != player) {
      // The respawn packet in the same dimension: a new local player in the same level.
      LocalPlayer local = new LocalPlayer(client, client.level, connection);
      local.setId(player.getId());
      client.level.removePlayer(client.player);
      client.joinWorld(client.level, local);
      agreed = null;
    }
    // The death menu opens when the player dies (the combat-kill packet) and closes once the respawn arrives.
    if (localFrom != null && localFrom != player && client.screen instanceof DeathScreen) client.setScreen(null);
    if (player.isDeadOrDying() && !died) {
      client.setScreen(new DeathScreen(Component.translatable("death.attack.generic", player.getDisplayName()),
          level.getLevelData().isHardcore()));
    }
    died = player.isDeadOrDying();
    // The set-time packet: the client level's clocks follow the server level's.
    client.level.setGameTime(level.getGameTime());
    client.level.setDayTime(level.getDayTime());
    syncLocal(player, client.player);
    for (Iterator<Entity[]> it = mirrored.values().iterator(); it.hasNext(); ) {
      Entity[] m = it.next();
      if (level.getEntity(m[0].getId()) != m[0]) {
        if (m[1] instanceof AbstractClientPlayer p) client.level.removePlayer(p);
        m[1].remove(Entity.RemovalReason.DISCARDED);
        it.remove();
      }
    }
    for (Entity e : new ArrayList<>(level.entities())) {
      if (e == player || e.isRemoved()) continue;
      Entity[] m = mirrored.get(e.getId());
      if (m == null) {
        Entity copy = addEntity(spawnPacket(e), client.level);
        if (copy == null) continue;
        mirrored.put(e.getId(), new Entity[] {e, copy});
        follow(e, copy);
        setData(copy, e.getEntityData().getNonDefaultValues());
      } else {
        follow(e, m[1]);
        setData(m[1], e.getEntityData().packDirty());
      }
    }
    for (Object[] packet : level.takeParticlePackets()) particles(packet);
  }

  /** The level-particles packet's client handler: options read back from their network form, then count particles spread by a gaussian. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private void particles(Object[] packet) {
    ParticleType type = (ParticleType) packet[0];
    if (type.getDeserializer() == null) return; // a vanilla kind the stand-in gives no network form
    ParticleOptions options = type.getDeserializer().fromNetwork(type, (FriendlyByteBuf) packet[1]);
    double[] d = (double[]) packet[2];
    int count = (int) packet[3];
    RandomSource r = client.level.random;
    if (count == 0) {
      client.particleEngine.createParticle(options, d[0], d[1], d[2], d[6] * d[3], d[6] * d[4], d[6] * d[5]);
      return;
    }
    for (int i = 0; i < count; i++) {
      client.particleEngine.createParticle(options, d[0] + r.nextGaussian() * d[3], d[1] + r.nextGaussian() * d[4],
          d[2] + r.nextGaussian() * d[5], r.nextGaussian() * d[6], r.nextGaussian() * d[6], r.nextGaussian() * d[6]);
    }
  }

  /** The local player: a server teleport moves it, else the client's own move goes to the server, as the game's move packets. */
  private void syncLocal(ServerPlayer player, LocalPlayer local) {
    double[] server = {player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot()};
    double[] own = {local.getX(), local.getY(), local.getZ(), local.getYRot(), local.getXRot()};
    if (agreed == null || !Arrays.equals(server, agreed)) {
      local.moveTo(server[0], server[1], server[2], (float) server[3], (float) server[4]);
    } else if (!Arrays.equals(own, agreed)) {
      player.moveTo(own[0], own[1], own[2], (float) own[3], (float) own[4]);
    }
    agreed = new double[] {local.getX(), local.getY(), local.getZ(), local.getYRot(), local.getXRot()};
    local.setDeltaMovement(player.getDeltaMovement());
    local.setPose(player.getPose());
    local.setShiftKeyDown(player.isShiftKeyDown());
    local.setInvisible(player.isInvisible());
    // The inventory menu's slot packets: a slot the server changed comes over as a copy.
    for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
      ItemStack stack = player.getInventory().getItem(i);
      if (!ItemStack.matches(stack, local.getInventory().getItem(i))) local.getInventory().setItem(i, stack.copy());
    }
    setData(local, localFrom == player ? player.getEntityData().packDirty() : player.getEntityData().getNonDefaultValues());
    localFrom = player;
  }

  /** The server's spawn packet of an entity: vanilla fields, then the mod's extra spawn data. */
  private static FriendlyByteBuf spawnPacket(Entity e) {
    FriendlyByteBuf out = new FriendlyByteBuf(Unpooled.buffer());
    ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
    out.writeResourceLocation(type == null ? new ResourceLocation("minecraft", "unregistered") : type);
    out.writeVarInt(e.getId());
    out.writeUUID(e.getUUID());
    out.writeDouble(e.getX()).writeDouble(e.getY()).writeDouble(e.getZ());
    out.writeFloat(e.getYRot()).writeFloat(e.getXRot()).writeFloat(e.getYHeadRot());
    out.writeDouble(e.getDeltaMovement().x).writeDouble(e.getDeltaMovement().y).writeDouble(e.getDeltaMovement().z);
    if (e.m_5654_() instanceof PlayMessages.SpawnEntity extra) extra.write(out);
    return out;
  }

  /** The client's side of the spawn packet: builds the copy, reads the extra data, adds it to the level. */
  private Entity addEntity(FriendlyByteBuf in, ClientLevel level) {
    EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(in.readResourceLocation());
    int id = in.readVarInt();
    UUID uuid = in.readUUID();
    PlayerInfo info = client.getConnection().getPlayerInfo(uuid);
    Entity copy = type == EntityType.PLAYER ? (info == null ? null : new RemotePlayer(level, info.getProfile()))
        : type == null ? null : type.create(level);
    if (copy == null) return null;
    copy.setId(id);
    copy.setUUID(uuid);
    copy.moveTo(in.readDouble(), in.readDouble(), in.readDouble(), in.readFloat(), in.readFloat());
    copy.setYHeadRot(in.readFloat());
    copy.setDeltaMovement(in.readDouble(), in.readDouble(), in.readDouble());
    if (copy instanceof IEntityAdditionalSpawnData extra) extra.readSpawnData(in);
    if (copy instanceof AbstractClientPlayer p) level.addPlayer(p);
    else level.addFreshEntity(copy);
    return copy;
  }

  /** Position (only when it moved, as the game's move packets), rotation, motion and the shared flags. */
  private static void follow(Entity e, Entity copy) {
    if (!copy.position().equals(e.position())) copy.setPos(e.getX(), e.getY(), e.getZ());
    copy.setYRot(e.getYRot());
    copy.setXRot(e.getXRot());
    copy.setYHeadRot(e.getYHeadRot());
    if (e instanceof LivingEntity living) copy.setYBodyRot(living.yBodyRot);
    copy.setDeltaMovement(e.getDeltaMovement());
    copy.setPose(e.getPose());
    copy.setShiftKeyDown(e.isShiftKeyDown());
    copy.setInvisible(e.isInvisible());
    copy.setCustomName(e.getCustomName());
  }

  /** Synched entity data values written and read back through a FriendlyByteBuf, then assigned to the copy. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void setData(Entity copy, List<DataValue<?>> values) {
    if (values == null || values.isEmpty()) return;
    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
    for (DataValue v : values) v.serializer().write(buf.writeVarInt(v.id()), v.value());
    List<DataValue<?>> read = new ArrayList<>();
    for (DataValue v : values) read.add(new DataValue(buf.readVarInt(), v.serializer(), v.serializer().read(buf)));
    copy.getEntityData().assignValues(read);
  }
}
