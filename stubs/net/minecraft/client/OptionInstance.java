// Stand-in for Minecraft's OptionInstance (net.minecraft.client): one option value.
package net.minecraft.client;

public class OptionInstance<T> {
  private T value;

  public OptionInstance(T initial) { this.value = initial; }

  public T get() { return value; }
  public void set(T v) { value = v; }

  // SRG names (1.20.1)
  public void m_231514_(T v) { set(v); }
}
