// Stand-in for Minecraft's Screenshot (net.minecraft.client): writes the frame as the headless client has it, a blank
// image of the target's size, to <game dir>/screenshots/<name>; the callback is told so.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;
import javax.imageio.ImageIO;
import net.minecraft.network.chat.Component;

public class Screenshot {
  public static void grab(File gameDir, String name, RenderTarget target, Consumer<Component> done) {
    File file = new File(new File(gameDir, "screenshots"), name);
    try {
      file.getParentFile().mkdirs();
      ImageIO.write(new BufferedImage(Math.max(1, target.width), Math.max(1, target.height), BufferedImage.TYPE_INT_RGB),
          "png", file);
      done.accept(Component.literal("Saved screenshot as " + name));
    } catch (IOException e) {
      done.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
    }
  }

  public static void m_92295_(File gameDir, String name, RenderTarget target, Consumer<Component> done) {
    grab(gameDir, name, target, done);
  }
}
