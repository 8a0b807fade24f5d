package com.alvevo.authcore.devspec;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Chopsticks that carry an entity virtually: the held entity is stored in the
 * item's custom data.
 */
public class ChopsticksItem extends Item {
    /** Custom-data key: the carried entity {@code {id, n}} (absent = empty). */
    public static final String HELD = "rva_held";

    public ChopsticksItem(Properties properties) {
        // One per stack and not destroyed by fire.
        super(properties.stacksTo(1).fireResistant());
    }

    /** Reid cannot drop them. */
    @Override
    public boolean onDroppedByPlayer(ItemStack item, Player player) {
        // Returning false blocks the drop, so only a Reid player keeps them.
        return !ReidSpec.is(player);
    }

    /** The chopsticks draw through their own item renderer. */
    @Override
    public void initializeClient(java.util.function.Consumer<net.minecraftforge.client.extensions.common.IClientItemExtensions> consumer) {
        com.alvevo.authcore.devspec.client.ChopsticksRenderer.Models.onClientExtensions(consumer);
    }

    /** The type id held in this stack, or {@code null} when empty. */
    @Nullable
    public static EntityType<?> heldType(ItemStack stack) {
        // A stack without custom data reads as an empty tag.
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        CompoundTag held = tag.getCompound(HELD);
        // A missing "n" reads as 0, so an absent or zero count means empty.
        if (held.getInt("n") <= 0) {
            return null;
        }
        // An unknown id also gives null.
        return EntityType.byString(held.getString("id")).orElse(null);
    }
}
