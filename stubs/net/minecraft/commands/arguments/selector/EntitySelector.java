// Stand-in for Minecraft's EntitySelector (net.minecraft.commands.arguments.selector): a parsed name/UUID/@-selector, resolved against the server's players and entities.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntitySelector {
    public enum Order { ARBITRARY, NEAREST, FURTHEST, RANDOM }

    private final int maxResults;
    private final boolean includesEntities;
    private final boolean worldLimited;
    private final Predicate<Entity> predicate;
    private final Double minDistance;
    private final Double maxDistance;
    private final Order order;
    private final boolean currentEntity;
    private final String playerName;
    private final UUID entityUUID;
    private final boolean usesSelector;

    EntitySelector(int maxResults, boolean includesEntities, boolean worldLimited, Predicate<Entity> predicate,
                   Double minDistance, Double maxDistance, Order order, boolean currentEntity,
                   String playerName, UUID entityUUID, boolean usesSelector) {
        this.maxResults = maxResults;
        this.includesEntities = includesEntities;
        this.worldLimited = worldLimited;
        this.predicate = predicate;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.order = order;
        this.currentEntity = currentEntity;
        this.playerName = playerName;
        this.entityUUID = entityUUID;
        this.usesSelector = usesSelector;
    }

    public int getMaxResults() { return maxResults; }
    public boolean includesEntities() { return includesEntities; }
    public boolean isSelfSelector() { return currentEntity; }
    public boolean usesSelector() { return usesSelector; }

    private void checkPermissions(CommandSourceStack source) throws CommandSyntaxException {
        if (usesSelector && !source.hasPermission(2)) throw EntityArgument.ERROR_SELECTORS_NOT_ALLOWED.create();
    }

    public Entity findSingleEntity(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<? extends Entity> list = findEntities(source);
        if (list.isEmpty()) throw EntityArgument.NO_ENTITIES_FOUND.create();
        if (list.size() > 1) throw EntityArgument.ERROR_NOT_SINGLE_ENTITY.create();
        return list.get(0);
    }

    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        if (!includesEntities) return findPlayers(source);
        MinecraftServer server = source.getServer();
        if (playerName != null) {
            ServerPlayer player = byName(server, playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            for (Entity e : everyEntity(server, null)) {
                if (entityUUID.equals(e.getUUID())) return List.of(e);
            }
            return List.of();
        }
        Vec3 pos = source.getPosition();
        Predicate<Entity> test = positioned(pos);
        if (currentEntity) {
            Entity self = source.getEntity();
            return self != null && test.test(self) ? List.of(self) : List.of();
        }
        List<Entity> found = new ArrayList<>();
        for (Entity e : everyEntity(server, worldLimited ? source.getLevel() : null)) {
            if (test.test(e)) found.add(e);
        }
        return sortAndLimit(pos, found);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        List<ServerPlayer> list = findPlayers(source);
        if (list.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return list.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        checkPermissions(source);
        MinecraftServer server = source.getServer();
        if (playerName != null) {
            ServerPlayer player = byName(server, playerName);
            return player == null ? List.of() : List.of(player);
        }
        if (entityUUID != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(entityUUID);
            return player == null ? List.of() : List.of(player);
        }
        Vec3 pos = source.getPosition();
        Predicate<Entity> test = positioned(pos);
        if (currentEntity) {
            return source.getEntity() instanceof ServerPlayer self && test.test(self) ? List.of(self) : List.of();
        }
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (worldLimited && p.level() != source.getLevel()) continue;
            if (test.test(p)) found.add(p);
        }
        return sortAndLimit(pos, found);
    }

    private static ServerPlayer byName(MinecraftServer server, String name) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.getName().getString().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    /** Every entity of the server's levels (or of one level), players included once. */
    private static List<Entity> everyEntity(MinecraftServer server, ServerLevel only) {
        Set<Entity> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Entity> all = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            if (only != null && level != only) continue;
            for (Entity e : level.m_142646_().m_142273_()) {
                if (seen.add(e)) all.add(e);
            }
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if ((only == null || p.level() == only) && seen.add(p)) all.add(p);
        }
        return all;
    }

    private Predicate<Entity> positioned(Vec3 pos) {
        Predicate<Entity> test = predicate;
        if (minDistance != null || maxDistance != null) {
            test = test.and(e -> {
                double d = e.distanceToSqr(pos);
                return (minDistance == null || d >= minDistance * minDistance)
                        && (maxDistance == null || d <= maxDistance * maxDistance);
            });
        }
        return test;
    }

    private <T extends Entity> List<T> sortAndLimit(Vec3 pos, List<T> list) {
        switch (order) {
            case NEAREST -> list.sort(Comparator.comparingDouble(e -> e.distanceToSqr(pos)));
            case FURTHEST -> list.sort(Comparator.comparingDouble((T e) -> e.distanceToSqr(pos)).reversed());
            case RANDOM -> Collections.shuffle(list, ThreadLocalRandom.current());
            default -> { }
        }
        return list.size() > maxResults ? list.subList(0, maxResults) : list;
    }
}
