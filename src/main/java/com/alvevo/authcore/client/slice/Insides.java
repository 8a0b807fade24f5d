/*
 * Describes how a cut-open entity's interior looks and sounds: two colours, a spill amount, wet
 * and glow flags, an optional pulse colour, a break sound with pitch, and a drift with a rolls
 * flag. The flesh and dry factories build base values, and the copy methods each change a few
 * components; since a record is immutable, each returns a new instance. The static block fills a
 * map from entity type to insides. The of method reads that map, then falls back by class, then to
 * MEAT. spillAt and capAt turn the stored colours into a colour for a given time, moving toward
 * the pulse colour when one is set.
 */
package com.alvevo.authcore.client.slice;

public record Insides(int cap, int spill, float amount, boolean wet, boolean glow, int pulse,
        net.minecraft.sounds.SoundEvent sound, float pitch, float drift, boolean rolls) {
    /** A wet, bleeding body with the default sound. */
    static Insides flesh(int blood, int clot, float amount) {
        // The pulse value of -1 means no pulse colour, which spillAt and capAt detect with pulse <
        // 0; drift is 0 and rolls is false.
        return new Insides(blood, clot, amount, true, false, -1, null, 1.0F, 0.0F, false);
    }

    /** A dry body that breaks with the given sound. */
    static Insides dry(int rust, int stone, net.minecraft.sounds.SoundEvent sound, float pitch) {
        // Dry insides always have amount 1.0 and are never wet; only the colours, sound and pitch
        // vary.
        return new Insides(rust, stone, 1.0F, false, false, -1, sound, pitch, 0.0F, false);
    }

    Insides glowing() {
        return new Insides(cap, spill, amount, wet, true, pulse, sound, pitch, drift, rolls);
    }

    Insides pulsing(int to) {
        // Pulsing also forces glow to true, so any pulsing insides glows even if glowing() was
        // never called.
        return new Insides(cap, spill, amount, wet, true, to, sound, pitch, drift, rolls);
    }

    Insides sounding(net.minecraft.sounds.SoundEvent s, float p) {
        // Replaces both the sound and its pitch together; every other component is copied
        // unchanged.
        return new Insides(cap, spill, amount, wet, glow, pulse, s, p, drift, rolls);
    }

    Insides rolling(float drift) {
        // Sets rolls to true along with the new drift, so a drift of 0 passed here still yields
        // rolls true.
        return new Insides(cap, spill, amount, wet, glow, pulse, sound, pitch, drift, true);
    }

    /** The spill colour right now: fixed, or swinging toward the pulse colour for pulsing insides. */
    public int spillAt(double time) {
        // t runs from 0 to 1 along a sine with period 2π/0.22, about 28.6 time units, so the spill
        // swings fully between spill and pulse; at time 0 t is 0.5, the midpoint.
        return pulse < 0 ? spill : mix(spill, pulse, 0.5F + 0.5F * (float) Math.sin(time * 0.22));
    }

    public int capAt(double time) {
        // Here t runs from -0.10 to 0.60, so the cap never reaches the pulse colour and at the low
        // point is pushed slightly past cap, away from pulse.
        return pulse < 0 ? cap : mix(cap, pulse, 0.25F + 0.35F * (float) Math.sin(time * 0.22));
    }

    /**
     * Linear blend of each 8-bit channel of two 0xRRGGBB colours, with any alpha byte dropped; the
     * casts truncate, so mix(0x000000, 0xFFFFFF, 0.5F) gives 127 per channel, 0x7F7F7F.
     */
    static int mix(int a, int b, float t) {
        int r = (int) ((a >> 16 & 255) * (1 - t) + (b >> 16 & 255) * t);
        int g = (int) ((a >> 8 & 255) * (1 - t) + (b >> 8 & 255) * t);
        int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        // Channels are shifted and ORed without masking, so each must stay within 0 to 255 to land
        // in its own byte.
        return r << 16 | g << 8 | bl;
    }

    /**
     * STATUE is public but never put into BY_TYPE, so of never returns it.
     */
    public static final Insides STATUE = dry(0x22170C, 0xA2907D, net.minecraft.sounds.SoundEvents.DECORATED_POT_SHATTER, 0.8F).rolling(0.004F);

    /**
     * Named constants are shared by the map and by the fallbacks in of; they are declared above
     * the static block, which reads them.
     */
    static final Insides MEAT = flesh(0xE0483F, 0x811510, 1.0F);
    static final Insides HUMAN = flesh(0xE2625A, 0x811510, 1.0F);
    static final Insides PORK = flesh(0xF77777, 0x811510, 1.0F);
    static final Insides CHICKEN = flesh(0xEFC0B0, 0xC6434D, 0.7F);

    static final Insides PUTRID = flesh(0x883918, 0x6F2511, 0.8F);
    static final Insides BONE = dry(0xCBC6A5, 0xF6F5E8, net.minecraft.sounds.SoundEvents.BONE_BLOCK_BREAK, 1.0F);
    static final Insides BLACK_BONE = dry(0x3A3B3B, 0x292929, net.minecraft.sounds.SoundEvents.BONE_BLOCK_BREAK, 0.8F);
    static final Insides ENDER = flesh(0x3A1244, 0xCC00FA, 1.0F).glowing().sounding(net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT, 0.5F);

    /**
     * Static initializers run in textual order, so this map must stay above the static block;
     * placed below it, put would find BY_TYPE still null.
     */
    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, Insides> BY_TYPE = new java.util.HashMap<>();

    /**
     * A later put for the same type replaces the earlier entry, and calling it with no types does
     * nothing.
     */
    private static void put(Insides i, net.minecraft.world.entity.EntityType<?>... types) {
        for (var t : types) {
            BY_TYPE.put(t, i);
        }
    }

    static {
        // Shared constants cover groups of types, while inline flesh or dry calls build values
        // used by only one entry.
        put(MEAT, net.minecraft.world.entity.EntityType.COW, net.minecraft.world.entity.EntityType.MOOSHROOM, net.minecraft.world.entity.EntityType.HORSE,
                net.minecraft.world.entity.EntityType.DONKEY, net.minecraft.world.entity.EntityType.MULE, net.minecraft.world.entity.EntityType.LLAMA,
                net.minecraft.world.entity.EntityType.TRADER_LLAMA, net.minecraft.world.entity.EntityType.CAMEL, net.minecraft.world.entity.EntityType.GOAT,
                net.minecraft.world.entity.EntityType.POLAR_BEAR, net.minecraft.world.entity.EntityType.PANDA, net.minecraft.world.entity.EntityType.SNIFFER);
        // Same colours as MEAT but with amount 0.7 instead of 1.0.
        put(flesh(0xE0483F, 0x811510, 0.7F), net.minecraft.world.entity.EntityType.WOLF, net.minecraft.world.entity.EntityType.FOX,
                net.minecraft.world.entity.EntityType.CAT, net.minecraft.world.entity.EntityType.OCELOT);
        put(dry(0xBB975A, 0x907642, net.minecraft.sounds.SoundEvents.WOOD_BREAK, 1.0F), net.minecraft.world.entity.EntityType.ARMOR_STAND);
        put(PORK, net.minecraft.world.entity.EntityType.PIG, net.minecraft.world.entity.EntityType.PIGLIN, net.minecraft.world.entity.EntityType.PIGLIN_BRUTE,
                net.minecraft.world.entity.EntityType.HOGLIN);
        put(flesh(0xE4766E, 0x721611, 1.0F), net.minecraft.world.entity.EntityType.SHEEP);
        put(flesh(0xF6D0C0, 0x811510, 0.6F), net.minecraft.world.entity.EntityType.RABBIT);
        put(CHICKEN, net.minecraft.world.entity.EntityType.CHICKEN, net.minecraft.world.entity.EntityType.PARROT);
        put(HUMAN, net.minecraft.world.entity.EntityType.VILLAGER, net.minecraft.world.entity.EntityType.WANDERING_TRADER, net.minecraft.world.entity.EntityType.PILLAGER,
                net.minecraft.world.entity.EntityType.VINDICATOR, net.minecraft.world.entity.EntityType.EVOKER, net.minecraft.world.entity.EntityType.ILLUSIONER,
                net.minecraft.world.entity.EntityType.WITCH, net.minecraft.world.entity.EntityType.PLAYER);
        put(flesh(0xE0483F, 0x811510, 1.6F), net.minecraft.world.entity.EntityType.RAVAGER);
        put(flesh(0xE0483F, 0x811510, 1.3F), net.minecraft.world.entity.EntityType.DOLPHIN);
        put(flesh(0xE0483F, 0x811510, 0.4F), net.minecraft.world.entity.EntityType.BAT);
        put(flesh(0xF3ADD6, 0x811510, 0.4F), net.minecraft.world.entity.EntityType.AXOLOTL);
        put(flesh(0xE19B66, 0x811510, 0.4F), net.minecraft.world.entity.EntityType.FROG, net.minecraft.world.entity.EntityType.TADPOLE);
        put(flesh(0x32863E, 0x811510, 0.6F), net.minecraft.world.entity.EntityType.TURTLE);
        put(flesh(0xC6A271, 0x9B3432, 0.3F), net.minecraft.world.entity.EntityType.COD);
        put(flesh(0x9B3432, 0x811510, 0.3F), net.minecraft.world.entity.EntityType.SALMON);
        put(flesh(0xF1C0A4, 0x9B3432, 0.3F), net.minecraft.world.entity.EntityType.TROPICAL_FISH);
        put(flesh(0xF4DBAF, 0xD59724, 0.4F), net.minecraft.world.entity.EntityType.PUFFERFISH);
        put(PUTRID, net.minecraft.world.entity.EntityType.ZOMBIE, net.minecraft.world.entity.EntityType.HUSK, net.minecraft.world.entity.EntityType.ZOMBIE_VILLAGER,
                net.minecraft.world.entity.EntityType.DROWNED, net.minecraft.world.entity.EntityType.GIANT, net.minecraft.world.entity.EntityType.ZOMBIE_HORSE,
                net.minecraft.world.entity.EntityType.ZOMBIFIED_PIGLIN, net.minecraft.world.entity.EntityType.ZOGLIN);
        put(BONE, net.minecraft.world.entity.EntityType.SKELETON, net.minecraft.world.entity.EntityType.SKELETON_HORSE);
        put(dry(0xB3C2C4, 0xC2DADA, net.minecraft.sounds.SoundEvents.BONE_BLOCK_BREAK, 1.1F), net.minecraft.world.entity.EntityType.STRAY);
        // The WITHER shares the wither skeleton's dark bone insides.
        put(BLACK_BONE, net.minecraft.world.entity.EntityType.WITHER_SKELETON, net.minecraft.world.entity.EntityType.WITHER);
        put(dry(0x7A6070, 0x97897D, net.minecraft.sounds.SoundEvents.WOOL_BREAK, 0.8F), net.minecraft.world.entity.EntityType.PHANTOM);
        put(ENDER, net.minecraft.world.entity.EntityType.ENDERMAN, net.minecraft.world.entity.EntityType.ENDERMITE, net.minecraft.world.entity.EntityType.ENDER_DRAGON);
        put(flesh(0xD9DE9F, 0x976A97, 0.7F), net.minecraft.world.entity.EntityType.SHULKER);
        // Glowing flesh whose break sound is replaced by a fire sound at normal pitch.
        put(flesh(0x973500, 0xD88200, 0.8F).glowing().sounding(net.minecraft.sounds.SoundEvents.FIRE_EXTINGUISH, 1.0F), net.minecraft.world.entity.EntityType.BLAZE);
        put(flesh(0xCEA82E, 0xD96A1B, 1.0F).glowing().sounding(net.minecraft.sounds.SoundEvents.LAVA_EXTINGUISH, 1.0F), net.minecraft.world.entity.EntityType.MAGMA_CUBE);
        put(flesh(0xA7393B, 0xD96A1B, 0.8F).glowing(), net.minecraft.world.entity.EntityType.STRIDER);
        // The WARDEN is the only pulsing entry, so it is the only one whose spillAt and capAt vary
        // with time.
        put(flesh(0x05625D, 0x04999D, 1.4F).pulsing(0x29DFEB).sounding(net.minecraft.sounds.SoundEvents.SCULK_BLOCK_BREAK, 0.7F), net.minecraft.world.entity.EntityType.WARDEN);
        put(flesh(0x6DBB5A, 0x74B769, 1.0F).sounding(net.minecraft.sounds.SoundEvents.SLIME_SQUISH, 1.0F), net.minecraft.world.entity.EntityType.SLIME);
        put(flesh(0xF0F0F0, 0xCAE9E9, 0.6F), net.minecraft.world.entity.EntityType.GHAST);
        put(flesh(0x8A1429, 0x5B0325, 0.8F), net.minecraft.world.entity.EntityType.SPIDER, net.minecraft.world.entity.EntityType.CAVE_SPIDER);
        put(flesh(0x8E908C, 0x7D7D7F, 0.3F), net.minecraft.world.entity.EntityType.SILVERFISH);
        put(flesh(0xF0CE6D, 0xE8881A, 0.5F), net.minecraft.world.entity.EntityType.BEE);
        // Amount 1.6 ties the RAVAGER for the largest spill here.
        put(flesh(0x5C7486, 0x2A2A45, 1.6F).sounding(net.minecraft.sounds.SoundEvents.SQUID_SQUIRT, 1.0F), net.minecraft.world.entity.EntityType.SQUID);
        put(flesh(0x34A49D, 0x48BBAD, 1.6F).glowing().sounding(net.minecraft.sounds.SoundEvents.GLOW_SQUID_SQUIRT, 1.0F), net.minecraft.world.entity.EntityType.GLOW_SQUID);
        put(flesh(0x66897D, 0xD97130, 0.8F), net.minecraft.world.entity.EntityType.GUARDIAN, net.minecraft.world.entity.EntityType.ELDER_GUARDIAN);
        put(dry(0x4DA744, 0x797979, net.minecraft.sounds.SoundEvents.GRASS_BREAK, 0.8F), net.minecraft.world.entity.EntityType.CREEPER);
        put(dry(0xA8A8A8, 0xD8D8D8, net.minecraft.sounds.SoundEvents.IRON_GOLEM_DAMAGE, 1.0F), net.minecraft.world.entity.EntityType.IRON_GOLEM);
        put(dry(0xEAFBFB, 0xFFFFFF, net.minecraft.sounds.SoundEvents.SNOW_BREAK, 1.0F), net.minecraft.world.entity.EntityType.SNOW_GOLEM);
        put(dry(0x99B2CA, 0xE6EEF5, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 0.7F).glowing(), net.minecraft.world.entity.EntityType.VEX);
        put(dry(0x2AC6F3, 0x5EF2FD, net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, 1.3F).glowing(), net.minecraft.world.entity.EntityType.ALLAY);
        put(dry(0xA195CE, 0xF3F5FF, net.minecraft.sounds.SoundEvents.BREEZE_HURT, 1.2F).glowing(), net.minecraft.world.entity.EntityType.BREEZE);
        put(dry(0xBFAE86, 0x8B8568, net.minecraft.sounds.SoundEvents.BONE_BLOCK_BREAK, 0.9F), net.minecraft.world.entity.EntityType.BOGGED);
        put(flesh(0xCF8B7E, 0x811510, 0.7F), net.minecraft.world.entity.EntityType.ARMADILLO);
    }

    public static Insides of(net.minecraft.world.entity.Entity e) {
        // The exact-type lookup runs first, so a type with its own entry, such as STRAY, keeps it
        // even though its class also matches a fallback below.
        Insides i = BY_TYPE.get(e.getType());
        if (i != null) {
            return i;
        }
        // The instanceof checks only handle types with no map entry whose entity extends one of
        // these classes.
        if (e instanceof net.minecraft.world.entity.monster.AbstractSkeleton) {
            return BONE;
        }
        if (e instanceof net.minecraft.world.entity.monster.Zombie) {
            return PUTRID;
        }
        if (e instanceof net.minecraft.world.entity.monster.EnderMan) {
            return ENDER;
        }
        // Any other entity gets the default red flesh.
        return MEAT;
    }
}
