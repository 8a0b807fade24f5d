/*
 * Loads Blockbench .bbmodel JSON resources and turns each model's cubes into a voxel occupancy
 * mask with one color per voxel for a body part. loadSkeleton tries the part's candidate file
 * names in order, and tryLoad opens and parses each one. parseModel filters the elements into cube
 * bounds and builds a single transform that centers the cubes' combined box on the part's render
 * box, shrinking it if it is too large. It then marks every voxel that a transformed cube
 * overlaps. Each stage returns null on failure, so the next candidate is tried.
 */
package com.alvevo.authcore.voxel.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.api.AutoLogs;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

public final class BbModelVoxelLoader {
    /**
     * Candidate file names are resolved under this prefix, and it is also handed to
     * BbModelTextureLoader together with the file name.
     */
    private static final String MODEL_ROOT = "assets/reauthcore/player_models/";

    private BbModelVoxelLoader() {
    }

    /**
     * The first candidate whose mask has at least one voxel wins; a null or empty result moves on
     * to the next name. For LEFT_ARM that order is left_arm, arm_left, then arm. Returns null when
     * every candidate fails.
     */
    static VoxelSkeletonData loadSkeleton(VoxelBodyPart part) {
        AutoLogs.info(ReAuthCore.LOGGER, "Starting Blockbench skeleton load for part {}. Candidates: {}",
                part.name().toLowerCase(), String.join(", ", resourceCandidates(part)));

        for (String candidate : resourceCandidates(part)) {
            ReAuthCore.LOGGER.debug("Trying Blockbench candidate {} for part {}.", candidate, part.name().toLowerCase());
            VoxelSkeletonData loaded = tryLoad(part, candidate);
            if (loaded != null && !loaded.mask().isEmpty()) {
                AutoLogs.info(ReAuthCore.LOGGER, "Loaded player model {} for {}. Voxels in mask: {}.",
                        candidate,
                        part.name().toLowerCase(),
                        loaded.mask().cardinality());
                return loaded;
            }
            if (loaded != null) {
                ReAuthCore.LOGGER.warn(
                        "Candidate {} for {} returned an empty mask; trying next fallback candidate.",
                        candidate,
                        part.name().toLowerCase());
            } else {
                ReAuthCore.LOGGER.debug("Candidate {} for {} did not produce skeleton data.", candidate, part.name().toLowerCase());
            }
        }

        ReAuthCore.LOGGER.warn(
                "No Blockbench skeleton model could be loaded for {}. Built-in fallback skeleton will be used.",
                part.name().toLowerCase());
        return null;
    }

