// Stand-in for Minecraft's client singleton (net.minecraft.client.Minecraft): a headless client holding player, level, screen, options;
// ticks fire Forge's ClientTickEvent, and render runs the frame the host asks for after each tick.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.authlib.GameProfile;
import java.io.File;
import java.util.function.IntConsumer;
import java.util.ArrayDeque;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.client.User;
import net.minecraft.server.MinecraftServer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
  private static Minecraft instance;

  public static final boolean ON_OSX = false;
  public static final boolean f_91002_ = ON_OSX;

  // Fields read under both names are kept in step (set through the setters below).
  public LocalPlayer player, f_91074_;
  public ClientLevel level, f_91073_;
  public Screen screen, f_91080_;
  public MultiPlayerGameMode gameMode, f_91072_;
  public HitResult hitResult, f_91077_;
  public Entity crosshairPickEntity, f_91076_;
  private Entity cameraEntity;
  public final Options options, f_91066_;
  public final Gui gui, f_91065_;
  public final Font font, f_91062_;
  public final GameRenderer gameRenderer, f_91063_;
  public final LevelRenderer levelRenderer, f_91060_;
  public final ParticleEngine particleEngine, f_91061_;
  public final File gameDirectory, f_91069_;

  private final Window window = new Window();
  private final RenderTarget mainRenderTarget = new MainTarget(854, 480);
  private final TextureManager textureManager = new TextureManager();
  private final SoundManager soundManager = new SoundManager();
  private final MusicManager musicManager = new MusicManager();
  private final RenderBuffers renderBuffers = new RenderBuffers();
  private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
  private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
  private final ItemRenderer itemRenderer = new ItemRenderer();
  private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
  private final BlockColors blockColors = new BlockColors();
  private final ModelManager modelManager = new ModelManager();
  private final EntityModelSet entityModels = new EntityModelSet();
  private final Tutorial tutorial = new Tutorial();
  private final ToastComponent toasts = new ToastComponent();
  private final Timer timer = new Timer();
  private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
  private User user = new User("Player", "00000000-0000-0000-0000-000000000000");
  private ClientPacketListener connection;
  private MinecraftServer singleplayerServer;
  private ResourceManager resourceManager = new ClasspathResourceManager(PackType.CLIENT_RESOURCES);
  private boolean paused;
  /** Client ticks run, and the tick-and-partial time of the last frame (for the frame's length). */
  private int ticks;
  private float lastFrameAt = -1f;
  private boolean running = true;

  protected Minecraft(File gameDirectory) {
    instance = this;
    this.gameDirectory = this.f_91069_ = gameDirectory;
    this.options = this.f_91066_ = new Options(this, gameDirectory);
    this.font = this.f_91062_ = new Font();
    this.gui = this.f_91065_ = new ForgeGui(this);
    this.gameRenderer = this.f_91063_ = new GameRenderer(this);
    this.levelRenderer = this.f_91060_ = new LevelRenderer(this);
    this.particleEngine = this.f_91061_ = new ParticleEngine();
  }

  // ---- launcher entry points ----

  /** Creates the headless client (the singleton). Then call {@link #joinWorld}. */
  public static Minecraft createHeadless(File gameDirectory) { return new Minecraft(gameDirectory); }

  /**
   * Logs the headless client in as the server's player: a connection for the profile, a ClientLevel of the
   * dimension, and a LocalPlayer with the server player's entity id (as the game's login packet gives it).
   */
  public LocalPlayer login(GameProfile profile, int entityId, ResourceKey<Level> dimension) {
    ClientPacketListener conn = new ClientPacketListener(this, profile);
    ClientLevel lvl = new ClientLevel(conn, dimension);
    LocalPlayer p = new LocalPlayer(this, lvl, conn);
    p.setId(entityId);
    joinWorld(lvl, p);
    return p;
  }

  /** Puts the client into a world: level, player (same UUID/name as the server's), connection and game mode. */
  public void joinWorld(ClientLevel level, LocalPlayer player) {
    setLevel(level);
    setPlayer(player);
    this.connection = player.connection;
    this.user = new User(player.getGameProfile().getName(), player.getUUID().toString());
    MultiPlayerGameMode mode = new MultiPlayerGameMode(this, connection);
    this.gameMode = this.f_91072_ = mode;
    this.cameraEntity = player;
    if (level != null) level.addPlayer(player);
  }

  public void setPlayer(LocalPlayer p) { this.player = this.f_91074_ = p; }
  public void setLevel(ClientLevel l) { this.level = this.f_91073_ = l; }
  public void setSingleplayerServer(MinecraftServer s) { this.singleplayerServer = s; }
  public void setResourceManager(ResourceManager rm) { this.resourceManager = rm; }

  /** One client tick: START event, tasks, screen tick, hotbar keys (no screen open), the player's movement input, level and particles, END event. */
  public void tick() {
    ticks++;
    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
    runAllTasks();
    if (screen != null) screen.m_86600_();
    gui.tick(paused);
    if (screen == null && player != null) handleKeybinds();
    if (player != null && !paused) player.aiStep();
    if (level != null && !paused) {
      level.tickEntities();
      levelRenderer.tick();
      particleEngine.tick();
    }
    MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
  }

  /** The frame after a tick (the game renders at least once per tick): the partial tick, then the game renderer's pass. */
  public void render(float partial) {
    timer.partialTick = timer.f_92518_ = partial;
    // The frame's length in ticks: the ticks run since the last frame, plus the change of partial tick.
    float at = ticks + partial;
    timer.tickDelta = timer.f_92519_ = lastFrameAt < 0 ? 0f : at - lastFrameAt;
    lastFrameAt = at;
    gameRenderer.render(getPartialTick(), System.nanoTime(), true);
  }

  /** Launcher hook: told the hotbar slot the player picked with a number key (the game sends it to the server). */
  public IntConsumer carriedItemSink = slot -> {};

  // The vanilla part of handleKeybinds the stand-in needs: hotbar number keys select a slot; an attack click posts
  // Forge's click-input event (the vanilla swing and hit after it are not modelled).
  private void handleKeybinds() {
    for (int i = 0; i < 9; i++) {
      if (options.keyHotbarSlots[i].consumeClick() && !player.isSpectator()) {
        player.getInventory().f_35977_ = i;
        carriedItemSink.accept(i);
      }
    }
    while (options.keyAttack.consumeClick()) {
      net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.InputEvent
          .InteractionKeyMappingTriggered(0, options.keyAttack, net.minecraft.world.InteractionHand.MAIN_HAND));
    }
  }

  public void runAllTasks() {
    Runnable r;
    while ((r = tasks.poll()) != null) r.run();
  }

  public boolean isRunning() { return running; }

  // ---- the game's own API ----

  public static Minecraft getInstance() { return instance; }

  /** Forge's setScreen: ScreenEvent.Opening (cancel keeps the old one), Closing + removed for the old, then init. */
  public void setScreen(Screen s) {
    Screen old = screen;
    if (s != null) {
      ScreenEvent.Opening ev = new ScreenEvent.Opening(old, s);
      if (MinecraftForge.EVENT_BUS.post(ev)) return;
      s = ev.getNewScreen();
    }
    if (old != null && s != old) {
      MinecraftForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
      old.m_7861_();
    }
    this.screen = this.f_91080_ = s;
    if (s != null) {
      KeyMapping.releaseAll();
      s.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }
  }

  public void execute(Runnable r) { r.run(); }
  public void tell(Runnable r) { r.run(); }
  public void stop() { running = false; }
  public boolean isPaused() { return paused; }
  public void pauseGame(boolean menu) { paused = true; }
  public boolean isLocalServer() { return singleplayerServer != null; }
  public boolean isSameThread() { return true; }
  public boolean isWindowActive() { return true; }
  public Window getWindow() { return window; }
  public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
  public Timer getTimer() { return timer; }
  public float getFrameTime() { return timer.partialTick; }
  public float getDeltaFrameTime() { return timer.tickDelta; }
  public float getPartialTick() { return paused ? 0f : timer.partialTick; }
  public ClientPacketListener getConnection() { return connection; }
  public MinecraftServer getSingleplayerServer() { return singleplayerServer; }
  public User getUser() { return user; }
  public Entity getCameraEntity() { return cameraEntity; }
  public void setCameraEntity(Entity e) { cameraEntity = e; }
  public TextureManager getTextureManager() { return textureManager; }
  public SoundManager getSoundManager() { return soundManager; }
  public MusicManager getMusicManager() { return musicManager; }
  public RenderBuffers renderBuffers() { return renderBuffers; }
  public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
  public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
  public ItemRenderer getItemRenderer() { return itemRenderer; }
  public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
  public BlockColors getBlockColors() { return blockColors; }
  public ModelManager getModelManager() { return modelManager; }
  public EntityModelSet getEntityModels() { return entityModels; }
  public Tutorial getTutorial() { return tutorial; }
  public ToastComponent getToasts() { return toasts; }
  public ResourceManager getResourceManager() { return resourceManager; }
  public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
    return id -> new TextureAtlasSprite(id);
  }
  public boolean shouldEntityAppearGlowing(Entity e) { return false; }

  // ---- SRG names (1.20.1) ----
  public static Minecraft m_91087_() { return getInstance(); }
  public void m_91152_(Screen s) { setScreen(s); }
  public boolean m_91104_() { return isPaused(); }
  public Window m_91268_() { return getWindow(); }
  public RenderTarget m_91385_() { return getMainRenderTarget(); }
  public float m_91296_() { return getFrameTime(); }
  public float m_91297_() { return getDeltaFrameTime(); }
  public Entity m_91288_() { return getCameraEntity(); }
  public TextureManager m_91097_() { return getTextureManager(); }
  public SoundManager m_91106_() { return getSoundManager(); }
  public RenderBuffers m_91269_() { return renderBuffers(); }
  public EntityRenderDispatcher m_91290_() { return getEntityRenderDispatcher(); }
  public BlockRenderDispatcher m_91289_() { return getBlockRenderer(); }
  public BlockColors m_91298_() { return getBlockColors(); }
  public ResourceManager m_91098_() { return getResourceManager(); }
  public Tutorial m_91301_() { return getTutorial(); }
  public ToastComponent m_91300_() { return getToasts(); }
  public MinecraftServer m_91092_() { return getSingleplayerServer(); }
  public void m_91395_() { stop(); }
  public boolean m_91314_(Entity e) { return shouldEntityAppearGlowing(e); }

  /** The frame timer: partial tick is 0 in the headless client (ticks only). */
  public static final class Timer {
    public float partialTick, f_92518_;
    public float tickDelta, f_92519_;
    public float getGameTimeDeltaPartialTick(boolean runsNormally) { return partialTick; }
    public float getGameTimeDeltaTicks() { return tickDelta; }
  }
}
