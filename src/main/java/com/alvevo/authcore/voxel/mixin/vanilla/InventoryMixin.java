package com.alvevo.authcore.voxel.mixin.vanilla;

import com.alvevo.authcore.ReservedSlot;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Never report the reserved slot as a free one. When vanilla's {@code getFreeSlot} would return
 * it, another empty slot is reported instead, or none. See {@link ReservedSlot}.
 */
@Mixin(Inventory.class)
public abstract class InventoryMixin {
    @Shadow
    @Final
    public Player player;

    @Shadow
    @Final
    public NonNullList<ItemStack> items;

    /**
     * At RETURN vanilla's pick is seen first and replaced only when it is the reserved slot.
     */
    @Inject(method = "getFreeSlot()I", at = @At("RETURN"), cancellable = true)
    private void reauthcore$keepHandEmpty(CallbackInfoReturnable<Integer> cir) {
        int reserved = ReservedSlot.of(player);
        // A negative value means the player has no reserved slot.
        if (reserved < 0 || cir.getReturnValueI() != reserved) return;
        // Vanilla picked the reserved slot; point at any other empty slot, else report full.
        for (int i = 0; i < items.size(); i++) {
            if (i != reserved && items.get(i).isEmpty()) {
                cir.setReturnValue(i);
                return;
            }
        }
        // -1 is vanilla's value for a full inventory.
        cir.setReturnValue(-1);
    }
}
