// Stand-in for Mojang DataFixerUpper's MapCodec (com.mojang.serialization): encodes a value as fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
  public abstract void encode(A value, JsonObject into);
  public abstract A decode(JsonObject from);

  public static <A> MapCodec<A> unit(A value) { return unit(() -> value); }
  public static <A> MapCodec<A> unit(Supplier<A> value) {
    return new MapCodec<A>() {
      @Override public void encode(A v, JsonObject into) {}
      @Override public A decode(JsonObject from) { return value.get(); }
    };
  }

  public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this, getter); }

  public Codec<A> codec() {
    MapCodec<A> self = this;
    // A non-object input throws from gson here; DataFixerUpper's codec gives an error result
    // instead.
    return Codec.of(a -> { JsonObject o = new JsonObject(); self.encode(a, o); return o; },
        (JsonElement j) -> self.decode(j.getAsJsonObject()));
  }
}
