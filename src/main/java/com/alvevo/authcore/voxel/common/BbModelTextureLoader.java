package com.alvevo.authcore.voxel.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alvevo.authcore.ReAuthCore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Reads the textures of a Blockbench model and turns a cube's textured faces into one color.
 */
public final class BbModelTextureLoader {
    /** Faces are sampled in this order; every face that names a texture adds to the average. */
    private static final String[] FACES = {"north", "east", "south", "west", "up", "down"};

    private BbModelTextureLoader() {
    }

    /**
     * Textures keyed by every name a face may use for them: the position in the "textures" array
     * (what Blockbench faces store), and the texture's own "id" and "uuid" when present. An image
     * comes from the embedded data URI in "source", or else from the file "name" next to the
     * model. Images are scaled to the texture's UV size, so face UVs read as pixels.
     */
    static Map<String, BufferedImage> loadTextures(JsonObject root, String modelRoot, String fileName) {
        Map<String, BufferedImage> textures = new HashMap<>();
        if (!root.has("textures") || !root.get("textures").isJsonArray()) {
            return textures;
        }
        JsonArray list = root.getAsJsonArray("textures");
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).isJsonObject()) {
                continue;
            }
            JsonObject texture = list.get(i).getAsJsonObject();
            BufferedImage image = readImage(texture, modelRoot, fileName);
            if (image == null) {
                continue;
            }
            image = toUvSize(image, uvSize(texture, root, "uv_width", "width", image.getWidth()),
                    uvSize(texture, root, "uv_height", "height", image.getHeight()));
            textures.put(Integer.toString(i), image);
            if (texture.has("id")) {
                textures.put(texture.get("id").getAsString(), image);
            }
            if (texture.has("uuid")) {
                textures.put(texture.get("uuid").getAsString(), image);
            }
        }
        return textures;
    }

    /**
     * The average RGB of the opaque texels under the cube's face UVs, over every face with a
     * known texture. Returns 0 (unset) when no face yields a texel.
     */
    static int resolveCubeColor(JsonObject cube, Map<String, BufferedImage> textures) {
        if (!cube.has("faces") || !cube.get("faces").isJsonObject()) {
            return 0;
        }
        JsonObject faces = cube.getAsJsonObject("faces");
        long red = 0;
        long green = 0;
        long blue = 0;
        long count = 0;
        for (String name : FACES) {
            if (!faces.has(name) || !faces.get(name).isJsonObject()) {
                continue;
            }
            JsonObject face = faces.getAsJsonObject(name);
            JsonElement ref = face.get("texture");
            if (ref == null || ref.isJsonNull() || !face.has("uv") || !face.get("uv").isJsonArray()) {
                continue;
            }
            // Java block models write "#0"; Blockbench writes the bare index.
            String key = ref.getAsString();
            if (key.startsWith("#")) {
                key = key.substring(1);
            }
            BufferedImage image = textures.get(key);
            JsonArray uv = face.getAsJsonArray("uv");
            if (image == null || uv.size() < 4) {
                continue;
            }
            int x0 = clamp((int) Math.floor(Math.min(uv.get(0).getAsDouble(), uv.get(2).getAsDouble())), image.getWidth());
            int y0 = clamp((int) Math.floor(Math.min(uv.get(1).getAsDouble(), uv.get(3).getAsDouble())), image.getHeight());
            int x1 = clamp((int) Math.ceil(Math.max(uv.get(0).getAsDouble(), uv.get(2).getAsDouble())), image.getWidth());
            int y1 = clamp((int) Math.ceil(Math.max(uv.get(1).getAsDouble(), uv.get(3).getAsDouble())), image.getHeight());
            // A zero-width UV still samples the one texel it sits on.
            for (int x = x0; x <= Math.max(x0, x1 - 1); x++) {
                for (int y = y0; y <= Math.max(y0, y1 - 1); y++) {
                    int argb = image.getRGB(Math.min(x, image.getWidth() - 1), Math.min(y, image.getHeight() - 1));
                    // Transparent texels are holes in the face, not color.
                    if ((argb >>> 24) == 0) {
                        continue;
                    }
                    red += (argb >> 16) & 0xFF;
                    green += (argb >> 8) & 0xFF;
                    blue += argb & 0xFF;
                    count++;
                }
            }
        }
        if (count == 0) {
            return 0;
        }
        int color = (int) (red / count) << 16 | (int) (green / count) << 8 | (int) (blue / count);
        // Pure black would read as unset, so it is nudged to the darkest real color.
        return color != 0 ? color : 0x010101;
    }

    private static BufferedImage readImage(JsonObject texture, String modelRoot, String fileName) {
        try {
            String source = texture.has("source") ? texture.get("source").getAsString() : "";
            int comma = source.indexOf(',');
            if (source.startsWith("data:") && comma > 0) {
                byte[] bytes = Base64.getDecoder().decode(source.substring(comma + 1));
                return ImageIO.read(new ByteArrayInputStream(bytes));
            }
            if (!texture.has("name")) {
                return null;
            }
            String path = modelRoot + texture.get("name").getAsString();
            try (InputStream stream = ModResourceLoader.open(path)) {
                return stream == null ? null : ImageIO.read(stream);
            }
        } catch (Exception exception) {
            ReAuthCore.LOGGER.warn("Could not read a texture of Blockbench model {}: {}: {}",
                    fileName, exception.getClass().getName(), exception.getMessage());
            return null;
        }
    }

    /**
     * UV size of a texture: its own uv_width/uv_height, else the model's "resolution", else the
     * image size.
     */
    private static int uvSize(JsonObject texture, JsonObject root, String ownKey, String resolutionKey, int imageSize) {
        if (texture.has(ownKey)) {
            return texture.get(ownKey).getAsInt();
        }
        if (root.has("resolution") && root.get("resolution").isJsonObject()
                && root.getAsJsonObject("resolution").has(resolutionKey)) {
            return root.getAsJsonObject("resolution").get(resolutionKey).getAsInt();
        }
        return imageSize;
    }

    /** Nearest-texel resize, so UV units map one to one onto texels. */
    private static BufferedImage toUvSize(BufferedImage image, int width, int height) {
        if (width <= 0 || height <= 0 || (width == image.getWidth() && height == image.getHeight())) {
            return image;
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                scaled.setRGB(x, y, image.getRGB(x * image.getWidth() / width, y * image.getHeight() / height));
            }
        }
        return scaled;
    }

    private static int clamp(int value, int size) {
        return Math.max(0, Math.min(value, size));
    }
}
