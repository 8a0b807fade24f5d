package com.alvevo.authcore.voxel;

import com.alvevo.authcore.voxel.common.ServerRagdollManager;
import com.alvevo.authcore.voxel.common.VoxelEntities;
import com.alvevo.authcore.voxel.common.entity.PlayerRagdollEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Dummy di addestramento: un {@link PlayerRagdollEntity} legato al PROPRIETARIO, marcato come dummy e
 * con un nome, spawnato davanti a lui. Al massimo un dummy registrato per proprietario.
 */
public final class DummyRegistry {
    /**
     * Maps an owner's UUID to a dummy's UUID. An entry can outlive its entity; of() then returns
     * null but leaves the entry in place.
     */
    private static final Map<UUID, UUID> PER_PROPRIETARIO = new ConcurrentHashMap<>();

    /** Spawna il dummy due blocchi davanti al proprietario e lo registra. Se ne aveva gia' uno registrato,
     * l'associazione passa al nuovo. */
    public static PlayerRagdollEntity spawn(ServerPlayer owner, String nome) {
        ServerLevel lvl = owner.m_284548_();
        PlayerRagdollEntity e = VoxelEntities.PLAYER_RAGDOLL.get().m_20615_(lvl);
        e.bind(owner);
        e.setDummy(true);
        e.m_6593_(Component.m_237113_(nome));
        // Placed two blocks along the owner's look direction on x and z, at the owner's own
        // height.
        e.m_6027_(owner.m_20185_() + owner.m_20154_().f_82479_ * 2.0, owner.m_20186_(),
                owner.m_20189_() + owner.m_20154_().f_82481_ * 2.0);
        lvl.m_7967_(e);
        ServerRagdollManager.track(e);
        // Only the map entry is replaced. An earlier dummy is not removed here and can no longer
        // be reached through of() or clear().
        PER_PROPRIETARIO.put(owner.m_20148_(), e.m_20148_());
        return e;
    }

    /** Il dummy corrente del proprietario (o null se nessuno vivo); lo cerca in tutti i livelli. */
    public static PlayerRagdollEntity of(ServerPlayer owner) {
        UUID id = PER_PROPRIETARIO.get(owner.m_20148_());
        if (id == null) return null;
        // Every level is searched, so a dummy left in another dimension is still found.
        for (ServerLevel lvl : owner.m_20194_().m_129785_()) {
            Entity raw = lvl.m_8791_(id);
            // An entity with that id that is not alive, or not a ragdoll, counts as no dummy.
            if (raw instanceof PlayerRagdollEntity e && e.m_6084_()) return e;
        }
        return null;
    }

    /** Rimuove il dummy del proprietario, se c'e', e dimentica l'associazione. */
    public static void clear(ServerPlayer owner) {
        PlayerRagdollEntity e = of(owner);
        if (e != null) {
            ServerRagdollManager.untrack(e);
            e.m_146870_();
        }
        // The entry is dropped even when no living dummy was found, so a stale id does not linger.
        PER_PROPRIETARIO.remove(owner.m_20148_());
    }

    private DummyRegistry() {}
}
