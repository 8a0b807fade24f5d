// Stand-in for Minecraft 1.21's StreamCodec (net.minecraft.network.codec): paired encode/decode of a value on a buffer (version-B files).
package net.minecraft.network.codec;

public interface StreamCodec<B, V> {
  V decode(B buf);
  void encode(B buf, V value);

  @FunctionalInterface interface Encoder<B, V> { void encode(B buf, V value); }
  @FunctionalInterface interface Decoder<B, V> { V decode(B buf); }
  @FunctionalInterface interface MemberEncoder<B, V> { void encode(V value, B buf); }

  static <B, V> StreamCodec<B, V> of(Encoder<B, V> encoder, Decoder<B, V> decoder) {
    return new StreamCodec<B, V>() {
      @Override public V decode(B buf) { return decoder.decode(buf); }
      @Override public void encode(B buf, V value) { encoder.encode(buf, value); }
    };
  }
  static <B, V> StreamCodec<B, V> ofMember(MemberEncoder<B, V> encoder, Decoder<B, V> decoder) {
    return of((buf, v) -> encoder.encode(v, buf), decoder);
  }
  static <B, V> StreamCodec<B, V> unit(V value) {
    return of((buf, v) -> {
      if (!v.equals(value)) throw new IllegalStateException("Can't encode '" + v + "', expected '" + value + "'");
    }, buf -> value);
  }
}
