/*
 * Lets only a knight-spec player hold, use or keep this single fire-resistant item, and uses a
 * timed hold to switch that player's form. use starts an open-ended hold, or, when sneaking in
 * form, engages instead. onUseTick counts held ticks to send a stab at CHARGE and call finish at
 * CHARGE + BEND. releaseUsing covers letting go early. The inventory and dropped-entity hooks
 * remove the item from non-knights and from the world.
 */
package com.alvevo.authcore.devspec.knight;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class BlackKnifeItem extends Item {

    public static final int CHARGE = 15;
    public static final int BEND   = 8;

    public BlackKnifeItem(Properties p) {
        super(p.stacksTo(1).fireResistant());
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Non-knights get a pass, so the item does nothing for them.
        if (!KnightSpec.is(player)) return InteractionResultHolder.pass(stack);
        if (player.isShiftKeyDown() && KnightSpec.inForm(player)) {
            if (player instanceof ServerPlayer sp) KnightSpec.engage(sp, 1);
            return InteractionResultHolder.success(stack);
        }
        // The stab pose is broadcast only when starting out of form, before the hold begins.
        if (player instanceof ServerPlayer sp && !KnightSpec.inForm(sp))
            RkNet.around(sp, "pose", new int[]{sp.getId()}, null, "rk_stab");
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    /**
     * Because the duration is fixed, held ticks are this value minus remaining, e.g. 72000 - 71985
     * = 15.
     */
    @Override public int getUseDuration(ItemStack s, LivingEntity e) { return 72000; }
    @Override public UseAnim getUseAnimation(ItemStack s) { return UseAnim.NONE; }

    @Override
    public void onUseTick(Level level, LivingEntity living, ItemStack stack, int remaining) {
        if (!(living instanceof ServerPlayer sp)) return;
        int held = getUseDuration(stack, living) - remaining;

        if (KnightSpec.inForm(sp)) {
            // In form, a CHARGE-tick hold alone triggers finish, with no stab message.
            if (held == CHARGE) finish(sp);
            return;
        }
        // Out of form, tick 15 sends the stab and tick 23 calls finish.
        if (held == CHARGE) {
            RkNet.around(sp, "stab", new int[]{sp.getId()}, null, null);
        } else if (held == CHARGE + BEND) {
            finish(sp);
        }
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity living, int remaining) {
        if (!(living instanceof ServerPlayer sp) || KnightSpec.inForm(sp)) return;
        int held = getUseDuration(stack, living) - remaining;
        // A release after tick 15 but before finish at tick 23 still calls toggleForm with false.
        // A release before tick 15 leaves the form unchanged.
        if (held >= CHARGE) KnightSpec.toggleForm(sp, false);
        if (!KnightSpec.inForm(sp))
            RkNet.around(sp, "posestop", new int[]{sp.getId()}, null, null);
    }

    /**
     * Compares the form before and after toggleForm to see whether it changed. If unchanged and
     * out of form, it sends posestop. If it left form, it sends the unstab pose.
     */
    private static void finish(ServerPlayer sp) {
        boolean was = KnightSpec.inForm(sp);
        sp.stopUsingItem();
        KnightSpec.toggleForm(sp, was);
        if (KnightSpec.inForm(sp) == was) {
            if (!was) RkNet.around(sp, "posestop", new int[]{sp.getId()}, null, null);
        } else if (was) {
            RkNet.around(sp, "pose", new int[]{sp.getId()}, null, "rk_unstab");
        }
    }

    @Override
    public boolean onDroppedByPlayer(ItemStack stack, Player player) {
        return !KnightSpec.is(player);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.isClientSide) return;
        // Emptying the stack removes the item from any non-knight who holds it.
        if (entity instanceof Player p && !KnightSpec.is(p)) stack.setCount(0);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // A dropped copy is removed on the server as soon as it updates.
        if (!entity.level().isClientSide) entity.discard();
        return true;
    }
}
