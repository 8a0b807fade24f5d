// Stand-in for Minecraft's PlayerList (net.minecraft.server.players): online players, login/logout/respawn with Forge events, playerdata files.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class PlayerList {
  private final MinecraftServer server;
  private final List<ServerPlayer> players = new ArrayList<>();
  /**
   * Op status lives only in memory here, unlike vanilla's ops.json with permission levels.
   */
  private final Set<UUID> ops = new HashSet<>();
  private final File playerDataFolder;

  public PlayerList(MinecraftServer server, File playerDataFolder) {
    this.server = server;
    this.playerDataFolder = playerDataFolder;
  }

  public MinecraftServer getServer() { return server; }
  public List<ServerPlayer> getPlayers() { return players; }
  public List<ServerPlayer> m_11314_() { return getPlayers(); }
  public int getPlayerCount() { return players.size(); }
  public ServerPlayer getPlayer(UUID id) {
    for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
    return null;
  }
  public ServerPlayer m_11259_(UUID id) { return getPlayer(id); }
  public ServerPlayer getPlayerByName(String name) {
    for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
    return null;
  }
  public ServerPlayer m_11255_(String name) { return getPlayerByName(name); }

  public void op(GameProfile p) { ops.add(p.getId()); }
  public void deop(GameProfile p) { ops.remove(p.getId()); }
  public boolean isOp(GameProfile p) { return ops.contains(p.getId()); }

  public void broadcastSystemMessage(Component message, boolean overlay) {
    System.out.println("[Server] " + message.getString());
    for (ServerPlayer p : new ArrayList<>(players)) p.sendSystemMessage(message, overlay);
  }
  public void m_240416_(Component message, boolean overlay) { broadcastSystemMessage(message, overlay); }

  /** Login: loads playerdata/<uuid>.dat if present, puts the player in its level, then Forge's PlayerLoggedInEvent. */
  public void placeNewPlayer(ServerPlayer player) {
    server.getProfileCache().add(player.getGameProfile());
    CompoundTag saved = load(player);
    // Always the overworld and, with no saved data, a fixed point, unlike vanilla, which uses the
    // saved dimension and the world spawn.
    ServerLevel level = server.overworld();
    if (saved == null) player.moveTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
    players.add(player);
    level.addNewPlayer(player);
    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
  }

  /** Logout: Forge's PlayerLoggedOutEvent, save, then the player leaves its level and the list. */
  public void remove(ServerPlayer player) {
    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    save(player);
    player.serverLevel().removeEntity(player);
    players.remove(player);
  }

  /**
   * Respawn: a new ServerPlayer replaces the old one (same profile, id, connection), restoreFrom copies what survives,
   * Forge's PlayerEvent.Clone(new, old, wasDeath = !keepEverything), then PlayerRespawnEvent(new, keepEverything).
   */
  public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) {
    players.remove(old);
    old.serverLevel().removeEntity(old);
    ServerLevel level = server.overworld();
    ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile());
    fresh.connection = fresh.f_8906_ = old.connection;
    fresh.setId(old.getId());
    fresh.restoreFrom(old, keepEverything);
    MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, !keepEverything));
    // The player stays at the old spot or goes to a fixed point, unlike vanilla, which uses the
    // respawn point or the world spawn.
    if (keepEverything) fresh.moveTo(old.getX(), old.getY(), old.getZ(), old.getYRot(), old.getXRot());
    else fresh.moveTo(0.5, 64.0, 0.5, 0.0F, 0.0F);
    level.addNewPlayer(fresh);
    players.add(fresh);
    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, keepEverything));
    return fresh;
  }

  /** Moves a player to another level (Forge's PlayerChangedDimensionEvent). */
  public void changeLevel(ServerPlayer player, ServerLevel to) {
    ServerLevel from = player.serverLevel();
    if (from == to) return;
    from.removeEntity(player);
    to.addNewPlayer(player);
    MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from.dimension(), to.dimension()));
  }

  /**
   * Does nothing here, unlike vanilla, whose tick sends player-list updates such as latency.
   */
  public void tick() { }

  public void saveAll() { for (ServerPlayer p : players) save(p); }
  public void removeAll() { for (ServerPlayer p : new ArrayList<>(players)) remove(p); }

  private File fileFor(ServerPlayer p) { return new File(playerDataFolder, p.getUUID() + ".dat"); }

  protected void save(ServerPlayer p) {
    try {
      playerDataFolder.mkdirs();
      NbtIo.writeCompressed(p.saveWithoutId(new CompoundTag()), fileFor(p));
    } catch (IOException e) {
      System.err.println("Failed to save player data for " + p.getGameProfile().getName() + ": " + e);
    }
  }

  private CompoundTag load(ServerPlayer p) {
    File f = fileFor(p);
    if (!f.exists()) return null;
    try {
      CompoundTag t = NbtIo.readCompressed(f);
      p.load(t);
      return t;
    } catch (IOException e) {
      System.err.println("Failed to load player data for " + p.getGameProfile().getName() + ": " + e);
      return null;
    }
  }
}
