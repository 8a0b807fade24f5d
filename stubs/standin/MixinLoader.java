// Stand-in for Forge's mod launcher class loader: loads game and mod classes through sponge-mixin's transformer.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first for classes found in its own roots (the project's class folders), parent-first for the
 * JDK, Mixin, ASM, libraries and the mixin service itself. Every class it defines goes through Mixin.
 */
public class MixinLoader extends URLClassLoader {
  static { ClassLoader.registerAsParallelCapable(); }

  /** Loaded by the parent, never by this loader, so both sides share one copy. */
  private static final String[] PARENT_FIRST = {
      "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.xml.", "org.w3c.",
      "org.spongepowered.", "org.objectweb.asm.",
      "standin.MixinLoader", "standin.MixinHostService", "standin.MixinHostProperties",
      "org.slf4j.", "org.apache.logging.", "com.google.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
      "org.joml.", "org.lwjgl.", "io.netty.", "it.unimi.", "com.electronwill."};

  /** The loader the mixin service reads classes from (the last one created). */
  static volatile MixinLoader active;
  private static IMixinTransformer transformer;

  final Set<String> defined = ConcurrentHashMap.newKeySet();
  final Set<String> invalid = ConcurrentHashMap.newKeySet();

  public MixinLoader(URL[] roots, ClassLoader parent) {
    super("standin-mixin", roots, parent);
    active = this;
  }

  /** A loader over the class folders (not jars) of java.class.path; jars stay with the parent. */
  public static MixinLoader fromClassPath() {
    List<URL> roots = new ArrayList<>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      File f = new File(entry);
      if (f.isDirectory()) {
        try { roots.add(f.toURI().toURL()); } catch (MalformedURLException e) { throw new IllegalStateException(e); }
      }
    }
    return new MixinLoader(roots.toArray(new URL[0]), MixinLoader.class.getClassLoader());
  }

  /**
   * Starts Mixin once per JVM (service, CLIENT side, configs, phase DEFAULT) and makes the transformer.
   * Later calls only add configs not seen before.
   */
  public static synchronized void bootstrap(String... configs) {
    boolean first = transformer == null;
    if (first) {
      MixinBootstrap.init();
      // Single-player runs the client dist: both the "mixins" and "client" lists of a config apply.
      MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
      MixinEnvironment.getCurrentEnvironment().setSide(MixinEnvironment.Side.CLIENT);
    }
    for (String config : configs) {
      if (Mixins.getConfigs().stream().noneMatch(c -> c.getName().equals(config))) Mixins.addConfiguration(config);
    }
    if (first) {
      MixinHostService.gotoPhase(MixinEnvironment.Phase.INIT);
      MixinHostService.gotoPhase(MixinEnvironment.Phase.DEFAULT);
      transformer = MixinHostService.createTransformer();
    }
  }

  /** Loads a class through this loader and calls its public static method (e.g. main(String[])). */
  public Object invokeStatic(String className, String method, Class<?>[] types, Object... args) throws Exception {
    Method m = loadClass(className).getMethod(method, types);
    return m.invoke(null, args);
  }

  static boolean isParentFirst(String name) {
    for (String p : PARENT_FIRST) if (name.startsWith(p)) return true;
    return false;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    if (isParentFirst(name)) return getParent().loadClass(name);
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null) {
        try {
          c = findClass(name);
        } catch (ClassNotFoundException e) {
          c = getParent().loadClass(name);
        }
      }
      if (resolve) resolveClass(c);
      return c;
    }
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    if (invalid.contains(name)) throw new ClassNotFoundException(name + " (marked invalid by Mixin)");
    String path = name.replace('.', '/') + ".class";
    URL url = findResource(path);
    byte[] bytes;
    URL root = null;
    if (url != null) {
      try (InputStream in = url.openStream()) {
        bytes = in.readAllBytes();
      } catch (IOException e) {
        throw new ClassNotFoundException(name, e);
      }
      String s = url.toString();
      try { root = new URL(s.substring(0, s.length() - path.length())); } catch (MalformedURLException ignored) { }
    } else {
      // Classes Mixin makes up itself (e.g. @ModifyArgs' Args subclasses).
      bytes = transformer == null ? null
          : transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
      if (bytes == null) throw new ClassNotFoundException(name);
    }
    if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
    int dot = name.lastIndexOf('.');
    if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
      try {
        definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
      } catch (IllegalArgumentException alreadyDefined) { }
    }
    ProtectionDomain pd = new ProtectionDomain(new CodeSource(root, (Certificate[]) null), null, this, null);
    Class<?> c = defineClass(name, bytes, 0, bytes.length, pd);
    defined.add(name);
    return c;
  }

  /** Raw (untransformed) bytes of a class, as Mixin's bytecode provider wants them; null if absent. */
  byte[] classBytes(String name) throws IOException {
    String path = name.replace('.', '/') + ".class";
    URL url = findResource(path);
    if (url == null) url = getParent().getResource(path);
    if (url == null) return null;
    try (InputStream in = url.openStream()) {
      return in.readAllBytes();
    }
  }
}
