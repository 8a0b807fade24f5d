// Stand-in for Forge's ModList (net.minecraftforge.fml): which mods are loaded, and where their files are.
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraftforge.forgespi.language.IModFileInfo;

public class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, IModFileInfo> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** The launcher adds each mod it loads; root may be null when the mod's files are only on the classpath. */
    public void addMod(String modId, Path root) {
        mods.put(modId, root == null ? null : () -> parts -> root.resolve(String.join("/", parts)));
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public IModFileInfo getModFileById(String modId) {
        return mods.get(modId);
    }
}
