package com.alvevo.authcore.api;

import com.alvevo.authcore.CoreConfig;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.fml.loading.FMLLoader;

import org.slf4j.Logger;

/**
 * Logging that is on by default in development and otherwise follows {@link CoreConfig#AUTOLOGS}.
 */
public final class AutoLogs {

    private AutoLogs() {
    }

    /** The config value, or, before the config has loaded, whether this is a development environment. */
    public static boolean enabled() {
        // Reading the config before it has loaded throws IllegalStateException. Until then logging
        // is on in development and off in production.
        try {
            return CoreConfig.AUTOLOGS.get();
        } catch (IllegalStateException notLoadedYet) {
            return !FMLLoader.isProduction();
        }
    }

    /** Sends a chat message to a player when enabled. */
    public static void chat(Player to, Component message) {
        // The recipient is only touched when enabled.
        if (enabled()) to.m_213846_(message);
    }

    /** Logs a console line when enabled. */
    public static void info(Logger log, String format, Object... args) {
        if (enabled()) log.info(format, args);
    }
}
