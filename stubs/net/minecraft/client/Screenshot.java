// Stand-in for Minecraft's Screenshot (net.minecraft.client): nothing is drawn, so no file is written; the callback is told so.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
  public static void grab(File gameDir, String name, RenderTarget target, Consumer<Component> done) {
    done.accept(Component.literal("Screenshot " + name + " not taken: headless client"));
  }

  public static void m_92295_(File gameDir, String name, RenderTarget target, Consumer<Component> done) {
    grab(gameDir, name, target, done);
  }
}
