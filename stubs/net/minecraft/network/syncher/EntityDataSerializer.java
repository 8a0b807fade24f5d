// Stand-in for Minecraft's EntityDataSerializer (net.minecraft.network.syncher): how one synched entity value is written, read and copied.
package net.minecraft.network.syncher;

import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
  void write(FriendlyByteBuf buf, T value);
  T read(FriendlyByteBuf buf);
  default T copy(T value) { return value; }

  default EntityDataAccessor<T> createAccessor(int id) { return new EntityDataAccessor<>(id, this); }

  static <T> EntityDataSerializer<T> simple(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
    return of(writer, reader, UnaryOperator.identity());
  }
  static <T> EntityDataSerializer<T> of(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader, UnaryOperator<T> copier) {
    return new EntityDataSerializer<T>() {
      @Override public void write(FriendlyByteBuf buf, T value) { writer.accept(buf, value); }
      @Override public T read(FriendlyByteBuf buf) { return reader.apply(buf); }
      @Override public T copy(T value) { return copier.apply(value); }
    };
  }
}
