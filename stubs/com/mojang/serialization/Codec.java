// Stand-in for Mojang DataFixerUpper's Codec (com.mojang.serialization): two-way conversion of a value to/from JSON (gson), as far as the mod uses it.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.function.Function;
import java.util.function.Supplier;

public interface Codec<A> {
  JsonElement encode(A value);
  A decode(JsonElement json);

  Codec<Integer> INT = of(JsonPrimitive::new, JsonElement::getAsInt);
  Codec<Long> LONG = of(JsonPrimitive::new, JsonElement::getAsLong);
  Codec<Float> FLOAT = of(JsonPrimitive::new, JsonElement::getAsFloat);
  Codec<Double> DOUBLE = of(JsonPrimitive::new, JsonElement::getAsDouble);
  Codec<Boolean> BOOL = of(JsonPrimitive::new, JsonElement::getAsBoolean);
  Codec<String> STRING = of(JsonPrimitive::new, JsonElement::getAsString);

  static <A> Codec<A> of(Function<A, JsonElement> enc, Function<JsonElement, A> dec) {
    return new Codec<A>() {
      @Override public JsonElement encode(A value) { return enc.apply(value); }
      @Override public A decode(JsonElement json) { return dec.apply(json); }
    };
  }
  static <A> Codec<A> unit(A value) { return unit(() -> value); }
  static <A> Codec<A> unit(Supplier<A> value) { return of(a -> new JsonObject(), j -> value.get()); }

  default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
    Codec<A> self = this;
    return of(s -> self.encode(from.apply(s)), j -> to.apply(self.decode(j)));
  }
  default MapCodec<A> fieldOf(String name) {
    Codec<A> self = this;
    return new MapCodec<A>() {
      @Override public void encode(A value, JsonObject into) { into.add(name, value == null ? JsonNull.INSTANCE : self.encode(value)); }
      // A missing field decodes to null here; DataFixerUpper's fieldOf gives an error result
      // instead.
      @Override public A decode(JsonObject from) { return from.has(name) ? self.decode(from.get(name)) : null; }
    };
  }
}
