// Stand-in for Forge's PistonEvent (net.minecraftforge.event.level): a piston is about to extend or retract (Pre is cancelable).
package net.minecraftforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraftforge.eventbus.api.Cancelable;

public abstract class PistonEvent extends BlockEvent {
    public enum PistonMoveType {
        EXTEND(true), RETRACT(false);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }

    private final Direction direction;
    private final PistonMoveType moveType;

    public PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    public Direction getDirection() {
        return direction;
    }

    public BlockPos getFaceOffsetPos() {
        return getPos().relative(direction);
    }

    public PistonMoveType getPistonMoveType() {
        return moveType;
    }

    /** The blocks the piston moves and destroys, worked out by the game's resolver. */
    public PistonStructureResolver getStructureHelper() {
        // Forge builds the resolver with the event's own direction and returns it unresolved (null
        // if the level is not a Level); this stub flips the direction on retract and calls
        // resolve() first.
        Direction facing = moveType.isExtend ? direction : direction.getOpposite();
        PistonStructureResolver resolver = new PistonStructureResolver(getLevel(), getPos(), facing, moveType.isExtend);
        resolver.resolve();
        return resolver;
    }

    @Cancelable
    public static class Pre extends PistonEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }

    public static class Post extends PistonEvent {
        public Post(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }
}
