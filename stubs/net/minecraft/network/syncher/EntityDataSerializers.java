// Stand-in for Minecraft's EntityDataSerializers (net.minecraft.network.syncher): the value types entities synch.
package net.minecraft.network.syncher;

import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

public final class EntityDataSerializers {
  private EntityDataSerializers() {}

  public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.simple((b, v) -> b.writeByte(v), FriendlyByteBuf::readByte);
  public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.simple(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
  public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.simple(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);
  public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.simple(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
  public static final EntityDataSerializer<String> STRING = EntityDataSerializer.simple(FriendlyByteBuf::writeUtf, FriendlyByteBuf::readUtf);
  public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.simple(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
  public static final EntityDataSerializer<BlockPos> BLOCK_POS = EntityDataSerializer.simple(FriendlyByteBuf::writeBlockPos, FriendlyByteBuf::readBlockPos);
  public static final EntityDataSerializer<Optional<UUID>> OPTIONAL_UUID = EntityDataSerializer.simple(
      (b, v) -> b.writeOptional(v, FriendlyByteBuf::writeUUID), b -> b.readOptional(FriendlyByteBuf::readUUID));
  public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = EntityDataSerializer.of(
      FriendlyByteBuf::writeNbt, FriendlyByteBuf::readNbt, CompoundTag::copy);

  // SRG names (1.20.1) used by the mod.
  public static final EntityDataSerializer<Integer> f_135028_ = INT;
}
