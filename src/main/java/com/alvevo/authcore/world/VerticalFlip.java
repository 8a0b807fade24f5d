package com.alvevo.authcore.world;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * Mirrors block states through a horizontal plane.
 * <ul>
 *   <li>vertical directions swap (up ↔ down); horizontal ones stand;</li>
 *   <li>halves, slab types, attach faces and bell attachments flip;</li>
 *   <li>up/down connections swap and {@code hanging} toggles;</li>
 *   <li>vertical parts of orientations and ascending rails reverse.</li>
 * </ul>
 * Per-block overrides replace these rules, and some loose blocks settle into
 * another block once flipped.
 */
public final class VerticalFlip {

    /** Per-block rules that replace the generic flip. */
    private static final Map<Block, UnaryOperator<BlockState>> OVERRIDES = new ConcurrentHashMap<>();

    /** Blocks that turn into another block when flipped, e.g. sand into sandstone. */
    private static final Map<Block, Block> SETTLE = new ConcurrentHashMap<>();

    /**
     * Memo of flip(): input state to its flipped, settled state. It is cleared whenever a rule
     * changes so no stale result survives.
     */
    private static final Map<BlockState, BlockState> CACHE = new ConcurrentHashMap<>();

    static {
        settle(Blocks.SAND, Blocks.SANDSTONE);
        settle(Blocks.SUSPICIOUS_SAND, Blocks.SANDSTONE);
        settle(Blocks.RED_SAND, Blocks.RED_SANDSTONE);
        settle(Blocks.GRAVEL, Blocks.ANDESITE);
        settle(Blocks.SUSPICIOUS_GRAVEL, Blocks.ANDESITE);
    }

    private VerticalFlip() { }

    /** Register (or replace) the flip rule for one block. */
    public static void override(Block block, UnaryOperator<BlockState> rule) {
        OVERRIDES.put(block, rule);
        // Cached results may predate this rule.
        CACHE.clear();
    }

    /** What a block turns into once flipped. */
    public static void settle(Block from, Block to) {
        SETTLE.put(from, to);
        CACHE.clear();
    }

    /**
     * The flipped and settled form of {@code state}, cached. Registering an
     * override or settle rule clears the cache.
     */
    public static BlockState flip(BlockState state) {
        // Settling swaps in the target block's default state, so mirrored properties are not
        // carried over: any sand state gives plain sandstone.
        return CACHE.computeIfAbsent(state, s -> settle(mirror(s)));
    }

    /** Mirrors {@code state} vertically, without settling it. */
    public static BlockState mirror(BlockState state) {
        UnaryOperator<BlockState> override = OVERRIDES.get(state.getBlock());
        // An override replaces the whole generic flip, including the up/down swap.
        if (override != null) return override.apply(state);
        BlockState result = state;
        BooleanProperty up = null, down = null;
        for (Property<?> property : state.getProperties()) {
            // up and down are only collected here and swapped after the loop. A block with just
            // one of them keeps it unchanged.
            if (property instanceof BooleanProperty b && property.getName().equals("up")) up = b;
            else if (property instanceof BooleanProperty b && property.getName().equals("down")) down = b;
            // Hanging blocks become standing ones and back.
            else if (property == BlockStateProperties.HANGING)
                result = result.setValue(BlockStateProperties.HANGING,
                        !result.getValue(BlockStateProperties.HANGING));
            else
                result = flipValue(result, property);
        }
        // Up and down connections swap.
        if (up != null && down != null) {
            boolean wasUp = result.getValue(up);
            result = result.setValue(up, result.getValue(down)).setValue(down, wasUp);
        }
        return result;
    }

    /** Applies the settle map. */
    private static BlockState settle(BlockState state) {
        Block to = SETTLE.get(state.getBlock());
        return to == null ? state : to.defaultBlockState();
    }

    private static BlockState flipValue(BlockState state, Property property) {
        Comparable<?> value = state.getValue(property);
        Comparable<?> next = value;


        // Horizontal directions are returned unchanged.
        if (value instanceof Direction d) {
            next = d == Direction.UP ? Direction.DOWN : d == Direction.DOWN ? Direction.UP : d;
        }
        else if (value instanceof Half h) {
            next = h == Half.TOP ? Half.BOTTOM : Half.TOP;
        }
        else if (value instanceof DoubleBlockHalf h) {
            next = h == DoubleBlockHalf.UPPER ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
        }
        else if (value instanceof SlabType t) {
            // DOUBLE stays.
            next = t == SlabType.TOP ? SlabType.BOTTOM : t == SlabType.BOTTOM ? SlabType.TOP : t;
        }
        else if (value instanceof AttachFace f) {
            // WALL stays.
            next = f == AttachFace.FLOOR ? AttachFace.CEILING : f == AttachFace.CEILING ? AttachFace.FLOOR : f;
        }
        else if (value instanceof BellAttachType b) {
            next = b == BellAttachType.FLOOR ? BellAttachType.CEILING
                    : b == BellAttachType.CEILING ? BellAttachType.FLOOR : b;
        }
        else if (value instanceof FrontAndTop ft) {
            next = orientation(ft);
        }
        else if (value instanceof RailShape shape) {
            next = rail(shape);
        }

        // A value is written only when it changed and the property allows it: a hopper's facing
        // has no UP, so it keeps DOWN.
        return next != value && property.getPossibleValues().contains(next) ? state.setValue(property, (Comparable) next) : state;
    }

    /** Front and top on the vertical axis reverse; invalid results keep the original. */
    private static FrontAndTop orientation(FrontAndTop original) {
        Direction front = original.front().getAxis() == Direction.Axis.Y ? original.front().getOpposite() : original.front();
        Direction top = original.top().getAxis() == Direction.Axis.Y ? original.top().getOpposite() : original.top();
        // A null or thrown lookup keeps the original orientation.
        try {
            FrontAndTop result = FrontAndTop.fromFrontAndTop(front, top);
            return result != null ? result : original;
        }
        catch (RuntimeException e) {
            return original;
        }
    }

    /** Rail shapes that point up a slope reverse; the rest stand. */
    private static RailShape rail(RailShape original) {
        return switch (original) {
            // A rail rising toward east rises toward west once mirrored.
            case ASCENDING_EAST -> RailShape.ASCENDING_WEST;
            case ASCENDING_WEST -> RailShape.ASCENDING_EAST;
            case ASCENDING_NORTH -> RailShape.ASCENDING_SOUTH;
            case ASCENDING_SOUTH -> RailShape.ASCENDING_NORTH;
            default -> original;
        };
    }
}
