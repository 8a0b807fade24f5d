package com.alvevo.authcore.anim;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Chi interseca la traiettoria di un colpo: il colpo è approssimato da un
 * segmento, e un'entità è colpita se la sua hitbox allargata di
 * {@code radius} contiene un estremo o è attraversata dal segmento.
 */
public final class Sweep {
    private Sweep() {}

    /**
     * Le entità lungo il segmento, più vicine a {@code from} prima, al
     * massimo {@code maxStrikes}.
     */
    public static List<LivingEntity> along(Level level, Vec3 from, Vec3 to,
                                           double radius, int maxStrikes,
                                           Predicate<LivingEntity> filter) {
        // Padded by radius plus one so that entities near the segment's bounds are listed.
        // touches() then makes the exact test.
        AABB box = new AABB(from, to).m_82400_(radius + 1.0);
        List<LivingEntity> hit = new ArrayList<>();
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, filter)) {
            if (touches(e, from, to, radius)) hit.add(e);
        }
        // Sorted before truncation, so the entries kept are the first by this distance from
        // `from`.
        hit.sort(Comparator.comparingDouble(e -> e.m_20238_(from)));
        // When the list is cut, a fresh list is returned instead of a view on hit.
        return hit.size() > maxStrikes ? new ArrayList<>(hit.subList(0, maxStrikes)) : hit;
    }

    public static boolean touches(Entity e, Vec3 from, Vec3 to, double radius) {
        AABB b = e.m_20191_().m_82400_(radius);
        // Endpoints are tested separately because a segment lying entirely inside the box never
        // crosses its surface.
        return b.m_82390_(from) || b.m_82390_(to) || b.m_82371_(from, to).isPresent();
    }
}
