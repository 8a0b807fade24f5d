// Stand-in for Minecraft's ServerPlayer (net.minecraft.server.level): the server's player; messages go to a hook, no network connection.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;
import net.minecraftforge.registries.ForgeRegistries;

public class ServerPlayer extends Player implements CommandSource {
  /** Where system/chat messages to a player go (the launcher prints them or hands them to the client). */
  public interface MessageSink { void accept(ServerPlayer to, Component message, boolean overlay); }
  public static MessageSink MESSAGES = (to, message, overlay) ->
      System.out.println((overlay ? "[actionbar] " : "") + message.getString());

  public final MinecraftServer server, f_8924_;
  public final ServerPlayerGameMode gameMode, f_8941_;
  public ServerGamePacketListenerImpl connection, f_8906_;

  public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
    super(level, profile);
    this.server = this.f_8924_ = server;
    this.gameMode = this.f_8941_ = new ServerPlayerGameMode(this);
    this.connection = this.f_8906_ = new ServerGamePacketListenerImpl(this);
  }

  private final net.minecraft.stats.ServerStatsCounter stats = new net.minecraft.stats.ServerStatsCounter();
  public net.minecraft.stats.ServerStatsCounter getStats() { return stats; }

  public ServerLevel serverLevel() { return (ServerLevel) level(); }
  public ServerLevel m_284548_() { return serverLevel(); }
  @Override public MinecraftServer getServer() { return server; }

  // ---- messages ----
  @Override public void sendSystemMessage(Component message) { sendSystemMessage(message, false); }
  public void sendSystemMessage(Component message, boolean overlay) { MESSAGES.accept(this, message, overlay); }
  @Override public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message, actionBar); }
  @Override public boolean acceptsSuccess() { return true; }
  @Override public boolean acceptsFailure() { return true; }
  @Override public boolean shouldInformAdmins() { return true; }

  @Override public CommandSourceStack createCommandSourceStack() {
    return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(),
        server.getProfilePermissions(getGameProfile()), getName().getString(), getDisplayName(), server, this);
  }

  // ---- game mode ----
  @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }
  @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
  public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }

  public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
    if (level != level()) server.getPlayerList().changeLevel(this, level);
    moveTo(x, y, z, yRot, xRot);
  }

  /** Death: Forge's event (in LivingEntity), then the inventory drops unless keepInventory. */
  @Override public void die(DamageSource source) {
    boolean wasDead = dead;
    super.die(source);
    if (wasDead || !dead) return;
    stats.increment(this, net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.DEATHS), 1);
    if (!level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
      Inventory inv = getInventory();
      for (int i = 0; i < inv.getContainerSize(); i++) {
        ItemStack s = inv.removeItemNoUpdate(i);
        if (!s.isEmpty()) drop(s, true);
      }
    }
  }
  @Override protected void tickDeath() { ++deathTime; f_20919_ = deathTime; }

  /** Copies what survives a respawn (vanilla restoreFrom + Forge's "PlayerPersisted" tag). */
  public void restoreFrom(ServerPlayer old, boolean keepEverything) {
    gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
    if (keepEverything || level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) getInventory().replaceWith(old.getInventory());
    if (keepEverything) setHealth(old.getHealth());
    getTags().addAll(old.getTags());
    CompoundTag oldData = old.getPersistentData();
    if (oldData.contains(PERSISTED_NBT_TAG)) getPersistentData().put(PERSISTED_NBT_TAG, oldData.get(PERSISTED_NBT_TAG).copy());
  }
  public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

  // ---- save/load (playerdata/<uuid>.dat) ----
  @Override protected void m_7380_(CompoundTag tag) {
    tag.putFloat("Health", getHealth());
    tag.putInt("playerGameType", gameMode.getGameModeForPlayer().getId());
    tag.putInt("SelectedItemSlot", getInventory().f_35977_);
    ListTag items = new ListTag();
    Inventory inv = getInventory();
    for (int i = 0; i < inv.getContainerSize(); i++) {
      ItemStack s = inv.getItem(i);
      ResourceLocation id = s.isEmpty() ? null : ForgeRegistries.ITEMS.getKey(s.getItem());
      if (id == null) continue;
      CompoundTag t = new CompoundTag();
      t.putInt("Slot", i);
      t.putString("id", id.toString());
      t.putInt("Count", s.getCount());
      if (s.getTag() != null) t.put("tag", s.getTag().copy());
      items.add(t);
    }
    tag.put("Inventory", items);
  }
  @Override protected void m_7378_(CompoundTag tag) {
    if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
    gameMode.changeGameModeForPlayer(GameType.byId(tag.getInt("playerGameType")));
    getInventory().f_35977_ = tag.getInt("SelectedItemSlot");
    ListTag items = tag.getList("Inventory", 10);
    for (int i = 0; i < items.size(); i++) {
      CompoundTag t = items.getCompound(i);
      Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(t.getString("id")));
      if (item == null) continue;
      ItemStack s = new ItemStack(item, t.getInt("Count"));
      if (t.contains("tag", 10)) s.setTag(t.getCompound("tag"));
      getInventory().setItem(t.getInt("Slot"), s);
    }
  }
}
