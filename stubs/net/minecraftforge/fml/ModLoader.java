// Stand-in for Forge's mod loading (net.minecraftforge.fml): the launcher's helper to construct a @Mod class, subscribe its
// @Mod.EventBusSubscriber classes, fire the registry and setup events on its bus, and load its configs from config/.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegisterEvent;

public final class ModLoader {
    private ModLoader() {
    }

    /** Builds the mod's loading context and runs the @Mod class's constructor (with the context, or without arguments). */
    public static FMLJavaModLoadingContext constructMod(Class<?> modClass) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " has no @Mod annotation");
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(mod.value());
        ModList.get().addMod(mod.value(), null);
        try {
            Constructor<?> withContext = null;
            for (Constructor<?> c : modClass.getConstructors()) {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0] == FMLJavaModLoadingContext.class) withContext = c;
            }
            if (withContext != null) withContext.newInstance(context);
            else modClass.getConstructor().newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) throw re;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to construct mod " + mod.value(), e);
        }
        return context;
    }

    /**
     * Registers every class among {@code classNames} that carries @Mod.EventBusSubscriber for this mod and the
     * running dist: its static @SubscribeEvent methods go on the Forge bus or, with bus = MOD, on the mod's bus.
     * @return the names of the classes subscribed
     */
    public static List<String> subscribe(FMLJavaModLoadingContext context, Iterable<String> classNames, ClassLoader loader) {
        List<String> done = new ArrayList<>();
        for (String name : classNames) {
            Class<?> cls;
            Mod.EventBusSubscriber sub;
            try {
                cls = Class.forName(name, false, loader);
                sub = cls.getAnnotation(Mod.EventBusSubscriber.class);
            } catch (ClassNotFoundException | LinkageError e) {
                System.err.println("[forge] skipping " + name + ": " + e);
                continue;
            }
            if (sub == null) continue;
            if (!sub.modid().isEmpty() && !sub.modid().equals(context.getModId())) continue;
            if (!Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) continue;
            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? context.getModEventBus() : MinecraftForge.EVENT_BUS;
            bus.register(cls);
            done.add(name);
        }
        return done;
    }

    /** Names of all classes (nested ones too) in a package and its subpackages, from directories or jars of the loader. */
    public static List<String> scanPackage(ClassLoader loader, String packageName) {
        String prefix = packageName.replace('.', '/');
        Set<String> out = new LinkedHashSet<>();
        try {
            Enumeration<URL> urls = loader.getResources(prefix);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path dir = Paths.get(url.toURI());
                    Path root = dir;
                    for (String ignored : prefix.split("/")) root = root.getParent();
                    try (Stream<Path> files = Files.walk(dir)) {
                        for (Path p : (Iterable<Path>) files::iterator) {
                            String rel = root.relativize(p).toString().replace('\\', '/');
                            addClass(out, rel);
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection conn = (JarURLConnection) url.openConnection();
                    try (JarFile jar = conn.getJarFile()) {
                        for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements(); ) {
                            String entry = en.nextElement().getName();
                            if (entry.startsWith(prefix + "/")) addClass(out, entry);
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new ArrayList<>(out);
    }

    private static void addClass(Set<String> out, String path) {
        if (!path.endsWith(".class") || path.endsWith("module-info.class") || path.endsWith("package-info.class")) return;
        out.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
    }

    /** Fires a RegisterEvent on the mod bus for each registry (blocks, then items, then the rest) so DeferredRegister entries get created. */
    public static void fireRegistration(FMLJavaModLoadingContext context) {
        for (ResourceKey<? extends Registry<?>> key : DeferredRegister.registryKeysInOrder()) {
            context.getModEventBus().post(new RegisterEvent(key));
        }
    }

    /** Fires FMLCommonSetupEvent, then (on the client dist) FMLClientSetupEvent, on the mod bus. */
    public static void fireSetup(FMLJavaModLoadingContext context) {
        context.getModEventBus().post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist.isClient()) context.getModEventBus().post(new FMLClientSetupEvent());
    }

    /** Loads each registered config from FMLPaths.CONFIGDIR (game dir/config), writing defaults on first start. */
    public static void loadConfigs(FMLJavaModLoadingContext context) {
        loadConfigs(context, FMLPaths.CONFIGDIR.get());
    }

    public static void loadConfigs(FMLJavaModLoadingContext context, Path configDir) {
        for (ModConfig config : context.getConfigs()) {
            Path file = configDir.resolve(config.getFileName());
            try {
                Files.createDirectories(file.getParent());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            boolean existed = Files.exists(file);
            CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder()
                    .writingMode(WritingMode.REPLACE).build();
            data.load();
            int corrected = config.getSpec().correct(data);
            config.getSpec().setConfig(data);
            if (!existed || corrected > 0) data.save();
        }
    }
}
