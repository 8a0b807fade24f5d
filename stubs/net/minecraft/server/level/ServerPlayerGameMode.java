// Stand-in for Minecraft's ServerPlayerGameMode (net.minecraft.server.level): game type, item use and block breaking.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;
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
    player.getAbilities().invulnerable = player.getAbilities().f_35934_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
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

  /**
   * Right-click on a block: Forge's RightClickBlock first (cancelled: its result), then, unless the event denies the
   * item, the item's use on the block (no stand-in item or block has its own: PASS, and the client goes on to useItem).
   */
  public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
    if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
    PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit);
    if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
    return InteractionResult.PASS;
  }

  /** The player's dig at a block, finished at once: within reach, Forge's LeftClickBlock START first (cancelled: no dig), then destroyBlock (an unbreakable block only in creative). */
  public boolean handleBlockBreakAction(BlockPos pos, Direction face) {
    if (player.getEyePosition().distanceToSqr(pos.getCenter()) > 36.0) return false;
    if (MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, face, PlayerInteractEvent.LeftClickBlock.Action.START))) return false;
    if (!isCreative() && player.level().getBlockState(pos).getDestroySpeed(player.level(), pos) < 0) return false;
    return destroyBlock(pos);
  }

  /** Breaks a block as the player: not in adventure or spectator; Forge's BreakEvent first (cancelled: the block stays), then it goes. */
  public boolean destroyBlock(BlockPos pos) {
    ServerLevel level = player.serverLevel();
    BlockState state = level.getBlockState(pos);
    if (state.isAir() || gameModeForPlayer == GameType.ADVENTURE || gameModeForPlayer == GameType.SPECTATOR) return false;
    if (MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, state, player))) return false;
    level.levelEvent(2001, pos, Block.getId(state));
    return level.destroyBlock(pos, !isCreative());
  }
}
