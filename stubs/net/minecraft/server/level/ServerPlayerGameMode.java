// Stand-in for Minecraft's ServerPlayerGameMode (net.minecraft.server.level): game type and item use.
package net.minecraft.server.level;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class ServerPlayerGameMode {
  protected final ServerPlayer player;
  private GameType gameModeForPlayer = GameType.SURVIVAL;

  public ServerPlayerGameMode(ServerPlayer player) { this.player = player; }

  public GameType getGameModeForPlayer() { return gameModeForPlayer; }
  public boolean changeGameModeForPlayer(GameType type) {
    if (type == gameModeForPlayer) return false;
    gameModeForPlayer = type;
    player.getAbilities().instabuild = type == GameType.CREATIVE;
    player.getAbilities().mayfly = type == GameType.CREATIVE || type == GameType.SPECTATOR;
    player.getAbilities().invulnerable = player.getAbilities().f_35935_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
    return true;
  }
  public boolean isCreative() { return gameModeForPlayer == GameType.CREATIVE; }

  /** Right-click with the held stack: Forge's RightClickItem first (cancelable), then Item.use; the hand gets the result stack. */
  public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
    if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
    PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
    if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
    int count = stack.getCount();
    InteractionResultHolder<ItemStack> result = stack.use(level, player, hand);
    ItemStack out = result.getObject();
    if (out == stack && out.getCount() == count && out.getUseDuration() <= 0) return result.getResult();
    if (result.getResult() == InteractionResult.FAIL && out.getUseDuration() > 0 && !player.isUsingItem()) return result.getResult();
    if (out != stack) player.setItemInHand(hand, out);
    if (out.isEmpty()) player.setItemInHand(hand, ItemStack.EMPTY);
    return result.getResult();
  }
}
