/*
 * Opens a resource by path, trying the file of the mod registered as "reauthcore" first and the
 * class loader second. A mod-file candidate is opened only if it exists and is not a directory. If
 * neither source has it, a warning is logged and null is returned, so callers must check for null
 * and close the stream they receive.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.ReAuthCore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModFileInfo;

/**
 * Opens mod resources from the mod file, falling back to the classpath.
 */
final class ModResourceLoader {
    private ModResourceLoader() {
    }

    static InputStream open(String resourcePath) throws IOException {
        ReAuthCore.LOGGER.debug("Resolving mod resource path: {}", resourcePath);

        // Guards against ModList.get() returning null, in which case only the classpath is
        // searched.
        IModFileInfo modFileInfo = ModList.get() != null ? ModList.get().getModFileById("reauthcore") : null;
        if (modFileInfo == null) {
            ReAuthCore.LOGGER.debug("ModList did not return mod file for id {} while resolving {}. Falling back to classpath lookup.", "reauthcore", resourcePath);
        }

        if (modFileInfo != null) {
            // findResource takes path segments, so the path is split after turning backslashes
            // into slashes.
            Path modPath = modFileInfo.getFile().findResource(split(resourcePath));
            ReAuthCore.LOGGER.debug("Resolved mod file candidate path for {}: {} (exists={}, directory={})",
                resourcePath,
                modPath,
                Files.exists(modPath),
                Files.isDirectory(modPath));
            // A directory at that path is skipped, and lookup falls through to the classpath.
            if (Files.exists(modPath) && !Files.isDirectory(modPath)) {
                ReAuthCore.LOGGER.debug("Opening resource {} from mod file path {}.", resourcePath, modPath);
                return Files.newInputStream(modPath);
            }
        }

        // The class loader gets resourcePath as given, not the normalised segments.
        InputStream classpathStream = ModResourceLoader.class.getClassLoader().getResourceAsStream(resourcePath);
        if (classpathStream != null) {
            ReAuthCore.LOGGER.debug("Opening resource {} from classpath.", resourcePath);
        } else {
            ReAuthCore.LOGGER.warn("Resource {} was not found in mod file path or classpath.", resourcePath);
        }
        return classpathStream;
    }

    private static String[] split(String resourcePath) {
        return resourcePath.replace('\\', '/').split("/");
    }
}
