/*
 * Adds a pool to listed vanilla chest loot tables as they load, giving each such chest a chance of
 * one authority box, and reports those odds as text. Both onLoot and odds read the same
 * table-to-chance map, so they stay in step.
 */
package com.alvevo.authcore;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Vanilla chests get a chance at the box.
 */
@Mod.EventBusSubscriber(modid = "reauthcore")
public final class BoxLoot {

    /** table -> chance that a box is added to that chest. */
    private static final Map<String, Float> WHERE = Map.of(
            "minecraft:chests/bastion_treasure", 0.020F,   // ~1 in 50
            "minecraft:chests/end_city_treasure", 0.020F,
            "minecraft:chests/bastion_other", 0.006F,      // ~1 in 167
            "minecraft:chests/nether_bridge", 0.006F,
            "minecraft:chests/stronghold_library", 0.0015F,// ~1 in 667
            "minecraft:chests/woodland_mansion", 0.0015F,
            "minecraft:chests/buried_treasure", 0.0005F,   // ~1 in 2000
            "minecraft:chests/simple_dungeon", 0.0005F);

    private BoxLoot() {
    }

    @SubscribeEvent
    public static void onLoot(LootTableLoadEvent event) {
        // The config is read on every table load, so a change only affects tables loaded
        // afterwards.
        if (!CoreConfig.BOXES_IN_LOOT.get()) return;
        Float chance = WHERE.get(event.getName().toString());

        if (chance == null) {
            return;
        }

        // The pool rolls exactly once, and the random-chance condition on its single entry decides
        // the outcome. With a chance of 0.006, about 6 in 1000 such chests get a box.
        event.getTable().addPool(LootPool.m_79043_()
                .name("reauthcore_box")
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79076_(LootItem.m_79579_(ModItems.AUTHORITY_BOX.get())
                        .m_79080_(LootItemRandomChanceCondition.m_81927_(chance))
                        .m_79078_(() -> com.alvevo.authcore.item.OneBoxPerChest.INSTANCE))
                .m_79082_());
    }

    /** Readable odds of a box in the given table. */
    public static String odds(ResourceLocation table) {
        Float chance = WHERE.get(table.toString());
        // The odds are 1/chance with no decimals. For example, 0.0015 gives 666.67, which prints
        // as "1 in 667 chests".
        return chance == null ? "never" : String.format("1 in %.0f chests", 1.0F / chance);
    }
}
