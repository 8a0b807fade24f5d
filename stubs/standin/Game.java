// Stand-in for single-player Minecraft with Forge: builds the mods, an integrated server with one logged-in player and a
// headless client in one process, ticks both, and reads console lines (chat commands and a few plain verbs).
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import net.minecraft.client.KeyMapping;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkHooks;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Game {
  /** Everything printed while the game runs also lands here, so a caller can read what a line printed. */
  private static final ByteArrayOutputStream CAPTURE = new ByteArrayOutputStream();
  private static PrintStream console;

  public final MinecraftServer server;
  public final Minecraft client;
  /** The name the player logs in with. */
  public final String name;
  /** What the server sent the client (messages and chat), handled on the client's side at its next turn. */
  private final Deque<Runnable> toClient = new ArrayDeque<>();
  /** Keeps the client level in line with the server level of the player. */
  private final Mirror mirror;

  private Game(MinecraftServer server, Minecraft client, String name) {
    this.server = server;
    this.client = client;
    this.name = name;
    this.mirror = new Mirror(client);
  }

  /** The player as the server has it now (a respawn replaces the object). */
  public ServerPlayer player() {
    return server.getPlayerList().getPlayerByName(name);
  }

  /** The console: reads lines from stdin and ticks 20 times a second until EOF or quit. */
  public static void main(String[] args) throws Exception {
    Game game = start(args.length > 0 ? args[0] : "Dev", Paths.get(args.length > 1 ? args[1] : "run"));
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String l; (l = in.readLine()) != null; ) lines.add(l);
      } catch (Exception ignored) {
        // stdin closed
      }
      lines.add("quit");
    }, "console");
    reader.setDaemon(true);
    reader.start();
    long next = System.nanoTime();
    try {
      while (true) {
        String line = lines.poll(Math.max(0, next - System.nanoTime()), TimeUnit.NANOSECONDS);
        if (line != null) {
          if (!game.line(line)) break;
          continue;
        }
        game.tick(1);
        if (!game.client.isRunning()) break; // the client quit (Minecraft.stop)
        next += 50_000_000L;
      }
    } catch (RuntimeException | Error crash) {
      // As the game's crash report: what was thrown stops the game, with its stack trace.
      System.err.println("---- The game crashed ----");
      crash.printStackTrace();
      System.exit(1);
    }
    game.stop();
  }

  /** Builds the mods, starts the server, logs the player in and joins the client. */
  public static Game start(String name, Path runDir) {
    if (console == null) {
      console = System.out;
      PrintStream tee = new PrintStream(new OutputStream() {
        @Override public void write(int b) { console.write(b); synchronized (CAPTURE) { CAPTURE.write(b); } }
        @Override public void write(byte[] b, int off, int len) {
          console.write(b, off, len);
          synchronized (CAPTURE) { CAPTURE.write(b, off, len); }
        }
      }, true, StandardCharsets.UTF_8);
      System.setOut(tee);
    }
    FMLEnvironment.dist = Dist.CLIENT;
    FMLPaths.loadAbsolutePaths(runDir);
    // playerAnimator's API stands in stubs/ (dev.kosmx.playerAnim), so the game loads it as a mod beside this one.
    net.minecraftforge.fml.ModList.get().addMod("playeranimator", null);
    ClassLoader loader = Game.class.getClassLoader();
    List<FMLJavaModLoadingContext> mods = new ArrayList<>();
    // As Forge's scan: the mods' classes are read for their annotations, not loaded, and only the
    // annotated ones are loaded.
    List<String> classes = ModLoader.scanPackage(loader, "com.alvevo");
    List<String> subscribers = annotated(loader, classes, "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;");
    for (String c : annotated(loader, classes, "Lnet/minecraftforge/fml/common/Mod;")) {
      try {
        FMLJavaModLoadingContext context = ModLoader.constructMod(Class.forName(c, false, loader));
        ModLoader.subscribe(context, subscribers, loader);
        mods.add(context);
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
    for (FMLJavaModLoadingContext context : mods) ModLoader.fireRegistration(context);
    for (FMLJavaModLoadingContext context : mods) ModLoader.loadConfigs(context);
    for (FMLJavaModLoadingContext context : mods) ModLoader.fireSetup(context);

    MinecraftServer server = new MinecraftServer(runDir, runDir.resolve("world"));
    Minecraft client = Minecraft.createHeadless(runDir.toFile());
    registerClient(client, mods);
    client.setSingleplayerServer(server);
    Game game = new Game(server, client, name);
    // The one client's connection: what the server sends it arrives in order, once it has joined.
    NetworkHooks.clientPlayer = game::player;
    NetworkHooks.clientExecutor = game.toClient::add;
    ServerPlayer.MESSAGES = (to, message, overlay) -> {
      if (to.getGameProfile().getName().equals(name)) {
        game.toClient.add(() -> client.getConnection().handleSystemChat(message, overlay));
      } else {
        System.out.println("[to " + to.getGameProfile().getName() + "] " + message.getString());
      }
    };
    server.start();
    ClientCommandHandler.init();
    ServerPlayer player = server.login(name, true);
    client.login(player.getGameProfile(), player.getId(), Level.OVERWORLD);
    client.player.connection.commandSink = cmd -> game.command("/" + cmd);
    client.player.connection.respawnSink = () -> {
      if (game.player().isDeadOrDying()) server.respawn(game.player());
    };
    game.deliver();
    return game;
  }

  /** The classes among names whose class file carries the annotation (descriptor form). */
  private static List<String> annotated(ClassLoader loader, List<String> names, String descriptor) {
    List<String> out = new ArrayList<>();
    for (String name : names) {
      try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
        if (in == null) continue;
        boolean[] found = {false};
        new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
          @Override
          public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
            if (desc.equals(descriptor)) found[0] = true;
            return null;
          }
        }, ClassReader.SKIP_CODE);
        if (found[0]) out.add(name);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return out;
  }

  /** The client's registration events on the mod buses: keys, overlays, particles, renderers and their layers. */
  private static void registerClient(Minecraft client, List<FMLJavaModLoadingContext> mods) {
    RegisterParticleProvidersEvent particles = new RegisterParticleProvidersEvent(client.particleEngine);
    EntityRenderersEvent.RegisterRenderers renderers = new EntityRenderersEvent.RegisterRenderers();
    RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
    for (FMLJavaModLoadingContext context : mods) {
      IEventBus bus = context.getModEventBus();
      bus.post(new RegisterKeyMappingsEvent(client.options));
      overlays.setModId(context.getModId());
      bus.post(overlays);
      bus.post(new RegisterClientReloadListenersEvent());
      bus.post(new RegisterShadersEvent(client.getResourceManager()));
      bus.post(particles);
      bus.post(renderers);
    }
    ((ForgeGui) client.gui).setOverlays(overlays.getOrderedOverlays());
    client.options.load();
    client.particleEngine.registerAll(particles.getSpriteSets());
    EntityRenderDispatcher dispatcher = client.getEntityRenderDispatcher();
    dispatcher.registerAll(renderers.getEntityRenderers());
    Map<PlayerSkin.Model, EntityRenderer<? extends Player>> skins = new EnumMap<>(PlayerSkin.Model.class);
    for (PlayerSkin.Model model : PlayerSkin.Model.values()) skins.put(model, dispatcher.getSkinMap().get(model.id()));
    EntityRenderersEvent.AddLayers layers =
        new EntityRenderersEvent.AddLayers(dispatcher.createRenderers(), skins, dispatcher.context());
    for (FMLJavaModLoadingContext context : mods) context.getModEventBus().post(layers);
  }

  /** Runs one console line; false once the line asks to quit. */
  public boolean line(String line) {
    String l = line.trim();
    if (l.isEmpty() || l.startsWith("#")) return true;
    if (l.startsWith("/")) {
      command(l);
      return true;
    }
    String[] w = l.split("\\s+");
    switch (w[0]) {
      case "quit", "stop" -> {
        return false;
      }
      case "wait" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
      case "key" -> {
        if (KeyMapping.byName(w[1]) == null) {
          System.out.println("[console] no key " + w[1]);
        } else {
          KeyMapping.press(w[1]);
          tick(w.length > 2 ? Integer.parseInt(w[2]) : 1);
          KeyMapping.release(w[1]);
        }
      }
      case "click" -> {
        // A left click at GUI-scaled X Y on the open screen; the pointer stays there.
        client.gameRenderer.mouseX = (int) Double.parseDouble(w[1]);
        client.gameRenderer.mouseY = (int) Double.parseDouble(w[2]);
        if (client.screen == null) System.out.println("[console] no screen open");
        else {
          // the pointer is drawn there before the button goes down, as a moving mouse is
          client.render(client.getFrameTime());
          mouse(client.screen, Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[1]), Double.parseDouble(w[2]));
        }
      }
      case "frame" -> {
        if (client.gameRenderer.lastScreen() != null) System.out.println("[frame] screen " + client.gameRenderer.lastScreen());
        for (String text : client.gameRenderer.lastFrame()) System.out.println("[frame] " + text);
        if (client.gameRenderer.lastFrame().isEmpty()) System.out.println("[frame] no text drawn");
      }
      case "drag" -> {
        // The left button pressed at X1 Y1, moved to X2 Y2 and let go there, on the open screen.
        double x1 = Double.parseDouble(w[1]), y1 = Double.parseDouble(w[2]);
        double x2 = Double.parseDouble(w[3]), y2 = Double.parseDouble(w[4]);
        client.gameRenderer.mouseX = (int) x2;
        client.gameRenderer.mouseY = (int) y2;
        if (client.screen == null) {
          System.out.println("[console] no screen open");
        } else {
          mouse(client.screen, x1, y1, x2, y2);
        }
      }
      case "press" -> press(w.length > 1 ? w[1] : "");
      case "scroll" -> scroll(w.length > 1 ? Double.parseDouble(w[1]) : 1);
      case "look" -> {
        // As the client turns and tells the server: both sides' player takes the angles.
        float yaw = Float.parseFloat(w[1]), pitch = w.length > 2 ? Float.parseFloat(w[2]) : 0f;
        for (Player p : new Player[] {client.player, player()}) {
          p.setYRot(yaw);
          p.setXRot(pitch);
          p.setYHeadRot(yaw);
          p.yRotO = p.f_19859_ = yaw;
          p.xRotO = p.f_19860_ = pitch;
        }
      }
      case "join" -> System.out.println("[console] " + server.login(w[1], false).getGameProfile().getName() + " joined");
      case "leave", "as" -> {
        ServerPlayer other = server.getPlayerList().getPlayerByName(w[1]);
        if (other == null || w[0].equals("as") && w.length < 3) {
          System.out.println("[console] no player " + w[1] + " or no command");
        } else if (w[0].equals("leave")) {
          server.logout(other);
        } else {
          server.getCommands().performPrefixedCommand(other.createCommandSourceStack(), l.split("\\s+", 3)[2]);
          deliver();
        }
      }
      case "respawn" -> {
        // The death screen's button: the server respawns only a dead player.
        if (player().isDeadOrDying()) server.respawn(player());
        deliver();
      }
      case "hold" -> {
        ServerPlayer player = player();
        Item item = BuiltInRegistries.ITEM.get(new ResourceLocation(w[1]));
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(item));
        System.out.println("[console] holding " + BuiltInRegistries.ITEM.getKey(item));
      }
      case "drop" -> {
        // The drop key: the server drops one of the selected stack unless its item refuses (Forge's onDroppedByPlayer).
        ServerPlayer player = player();
        ItemStack stack = player.getInventory().getSelected();
        if (!stack.isEmpty() && stack.getItem().onDroppedByPlayer(stack, player)) {
          player.drop(player.getInventory().removeItem(player.getInventory().f_35977_, 1), false);
          System.out.println("[console] dropped " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
        } else {
          System.out.println("[console] nothing dropped");
        }
        deliver();
      }
      case "sneak" -> player().setShiftKeyDown(w.length < 2 || !w[1].equals("off"));
      case "use" -> {
        // As the client's right click: Forge's click-input event first (the crosshair's target picked), which may take it.
        client.gameRenderer.pick(1f);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(1, client.options.keyUse, InteractionHand.MAIN_HAND))) {
          System.out.println("[console] use: taken by the client");
          deliver();
          return true;
        }
        ServerPlayer player = player();
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (client.hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
          // A block in the crosshair: the server's use on it first; a result other than PASS ends the click.
          var on = player.gameMode.useItemOn(player, player.level(), stack, InteractionHand.MAIN_HAND, hit);
          System.out.println("[console] use on " + hit.getBlockPos().getX() + " " + hit.getBlockPos().getY() + " " + hit.getBlockPos().getZ() + ": " + on);
          if (on != net.minecraft.world.InteractionResult.PASS) {
            deliver();
            return true;
          }
        }
        System.out.println("[console] use: "
            + player.gameMode.useItem(player, player.level(), stack, InteractionHand.MAIN_HAND));
        deliver();
      }
      case "mine" -> {
        // The player's dig at a block, as it reaches the server: the game mode breaks it (Forge's LeftClickBlock, then BreakEvent).
        ServerPlayer player = player();
        net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
        boolean broke = player.gameMode.handleBlockBreakAction(pos, net.minecraft.core.Direction.UP);
        System.out.println("[console] mine: " + (broke ? "broken" : "not broken by the game mode") + ", "
            + BuiltInRegistries.BLOCK.getKey(player.level().getBlockState(pos).getBlock()) + " there");
        deliver();
      }
      default -> System.out.println("[console] unknown verb " + w[0]
          + " (/command, wait N, key NAME [N], click X Y, hold ITEM, drop, sneak [off], use, mine X Y Z, respawn, join NAME, leave NAME,"
          + " as NAME /command, frame, press KEY, scroll N, drag X1 Y1 X2 Y2, look YAW PITCH, quit)");
    }
    return true;
  }

  /**
   * A key typed (pressed and released): into the open screen, else into the key mappings; Forge's InputEvent.Key follows
   * either way, as the game's keyboard handler does.
   */
  private void press(String name) {
    int key = keyCode(name.toUpperCase(java.util.Locale.ROOT));
    if (key < 0) {
      System.out.println("[console] no key " + name + " (GLFW key names: A, 1, SPACE, TAB, ESCAPE, ENTER, F1, LEFT...)");
      return;
    }
    for (int action : new int[] {1, 0}) {
      if (client.screen != null) {
        if (action == 1) client.screen.m_7933_(key, 0, 0);
        else client.screen.keyReleased(key, 0, 0);
      } else {
        InputConstants.Key k = InputConstants.Type.KEYSYM.getOrCreate(key);
        if (action == 1) KeyMapping.click(k);
        KeyMapping.set(k, action == 1);
      }
      net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, action, 0));
    }
    deliver();
  }

  /** Left button down at x0 y0, moved to x1 y1 (if elsewhere), up there: Forge's screen events first, each may take the input; the screen gets the move and the release if it took the press. */
  private static void mouse(net.minecraft.client.gui.screens.Screen screen, double x0, double y0, double x1, double y1) {
    var bus = net.minecraftforge.common.MinecraftForge.EVENT_BUS;
    boolean down = !bus.post(new net.minecraftforge.client.event.ScreenEvent.MouseButtonPressed.Pre(screen, x0, y0, 0)) && screen.m_6375_(x0, y0, 0);
    if ((x0 != x1 || y0 != y1) && !bus.post(new net.minecraftforge.client.event.ScreenEvent.MouseDragged.Pre(screen, x1, y1, 0, x1 - x0, y1 - y0)) && down) {
      screen.m_7979_(x1, y1, 0, x1 - x0, y1 - y0);
    }
    if (!bus.post(new net.minecraftforge.client.event.ScreenEvent.MouseButtonReleased.Pre(screen, x1, y1, 0)) && down) screen.m_6348_(x1, y1, 0);
  }

  /** GLFW's key code for a key name (the part after GLFW_KEY_), or -1. */
  private static int keyCode(String name) {
    if (name.length() == 1 && (Character.isLetterOrDigit(name.charAt(0)))) return name.charAt(0);
    if (name.matches("F([1-9]|1[0-2])")) return 289 + Integer.parseInt(name.substring(1));
    if (name.matches("KP_[0-9]")) return 320 + (name.charAt(3) - '0');
    String[] named = {"SPACE=32", "APOSTROPHE=39", "COMMA=44", "MINUS=45", "PERIOD=46", "SLASH=47", "SEMICOLON=59",
        "EQUAL=61", "LEFT_BRACKET=91", "BACKSLASH=92", "RIGHT_BRACKET=93", "GRAVE_ACCENT=96", "ESCAPE=256", "ENTER=257",
        "TAB=258", "BACKSPACE=259", "INSERT=260", "DELETE=261", "RIGHT=262", "LEFT=263", "DOWN=264", "UP=265",
        "PAGE_UP=266", "PAGE_DOWN=267", "HOME=268", "END=269", "LEFT_SHIFT=340", "LEFT_CONTROL=341", "LEFT_ALT=342",
        "RIGHT_SHIFT=344", "RIGHT_CONTROL=345", "RIGHT_ALT=346"};
    for (String n : named) if (n.startsWith(name + "=")) return Integer.parseInt(n.substring(name.length() + 1));
    return -1;
  }

  /** The mouse wheel: the open screen scrolls, else Forge's MouseScrollingEvent, which left alone turns the hotbar. */
  private void scroll(double delta) {
    GameRenderer r = client.gameRenderer;
    if (client.screen != null) {
      client.screen.m_6050_(r.mouseX, r.mouseY, delta);
    } else if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
        new InputEvent.MouseScrollingEvent(delta, false, false, false, r.mouseX, r.mouseY)) && delta != 0) {
      var inventory = client.player.getInventory();
      inventory.f_35977_ = Math.floorMod(inventory.f_35977_ - (int) Math.signum(delta), 9);
      client.carriedItemSink.accept(inventory.f_35977_);
    }
    deliver();
  }

  /** A typed chat command: client commands first, as Forge does, else the server's, as the player. */
  public void command(String line) {
    String cmd = line.startsWith("/") ? line.substring(1) : line;
    if (ClientCommandHandler.runCommand(cmd)) return;
    server.getCommands().performPrefixedCommand(player().createCommandSourceStack(), cmd);
    deliver();
  }

  /** Ticks the server, then the client, n times; a frame follows each client tick, at the partial tick it is drawn at. */
  public void tick(int n) {
    for (int i = 0; i < n; i++) {
      long start = System.nanoTime();
      server.tick();
      deliver();
      if (!client.isRunning()) continue; // the client quit (Minecraft.stop)
      client.tick();
      client.render(Math.min(0.99f, (System.nanoTime() - start) / 50_000_000f));
    }
  }

  /** The client takes in the server's world, then handles what the server sent it. */
  private void deliver() {
    mirror.sync(player());
    for (Runnable r; (r = toClient.poll()) != null; ) r.run();
  }

  /** Runs a console line and returns what it printed. */
  public String run(String line) {
    int from;
    synchronized (CAPTURE) {
      from = CAPTURE.size();
    }
    line(line);
    synchronized (CAPTURE) {
      return new String(CAPTURE.toByteArray(), from, CAPTURE.size() - from, StandardCharsets.UTF_8);
    }
  }

  /** Logs the player out and stops the server, saving its data. */
  public void stop() {
    server.logout(player());
    server.stopServer();
    client.stop();
  }
}
