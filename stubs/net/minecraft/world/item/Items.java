// Stand-in for Minecraft's Items (net.minecraft.world.item): the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Items {
  public static final Item AIR = vanilla("air", new Item(new Item.Properties()));
  public static final Item ARROW = vanilla("arrow", new Item(new Item.Properties()));
  public static final Item BREAD = vanilla("bread", new Item(new Item.Properties().food(new net.minecraft.world.food.FoodProperties(5, 0.6F))));
  /**
   * A plain Item here, so using it does nothing; vanilla's bow is a BowItem that charges and
   * shoots arrows.
   */
  public static final Item BOW = vanilla("bow", new Item(new Item.Properties().durability(384)));
  public static final Item CROSSBOW = vanilla("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
  public static final Item f_42717_ = CROSSBOW;
  public static final Item IRON_HELMET = vanilla("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties()));
  public static final Item IRON_SWORD = vanilla("iron_sword", new SwordItem(new Item.Properties().durability(250)));

  private static Item vanilla(String path, Item item) {
    BuiltInRegistries.ITEM.register(ResourceKey.create(Registries.ITEM, new ResourceLocation("minecraft", path)), item);
    return item;
  }
}
