// Stand-in for Minecraft's RandomSource (net.minecraft.util): seeded random numbers (java.util.Random underneath).
package net.minecraft.util;

import java.util.Random;

/**
 * Vanilla RandomSource also declares forkPositional and consumeCount, which this stub lacks.
 */
public interface RandomSource {
  static RandomSource create() { return new Impl(new Random()); }
  static RandomSource create(long seed) { return new Impl(new Random(seed)); }
  static RandomSource m_216327_() { return create(); }
  static RandomSource m_216335_(long seed) { return create(seed); }

  void setSeed(long seed);
  int nextInt();
  int nextInt(int bound);
  long nextLong();
  boolean nextBoolean();
  float nextFloat();
  double nextDouble();
  double nextGaussian();
  RandomSource fork();

  default int nextInt(int origin, int bound) {
    if (origin >= bound) throw new IllegalArgumentException("bound - origin is non positive");
    return origin + nextInt(bound - origin);
  }
  default int nextIntBetweenInclusive(int min, int max) { return nextInt(max - min + 1) + min; }
  default double triangle(double mid, double spread) { return mid + spread * (nextDouble() - nextDouble()); }

  default boolean m_188499_() { return nextBoolean(); }
  default double m_188500_() { return nextDouble(); }
  default float m_188501_() { return nextFloat(); }
  default int m_188503_(int bound) { return nextInt(bound); }

  final class Impl implements RandomSource {
    private final Random random;
    Impl(Random random) { this.random = random; }
    @Override public void setSeed(long seed) { random.setSeed(seed); }
    @Override public int nextInt() { return random.nextInt(); }
    @Override public int nextInt(int bound) { return random.nextInt(bound); }
    @Override public long nextLong() { return random.nextLong(); }
    @Override public boolean nextBoolean() { return random.nextBoolean(); }
    @Override public float nextFloat() { return random.nextFloat(); }
    @Override public double nextDouble() { return random.nextDouble(); }
    @Override public double nextGaussian() { return random.nextGaussian(); }
    @Override public RandomSource fork() { return new Impl(new Random(random.nextLong())); }
  }
}
