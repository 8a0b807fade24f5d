// Stand-in for Minecraft 1.21's CustomPacketPayload (net.minecraft.network.protocol.common.custom): a typed mod payload (version-B files).
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
  Type<? extends CustomPacketPayload> type();

  static <B extends FriendlyByteBuf, T extends CustomPacketPayload> StreamCodec<B, T> codec(
      StreamCodec.MemberEncoder<B, T> encoder, StreamCodec.Decoder<B, T> decoder) {
    return StreamCodec.ofMember(encoder, decoder);
  }

  record Type<T extends CustomPacketPayload>(ResourceLocation id) {}
}
