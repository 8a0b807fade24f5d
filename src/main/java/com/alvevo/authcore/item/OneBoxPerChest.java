package com.alvevo.authcore.item;

import com.mojang.serialization.MapCodec;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Once per chest.
 *
 * A chest holds one Authority Box no matter how many times its loot is rolled: remember
 * where one was found, and hand it out only the first time that spot is asked.
 */
public final class OneBoxPerChest implements LootItemFunction {

    /**
     * One shared instance; its codec is a unit codec, so decoding always yields this same object
     * and the function takes no settings.
     */
    public static final OneBoxPerChest INSTANCE = new OneBoxPerChest();

    public static final DeferredRegister<LootItemFunctionType> TYPES =
            DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, "reauthcore");
    public static final RegistryObject<LootItemFunctionType<OneBoxPerChest>> TYPE =
            TYPES.register("one_box_per_chest",
                    () -> new LootItemFunctionType<>(MapCodec.unit(INSTANCE)));

    private OneBoxPerChest() {}

    @Override
    public LootItemFunctionType<OneBoxPerChest> getType() {
        return TYPE.get();
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
        ServerLevel level = context.getLevel();
        // Runs on every roll, including the ones that end up returning an empty stack.
        AuthorityBoxItem.hidden(stack, context.getRandom());

        // Nowhere to remember a spot, so the box is always handed out.
        if (origin == null) return stack;

        // The origin is floored to its block, so any origin inside the same block gives the same
        // key. For example (10.7, 64.2, -3.5) becomes block (10, 64, -4), and the key is the
        // dimension id, a bar, then that block's packed long.
        String spot = level.dimension().location() + "|" + BlockPos.containing(origin).asLong();
        // The spot is marked on this call, so every later roll at the same key gets an empty
        // stack.
        return Found.of(level).first(spot) ? stack : ItemStack.EMPTY;
    }

    /** Kept in the overworld's storage; each spot names its dimension. */
    static final class Found extends SavedData {

        private final Set<String> spots = new HashSet<>();

        static Found of(ServerLevel level) {
            // Always the overworld's storage, so one set serves every dimension. The dimension id
            // inside each key keeps equal positions in different dimensions apart.
            return level.getServer().overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Found::new, Found::load), "reauthcore_box_chests");
        }

        /** True only the first time a spot is asked for. */
        boolean first(String spot) {
            // A repeated spot changes nothing, so the data is marked dirty only when a new spot is
            // added.
            if (!spots.add(spot)) return false;
            setDirty();
            return true;
        }

        static Found load(CompoundTag tag, HolderLookup.Provider provider) {
            Found found = new Found();
            for (Tag spot : tag.getList("Spots", Tag.TAG_STRING)) {
                found.spots.add(spot.getAsString());
            }
            return found;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag spots = new ListTag();
            for (String spot : this.spots) spots.add(StringTag.valueOf(spot));
            tag.put("Spots", spots);
            return tag;
        }
    }
}
