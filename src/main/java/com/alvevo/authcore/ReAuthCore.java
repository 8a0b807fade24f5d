package com.alvevo.authcore;

import com.mojang.logging.LogUtils;
import com.alvevo.authcore.cinema.CinemaNetwork;
import com.alvevo.authcore.client.MenuConfig;
import com.alvevo.authcore.client.fx.GraphicsConfig;
import com.alvevo.authcore.voxel.common.VoxelEntities;
import com.alvevo.authcore.voxel.common.VoxelParticles;
import com.alvevo.authcore.voxel.network.VoxelNetwork;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

/**
 * Re:AuthCore — the Authority-and-Virtue core mod.
 *
 * Registers items, voxel entities and particles, the network channels and the
 * configs.
 */
@Mod(ReAuthCore.MOD_ID)
public class ReAuthCore {

  public static final String MOD_ID = "reauthcore";
  public static final Logger LOGGER = LogUtils.getLogger();

  public ReAuthCore(FMLJavaModLoadingContext context) {
    // Registration happens in the constructor, before the mod bus fires its registry events.
    ModItems.register(context.getModEventBus());
    com.alvevo.authcore.item.OneBoxPerChest.TYPES.register(context.getModEventBus());
    com.alvevo.authcore.world.ShapedChunkGenerator.init(context.getModEventBus());

    // Voxel entity types and particles.
    VoxelEntities.register(context.getModEventBus());
    VoxelParticles.register(context.getModEventBus());

    AuthNetwork.register();
    com.alvevo.authcore.devspec.knight.RkNet.register();
    com.alvevo.authcore.devspec.ReidNet.register();
    // Reid's immunities, seize refusals and the rva_die cue.
    com.alvevo.authcore.devspec.ReidMoves.init();
    // Slow-time zones and dialogue lines have a channel each.
    com.alvevo.authcore.time.TimeNet.register();
    com.alvevo.authcore.talk.Talk.register();
    com.alvevo.authcore.world.FxNetwork.register();

    // The voxel side has its own channel.
    VoxelNetwork.register();
    // And so does the cinematic camera.
    CinemaNetwork.register();

    // The common config holds the switches read by the server-side logic, such as succession,
    // madness and lapses.
    context.registerConfig(ModConfig.Type.COMMON, CoreConfig.SPEC);
    // Graphics settings are client-only.
    context.registerConfig(ModConfig.Type.CLIENT, GraphicsConfig.SPEC);
    // The menu settings live in their own client file.
    context.registerConfig(ModConfig.Type.CLIENT,
        MenuConfig.SPEC, "reauthcore-menu.toml");
    LOGGER.info("Re:AuthCore loaded. Waiting for sins.");
  }
}
