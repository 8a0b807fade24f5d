// Stand-in for Minecraft's ClientPacketListener (net.minecraft.client.multiplayer): the client's connection; commands/chat go to launcher hooks, system messages arrive through handleSystemChat.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.common.MinecraftForge;

public class ClientPacketListener {
  private final Minecraft minecraft;
  private final GameProfile localGameProfile;
  private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
  /** Launcher hook: a command typed by the player (no leading slash). Client commands are the launcher's to try first. */
  public Consumer<String> commandSink = c -> {};
  /** Launcher hook: the client's respawn request (the game's PERFORM_RESPAWN command) goes to the server. */
  public Runnable respawnSink = () -> {};
  /** Launcher hook: a plain chat line typed by the player. */
  public Consumer<String> chatSink = c -> {};

  public ClientPacketListener(Minecraft mc, GameProfile profile) {
    this.minecraft = mc;
    this.localGameProfile = profile;
    addPlayer(profile);
  }

  public GameProfile getLocalGameProfile() { return localGameProfile; }

  /** Adds a tab-list entry (the launcher calls this as players join). */
  public void addPlayer(GameProfile profile) { playerInfoMap.put(profile.getId(), new PlayerInfo(profile, false)); }
  public void removePlayer(UUID id) { playerInfoMap.remove(id); }

  public Collection<PlayerInfo> getOnlinePlayers() { return playerInfoMap.values(); }
  public PlayerInfo getPlayerInfo(UUID id) { return playerInfoMap.get(id); }
  public PlayerInfo getPlayerInfo(String name) {
    for (PlayerInfo i : playerInfoMap.values()) if (i.getProfile().getName().equals(name)) return i;
    return null;
  }

  public void sendCommand(String command) { commandSink.accept(command); }
  public void sendChat(String message) { chatSink.accept(message); }

  /** A system message from the server: Forge's ClientChatReceivedEvent.System first, then chat or action bar. */
  public void handleSystemChat(Component message, boolean overlay) {
    ClientChatReceivedEvent.System ev = new ClientChatReceivedEvent.System(message, overlay);
    if (MinecraftForge.EVENT_BUS.post(ev)) return;
    Component shown = ev.getMessage();
    if (shown == null) return;
    if (overlay) minecraft.gui.setOverlayMessage(shown, false);
    else minecraft.gui.getChat().addMessage(shown);
  }

  // SRG names (1.20.1)
  public void m_246623_(String command) { sendCommand(command); }
}
