/*
 * Adds one extra pool to six vanilla chest loot tables as each table loads, but only when the
 * config flag is on. That pool rolls once and picks between the authority box and an empty entry,
 * weighted out of 1000, so the box drops with probability chance/1000 per chest. The box entry
 * also carries the OneBoxPerChest condition.
 */
package com.alvevo.authcore.item;

import com.alvevo.authcore.CoreConfig;
import com.alvevo.authcore.ModItems;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Aggiunge l'AuthorityBox alle casse rare vanilla, se abilitato in configurazione.
 */
@Mod.EventBusSubscriber(modid = "reauthcore")
public final class LootInjection {

    private LootInjection() {}

    // Pesi su mille per pool.
    private static final int END_CITY = 15;
    private static final int ELSEWHERE = 8;

    private static final Set<String> RARE_CHESTS = Set.of(
            "chests/end_city_treasure",
            "chests/nether_bridge",
            "chests/bastion_treasure",
            "chests/bastion_other",
            "chests/desert_pyramid",
            "chests/jungle_temple");

    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        if (!CoreConfig.BOXES_IN_LOOT.get()) return;

        ResourceLocation id = event.getName();
        // Only the minecraft namespace matches, so a modded table with an identical path gets no
        // pool.
        if (!"minecraft".equals(id.m_135827_()) || !RARE_CHESTS.contains(id.m_135815_())) return;

        // End city treasure uses weight 15, a 1.5% drop; the other five tables use 8, a 0.8% drop.
        int chance = id.m_135815_().startsWith("chests/end_city") ? END_CITY : ELSEWHERE;
        // The empty entry takes 1000 minus chance, keeping the total weight at 1000.
        event.getTable().addPool(LootPool.m_79043_()
                .name("reauthcore_authority_box")
                .m_165133_(ConstantValue.m_165692_(1))
                .m_79076_(LootItem.m_79579_(ModItems.AUTHORITY_BOX.get())
                        .m_79707_(chance)
                        // one box per chest, also where BoxLoot's pool rolls in the same chest
                        .m_79078_(() -> OneBoxPerChest.INSTANCE))
                // il resto su mille: nessun oggetto
                .m_79076_(EmptyLootItem.m_79533_().m_79707_(1000 - chance))
                .m_79082_());
    }
}
