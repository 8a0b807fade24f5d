package com.alvevo.authcore.api;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

/** Posted when a player's madness crosses into another stage, up or down. */
public class MadnessStageEvent extends Event {

    private final Player player;
    /**
     * The stage reached, 0 to 3 (see Madness.stageOf). A jump over several stages reports only
     * this one.
     */
    private final int stage;

    public MadnessStageEvent(Player player, int stage) {
        this.player = player;
        this.stage = stage;
    }

    public Player getPlayer() {
        return player;
    }

    public int getStage() {
        return stage;
    }
}
