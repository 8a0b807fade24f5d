// Stand-in for Minecraft's ParticleOptions (net.minecraft.core.particles): a particle type plus its parameters (SRG-named, as the mod implements it).
package net.minecraft.core.particles;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.FriendlyByteBuf;

public interface ParticleOptions {
  ParticleType<?> m_6012_();
  void m_7711_(FriendlyByteBuf buf);
  String m_5942_();

  default ParticleType<?> getType() { return m_6012_(); }
  default void writeToNetwork(FriendlyByteBuf buf) { m_7711_(buf); }
  default String writeToString() { return m_5942_(); }

  interface Deserializer<T extends ParticleOptions> {
    T m_5739_(ParticleType<T> type, StringReader reader) throws CommandSyntaxException;
    T m_6507_(ParticleType<T> type, FriendlyByteBuf buf);

    default T fromCommand(ParticleType<T> type, StringReader reader) throws CommandSyntaxException { return m_5739_(type, reader); }
    default T fromNetwork(ParticleType<T> type, FriendlyByteBuf buf) { return m_6507_(type, buf); }
  }
}
