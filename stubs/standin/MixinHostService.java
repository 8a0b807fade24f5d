// Stand-in for Forge's Mixin service (MixinServiceModLauncher): class and bytecode provider over MixinLoader.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinService;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public class MixinHostService extends MixinServiceAbstract
    implements IClassProvider, IClassBytecodeProvider, IClassTracker, ITransformerProvider {

  private IConsumer<MixinEnvironment.Phase> phaseConsumer;

  private static MixinHostService get() { return (MixinHostService) MixinService.getService(); }

  private static MixinLoader loader() {
    MixinLoader l = MixinLoader.active;
    if (l == null) throw new IllegalStateException("create a MixinLoader before bootstrapping Mixin");
    return l;
  }

  static void gotoPhase(MixinEnvironment.Phase phase) {
    MixinHostService s = get();
    if (s.phaseConsumer == null) throw new IllegalStateException("Mixin did not wire the phase consumer");
    s.phaseConsumer.accept(phase);
  }

  static IMixinTransformer createTransformer() {
    return get().getInternal(IMixinTransformerFactory.class).createTransformer();
  }

  @Override public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> consumer) {
    super.wire(phase, consumer);
    this.phaseConsumer = consumer;
  }

  @Override public String getName() { return "Stand-in launcher"; }
  @Override public boolean isValid() { return true; }
  @Override public IClassProvider getClassProvider() { return this; }
  @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
  @Override public ITransformerProvider getTransformerProvider() { return this; }
  @Override public IClassTracker getClassTracker() { return this; }
  /**
   * This stub always returns null, so Mixin records no audit trail, while the ModLauncher service
   * returns its own audit trail object.
   */
  @Override public IMixinAuditTrail getAuditTrail() { return null; }
  @Override public Collection<String> getPlatformAgents() { return Collections.emptyList(); }
  @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual(getName()); }
  @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
    return MixinEnvironment.CompatibilityLevel.JAVA_17;
  }

  @Override public InputStream getResourceAsStream(String name) { return loader().getResourceAsStream(name); }

  // IClassProvider
  @Override public URL[] getClassPath() { return loader().getURLs(); }
  @Override public Class<?> findClass(String name) throws ClassNotFoundException {
    return Class.forName(name, true, loader());
  }
  @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
    return Class.forName(name, initialize, loader());
  }
  @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
    return Class.forName(name, initialize, MixinHostService.class.getClassLoader());
  }

  // IClassBytecodeProvider: raw bytes, no other transformers run in this host.
  @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
    return getClassNode(name, true, 0);
  }
  @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
    return getClassNode(name, runTransformers, 0);
  }
  /**
   * The runTransformers argument is ignored: the class's untransformed bytes are always parsed
   * with the given reader flags. The ModLauncher service can instead run the launcher's other
   * transformers first when this argument is true.
   */
  @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
      throws ClassNotFoundException, IOException {
    byte[] bytes = loader().classBytes(name.replace('/', '.'));
    if (bytes == null) throw new ClassNotFoundException(name);
    ClassNode node = new ClassNode();
    new ClassReader(bytes).accept(node, readerFlags);
    return node;
  }

  // IClassTracker
  @Override public void registerInvalidClass(String name) { loader().invalid.add(name.replace('/', '.')); }
  @Override public boolean isClassLoaded(String name) { return loader().defined.contains(name.replace('/', '.')); }
  @Override public String getClassRestrictions(String name) { return ""; }

  // ITransformerProvider: no legacy transformers.
  @Override public Collection<ITransformer> getTransformers() { return Collections.emptyList(); }
  @Override public Collection<ITransformer> getDelegatedTransformers() { return Collections.emptyList(); }
  @Override public void addTransformerExclusion(String name) { }
}
