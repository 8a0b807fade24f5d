/*
 * Decides, on each render of a player, whether to leave it to vanilla, hide it, or cancel the
 * event and draw it with VoxelPlayerRenderer using its client damage state, and records rendered
 * poses in VoxelPoseSyncManager along the way. The pose of f_91074_ is also captured at the end of
 * every client tick, and logout clears the client damage states, poses and WrathfulFlames data.
 */
package com.alvevo.authcore.voxel.client;

import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.client.AnimationPass;
import com.alvevo.authcore.client.FiguraCompat;
import com.alvevo.authcore.voxel.client.render.VoxelPlayerRenderer;
import com.alvevo.authcore.voxel.common.VoxelDamageManager;
import com.alvevo.authcore.voxel.common.VoxelDamageState;
import com.alvevo.authcore.voxel.common.VoxelPoseSyncManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class ClientRenderEvents {
    private ClientRenderEvents() {}
    
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }
        
        Minecraft minecraft = Minecraft.m_91087_();
        // Players for which m_5833_ holds are left to vanilla, with no pose captured.
        if (player.m_5833_()) {
            return;
        }
        // While AnimationPass.firstPerson() is true the event is not touched, and no pose is
        // captured.
        if (AnimationPass.firstPerson()) {
            return;
        }
        // These players are cancelled rather than left to vanilla, so nothing at all is drawn for
        // them.
        if (player.f_20919_ > 0 || player.m_21224_() || player.m_21223_() <= 0.0F) {
            event.setCanceled(true);
            return;
        }
        // This return also comes before the pose capture, so such a player keeps whatever pose was
        // stored earlier.
        if (minecraft.f_91074_ != null && player.m_20177_(minecraft.f_91074_) && !minecraft.m_91314_(player)) {
            return;
        }
        
        // When f_91074_ is null this stays 0, and the 18-block gate below also tests f_91074_, so
        // it is skipped in that case.
        double distanceSqrFromLocal = 0D; // usata anche per il gate di distanza del render sotto
        boolean forcedHitboxes = minecraft.m_91290_().m_114377_();

        // Cattura la posa renderizzata del player locale, dei player entro 9 blocchi o con
        // le hitbox di debug visibili; per gli altri la posa viene rimossa.
        if (minecraft.f_91074_ != null) {
            distanceSqrFromLocal = minecraft.f_91074_.m_20280_(player);
            // Squared distances are compared, so there is no square root: 9*9 = 81, so a player 8
            // blocks away (64) gets its pose captured, while one 10 blocks away (100) has its
            // stored pose removed.
            if (player == minecraft.f_91074_ || forcedHitboxes || distanceSqrFromLocal <= 9.0D * 9.0D) {
                VoxelPoseSyncManager.setClientPose(player.m_20148_(), VoxelPlayerRenderer.captureRenderedPose(player,
                        event.getRenderer(), event.getPartialTick()), player.m_9236_().m_46467_());
            } else {
                VoxelPoseSyncManager.removeClientPose(player.m_20148_());
            }
        }

        // The damage state is looked up by UUID. It is read even when vanilla ends up drawing the
        // player, and it is passed unchanged to the custom renderer.
        VoxelDamageState state = VoxelDamageManager.clientState(player.m_20148_());
        // Debug hitbox, danno presente o forceVoxel attivano il renderer custom.
        boolean debugVis = forcedHitboxes;
        if (!debugVis && !state.hasDamage() && !VoxelPlayerRenderer.forceVoxel.test(player)) {
            return;
        }

        // Oltre 18 blocchi (18^2=324) gli altri player restano vanilla, salvo debug visivo o
        // voxelUnlimited. Se Figura nasconde braccia o gambe resta il renderer vanilla.
        if (!debugVis && !CoreConfig.voxelUnlimited() && minecraft.f_91074_ != null
                && player != minecraft.f_91074_ && distanceSqrFromLocal > 18.0D * 18.0D) {
            return;
        }
        // This check comes after the pose capture, so a player that Figura hides still has its
        // pose recorded but is drawn by vanilla.
        if (FiguraCompat.hidesArms(player) || FiguraCompat.hidesLegs(player)) {
            return;
        }

        // Once the event is cancelled vanilla draws nothing, so VoxelPlayerRenderer has to draw
        // the whole player.
        event.setCanceled(true);
        VoxelPlayerRenderer.render(player, event.getRenderer(), event.getPartialTick(), event.getPoseStack(),
                event.getMultiBufferSource(), event.getPackedLight(), state);
    }
    
    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // The stored data is keyed by player UUID, so clearing it here keeps one connection's
        // states and poses from carrying over to the next.
        VoxelDamageManager.clearClientStates();
        VoxelPoseSyncManager.clearClientPoses();
        com.alvevo.authcore.api.WrathfulFlames.clearClient();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase passes, so the pose is captured once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        AbstractClientPlayer self = minecraft.f_91074_;
        if (self == null || minecraft.f_91073_ == null) {
            return;
        }
        // This refreshes the pose of f_91074_ on every tick whose renderer is a PlayerRenderer, so
        // the pose stays current even when onRenderPlayer returns before capturing it or is not
        // called.
        if (minecraft.m_91290_().m_114382_(self) instanceof PlayerRenderer playerRenderer) {
            VoxelPoseSyncManager.setClientPose(self.m_20148_(),
                    VoxelPlayerRenderer.captureRenderedPose(self, playerRenderer, minecraft.m_91296_()),
                    minecraft.f_91073_.m_46467_());
        }
    }
}
