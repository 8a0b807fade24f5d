// Stand-in for playerAnimator's PlayerAnimationRegistry (dev.kosmx.playerAnim.minecraftApi): animations by id, read from assets/<ns>/player_animation/<path>.json on the classpath (the emote's timing; keyframes aren't read).
package dev.kosmx.playerAnim.minecraftApi;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.kosmx.playerAnim.api.IPlayable;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationRegistry {
  private static final Map<ResourceLocation, IPlayable> ANIMATIONS = new HashMap<>();

  private PlayerAnimationRegistry() {}

  /**
   * Loads on first request from the classpath, not on resource reload as in the library; a null
   * result isn't cached, so a missing file is retried each call.
   */
  public static IPlayable getAnimation(ResourceLocation id) { return ANIMATIONS.computeIfAbsent(id, PlayerAnimationRegistry::load); }

  private static IPlayable load(ResourceLocation id) {
    String file = "assets/" + id.getNamespace() + "/player_animation/" + id.getPath() + ".json";
    InputStream in = PlayerAnimationRegistry.class.getClassLoader().getResourceAsStream(file);
    if (in == null) return null;
    try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
      JsonObject e = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("emote");
      int end = e.get("endTick").getAsInt();
      return new KeyframeAnimation(e.has("beginTick") ? e.get("beginTick").getAsInt() : 0, end,
          e.has("stopTick") ? e.get("stopTick").getAsInt() : end, e.has("isLoop") && e.get("isLoop").getAsBoolean(),
          e.has("returnTick") ? e.get("returnTick").getAsInt() : 0, Map.of());
    } catch (Exception ex) {
      return null;
    }
  }
}
