package com.alvevo.authcore.world;

import com.mojang.math.Transformation;
import com.alvevo.authcore.ReAuthCore;
import com.alvevo.authcore.voxel.mixin.vanilla.DisplayAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.TickEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Временно убирает блоки из мира, помнит их и ставит обратно.
 *
 * Кто поднял блок и зачем — решает вызывающий. На месте поднятого блока
 * по желанию ставится тень (block display), которую можно двигать.
 * Набор поднятых блоков — один на измерение; он переживает рестарт
 * через saved data мира.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class ReversibleBlocks {

    /**
     * Tag put on every shadow this class spawns; onJoin matches it, and it is also the saved-data
     * file name.
     */
    public static final String TAG = "reauthcore_lifted";

    /** Предохранитель: не больше такого числа одновременно. */
    public static int maxPerLevel = 2400;

    /** Уехавший блок. */
    public static final class Record {
        /** Где он был. */
        public final BlockPos pos;
        /** Каким. */
        public final BlockState state;
        /** NBT сущности блока, если была. */
        public final CompoundTag blockEntity;
        /** Полный ли куб: от этого зависит, в каком порядке возвращать. */
        public final boolean fullCube;
        /** Кто владелец, если он есть. */
        public final UUID owner;
        /** UUID его тени. */
        UUID display;
        /** Когда поднят и на сколько; {@code life <= 0} — навсегда. */
        long since;
        int life;

        /**
         * The fields are final except the shadow and timer; a record read from disk gets a null
         * owner.
         */
        Record(BlockPos pos, BlockState state, CompoundTag blockEntity, boolean fullCube, UUID owner) {
            this.pos = pos;
            this.state = state;
            this.blockEntity = blockEntity;
            this.fullCube = fullCube;
            this.owner = owner;
        }
    }

    /**
     * Outer key is the dimension; inner key is BlockPos.asLong(), so one record per position per
     * dimension.
     */
    private static final Map<ResourceKey<Level>, Map<Long, Record>> ACTIVE = new HashMap<>();
    /** UUID наших теней: тени с нашей меткой, которых здесь нет, на вход не пускаются. */
    private static final Set<UUID> DISPLAYS = new HashSet<>();
    private static Map<Long, Record> active(ServerLevel level) {
        return ACTIVE.computeIfAbsent(level.dimension(), k -> new HashMap<>());
    }

    private ReversibleBlocks() {
    }

    /* ------------------------------------------------------------------ */
    /*  Пределы: что вообще имеет смысл поднимать                          */
    /* ------------------------------------------------------------------ */

    public static boolean isLifted(ServerLevel level, BlockPos pos) {
        return active(level).containsKey(pos.asLong());
    }

    public static int count(ServerLevel level) {
        return active(level).size();
    }

    /**
     * Имеет ли смысл ЭТОТ блок вообще поднимать.
     */
    public static boolean canLift(ServerLevel level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        if (s.isAir()) return false;
        // A negative destroy speed marks an unbreakable block such as bedrock.
        if (s.getDestroySpeed(level, pos) < 0) return false; // неразрушаемый
        if (s.is(Blocks.BEDROCK) || s.is(Blocks.END_PORTAL)
                || s.is(Blocks.BARRIER) || s.is(Blocks.NETHER_PORTAL)) return false;
        // Liquid blocks are never lifted; a waterlogged block is still allowed, since its block is
        // not a LiquidBlock.
        if (!level.getFluidState(pos).isEmpty() && s.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock) return false;
        return !isLifted(level, pos);
    }

    /* ------------------------------------------------------------------ */
    /*  Поднять / вернуть                                                  */
    /* ------------------------------------------------------------------ */

    /**
     * Поднимает блок в {@code pos}: сохраняет всё и заменяет на воздух.
     * Блок из двух половин уносит и вторую.
     *
     * @param lifeTicks на сколько поднимается; {@code <= 0} — навсегда
     * @return запись, либо {@code null} если не вышло
     */
    public static Record lift(ServerLevel level, BlockPos pos, int lifeTicks) {
        return lift(level, pos, lifeTicks, null, true);
    }

    /**
     * Поднимает блок, с владельцем.
     *
     * @param display ставить ли на месте блока тень
     */
    public static Record lift(ServerLevel level, BlockPos pos, int lifeTicks, UUID owner, boolean display) {
        if (!canLift(level, pos)) return null;
        // The cap is checked per call, so at the limit the second half of a door or bed may stay
        // behind.
        if (count(level) >= maxPerLevel) return null;
        BlockPos p = pos.immutable();
        BlockState state = level.getBlockState(p);
        // вторая половина двери, кровати или высокого растения уезжает вместе с ним
        BlockPos other = otherHalf(level, p, state);
        // сущность блока сохраняем до замены на воздух
        CompoundTag be = null;
        BlockEntity entity = level.getBlockEntity(p);
        if (entity != null) {
            try {
                // The NBT is taken before the block entity is cleared; afterwards it would hold an
                // emptied inventory.
                be = entity.saveWithFullMetadata(level.registryAccess());
            } catch (RuntimeException e) {
                ReAuthCore.LOGGER.warn("ReversibleBlocks: block entity at {} not saved: {}", p, e.getMessage());
            }
            // опустошаем и убираем сущность блока
            try {
                // The block entity is emptied so its contents exist only in the saved NBT and
                // nothing spills when the block turns to air.
                net.minecraft.world.Clearable.tryClear(entity);
                level.removeBlockEntity(p);
            } catch (RuntimeException ignored) {
            }
            // закрываем меню, которые после этого стали недействительны
            for (net.minecraft.server.level.ServerPlayer sp : level.players()) {
                // A player with this container open would otherwise keep a menu on a block that is
                // gone.
                if (sp.containerMenu != null && !sp.containerMenu.stillValid(sp)) {
                    sp.closeContainer();
                }
            }
        }
        Record r = new Record(p, state, be, state.isCollisionShapeFullBlock(level, p), owner);
        r.since = level.getGameTime();
        // Negative lifetimes become 0, which means the block stays lifted until restored.
        r.life = Math.max(0, lifeTicks);
        // UPDATE_KNOWN_SHAPE skips neighbour shape updates, so the other half of a door or bed is
        // not broken before it is lifted; UPDATE_SUPPRESS_DROPS stops the block dropping itself.
        if (!level.setBlock(p, Blocks.AIR.defaultBlockState(),
                Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE | Block.UPDATE_SUPPRESS_DROPS)) {
            // If the block could not be replaced, the removed block entity is re-attached and
            // nothing is recorded.
            if (entity != null) { entity.clearRemoved(); level.setBlockEntity(entity); }
            return null;
        }
        active(level).put(p.asLong(), r);
        // жидкость — без тени
        if (display && !(state.getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)) {
            Display.BlockDisplay d = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
            d.addTag(TAG);
            // A block display draws from its origin corner, so placing it at the block's integer
            // corner covers the same cell.
            d.setPos(p.getX(), p.getY(), p.getZ());
            ((com.alvevo.authcore.voxel.mixin.vanilla.BlockDisplayAccessor) d).reauthcore$setBlockState(state);
            DisplayAccessor a = (DisplayAccessor) d;
            // Zero delay and duration make the shadow appear at once with no tween.
            a.reauthcore$setInterpolationDelay(0);
            a.reauthcore$setInterpolationDuration(0);
            r.display = d.getUUID();
            // The UUID must be in DISPLAYS before addFreshEntity, because onJoin cancels any
            // tagged display whose UUID it does not know.
            DISPLAYS.add(r.display);
            level.addFreshEntity(d);
        }
        saved(level).setDirty();
        // The recursive call does not loop: by now this position is air, so otherHalf from the
        // second half no longer matches the same block.
        if (other != null) lift(level, other, lifeTicks, owner, display);
        return r;
    }

    /** Вторая половина блока, если он из двух половин. */
    private static BlockPos otherHalf(ServerLevel level, BlockPos pos, BlockState state) {
        BlockPos target = null;
        if (state.getBlock() instanceof DoorBlock && state.hasProperty(DoorBlock.HALF)) {
            // Doors and tall plants pair vertically: the lower half looks up, the upper half looks
            // down.
            target = state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        } else if (state.getBlock() instanceof DoublePlantBlock && state.hasProperty(DoublePlantBlock.HALF)) {
            target = state.getValue(DoublePlantBlock.HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
        } else if (state.getBlock() instanceof BedBlock && state.hasProperty(BedBlock.PART) && state.hasProperty(BedBlock.FACING)) {
            Direction facing = state.getValue(BedBlock.FACING);
            // A bed's foot points toward its head along FACING, and the head points back the
            // opposite way.
            target = state.getValue(BedBlock.PART) == BedPart.FOOT ? pos.relative(facing) : pos.relative(facing.getOpposite());
        }
        if (target == null) return null;
        BlockState o = level.getBlockState(target);
        // The partner is taken only if it is the same block, so a broken pair lifts just the one
        // half.
        return o.is(state.getBlock()) ? target : null;
    }

    /**
     * Сдвинуть тень с интерполяцией. Настоящий блок не трогается.
     */
    public static void move(ServerLevel level, BlockPos pos, Vec3 offset, Quaternionf rotation,
                            float scale, int interpolationTicks) {
        Record r = active(level).get(pos.asLong());
        if (r == null || r.display == null) return;
        Entity e = level.getEntity(r.display);
        if (!(e instanceof Display.BlockDisplay d)) return;
        DisplayAccessor a = (DisplayAccessor) d;
        a.reauthcore$setInterpolationDelay(0);
        a.reauthcore$setInterpolationDuration(Math.max(0, interpolationTicks));
        a.reauthcore$setTransformation(pivot(offset, rotation, scale));
    }

    /** Задать тени произвольную трансформацию. */
    public static void setTransformation(ServerLevel level, BlockPos pos, Transformation t, int interpolationTicks) {
        Record r = active(level).get(pos.asLong());
        if (r == null || r.display == null) return;
        if (!(level.getEntity(r.display) instanceof Display.BlockDisplay d)) return;
        DisplayAccessor a = (DisplayAccessor) d;
        a.reauthcore$setInterpolationDelay(0);
        a.reauthcore$setInterpolationDuration(Math.max(0, interpolationTicks));
        a.reauthcore$setTransformation(t);
    }

    /** Трансформация: масштаб и поворот вокруг центра блока, затем сдвиг на {@code offset}. */
    public static Transformation pivot(Vec3 offset, Quaternionf rotation, float scale) {
        // Example: scale 2 with no rotation gives c = (1,1,1) and a translation of
        // (-0.5,-0.5,-0.5), so the cube spans -0.5..1.5 and stays centred on 0.5.
        Vector3f c = new Vector3f(0.5f, 0.5f, 0.5f).mul(scale).rotate(rotation);
        Vector3f t = new Vector3f((float) offset.x + 0.5f - c.x,
                (float) offset.y + 0.5f - c.y,
                (float) offset.z + 0.5f - c.z);
        return new Transformation(t, new Quaternionf(rotation), new Vector3f(scale, scale, scale), null);
    }

    /**
     * Трансформация, вытягивающая блок в балку от {@code from} до {@code to}
     * толщиной {@code thickness}. Слишком короткая балка сжимается в ноль.
     */
    public static Transformation beam(Vec3 from, Vec3 to, float thickness) {
        // Only to - from is used; the beam starts at the display's own origin.
        Vec3 diff = to.subtract(from);
        float len = (float) diff.length();
        // Below 0.01 the direction cannot be normalised reliably, so a zero scale hides the
        // shadow.
        if (len < 0.01f) return new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(0f, 0f, 0f), null);
        Vector3f dir = new Vector3f((float) diff.x / len, (float) diff.y / len, (float) diff.z / len);
        // ось Z блока поворачиваем вдоль балки
        Quaternionf rot = new Quaternionf().rotationTo(new Vector3f(0f, 0f, 1f), dir);
        // Half the thickness is subtracted on X and Y so the beam's centre line, not its corner,
        // runs along the direction.
        Vector3f local = new Vector3f(-thickness * 0.5f, -thickness * 0.5f, 0f);
        rot.transform(local);
        // Example: from (0,0,0) to (0,0,3) with thickness 0.2 gives identity rotation, translation
        // (-0.1,-0.1,0) and scale (0.2,0.2,3).
        return new Transformation(local, rot, new Vector3f(thickness, thickness, len), null);
    }

    /** Заменить тень (block swap без потери места). */
    public static void show(ServerLevel level, BlockPos pos, BlockState shown) {
        Record r = active(level).get(pos.asLong());
        if (r == null || r.display == null) return;
        if (!(level.getEntity(r.display) instanceof Display.BlockDisplay d)) return;
        ((com.alvevo.authcore.voxel.mixin.vanilla.BlockDisplayAccessor) d).reauthcore$setBlockState(shown);
    }

    /** Вернуть блок в мир. @return {@code true} если блок здесь был. */
    public static boolean restore(ServerLevel level, BlockPos pos) {
        // The record is removed before put, so a block that has to wait in LATE no longer counts
        // as lifted.
        Record r = active(level).remove(pos.asLong());
        if (r == null) return false;
        put(level, r);
        saved(level).setDirty();
        return true;
    }

    /** Вернуть всё разом. */
    public static int restoreAll(ServerLevel level) {
        return restoreWhere(level, r -> true);
    }

    /** Вернуть всё, что принадлежит владельцу. */
    public static int restoreOwner(ServerLevel level, UUID owner) {
        // A null owner matches nothing, not the ownerless records.
        return restoreWhere(level, r -> owner != null && owner.equals(r.owner));
    }

    private static int restoreWhere(ServerLevel level, java.util.function.Predicate<Record> which) {
        List<Record> list = new ArrayList<>();
        Iterator<Map.Entry<Long, Record>> it = active(level).entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Record> en = it.next();
            // Matches are collected and removed through the iterator first, so the map is never
            // changed while it is being looped over.
            if (which.test(en.getValue())) { list.add(en.getValue()); it.remove(); }
        }
        // сначала полные кубы, потом остальное; снизу вверх
        list.sort(java.util.Comparator.<Record>comparingInt(r -> r.fullCube ? 0 : 1)
                .thenComparingInt(r -> r.pos.getY()));
        // Full cubes go first, lower before higher, so torches, doors and other partial blocks
        // find their support already in place.
        for (Record r : list) put(level, r);
        if (!list.isEmpty()) saved(level).setDirty();
        return list.size();
    }

    /** Кладёт блок обратно: чанк должен быть загружен — иначе в {@link #LATE}. */
    private static void put(ServerLevel level, Record r) {
        // The shadow is removed even when the block has to wait for its chunk.
        removeDisplay(level, r);
        if (!level.hasChunkAt(r.pos)) {
            LATE.add(new Late(level.dimension(), r));
            return;
        }
        // без соседских обновлений: соседей оповещает blockUpdated ниже
        level.setBlock(r.pos, r.state, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        if (r.blockEntity != null) {
            BlockEntity be = level.getBlockEntity(r.pos);
            if (be != null) {
                try {
                    be.loadWithComponents(r.blockEntity, level.registryAccess());
                    be.setChanged();
                } catch (RuntimeException e) {
                    ReAuthCore.LOGGER.warn("ReversibleBlocks: block entity at {} not restored: {}", r.pos, e.getMessage());
                }
            }
        }
        // The neighbour update comes after the block entity is restored, so neighbours see the
        // finished block.
        level.blockUpdated(r.pos, r.state.getBlock());
    }

    private static void removeDisplay(ServerLevel level, Record r) {
        if (r.display != null) {
            DISPLAYS.remove(r.display);
            Entity e = level.getEntity(r.display);
            // An unloaded shadow is not found here; its UUID has already left DISPLAYS, so onJoin
            // cancels it when it loads.
            if (e != null) e.discard();
        }
        r.display = null;
    }

    /** Блок, чей чанк ещё не прогрузился, — ждёт. */
    private record Late(ResourceKey<Level> dim, Record record) {}
    private static final List<Late> LATE = new ArrayList<>();

    /* ------------------------------------------------------------------ */
    /*  Переживание рестарта: записи едут в saved data мира                */
    /* ------------------------------------------------------------------ */

    /**
     * Записи мира. Тень пишется с UUID, чтобы при возврате блока её можно было убрать.
     */
    public static final class Saved extends SavedData {
        /** Записи, прочитанные с диска; разбираются в {@link #onLevelLoad}. */
        final List<CompoundTag> records = new ArrayList<>();

        /**
         * Records stay raw NBT here because reading a block state needs the level's block lookup,
         * which onLevelLoad provides.
         */
        static Saved load(CompoundTag tag, HolderLookup.Provider registries) {
            Saved s = new Saved();
            net.minecraft.nbt.ListTag list = tag.getList("lifted", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) s.records.add(list.getCompound(i));
            return s;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            List<Record> kept = new ArrayList<>();
            for (Map.Entry<ResourceKey<Level>, Map<Long, Record>> dim : ACTIVE.entrySet()) {
                // Each level has its own data storage, so only the records of the dimension
                // saved() last assigned are written.
                if (dim.getKey().location().equals(dimension)) kept.addAll(dim.getValue().values());
            }
            // Blocks still waiting for their chunk are written too, or a shutdown would lose them.
            for (Late l : LATE) if (l.dim().location().equals(dimension)) kept.add(l.record());
            for (Record r : kept) {
                CompoundTag c = new CompoundTag();
                c.putLong("pos", r.pos.asLong());
                c.put("state", NbtUtils.writeBlockState(r.state));
                if (r.blockEntity != null) c.put("be", r.blockEntity);
                if (r.display != null) c.putUUID("display", r.display);
                list.add(c);
            }
            tag.put("lifted", list);
            return tag;
        }

        /**
         * OVERWORLD is only the starting value; saved() overwrites it on every access.
         */
        ResourceLocation dimension = Level.OVERWORLD.location();
    }

    private static Saved saved(ServerLevel level) {
        Saved s = level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Saved::new, Saved::load, null), TAG);
        // The dimension is set on each access, so save() picks the right map from ACTIVE.
        s.dimension = level.dimension().location();
        return s;
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Saved s = saved(level);
        if (s.records.isEmpty()) return;
        int n = 0;
        for (CompoundTag c : s.records) {
            BlockPos pos = BlockPos.of(c.getLong("pos"));
            BlockState state = NbtUtils.readBlockState(level.holderLookup(Registries.BLOCK), c.getCompound("state"));
            Record r = new Record(pos, state, c.contains("be") ? c.getCompound("be") : null,
                    state.isCollisionShapeFullBlock(level, pos), null);
            if (c.hasUUID("display")) r.display = c.getUUID("display");
            // Loaded records go to LATE, not ACTIVE, so they are put back once their chunk is
            // loaded instead of staying lifted.
            LATE.add(new Late(level.dimension(), r));
            n++;
        }
        s.records.clear();
        // The file is marked dirty after clearing so the next save writes only what is lifted now.
        s.setDirty();
        ReAuthCore.LOGGER.info("ReversibleBlocks: {} blocks left away by the last session are put back", n);
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide) return;
        // After a restart DISPLAYS is empty, so tagged shadows left in saved chunks are refused as
        // they load.
        if (!(event.getEntity() instanceof Display.BlockDisplay d) || !d.getTags().contains(TAG)) return;
        // тени с нашей меткой, которых мы не ставили в эту сессию, не пускаем
        if (!DISPLAYS.contains(d.getUUID())) event.setCanceled(true);
    }

    /* ------------------------------------------------------------------ */
    /*  Таймер                                                             */
    /* ------------------------------------------------------------------ */

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();

        // отложенные блоки, чьи чанки уже загружены
        if (!LATE.isEmpty()) {
            Iterator<Late> it = LATE.iterator();
            while (it.hasNext()) {
                Late l = it.next();
                ServerLevel level = server.getLevel(l.dim);
                // A missing level or an unloaded chunk leaves the entry to be retried on a later
                // tick.
                if (level == null || !level.hasChunkAt(l.record.pos)) continue;
                it.remove();
                // put cannot add to LATE here because the chunk was just checked, so the iterator
                // stays valid.
                put(level, l.record);
                saved(level).setDirty();
            }
        }
        if (ACTIVE.isEmpty()) return;
        for (ServerLevel level : server.getAllLevels()) {
            Map<Long, Record> here = ACTIVE.get(level.dimension());
            if (here == null || here.isEmpty()) continue;
            long now = level.getGameTime();
            List<Record> due = null;
            for (Record r : here.values()) {
                if (r.life <= 0) continue; // навсегда
                // Example: lifted at tick 100 with life 40, the block comes back on the first tick
                // at or after 140.
                if (now - r.since < r.life) continue;
                if (due == null) due = new ArrayList<>();
                due.add(r);
            }
            if (due == null) continue;
            due.sort(java.util.Comparator.<Record>comparingInt(r -> r.fullCube ? 0 : 1)
                    .thenComparingInt(r -> r.pos.getY()));
            for (Record r : due) {
                // Removal happens after the scan over here.values(), so the map is not changed
                // while being iterated.
                here.remove(r.pos.asLong());
                put(level, r);
            }
            saved(level).setDirty();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // перед остановкой возвращаем все поднятые блоки
        for (ServerLevel level : event.getServer().getAllLevels()) restoreAll(level);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // ожидающие блоки уже записаны в saved data мира; следующему миру они не достаются
        LATE.clear();
    }
}
