// Stand-in for the launcher's blackboard: Mixin's global property service, a plain map.
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

public class MixinHostProperties implements IGlobalPropertyService {
  private static final Map<String, Object> VALUES = new ConcurrentHashMap<>();

  record Key(String name) implements IPropertyKey {
    @Override public String toString() { return name; }
  }

  @Override public IPropertyKey resolveKey(String name) { return new Key(name); }

  @SuppressWarnings("unchecked")
  @Override public <T> T getProperty(IPropertyKey key) { return (T) VALUES.get(key.toString()); }

  @Override public void setProperty(IPropertyKey key, Object value) {
    if (value == null) VALUES.remove(key.toString()); else VALUES.put(key.toString(), value);
  }

  @SuppressWarnings("unchecked")
  @Override public <T> T getProperty(IPropertyKey key, T defaultValue) {
    Object v = VALUES.get(key.toString());
    return v != null ? (T) v : defaultValue;
  }

  @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
    Object v = VALUES.get(key.toString());
    return v != null ? v.toString() : defaultValue;
  }
}
