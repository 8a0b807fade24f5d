// Stand-in for Minecraft's ClientboundLevelChunkWithLightPacket (net.minecraft.network.protocol.game): a chunk (and its light) resent to a client (plain data).
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
  private final LevelChunk chunk;
  private final int x, z;

  public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine light, BitSet skyChanged, BitSet blockChanged) {
    this.chunk = chunk;
    this.x = chunk.getPos().x;
    this.z = chunk.getPos().z;
  }

  public int getX() { return x; }
  public int getZ() { return z; }
  /** Stand-in: client and server share the process, so the chunk itself is handed over. */
  public LevelChunk chunk() { return chunk; }
  @Override public void write(FriendlyByteBuf buf) { buf.writeInt(x); buf.writeInt(z); }
  @Override public void handle(ClientGamePacketListener listener) {}
}
