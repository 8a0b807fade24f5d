/*
 * Registers client-side renderers for the four voxel entity types and sprite-set providers for the
 * three voxel particle types, then calls BoxScene.register at client setup. All three handlers are
 * static and are subscribed on the mod event bus for the client dist only.
 */
package com.alvevo.authcore.voxel.client;

import com.alvevo.authcore.client.box.BoxScene;
import com.alvevo.authcore.client.box.MiasmaParticle;
import com.alvevo.authcore.voxel.client.particle.BloodDropParticle;
import com.alvevo.authcore.voxel.client.render.BloodDecalRenderer;
import com.alvevo.authcore.voxel.client.render.NoopEntityRenderer;
import com.alvevo.authcore.voxel.client.render.VoxelDetachedLimbRenderer;
import com.alvevo.authcore.voxel.client.render.VoxelRagdollRenderer;
import com.alvevo.authcore.voxel.common.VoxelEntities;
import com.alvevo.authcore.voxel.common.VoxelParticles;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The MOD bus is needed because renderer registration, particle-provider registration and client
 * setup are mod-bus events; on the default bus these handlers would never be called.
 */
@Mod.EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ClientModEvents {
    private ClientModEvents() {}
    
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The hitbox entity is given NoopEntityRenderer so that it still has a renderer, because
        // every entity type the client renders needs one registered here.
        event.registerEntityRenderer(VoxelEntities.PLAYER_LIMB_HITBOX.get(), NoopEntityRenderer::new);
        event.registerEntityRenderer(VoxelEntities.PLAYER_RAGDOLL.get(), VoxelRagdollRenderer::new);
        event.registerEntityRenderer(VoxelEntities.DETACHED_BODY_PART.get(), VoxelDetachedLimbRenderer::new);
        // Macchia di sangue.
        event.registerEntityRenderer(VoxelEntities.BLOOD_DECAL.get(), BloodDecalRenderer::new);
    }
    
    @SubscribeEvent
    public static void onRegisterParticleProviders(RegisterParticleProvidersEvent event) {
        // Gocce di sangue: normale e colorata.
        event.registerSpriteSet(VoxelParticles.BLOOD_DROP.get(), BloodDropParticle.Provider::new);
        // The plain and tinted drop types are separate particle types, so each needs its own
        // sprite-set registration with its own provider class.
        event.registerSpriteSet(VoxelParticles.BLOOD_DROP_TINTED.get(), BloodDropParticle.TintedProvider::new);
        // Particella del miasma.
        event.registerSpriteSet(VoxelParticles.MIASMA.get(), MiasmaParticle.Provider::new);
    }
    
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        BoxScene.register();
    }
}
