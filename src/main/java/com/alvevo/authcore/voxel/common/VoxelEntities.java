/*
 * Declares four entity types in the "reauthcore" namespace through a deferred register that goes
 * into the game registry once register(bus) has attached it to a mod event bus. Each type is built
 * from its entity constructor with MobCategory.MISC, a size given to m_20699_, and integer values
 * given to m_20702_ and m_20717_. The limb hitbox and blood decal builders also call m_20716_ and
 * m_20698_, and every type ends with m_20712_ given its namespaced id as a string.
 */
package com.alvevo.authcore.voxel.common;

import com.alvevo.authcore.voxel.common.entity.BloodDecalEntity;
import com.alvevo.authcore.voxel.common.entity.DetachedBodyPartEntity;
import com.alvevo.authcore.voxel.common.entity.PlayerLimbHitboxEntity;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class VoxelEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "reauthcore");

    /**
     * Uses the smallest size here, passes 0 to m_20702_ and Integer.MAX_VALUE to m_20717_, unlike
     * the other three types.
     */
    public static final RegistryObject<EntityType<PlayerLimbHitboxEntity>> PLAYER_LIMB_HITBOX = ENTITY_TYPES.register("player_limb_hitbox", () ->
            EntityType.Builder.<PlayerLimbHitboxEntity>m_20704_(PlayerLimbHitboxEntity::new, MobCategory.MISC)
                    .m_20699_(0.05F, 0.05F)
                    .m_20716_()
                    .m_20698_()
                    .m_20702_(0)
                    .m_20717_(Integer.MAX_VALUE)
                    .m_20712_(new ResourceLocation("reauthcore", "player_limb_hitbox").toString()));

    /**
     * Uses a 0.8 by 1.8 size and passes 64 and 1 to m_20702_ and m_20717_.
     */
    public static final RegistryObject<EntityType<PlayerRagdollEntity>> PLAYER_RAGDOLL = ENTITY_TYPES.register("player_ragdoll", () ->
            EntityType.Builder.<PlayerRagdollEntity>m_20704_(PlayerRagdollEntity::new, MobCategory.MISC)
                    .m_20699_(0.8F, 1.8F)
                    .m_20702_(64)
                    .m_20717_(1)
                    .m_20712_(new ResourceLocation("reauthcore", "player_ragdoll").toString()));

    /**
     * Uses a 0.5 by 0.5 size, with 48 and 1 passed to the same builder methods.
     */
    public static final RegistryObject<EntityType<DetachedBodyPartEntity>> DETACHED_BODY_PART = ENTITY_TYPES.register("detached_body_part", () ->
            EntityType.Builder.<DetachedBodyPartEntity>m_20704_(DetachedBodyPartEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20702_(48)
                    .m_20717_(1)
                    .m_20712_(new ResourceLocation("reauthcore", "detached_body_part").toString()));

    /**
     * Shares the body part's 0.5 size but adds the m_20716_ and m_20698_ calls and passes 32 and
     * 2.
     */
    public static final RegistryObject<EntityType<BloodDecalEntity>> BLOOD_DECAL = ENTITY_TYPES.register("blood_decal", () ->
            EntityType.Builder.<BloodDecalEntity>m_20704_(BloodDecalEntity::new, MobCategory.MISC)
                    .m_20699_(0.5F, 0.5F)
                    .m_20716_()
                    .m_20698_()
                    .m_20702_(32)
                    .m_20717_(2)
                    .m_20712_(new ResourceLocation("reauthcore", "blood_decal").toString()));

    private VoxelEntities() {
    }

    /**
     * Must be called once while the mod is being set up, before registry events fire; otherwise
     * none of these RegistryObjects resolve.
     */
    public static void register(IEventBus bus) {
        ENTITY_TYPES.register(bus);
    }
}
