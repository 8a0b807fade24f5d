// Stand-in for Minecraft's ClientLevel (net.minecraft.client.multiplayer): the client's copy of a level (isClientSide true), showing the server level's blocks; particles go to the ParticleEngine, local sounds are silent.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
  private final ClientPacketListener connection;
  private final List<AbstractClientPlayer> players = new ArrayList<>();
  private final GameRules gameRules = new GameRules();

  public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
    super(dimension, true);
    this.connection = connection;
  }

  /** Adds a player to this level (the launcher adds the LocalPlayer through Minecraft.joinWorld). */
  public void addPlayer(AbstractClientPlayer p) {
    if (!players.contains(p)) players.add(p);
    addFreshEntity(p);
  }

  public void removePlayer(AbstractClientPlayer p) {
    players.remove(p);
    removeEntity(p);
  }

  /** The client shows the blocks of the server level of its dimension (one process: read through, no chunk packets). */
  @Override public BlockState getBlockState(BlockPos pos) {
    Minecraft mc = Minecraft.getInstance();
    MinecraftServer server = mc == null ? null : mc.getSingleplayerServer();
    Level source = server == null ? null : server.getLevel(dimension());
    return source == null ? super.getBlockState(pos) : source.getBlockState(pos);
  }

  public MinecraftServer getServer() { return null; }
  public GameRules getGameRules() { return gameRules; }
  public List<AbstractClientPlayer> players() { return players; }
  public Iterable<Entity> entitiesForRendering() { return new ArrayList<>(entities()); }

  public void addParticle(ParticleOptions p, double x, double y, double z, double dx, double dy, double dz) {
    Minecraft mc = Minecraft.getInstance();
    if (mc != null) mc.particleEngine.createParticle(p, x, y, z, dx, dy, dz);
  }

  public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                             float pitch, boolean distanceDelay) {}

  // SRG names (1.20.1)
  public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                      boolean distanceDelay) {
    playLocalSound(x, y, z, sound, source, volume, pitch, distanceDelay);
  }
}
