/*
 * Keeps a static per-part cache of client voxel models read as JSON from the current
 * ResourceManager. modelFor calls ensureLoaded on every access, and ensureLoaded rebuilds every
 * entry only when the ResourceManager instance has changed or the cache is empty. During a
 * rebuild, loadPart tries each candidate resource for a part, and fallback builds data from the
 * part's skeleton mask when no candidate gives a non-empty model.
 */
package com.alvevo.authcore.voxel.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.api.AutoLogs;
import com.alvevo.authcore.voxel.common.BbModelVoxelLoader;
import com.alvevo.authcore.voxel.common.VoxelBodyPart;
import com.alvevo.authcore.voxel.common.VoxelSkeletonData;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.EnumMap;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class ClientVoxelModelManager {
    /**
     * After a rebuild every part has an entry, so the map is empty only before the first load.
     */
    private static final EnumMap<VoxelBodyPart, VoxelSkeletonData> CACHE = new EnumMap<>(VoxelBodyPart.class);
    /**
     * This is compared by identity, not equals, so any new manager instance causes a full reload.
     */
    private static ResourceManager lastResourceManager;
    
    private ClientVoxelModelManager() {}
    
    public static VoxelSkeletonData modelFor(VoxelBodyPart part) {
        ensureLoaded();
        // The argument fallback(part) is evaluated before getOrDefault runs, so every call builds
        // a fallback mask and colour array even when a cached entry exists.
        return CACHE.getOrDefault(part, fallback(part));
    }
    
    private static void ensureLoaded() {
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceManager currentResourceManager = minecraft.m_91098_();
        // The early return happens only when the same manager instance was used for the last load
        // and the cache holds entries; otherwise all parts are reloaded.
        if (currentResourceManager == lastResourceManager && !CACHE.isEmpty()) {
            return;
        }
        
        // The cache is cleared before any part is loaded, so entries built from an older manager
        // never mix with new ones.
        CACHE.clear();
        lastResourceManager = currentResourceManager;
        AutoLogs.info(ReAuthCore.LOGGER, "Reloading client voxel models from ResourceManager instance {}.",
                currentResourceManager.getClass().getName());
        
        // Each part gets an entry, either its parsed model or its fallback, so after this loop
        // CACHE holds every VoxelBodyPart.
        for (VoxelBodyPart part : VoxelBodyPart.values()) {
            VoxelSkeletonData loaded = loadPart(currentResourceManager, part);
            if (loaded != null) {
                AutoLogs.info(ReAuthCore.LOGGER, "Client voxel model loaded for {} with {} voxels.",
                        part.name().toLowerCase(), loaded.mask().cardinality());
                CACHE.put(part, loaded);
                continue;
            }
            
            VoxelSkeletonData fallback = fallback(part);
            ReAuthCore.LOGGER.warn("Client voxel model fallback used for {} ({} voxels).", part.name().toLowerCase(),
                    fallback.mask().cardinality());
            CACHE.put(part, fallback);
        }
    }
    
    private static VoxelSkeletonData loadPart(ResourceManager resourceManager, VoxelBodyPart part) {
        // Candidates are tried in the order that BbModelVoxelLoader.candidates returns them; the
        // first one that parses to a non-empty mask is used, and later candidates are not read.
        for (String candidate : BbModelVoxelLoader.candidates(part)) {
            // The candidate string is added unchanged after the player_models/ path, so any
            // subfolder or file extension has to be part of the candidate itself.
            ResourceLocation location = new ResourceLocation("reauthcore:player_models/" + candidate);
            ReAuthCore.LOGGER.debug("Client lookup for part {} candidate {} at {}.", part.name().toLowerCase(),
                    candidate, location);
            Optional<Resource> optional = resourceManager.m_213713_(location);
            if (optional.isEmpty()) {
                ReAuthCore.LOGGER.debug("Client resource not found for {} ({}, part {}).", candidate, location,
                        part.name().toLowerCase());
                continue;
            }
            
            ReAuthCore.LOGGER.debug("Client resource found for {} ({}, part {}).", candidate, location,
                    part.name().toLowerCase());
            // try-with-resources closes the stream for each candidate, even when parsing throws.
            try (Reader reader = new InputStreamReader(optional.get().m_215507_(), StandardCharsets.UTF_8)) {
                // getAsJsonObject throws when the root is not a JSON object; the catch below logs
                // this and moves on to the next candidate.
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                VoxelSkeletonData data = BbModelVoxelLoader.parseModel(part, root, candidate);
                // A null result or an empty mask counts as a failure, so a model with no voxels
                // never replaces the fallback.
                if (data != null && !data.mask().isEmpty()) {
                    ReAuthCore.LOGGER.debug("Client parse succeeded for {} (part {}) with {} voxels.", candidate,
                            part.name().toLowerCase(), data.mask().cardinality());
                    return data;
                }
                ReAuthCore.LOGGER.warn("Client parse for {} (part {}) returned {}.", candidate, part.name().toLowerCase(),
                        data == null ? "null data" : "an empty mask");
            } catch (Exception exception) {
                ReAuthCore.LOGGER.error(
                        "Failed to load client player model {} for {}. Resource location: {}. Exception: {}: {}",
                        candidate, part.name().toLowerCase(), location, exception.getClass().getName(),
                        exception.getMessage(), exception);
            }
        }
        
        ReAuthCore.LOGGER.warn("No client model candidate loaded for {}. ResourceManager fallback will be used.",
                part.name().toLowerCase());
        // Returning null tells ensureLoaded to use fallback(part) for this part.
        return null;
    }
    
    /**
     * The colours array has voxelCount entries, so every set bit of skeletonMask must be below
     * voxelCount; voxels outside the mask keep colour 0.
     */
    private static VoxelSkeletonData fallback(VoxelBodyPart part) {
        BitSet mask = part.skeletonMask();
        int[] colors = new int[part.voxelCount()];
        for (int voxel = mask.nextSetBit(0); voxel >= 0; voxel = mask.nextSetBit(voxel + 1)) {
            colors[voxel] = part.skeletonColor(voxel);
        }
        return new VoxelSkeletonData(mask, colors);
    }
}
