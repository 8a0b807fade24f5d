/*
 * Intercepts key polling so that some keys are used up without their normal action. consumeClick
 * checks ClientQuiet's number slot first, then HotbarModes' hotbar key, then ClientQuiet's mute
 * list. Each match clears the pending count and reports no click. isDown reports false for muted
 * keys.
 */
package com.alvevo.authcore.voxel.mixin.client;

import com.alvevo.authcore.client.ClientQuiet;
import com.alvevo.authcore.client.HotbarModes;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyMapping.class)
public abstract class KeyMappingSilenceMixin {
    /**
     * Read as the number of queued presses, then reset to zero so those presses are not returned
     * by the original consumeClick.
     */
    @Shadow private int f_90818_;

    @Inject(method = "consumeClick", at = @At("HEAD"), cancellable = true)
    private void reauthcore$silentClick(CallbackInfoReturnable<Boolean> cir) {
        int number = ClientQuiet.numberSlot((KeyMapping) (Object) this);
        if (number >= 0) {
            // Each queued press is forwarded on its own, so three presses call pressNumber three
            // times.
            for (int i = 0; i < f_90818_; i++) {
                ClientQuiet.pressNumber(number);
            }
            f_90818_ = 0;
            cir.setReturnValue(false);
        } else {
            int hotbar = HotbarModes.hotbarKey((KeyMapping) (Object) this);
            if (hotbar >= 0) {
                // Unlike number slots, any number of queued presses triggers HotbarModes.number
                // only once.
                if (f_90818_ > 0) {
                    HotbarModes.number(hotbar);
                }
                f_90818_ = 0;
                cir.setReturnValue(false);
            } else if (ClientQuiet.mutes((KeyMapping) (Object) this)) {
                f_90818_ = 0;
                cir.setReturnValue(false);
            }
        }
    }

    @Inject(method = "isDown", at = @At("HEAD"), cancellable = true)
    private void reauthcore$silentDown(CallbackInfoReturnable<Boolean> cir) {
        if (ClientQuiet.mutes((KeyMapping) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
