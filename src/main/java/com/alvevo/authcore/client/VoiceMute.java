package com.alvevo.authcore.client;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.client.event.sound.PlaySoundEvent;

/**
 * Mutes spoken lines when the client config asks for it. Voices are matched
 * by name: any sound whose path contains "voice", RVA's speech lines
 * ({@code rva.*}, leaving {@code rva.sfx.*} alone), a fixed list of lines
 * and a few prefixes.
 */
@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class VoiceMute {
    /**
     * Entries are compared with the full namespace:path id, exactly.
     */
    private static final Set<String> LINES = Set.of(
            "reauthcore:box_whisper",
            // Greed
            "reauthgreed:order", "reauthgreed:held_breath_5", "reauthgreed:taunt",
            // Gluttony
            "reauthgluttony:itadakimasu", "reauthgluttony:gochisousama",
            "reauthgluttony:itadakilick", "reauthgluttony:eat_start", "reauthgluttony:eat_ready",
            // Melancholy
            "reauthmelancholy:sigh",
            "reauthmelancholy:palm.1", "reauthmelancholy:palm.2", "reauthmelancholy:palm.3",
            "reauthmelancholy:palm.4", "reauthmelancholy:palm.5", "reauthmelancholy:palm.6",
            // Sloth and Return by Death
            "reauthsloth:my_mind_trembles", "reauthsloth:romanee_conti", "returnbydeath:aishiteru"
    );

    // Prefixes for whole families of spoken lines.
    private static final String[] PREFIXES = {
            "reauthwrath:sirius.conduct_", "toddfang:todd."
    };

    private VoiceMute() {
    }

    public static boolean voice(ResourceLocation id) {
        String path = id.getPath();
        String full = id.toString();
        // && binds tighter than ||, so the rva rule applies only in the reauthcore namespace,
        // while "voice" in the path matches in any namespace.
        if (id.getNamespace().equals("reauthcore") && path.startsWith("rva.") && !path.startsWith("rva.sfx.")
                || path.contains("voice") || LINES.contains(full)) return true;
        // Prefixes are compared with the full id, namespace included.
        for (String prefix : PREFIXES) if (full.startsWith(prefix)) return true;
        return false;
    }

    @SubscribeEvent
    public static void onPlay(PlaySoundEvent event) {
        // A null sound passes through untouched. With the option off, nothing is checked.
        if (event.getSound() == null || !MenuConfig.get(MenuConfig.MUTE_VOICES)) return;
        // Replacing the sound with null keeps it from playing.
        if (voice(event.getSound().getLocation())) event.setSound(null);
    }
}
