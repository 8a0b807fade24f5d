// Stand-in for Minecraft's MinecraftServer (net.minecraft.server): the integrated server — levels, players, commands, game rules, loot, world folder, lifecycle events.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.loot.LootDataManager;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer implements CommandSource, Executor {
  private final File serverDirectory;
  private final Path worldFolder;
  private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
  private final GameRules gameRules = new GameRules();
  private final PlayerList playerList;
  private final GameProfileCache profileCache = new GameProfileCache();
  private final ResourceManager resourceManager;
  private final LootDataManager lootData = new LootDataManager();
  private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
  private Commands commands;
  private int tickCount;
  private boolean running;

  /** A server whose world lives in worldFolder (level.dat, data/, playerdata/); the game directory is FMLPaths.GAMEDIR. */
  public MinecraftServer(Path worldFolder) { this(FMLPaths.GAMEDIR.get(), worldFolder); }
  public MinecraftServer(Path gameDirectory, Path worldFolder) {
    Bootstrap.bootStrap();
    this.serverDirectory = gameDirectory.toFile();
    this.worldFolder = worldFolder;
    this.playerList = new PlayerList(this, getWorldPath(LevelResource.PLAYER_DATA_DIR).toFile());
    this.resourceManager = new ClasspathResourceManager(PackType.SERVER_DATA, getWorldPath(LevelResource.DATAPACK_DIR).toFile());
  }

  /**
   * Start as the game does: data-pack load (tags, Commands -> RegisterCommandsEvent, loot tables -> LootTableLoadEvent),
   * levels (overworld, nether, end) with their saved data, level.dat (game rules, time), then ServerStartingEvent and ServerStartedEvent.
   */
  public void start() {
    ServerLifecycleHooks.setCurrentServer(this);
    net.minecraft.world.TagFiles.reload(getWorldPath(LevelResource.DATAPACK_DIR).toFile());
    commands = new Commands(Commands.CommandSelection.INTEGRATED, new CommandBuildContext());
    lootData.reload(resourceManager);
    levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(worldFolder.resolve("data").toFile())));
    levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, new DimensionDataStorage(worldFolder.resolve("DIM-1/data").toFile())));
    levels.put(Level.END, new ServerLevel(this, Level.END, new DimensionDataStorage(worldFolder.resolve("DIM1/data").toFile())));
    loadDimensions();
    loadLevelData();
    for (ServerLevel l : levels.values()) MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.LevelEvent.Load(l));
    MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
    running = true;
    MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
  }

  /**
   * The data packs' own dimensions (datapacks/PACK/data/NS/dimension/NAME.json): a level NS:NAME each, whose chunks the
   * generator the file names (by its registered type) makes; its saved data lives in dimensions/NS/NAME/data.
   */
  private void loadDimensions() {
    File[] packs = getWorldPath(LevelResource.DATAPACK_DIR).toFile().listFiles(f -> new File(f, "pack.mcmeta").isFile());
    if (packs == null) return;
    for (File pack : packs) {
      File[] spaces = new File(pack, "data").listFiles(File::isDirectory);
      for (File ns : spaces == null ? new File[0] : spaces) {
        File[] files = new File(ns, "dimension").listFiles((d, n) -> n.endsWith(".json"));
        for (File f : files == null ? new File[0] : files) {
          String name = f.getName().substring(0, f.getName().length() - ".json".length());
          ResourceKey<Level> key = ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, new net.minecraft.resources.ResourceLocation(ns.getName(), name));
          try {
            com.google.gson.JsonObject gen = com.google.gson.JsonParser.parseString(java.nio.file.Files.readString(f.toPath()))
                .getAsJsonObject().getAsJsonObject("generator");
            var codec = net.minecraft.core.registries.BuiltInRegistries.CHUNK_GENERATOR.get(new net.minecraft.resources.ResourceLocation(gen.get("type").getAsString()));
            if (codec == null) throw new IllegalArgumentException("unknown generator type " + gen.get("type"));
            levels.put(key, new ServerLevel(this, key, new DimensionDataStorage(worldFolder.resolve("dimensions/" + ns.getName() + "/" + name + "/data").toFile()), codec.decode(gen)));
          } catch (IOException | RuntimeException e) {
            System.err.println("Dimension " + key.location() + " not loaded: " + e);
          }
        }
      }
    }
  }

  /** One server tick: ServerTickEvent START, each level (LevelTickEvent, entities), each player (PlayerTickEvent), ServerTickEvent END; autosave every 6000. */
  public void tickServer(BooleanSupplier haveTime) {
    // Queued tasks run only at this point, since execute always queues them; Minecraft's execute
    // runs a task at once when called on the server thread.
    for (Runnable r; (r = tasks.poll()) != null; ) r.run();
    tickCount++;
    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, haveTime, this));
    for (ServerLevel level : levels.values()) level.tick(haveTime);
    for (ServerPlayer p : playerList.getPlayers().toArray(new ServerPlayer[0])) p.tick();
    playerList.tick();
    MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, haveTime, this));
    if (tickCount % 6000 == 0) saveEverything();
  }
  public void tick() { tickServer(() -> true); }

  /** Logs a player in by name (offline-mode UUID, like the integrated server); op gives permission level 4. */
  public ServerPlayer login(String name, boolean op) {
    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    GameProfile profile = new GameProfile(id, name);
    if (op) playerList.op(profile);
    ServerPlayer p = new ServerPlayer(this, overworld(), profile);
    playerList.placeNewPlayer(p);
    return p;
  }
  public void logout(ServerPlayer p) { playerList.remove(p); }
  /** Respawns a (dead) player; returns the new ServerPlayer that replaces it. */
  public ServerPlayer respawn(ServerPlayer p) { return playerList.respawn(p, false); }

  /** Saves players (playerdata/), every level's saved data (data/*.dat) and blocks (region/), and level.dat (game rules, time). */
  public boolean saveEverything() {
    playerList.saveAll();
    for (ServerLevel l : levels.values()) { l.getDataStorage().save(); l.saveBlocks(); }
    saveLevelData();
    return true;
  }

  /** Stop as the game does: ServerStoppingEvent, players log out, everything is saved, ServerStoppedEvent. */
  public void stopServer() {
    if (!running) return;
    MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
    playerList.saveAll();
    playerList.removeAll();
    saveEverything();
    running = false;
    MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
    ServerLifecycleHooks.setCurrentServer(null);
  }

  private File levelDat() { return getWorldPath(LevelResource.LEVEL_DATA_FILE).toFile(); }
  private void loadLevelData() {
    File f = levelDat();
    if (!f.exists()) return;
    try {
      CompoundTag data = NbtIo.readCompressed(f).getCompound("Data");
      gameRules.loadFromTag(data.getCompound("GameRules"));
      for (ServerLevel l : levels.values()) { l.setGameTime(data.getLong("Time")); l.setDayTime(data.getLong("DayTime")); }
      tickCount = data.getInt("ServerTicks");
    } catch (IOException e) {
      System.err.println("Failed to read level.dat: " + e);
    }
  }
  private void saveLevelData() {
    CompoundTag data = new CompoundTag();
    data.put("GameRules", gameRules.createTag());
    data.putLong("Time", overworld().getGameTime());
    data.putLong("DayTime", overworld().getDayTime());
    data.putInt("ServerTicks", tickCount);
    CompoundTag root = new CompoundTag();
    root.put("Data", data);
    try {
      worldFolder.toFile().mkdirs();
      NbtIo.writeCompressed(root, levelDat());
    } catch (IOException e) {
      System.err.println("Failed to save level.dat: " + e);
    }
  }

  /** Runs the task on the server thread at the start of the next tick (the game's server executor). */
  @Override public void execute(Runnable task) { tasks.add(task); }

  // ---- accessors ----
  public boolean isRunning() { return running; }
  public PlayerList getPlayerList() { return playerList; }
  public int getPlayerCount() { return playerList.getPlayerCount(); }
  public PlayerList m_6846_() { return getPlayerList(); }
  public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
  public ServerLevel m_129783_() { return overworld(); }
  public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
  public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
  public Iterable<ServerLevel> m_129785_() { return getAllLevels(); }
  public Commands getCommands() { return commands; }
  public Commands m_129892_() { return getCommands(); }
  public GameRules getGameRules() { return gameRules; }
  public int getTickCount() { return tickCount; }
  public int m_129921_() { return getTickCount(); }
  public boolean isDedicatedServer() { return false; }
  public boolean m_6982_() { return isDedicatedServer(); }
  public boolean isSingleplayer() { return true; }
  public boolean m_129792_() { return isSingleplayer(); }
  public GameProfileCache getProfileCache() { return profileCache; }
  public GameProfileCache m_129927_() { return getProfileCache(); }
  public File getServerDirectory() { return serverDirectory; }
  public File m_6237_() { return getServerDirectory(); }
  public Path getWorldPath(LevelResource r) { return worldFolder.resolve(r.getId()).normalize(); }
  public ResourceManager getResourceManager() { return resourceManager; }
  public ResourceManager m_177941_() { return getResourceManager(); }
  public LootDataManager getLootData() { return lootData; }
  /**
   * Any op gets level 4 here; Minecraft uses the level stored in the op's list entry when there is
   * one.
   */
  public int getProfilePermissions(GameProfile p) { return playerList.isOp(p) ? 4 : 0; }

  // ---- console command source ----
  public CommandSourceStack createCommandSourceStack() {
    ServerLevel level = overworld();
    // Uses position zero; Minecraft places the console source at the overworld's shared spawn
    // point.
    return new CommandSourceStack(this, Vec3.ZERO, Vec2.ZERO, level, 4, "Server", Component.literal("Server"), this, null);
  }
  public CommandSourceStack m_129893_() { return createCommandSourceStack(); }
  /**
   * Prints to standard output with a prefix; Minecraft writes the message to its log.
   */
  @Override public void sendSystemMessage(Component message) { System.out.println("[Server] " + message.getString()); }
  @Override public boolean acceptsSuccess() { return true; }
  @Override public boolean acceptsFailure() { return true; }
  @Override public boolean shouldInformAdmins() { return true; }
}
