package standin;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reaches the running game's objects, which live in its own class loader. */
public final class Reflect {
  private Reflect() {}

  /** Calls a method by name and argument count on an object, or a static one when {@code on} is a Class. */
  public static Object call(Object on, String name, Object... args) throws ReflectiveOperationException {
    Class<?> type = on instanceof Class<?> c ? c : on.getClass();
    for (Class<?> t = type; t != null; t = t.getSuperclass()) {
      for (Method m : t.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterCount() == args.length && fits(m.getParameterTypes(), args)) {
          m.setAccessible(true);
          return m.invoke(on instanceof Class<?> ? null : on, args);
        }
      }
    }
    throw new NoSuchMethodException(type.getName() + "." + name);
  }

  private static boolean fits(Class<?>[] types, Object[] args) {
    for (int i = 0; i < types.length; i++) {
      if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) return false;
    }
    return true;
  }

  /** A static field's value, private ones included. */
  public static Object field(Class<?> type, String name) throws ReflectiveOperationException {
    Field f = type.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(null);
  }

  /** A logged-in player as the server has it now. */
  public static Object player(GameHarness game, String name) throws ReflectiveOperationException {
    return call(call(game.get("server"), "getPlayerList"), "getPlayerByName", name);
  }
}
