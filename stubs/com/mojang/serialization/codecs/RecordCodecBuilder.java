// Stand-in for Mojang DataFixerUpper's RecordCodecBuilder (com.mojang.serialization.codecs): builds a MapCodec from getter fields and a constructor.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.function.BiFunction;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
  final MapCodec<F> codec;
  final Function<O, F> getter;

  public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) { this.codec = codec; this.getter = getter; }

  public static <O> MapCodec<O> mapCodec(Function<Instance<O>, Built<O>> builder) { return builder.apply(new Instance<>()).codec; }
  public static <O> Codec<O> create(Function<Instance<O>, Built<O>> builder) { return mapCodec(builder).codec(); }

  /** What apply(...) returns: the finished codec. */
  public static final class Built<O> {
    final MapCodec<O> codec;
    Built(MapCodec<O> codec) { this.codec = codec; }
  }

  /**
   * Only one- and two-field groups exist here; DataFixerUpper's Instance groups up to sixteen
   * fields.
   */
  public static final class Instance<O> {
    public <F1> P1<O, F1> group(RecordCodecBuilder<O, F1> a) { return new P1<>(a); }
    public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) { return new P2<>(a, b); }
  }

  public static final class P1<O, F1> {
    private final RecordCodecBuilder<O, F1> a;
    P1(RecordCodecBuilder<O, F1> a) { this.a = a; }
    public Built<O> apply(Instance<O> i, Function<F1, O> ctor) {
      return new Built<>(new MapCodec<O>() {
        @Override public void encode(O v, JsonObject into) { a.codec.encode(a.getter.apply(v), into); }
        @Override public O decode(JsonObject from) { return ctor.apply(a.codec.decode(from)); }
      });
    }
  }

  public static final class P2<O, F1, F2> {
    private final RecordCodecBuilder<O, F1> a;
    private final RecordCodecBuilder<O, F2> b;
    P2(RecordCodecBuilder<O, F1> a, RecordCodecBuilder<O, F2> b) { this.a = a; this.b = b; }
    public Built<O> apply(Instance<O> i, BiFunction<F1, F2, O> ctor) {
      return new Built<>(new MapCodec<O>() {
        @Override public void encode(O v, JsonObject into) { a.codec.encode(a.getter.apply(v), into); b.codec.encode(b.getter.apply(v), into); }
        // Null fields still reach the constructor here; DataFixerUpper fails the whole record when
        // a required field is missing.
        @Override public O decode(JsonObject from) { return ctor.apply(a.codec.decode(from), b.codec.decode(from)); }
      });
    }
  }
}
