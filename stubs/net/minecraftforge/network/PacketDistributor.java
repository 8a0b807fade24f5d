// Stand-in for Forge's PacketDistributor (net.minecraftforge.network): which players a server message goes to.
package net.minecraftforge.network;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER =
            new PacketDistributor<>((target, p) -> target.m_20148_().equals(p.m_20148_()));
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((target, p) -> true);
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION =
            new PacketDistributor<>((dim, p) -> p.m_9236_().m_46472_().equals(dim));
    /**
     * NetworkHooks.tracking decides who tracks the entity, whereas Forge sends through the server
     * chunk source's tracking of that entity.
     */
    public static final PacketDistributor<Entity> TRACKING_ENTITY =
            new PacketDistributor<>((target, p) -> NetworkHooks.tracking.test(p, target));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF =
            new PacketDistributor<>((target, p) -> target.m_20148_().equals(p.m_20148_()) || NetworkHooks.tracking.test(p, target));
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((t, p) -> p != t.excluded
            && p.level().dimension() == t.dim && p.position().distanceToSqr(t.x, t.y, t.z) < t.r2 * t.r2);

    /** A point, a range (named r2 as in Forge, but compared as a radius) and a dimension; excluded is skipped. */
    public record TargetPoint(ServerPlayer excluded, double x, double y, double z, double r2,
                              net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim) {
        public static Supplier<TargetPoint> p(double x, double y, double z, double r2,
                                              net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim) {
            return () -> new TargetPoint(null, x, y, z, r2, dim);
        }
    }

    private final BiPredicate<T, ServerPlayer> includes;

    private PacketDistributor(BiPredicate<T, ServerPlayer> includes) {
        this.includes = includes;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(p -> includes.test(input.get(), p));
    }

    public PacketTarget noArg() {
        return new PacketTarget(p -> includes.test(null, p));
    }

    public static class PacketTarget {
        private final java.util.function.Predicate<ServerPlayer> includes;

        PacketTarget(java.util.function.Predicate<ServerPlayer> includes) {
            this.includes = includes;
        }

        /** Does this target reach the given server-side player? */
        public boolean includes(ServerPlayer player) {
            return player != null && includes.test(player);
        }

        /**
         * This is always PLAY_TO_CLIENT because every distributor here targets players; Forge also
         * has a SERVER distributor whose target is PLAY_TO_SERVER.
         */
        public NetworkDirection getDirection() {
            return NetworkDirection.PLAY_TO_CLIENT;
        }
    }
}