    /**
     * Returns null both for a missing resource and for any exception thrown while reading or
     * parsing, such as malformed JSON or a root that is not an object. This lets loadSkeleton keep
     * looping instead of aborting on one bad file.
     */
    private static VoxelSkeletonData tryLoad(VoxelBodyPart part, String fileName) {
        String resourcePath = MODEL_ROOT + fileName;
        ReAuthCore.LOGGER.debug("Opening Blockbench resource for {}: {}", part.name().toLowerCase(), resourcePath);
        try (InputStream stream = ModResourceLoader.open(resourcePath)) {
            if (stream == null) {
                ReAuthCore.LOGGER.warn(
                        "Resource stream is null for {} (part {}). Resource was not found in mod file or classpath.",
                        resourcePath,
                        part.name().toLowerCase());
                return null;
            }
            ReAuthCore.LOGGER.debug("Resource stream opened successfully for {} (part {}).", resourcePath,
                    part.name().toLowerCase());
            try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                ReAuthCore.LOGGER.debug("Parsed JSON for {} (part {}). Top-level keys: {}",
                        resourcePath,
                        part.name().toLowerCase(),
                        root.keySet());
                return parseModel(part, root, fileName, resourcePath);
            }
        } catch (Exception exception) {
            ReAuthCore.LOGGER.error(
                    "Failed to load Blockbench model {} for {}. Exception: {}: {}",
                    resourcePath,
                    part.name().toLowerCase(),
                    exception.getClass().getName(),
                    exception.getMessage(),
                    exception);
            return null;
        }
    }

    /**
     * Brute force over the whole voxel grid: voxel x covers the unit cell [renderMinX + x,
     * renderMinX + x + 1), and the same holds for y and z. For example, with renderMinX = -4 and a
     * cube spanning -2.5 to 0.3 in X, the cells x = 1 ([-3,-2)) through x = 4 ([0,1)) overlap,
     * while x = 5 ([1,2)) does not. The mask is a union, but colors are overwritten by whichever
     * cube is marked last.
     */
    private static void markCube(
            BitSet mask,
            int[] colors,
            VoxelBodyPart part,
            int color,
            double fromX,
            double fromY,
            double fromZ,
            double toX,
            double toY,
            double toZ
    ) {
        // Normalizes the bounds so the overlap tests below work even if the transformed from/to
        // values arrive in reverse order.
        double minX = Math.min(fromX, toX);
        double minY = Math.min(fromY, toY);
        double minZ = Math.min(fromZ, toZ);
        double maxX = Math.max(fromX, toX);
        double maxY = Math.max(fromY, toY);
        double maxZ = Math.max(fromZ, toZ);

        for (int x = 0; x < part.sizeX(); x++) {
            double voxelMinX = part.renderMinX() + x;
            double voxelMaxX = voxelMinX + 1.0D;
            // When the X slab misses the cube, the whole Y and Z loops for that column are
            // skipped.
            if (!overlaps(voxelMinX, voxelMaxX, minX, maxX)) {
                continue;
            }

            for (int y = 0; y < part.sizeY(); y++) {
                double voxelMinY = part.renderMinY() + y;
                double voxelMaxY = voxelMinY + 1.0D;
                if (!overlaps(voxelMinY, voxelMaxY, minY, maxY)) {
                    continue;
                }

                for (int z = 0; z < part.sizeZ(); z++) {
                    double voxelMinZ = part.renderMinZ() + z;
                    double voxelMaxZ = voxelMinZ + 1.0D;
                    if (!overlaps(voxelMinZ, voxelMaxZ, minZ, maxZ)) {
                        continue;
                    }
                    int index = part.index(x, y, z);
                    mask.set(index);
                    colors[index] = color;
                }
            }
        }
    }

    /**
     * The inequalities are strict, so ranges that only touch do not count. A cube face lying
     * exactly on x = 0 marks neither [-1,0) nor [0,1). A zero-width cube at x = 0.5 still marks
     * [0,1).
     */
    private static boolean overlaps(double aMin, double aMax, double bMin, double bMax) {
        return aMin < bMax && bMin < aMax;
    }

    /**
     * Exposes the ordered file names that loadSkeleton tries, as a separate array.
     */
    public static String[] candidates(VoxelBodyPart part) {
        return resourceCandidates(part).clone();
    }

    /**
     * Lets callers parse JSON they obtained elsewhere; the path is built only for log messages.
     */
    public static VoxelSkeletonData parseModel(VoxelBodyPart part, JsonObject root, String fileName) {
        return parseModel(part, root, fileName, MODEL_ROOT + fileName);
    }

    /**
     * Returns null for a missing or empty elements array, for no usable cubes after filtering, or
     * for a model that marks no voxels.
     */
    private static VoxelSkeletonData parseModel(VoxelBodyPart part, JsonObject root, String fileName, String resourcePath) {
        Map<String, BufferedImage> textures = BbModelTextureLoader.loadTextures(root, MODEL_ROOT, fileName);
        JsonArray elements = root.has("elements") && root.get("elements").isJsonArray()
                ? root.getAsJsonArray("elements")
                : null;
        if (elements == null || elements.isEmpty()) {
            ReAuthCore.LOGGER.warn(
                    "Blockbench model {} has no usable elements. Has 'elements' key: {}, element count: {}",
                    resourcePath,
                    root.has("elements"),
                    elements == null ? 0 : elements.size());
            return null;
        }
        ReAuthCore.LOGGER.debug(
                "Blockbench model {} has {} elements and {} resolved textures.",
                resourcePath,
                elements.size(),
                textures.size());

        List<CubeDefinition> cubes = new ArrayList<>();
        // Both arrays are sized to the part's voxel count and indexed through part.index(x, y, z).
        // Voxels no cube touches keep color 0 and a clear mask bit.
        BitSet mask = new BitSet(part.voxelCount());
        int[] colors = new int[part.voxelCount()];
        for (JsonElement element : elements) {
            if (!element.isJsonObject()) {
                continue;
            }

            JsonObject cube = element.getAsJsonObject();
            // Elements without a "type" are treated as cubes; any other declared type is skipped.
            if (cube.has("type") && !"cube".equals(cube.get("type").getAsString())) {
                continue;
            }
            // A missing "export" key means the element is included; only an explicit false
            // excludes it.
            if (cube.has("export") && !cube.get("export").getAsBoolean()) {
                continue;
            }

            JsonArray from = cube.has("from") && cube.get("from").isJsonArray() ? cube.getAsJsonArray("from") : null;
            JsonArray to = cube.has("to") && cube.get("to").isJsonArray() ? cube.getAsJsonArray("to") : null;
            // At least three coordinates are required in each array, and entries beyond the third
            // are ignored.
            if (from == null || to == null || from.size() < 3 || to.size() < 3) {
                continue;
            }

            // Color is resolved from the cube's JSON and the textures loaded above, before any
            // geometry is transformed.
            int color = BbModelTextureLoader.resolveCubeColor(cube, textures);
            cubes.add(CubeDefinition.fromBounds(
                    from.get(0).getAsDouble(),
                    from.get(1).getAsDouble(),
                    from.get(2).getAsDouble(),
                    to.get(0).getAsDouble(),
                    to.get(1).getAsDouble(),
                    to.get(2).getAsDouble(),
                    color));
        }

        if (cubes.isEmpty()) {
            ReAuthCore.LOGGER.warn(
                    "Blockbench model {} produced zero usable cubes after filtering. Possible reasons: unsupported element types, missing from/to, or export=false.",
                    resourcePath);
            return null;
        }

        // One transform is shared by all cubes, so their positions relative to each other are
        // preserved.
        ModelTransform transform = ModelTransform.centeredToPart(part, cubes);
        ReAuthCore.LOGGER.debug(
                "Applying transform for {} from {} cubes. sourceCenter=({}, {}, {}), targetCenter=({}, {}, {}), scale=({}, {}, {}).",
                resourcePath,
                cubes.size(),
                transform.sourceCenterX,
                transform.sourceCenterY,
                transform.sourceCenterZ,
                transform.targetCenterX,
                transform.targetCenterY,
                transform.targetCenterZ,
                transform.scaleX,
                transform.scaleY,
                transform.scaleZ);

        // Cubes are marked in file order, which decides the color wherever they overlap.
        for (CubeDefinition cube : cubes) {
            markCube(
                    mask,
                    colors,
                    part,
                    cube.color(),
                    transform.transformX(cube.minX()),
                    transform.transformY(cube.minY()),
                    transform.transformZ(cube.minZ()),
                    transform.transformX(cube.maxX()),
                    transform.transformY(cube.maxY()),
                    transform.transformZ(cube.maxZ()));
        }

        ReAuthCore.LOGGER.debug(
                "Voxelization result for {} (part {}): {} occupied voxels out of {}.",
                resourcePath,
                part.name().toLowerCase(),
                mask.cardinality(),
                part.voxelCount());
        // The mask can still be empty here, for instance when every transformed cube only touches
        // voxel boundaries.
        return mask.isEmpty() ? null : new VoxelSkeletonData(mask, colors);
    }

    /**
     * Order is priority: the side-specific names come first, then a shared file. Any name not
     * listed falls through to the same list as LEFT_LEG.
     */
    private static String[] resourceCandidates(VoxelBodyPart part) {
        return switch (part.name()) { // by name: this runs while VoxelBodyPart is still being built
            case "BODY" -> new String[] {"body.bbmodel"};
            case "HEAD" -> new String[] {"head.bbmodel"};
            case "RIGHT_ARM" -> new String[] {"right_arm.bbmodel", "arm_right.bbmodel", "arm.bbmodel"};
            case "LEFT_ARM" -> new String[] {"left_arm.bbmodel", "arm_left.bbmodel", "arm.bbmodel"};
            case "RIGHT_LEG" -> new String[] {"right_leg.bbmodel", "leg_right.bbmodel", "leg.bbmodel"};
            case "LEFT_LEG" -> new String[] {"left_leg.bbmodel", "leg_left.bbmodel", "leg.bbmodel"};
            default -> new String[] {"left_leg.bbmodel", "leg_left.bbmodel", "leg.bbmodel"};
        };
    }

    /**
     * Stores bounds with min and max already separated, whatever order from and to had in the
     * JSON.
     */
    private record CubeDefinition(double minX, double minY, double minZ, double maxX, double maxY, double maxZ, int color) {
        static CubeDefinition fromBounds(double fromX, double fromY, double fromZ, double toX, double toY, double toZ, int color) {
            return new CubeDefinition(
                    Math.min(fromX, toX),
                    Math.min(fromY, toY),
                    Math.min(fromZ, toZ),
                    Math.max(fromX, toX),
                    Math.max(fromY, toY),
                    Math.max(fromZ, toZ),
                    color
            );
        }
    }

    /**
     * Maps model coordinates into the part's render space by subtracting the model center, scaling
     * per axis, and adding the part center.
     */
    private record ModelTransform(double sourceCenterX, double sourceCenterY, double sourceCenterZ,
                                  double targetCenterX, double targetCenterY, double targetCenterZ,
                                  double scaleX, double scaleY, double scaleZ) {
        static ModelTransform centeredToPart(VoxelBodyPart part, List<CubeDefinition> cubes) {
            double minX = Double.POSITIVE_INFINITY;
            double minY = Double.POSITIVE_INFINITY;
            double minZ = Double.POSITIVE_INFINITY;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = Double.NEGATIVE_INFINITY;
            double maxZ = Double.NEGATIVE_INFINITY;

            for (CubeDefinition cube : cubes) {
                minX = Math.min(minX, cube.minX());
                minY = Math.min(minY, cube.minY());
                minZ = Math.min(minZ, cube.minZ());
                maxX = Math.max(maxX, cube.maxX());
                maxY = Math.max(maxY, cube.maxY());
                maxZ = Math.max(maxZ, cube.maxZ());
            }

            // Models larger than the part are scaled down to fit; smaller ones keep their size.
            double sourceSizeX = Math.max(1.0D, maxX - minX);
            // Each extent is floored at 1, so the division below never uses zero and a flat or
            // very thin model keeps scale 1.
            double sourceSizeY = Math.max(1.0D, maxY - minY);
            double sourceSizeZ = Math.max(1.0D, maxZ - minZ);
            // For example, a part with sizeX 8 and a model 16 units wide gives scale 0.5, while a
            // model 6 units wide keeps scale 1.
            double scaleX = sourceSizeX > part.sizeX() ? part.sizeX() / sourceSizeX : 1.0D;
            double scaleY = sourceSizeY > part.sizeY() ? part.sizeY() / sourceSizeY : 1.0D;
            double scaleZ = sourceSizeZ > part.sizeZ() ? part.sizeZ() / sourceSizeZ : 1.0D;

            // Worked example: model X spans 0..16 and the part has renderMinX -4 and sizeX 8. The
            // source center is 8, the target center is 0 and the scale is 0.5, so X 0 maps to -4
            // and X 16 maps to 4, exactly filling the part.
            return new ModelTransform(
                    (minX + maxX) * 0.5D,
                    (minY + maxY) * 0.5D,
                    (minZ + maxZ) * 0.5D,
                    part.renderMinX() + part.sizeX() * 0.5D,
                    part.renderMinY() + part.sizeY() * 0.5D,
                    part.renderMinZ() + part.sizeZ() * 0.5D,
                    scaleX,
                    scaleY,
                    scaleZ
            );
        }

        /**
         * A value at the source center maps to the target center, and offsets from it shrink by
         * the scale; the Y and Z methods below work the same way.
         */
        double transformX(double value) {
            return (value - sourceCenterX) * scaleX + targetCenterX;
        }

        double transformY(double value) {
            return (value - sourceCenterY) * scaleY + targetCenterY;
        }

        double transformZ(double value) {
            return (value - sourceCenterZ) * scaleZ + targetCenterZ;
        }
    }
}
