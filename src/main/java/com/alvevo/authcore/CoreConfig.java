/*
 * Declares every setting of the shared config in one Forge spec and exposes each value as a static
 * handle. The static block pushes one named section at a time and defines its keys with comments,
 * defaults and ranges. It also fills the lookup maps from enums and from the mod list, then builds
 * SPEC last. The accessors at the end read these handles on demand. Two volatile override fields
 * can take the place of two voxel settings at runtime, and voxelUnlimited falls back to false
 * while the config is not loaded yet.
 */
package com.alvevo.authcore;

import com.alvevo.authcore.api.MagicElement;
import com.alvevo.authcore.divine.DivineRarity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLLoader;

/**
 * Configuration shared by the Re:Authority mods.
 *
 * <p>Split by concern: who carries which Authority, Divine Protections, the magic elements,
 * automatic messages, madness, balance, the HUD, voxel damage and hit reactions.
 */
public final class CoreConfig {

    /**
     * Assigned by b.build() only at the very end of the static block, so it holds every value
     * defined before that call, with the same nesting of sections.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * These three are grouped here, but all three are defined in the voxel section.
     * voxelForEveryone, voxelEntityBodies and voxelUnlimited wrap them with an override or a load
     * guard, so callers go through those methods.
     */
    public static final ForgeConfigSpec.BooleanValue VOXEL_FOR_EVERYONE;
    public static final ForgeConfigSpec.BooleanValue VOXEL_NO_LIMITS;
    public static final ForgeConfigSpec.BooleanValue VOXEL_ENTITY_BODIES;

    /**
     * Defined under the authority section, so its config path is authority.multipleAuthority.
     */
    public static final ForgeConfigSpec.BooleanValue MULTIPLE_AUTHORITY;
    public static final ForgeConfigSpec.BooleanValue BOX_WORKS_WITH_AUTHORITY;
    public static final ForgeConfigSpec.BooleanValue BOXES_IN_LOOT;
    public static final ForgeConfigSpec.BooleanValue SUCCESSION;
    public static final ForgeConfigSpec.BooleanValue WITCHES;
    /**
     * A fraction from 0 to 1, unlike DIVINE_NONE_CHANCE, which is a percent from 0 to 100.
     */
    public static final ForgeConfigSpec.DoubleValue WITCH_CHANCE;
    public static final ForgeConfigSpec.BooleanValue WITCH_DEATH_WIPES;
    /**
     * Grouped with the authority values, but defined inside the balance section as
     * balance.mustKill.
     */
    public static final ForgeConfigSpec.BooleanValue MUST_KILL;
    public static final ForgeConfigSpec.BooleanValue BLOCKS_COME_BACK;
    /**
     * Limited to 1 through 3600 seconds, so a delay of zero cannot be configured.
     */
    public static final ForgeConfigSpec.IntValue BLOCKS_COME_BACK_SECONDS;
    /** Mod id -> on for everyone, one per mod that {@code api.ModGate} lists. */
    public static final Map<String, ForgeConfigSpec.BooleanValue> MOD_GATE = new LinkedHashMap<>();
    /**
     * Defined in the hud section, off by default.
     */
    public static final ForgeConfigSpec.BooleanValue SHOW_HUD_TO_RBD;
    public static final ForgeConfigSpec.BooleanValue ALL_BARS;
    /**
     * Its validator only checks that each element is a String, so any id is accepted, whether or
     * not a gauge with that id exists.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> HIDDEN_BARS;

    public static final ForgeConfigSpec.BooleanValue DIVINE_ROLL_ON_SPAWN;
    /** Weight per tier, defaulting to {@link DivineRarity#defaultWeight}. */
    public static final Map<DivineRarity, ForgeConfigSpec.DoubleValue> DIVINE_WEIGHTS =
            new EnumMap<>(DivineRarity.class);
    /**
     * Percent from 0 to 100, default 0.
     */
    public static final ForgeConfigSpec.DoubleValue DIVINE_NONE_CHANCE;
    public static final ForgeConfigSpec.BooleanValue DIVINE_UNIQUE_ONE_PER_WORLD;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DIVINE_RARITY_OVERRIDES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> DIVINE_NEVER_ROLLED;

    public static final ForgeConfigSpec.BooleanValue DIVINE_BLESSED_ONE_PER_WORLD;
    public static final ForgeConfigSpec.BooleanValue DIVINE_BLESSED_REFUSES_WITCH;
    public static final ForgeConfigSpec.BooleanValue DIVINE_AUTHORITY_OVERRIDES;
    /**
     * Read as "1 in N". Its range allows 0, which the comment of the value treats as never rolled,
     * so any code that divides by it or takes a modulo must handle 0 first.
     */
    public static final ForgeConfigSpec.IntValue DIVINE_BLESSED_ONE_IN;
    public static final ForgeConfigSpec.BooleanValue DIVINE_ANYONE_MAY_HOLD_MANY;
    public static final ForgeConfigSpec.BooleanValue DIVINE_MULTI_BORN;
    public static final ForgeConfigSpec.IntValue DIVINE_DOUBLE_ONE_IN;
    public static final ForgeConfigSpec.IntValue DIVINE_TRIPLE_ONE_IN;
    public static final ForgeConfigSpec.IntValue DIVINE_QUADRUPLE_ONE_IN;
    /**
     * Range 1 to 16, default 4.
     */
    public static final ForgeConfigSpec.IntValue DIVINE_MULTI_MAX;
    public static final ForgeConfigSpec.BooleanValue DIVINE_MULTI_EXTRAS_DIVINE;
    public static final ForgeConfigSpec.BooleanValue DIVINE_REVEAL_ON_SPAWN;
    public static final ForgeConfigSpec.BooleanValue DIVINE_COMMAND_FOR_EVERYONE;

    /** Entity ids whose hits count as each element. */
    public static final Map<MagicElement, ForgeConfigSpec.ConfigValue<List<? extends String>>> ELEMENT_ENTITIES =
            new EnumMap<>(MagicElement.class);

    public static final ForgeConfigSpec.BooleanValue AUTOLOGS;

    public static final ForgeConfigSpec.BooleanValue MADNESS;
    public static final ForgeConfigSpec.BooleanValue MADNESS_SYMPTOMS;
    public static final ForgeConfigSpec.BooleanValue LAPSES;
    public static final ForgeConfigSpec.BooleanValue WHISPERS;
    public static final ForgeConfigSpec.BooleanValue SCALE_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue SCALE_COOLDOWNS;
    public static final ForgeConfigSpec.IntValue COMPATIBILITY_MAX;
    public static final ForgeConfigSpec.DoubleValue DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue COOLDOWN_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue NO_COOLDOWNS;

    public static final ForgeConfigSpec.BooleanValue HEAVY_REACTIONS;
    public static final ForgeConfigSpec.BooleanValue RAGDOLL_ON_HEAVY_HIT;
    public static final ForgeConfigSpec.DoubleValue RAGDOLL_MIN_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue RAGDOLL_FORCE;
    public static final ForgeConfigSpec.IntValue RAGDOLL_TICKS;

    /** key -> per-Authority voxel toggle, filled by {@code define}. */
    private static final Map<String, ForgeConfigSpec.BooleanValue> VOXEL_TOGGLES = new LinkedHashMap<>();

    static {
        // Each push below opens a nested section and each pop closes it, so the key path is
        // section plus key, for example witches.enabled. A missing pop would nest every later
        // section under the open one.
        var b = new ForgeConfigSpec.Builder();

        // A comment placed before push is attached to the section itself, not to the first value
        // inside it.
        b.comment("Who can carry what, and where the boxes come from.").push("authority");
        // Several strings given to comment become separate comment lines above the key in the
        // file.
        MULTIPLE_AUTHORITY = b.comment("If true, one body can carry several Sins at once (for example Sloth and",
                        "Greed). Never the same Sin twice.",
                        "With more than one Authority the bar shows ONE Authority's moves at a time,",
                        "in its colour: pick which with the 'Authority Wheel' key (unbound by default,",
                        "set it in Controls). Sins are listed in the order they were obtained, and",
                        "every Virtue shares one last entry, 'Virtues' (Invisible Providence on Z,",
                        "Cor Leonis on X).")
                .define("multipleAuthority", false);
        // Default false, so by default a current bearer cannot open a box.
        BOX_WORKS_WITH_AUTHORITY = b.comment("If true, the Authority Box opens even for someone who already carries a",
                        "Sin: the new one is stacked next to the old, even with multipleAuthority",
                        "off. Switch between them with the 'Authority Wheel' key.")
                .define("boxWorksWithAuthority", false);
        BOXES_IN_LOOT = b.comment("If true, Authority Boxes can (very rarely) be found in vanilla dungeon,",
                        "stronghold, ancient city and end city chests. Turn off to hand them out",
                        "yourself (commands, quests, your own loot tables).")
                .define("boxesInLoot", true);
        // Default true.
        SUCCESSION = b.comment("If true, when a bearer dies their Authority looks for a new body nearby",
                        "(the killer first). If false, it simply goes back into the world and can",
                        "be found in a box again.")
                .define("succession", true);
        b.pop();

        // The key "enabled" is used both here and in the madness section. This works because the
        // full paths differ: witches.enabled and madness.enabled.
        b.comment("The witches: each Sin has one, claimed by one player at a time.").push("witches");
        WITCHES = b.comment("If false, nobody carries a witch's seed: no login roll, no seed reached.")
                .define("enabled", true);
        // Compared with nextDouble at the first login: 0.05 plants about 1 login in 20.
        WITCH_CHANCE = b.comment("Chance (0 to 1) that a player is born with a witch's seed, rolled once at their first login.")
                .defineInRange("bornChance", 0.05d, 0.0d, 1.0d);
        // Default true.
        WITCH_DEATH_WIPES = b.comment("If true, dying loses a seed whose requirements are not complete yet, and gives its witch back.")
                .define("deathWipes", true);
        b.pop();

        b.comment("Divine Protections (the Re:Divine addon): who is born with one.").push("divine");
        // Default true.
        DIVINE_ROLL_ON_SPAWN = b.comment("If true, everybody is born with exactly one Divine Protection: rolled the first",
                        "time they enter the world, kept for life (death does not take it).")
                .define("rollOnSpawn", true);
        // A value of 0 gives every new player a protection, and 100 gives none of them one.
        DIVINE_NONE_CHANCE = b.comment("Percent chance that a new player is born WITHOUT a protection. 0 = everybody gets one.")
                .defineInRange("noneChance", 0.0d, 0.0d, 100.0d);
        // The weights are relative to each other. Only their ratio matters, so scaling them all by
        // the same factor changes nothing.
        b.comment("How likely each tier is, as weights compared with each other (only tiers that have something to",
                        "give are counted). The defaults are made for a server of 20-100 players: out of 100 players about",
                        "55 common, 28 uncommon, 12 rare, 4 legendary, 1 divine. Each tier is one of the books' categories:",
                        "common = 'useless' (1 in 100), uncommon = 'useful' (1 in 1,000), rare = 'somewhat rare' (1 in 10,000),",
                        "legendary = 'really useful' (1 in 100,000), divine = 'unique' (1 in 1,000,000). 0 = that tier never rolls.")
                .push("weights");
        // One key per DivineRarity constant, so adding a tier adds a config key and a map entry
        // with no other change here. EnumMap keeps the entries in the order of the enum constants.
        for (DivineRarity r : DivineRarity.values()) {
            // The key comes from r.key and the default from r.defaultWeight. The range is 0 to
            // 10,000, and 0 switches that tier off.
            DIVINE_WEIGHTS.put(r, b.defineInRange(r.key, r.defaultWeight, 0.0d, 10_000.0d));
        }
        // Closes weights and returns to divine, so the keys after this point are
        // divine.divineOnePerWorld and so on, not divine.weights.
        b.pop();
        DIVINE_UNIQUE_ONE_PER_WORLD = b.comment("If true, each DIVINE protection exists once per world: once somebody holds it, nobody else is",
                        "born with it, and if it is given to another (command, Usurpation) the old holder loses it.")
                .define("divineOnePerWorld", true);
        // The validator only requires Strings. Whether an entry has the form id=tier, and whether
        // the tier name is known, is not checked here, so a reader of this list must deal with
        // malformed entries.
        DIVINE_RARITY_OVERRIDES = b.comment("Move a protection to another tier: [\"reauthdivine:phoenix=legendary\", \"salt_reasoning=rare\"].",
                        "Tiers: common, uncommon, rare, legendary, divine.")
                .defineListAllowEmpty("rarityOverrides", List.of(), e -> e instanceof String);
        // Empty by default, and checked for String elements only.
        DIVINE_NEVER_ROLLED = b.comment("Protections nobody is born with (still givable by command): [\"reauthdivine:death_god\"].")
                .defineListAllowEmpty("neverRolled", List.of(), e -> e instanceof String);
        // Default 1000 means roughly one new player in a thousand. The upper bound is
        // Integer.MAX_VALUE, so the value is never negative.
        DIVINE_BLESSED_ONE_IN = b.comment("1 in this many new players is born the Blessed One (the Sword Saint, with Re:Divine) - the only",
                        "body allowed more than one protection. The books say 1 in 10,000,000; for a Minecraft server",
                        "1 in 1000 (0.1%). 0 = never rolled: only '/divine blessed <player> true' makes one.")
                .defineInRange("blessedOneIn", 1000, 0, Integer.MAX_VALUE);
        // When this is false, the three one-in values below are still defined and loaded, but the
        // comment of this value says they do not apply.
        DIVINE_MULTI_BORN = b.comment("If true, a few new players are born with SEVERAL protections (rare, and stronger than one).",
                        "False = everybody gets exactly one (except the Blessed One). The odds are the three values below.")
                .define("multiBorn", true);
        // For example, the default 200 means about 1 new player in 200.
        DIVINE_DOUBLE_ONE_IN = b.comment("1 in this many new players is born with TWO protections. Really rare: 1 in 200 (0.5%). 0 = never.")
                .defineInRange("doubleOneIn", 200, 0, Integer.MAX_VALUE);
        DIVINE_TRIPLE_ONE_IN = b.comment("1 in this many new players is born with THREE protections. About as rare as the Blessed One: 1 in 1000. 0 = never.")
                .defineInRange("tripleOneIn", 1000, 0, Integer.MAX_VALUE);
        // Quadruple is checked before triple and double, so with all three defaults (2000, 1000,
        // 200) a player gets the highest count that hits.
        DIVINE_QUADRUPLE_ONE_IN = b.comment("1 in this many new players is born with FOUR protections. A little rarer than the Blessed One: 1 in 2000. 0 = never.",
                        "(Checked first, then triple, then double: a player gets the highest one that hits.)")
                .defineInRange("quadrupleOneIn", 2000, 0, Integer.MAX_VALUE);
        // Caps how many protections the multi-born rule gives. With 2, quadruple and triple hits
        // can give at most two.
        DIVINE_MULTI_MAX = b.comment("The most protections anybody is born with by this rule (caps the three odds above: 2 = no triples or quadruples).")
                .defineInRange("multiBornMax", 4, 1, 16);
        // Default true.
        DIVINE_MULTI_EXTRAS_DIVINE = b.comment("If true, the extra protections of a multi-born player may be of the divine (unique) tier, still one per world",
                        "if divineOnePerWorld is on. False = only the first one can be divine; the extras come from the lower tiers.")
                .define("multiBornExtrasMayBeDivine", true);
        // Default true.
        DIVINE_BLESSED_ONE_PER_WORLD = b.comment("Only one Blessed One alive in a world at a time (the books). A second one is born only after",
                        "the first loses the title by command.")
                .define("blessedOnePerWorld", true);
        // Default true.
        DIVINE_BLESSED_REFUSES_WITCH = b.comment("The Blessed One cannot hold an Authority: no Sin and no Virtue takes root in them (Reinhard, in the books).",
                        "He is the stronger of the two: the Authority does not merge with him.")
                .define("blessedRefusesWitchFactor", true);
        // Default true.
        DIVINE_AUTHORITY_OVERRIDES = b.comment("Authorities and Divine Protections are opposites, and the Authority wins: whoever becomes a bearer",
                        "loses their protections, and a bearer is never given a new one (an operator's /divine give still can).")
                .define("authorityOverridesProtections", true);
        // Default false.
        DIVINE_ANYONE_MAY_HOLD_MANY = b.comment("If true, everybody may hold several protections (commands, Usurpation).",
                        "Off by default: one to a body, except the Blessed One.")
                .define("anyoneMayHoldMany", false);
        // Default false.
        DIVINE_REVEAL_ON_SPAWN = b.comment("If true, a new player is TOLD which Divine Protection they were born with, with the",
                        "awakening scene, the moment it is rolled. Off by default: in the books nobody knows",
                        "until it happens to work or somebody sees it, and the game keeps that secret.")
                .define("revealOnSpawn", false);
        // Default false.
        DIVINE_COMMAND_FOR_EVERYONE = b.comment("If true, every player may use /divine to read which protection they carry (it",
                        "also counts as finding out). If false only operators can, which is the secret",
                        "kept: a survival player has to discover theirs.")
                .define("commandForEveryone", false);
        // Closes the divine section.
        b.pop();

        // Section elements: one list of entity ids per MagicElement.
        b.comment("The six attributes of magic, as the world already has them. A hit from one of these creatures counts",
                        "as that element (Divine Protections such as Fire Avoidance or Darkness Nullification read it). Real",
                        "magic will tag its own damage types reauthcore:magic/<element>; these lists are for everything else.",
                        "Full entity ids. Damage types (fire, lava, drowning, freezing, falling blocks, wither...) are already mapped.")
                .push("elements");
        // Map.of throws on a duplicate key or a null, so each element appears at most once as a
        // key. An entity may still sit under two elements: magma_cube is in both FIRE and EARTH,
        // and vex in both WIND and YIN. Every MagicElement constant needs an entry here, because
        // defaults.get would otherwise hand a null default to the builder.
        Map<MagicElement, List<String>> defaults = Map.of(
                MagicElement.FIRE, List.of("minecraft:blaze", "minecraft:ghast", "minecraft:magma_cube",
                        "minecraft:small_fireball", "minecraft:fireball", "minecraft:strider"),
                MagicElement.WATER, List.of("minecraft:slime", "minecraft:guardian", "minecraft:elder_guardian",
                        "minecraft:drowned", "minecraft:trident", "minecraft:pufferfish", "minecraft:stray",
                        "minecraft:snow_golem", "minecraft:snowball", "minecraft:axolotl", "minecraft:dolphin"),
                MagicElement.WIND, List.of("minecraft:phantom", "minecraft:ender_dragon", "minecraft:bee",
                        "minecraft:vex"),
                MagicElement.EARTH, List.of("minecraft:silverfish", "minecraft:iron_golem", "minecraft:magma_cube",
                        "minecraft:ravager", "minecraft:sniffer"),
                MagicElement.YIN, List.of("minecraft:wither", "minecraft:wither_skeleton", "minecraft:wither_skull",
                        "minecraft:evoker", "minecraft:evoker_fangs", "minecraft:vex", "minecraft:witch",
                        "minecraft:warden", "minecraft:enderman", "minecraft:endermite", "minecraft:shulker",
                        "minecraft:shulker_bullet", "minecraft:dragon_fireball"),
                MagicElement.YANG, List.of("minecraft:allay"));
        for (MagicElement element : MagicElement.values()) {
            // Each list may be empty, and the validator only checks that its elements are Strings.
            ELEMENT_ENTITIES.put(element, b.defineListAllowEmpty(
                    element.name().toLowerCase(Locale.ROOT), defaults.get(element),
                    e -> e instanceof String));
        }
        b.pop();

        // Single section logs with one switch.
        b.comment("Automatic messages of every Re:Authority mod (core and all the sins).").push("logs");
        // The default comes from FMLLoader.isProduction(): true in a development run and false in
        // a packaged game. Like any default, it is used only where the file has no value for the
        // key yet.
        AUTOLOGS = b.comment("Everything the mods write by themselves: chat lines nobody asked for (madness, a sin changing hands,",
                        "test messages) and diagnostic log lines. One switch for all of them.",
                        "On by default in a development environment, off for players. Replies to your own commands, the box's",
                        "own text and players' words to each other are not autologs and always show.")
                .define("autologs", !FMLLoader.isProduction());
        b.pop();

        // Madness section, with four booleans that all default to true.
        b.comment("Madness: what using an Authority costs. Shared by every Authority.").push("madness");
        // Key madness.enabled.
        MADNESS = b.comment("If false, nobody ever gains madness: no stages, no symptoms, no voices.")
                .define("enabled", true);
        // Default true.
        MADNESS_SYMPTOMS = b.comment("Mining Fatigue at stage 2 and Nausea at stage 3.")
                .define("symptoms", true);
        // Default true.
        LAPSES = b.comment("At stage 3 the Authority sometimes acts on its own, without a key press.")
                .define("lapses", true);
        // Default true.
        WHISPERS = b.comment("The Authority's words drifting across the screen, and the screen taking the",
                        "Sin's colour. Visual only: turning it off changes nothing else.")
                .define("whispers", true);
        // Closes the madness section.
        b.pop();

        // Balance section: compatibility scaling, multipliers, cooldowns and mustKill.
        b.comment("How much a bearer's compatibility with their Sin changes their power, and",
                        "flat multipliers on top. Applies to every Authority's moves.").push("balance");
        // Default true.
        SCALE_DAMAGE = b.comment("If true, a bearer who fits their Sin hits harder than one who scraped in.",
                        "If false, every bearer deals the base damage of each move.")
                .define("scaleDamageWithCompatibility", true);
        // Default true.
        SCALE_COOLDOWNS = b.comment("If true, a bearer who fits their Sin gets their moves back sooner.")
                .define("scaleCooldownsWithCompatibility", true);
        // Range 10 to 1000, default 100. For example, 200 halves the effect of each act, and 50
        // doubles it, as the comment of the value says.
        COMPATIBILITY_MAX = b.comment("How much acting on a Sin it takes to fit it. Compatibility is still shown out of 100;",
                        "this rescales what every act adds or takes away. 100 = as designed. 200 = every act",
                        "counts for half, so twice as many are needed to become compatible. 50 = half as many.",
                        "Gains and losses are scaled alike.")
                .defineInRange("maxCompatibility", 100, 10, 1000);
        // Range 0 to 10, and 0 allows zero damage.
        DAMAGE_MULTIPLIER = b.comment("Multiplier on the damage of every Authority move, applied last.")
                .defineInRange("damageMultiplier", 1.0d, 0.0d, 10.0d);
        // Range 0 to 10, and 0 allows zero cooldowns even while disableCooldowns is off.
        COOLDOWN_MULTIPLIER = b.comment("Multiplier on every Authority cooldown. Below 1, moves come back sooner.")
                .defineInRange("cooldownMultiplier", 1.0d, 0.0d, 10.0d);
        // Default false.
        NO_COOLDOWNS = b.comment("If true, Authority moves have no cooldown at all: every slot is always ready.",
                        "Madness costs still apply. Overrides cooldownMultiplier.")
                .define("disableCooldowns", false);
        // Defined here in balance, although its field is declared with the authority values.
        MUST_KILL = b.comment("If true, a target that survives a lethal hit keeps being struck until it dies.")
                .define("mustKill", true);
        // Closes the balance section.
        b.pop();

        // Blocks section, with a switch and a delay.
        b.comment("Blocks that Authority moves break or change.").push("blocks");
        // Default true.
        BLOCKS_COME_BACK = b.comment("If true, broken blocks come back on their own after the delay below.",
                        "If false, they are destroyed for good, without drops.")
                .define("comeBack", true);
        // At 20 ticks a second, the default of 30 seconds is 600 ticks.
        BLOCKS_COME_BACK_SECONDS = b.comment("Seconds before a broken block comes back.")
                .defineInRange("comeBackSeconds", 30, 1, 3600);
        // Closes the blocks section.
        b.pop();

        // HUD section.
        b.comment("Return by Death holders and the Sin interface.").push("hud");
        // Default false.
        SHOW_HUD_TO_RBD = b.comment("Return by Death is meant to be played without knowing: bars, counters and",
                        "move names on screen tell what the player should find out on their own.",
                        "So RBD holders do not see it - set this to true if you want them to.")
                .define("showToReturnByDeathHolders", false);
        // Default false.
        ALL_BARS = b.comment("With several Authorities on one body, the gauges on the right show only the",
                        "Authority chosen on the wheel (switch Authority = switch gauge). True: all of",
                        "them, side by side.")
                .define("allBars", false);
        // Default empty.
        HIDDEN_BARS = b.comment("Gauges never drawn, by id. Known ids: reauthgreed:composure, reauthlust:life,",
                        "reauthwrath:mood.")
                .defineListAllowEmpty("hiddenBars", List.of(), e -> e instanceof String);
        // Closes the hud section.
        b.pop();

        // Voxel section. Each per-Authority toggle is defined through define, which records it in
        // VOXEL_TOGGLES.
        b.comment("Voxel damage: wounds carved into the body, and the ragdoll left behind on death.",
                        "Each toggle applies to the body that CARRIES that Authority, not to whoever hits it:",
                        "a body is cut if ANY Authority it carries is on here. Example: Greed (off) firing",
                        "Held Breath at a Lust bearer (on) still cuts the Lust bearer.",
                        "Sloth's Wring tears limbs off whatever these say.").push("voxel");
        // Default false.
        VOXEL_FOR_EVERYONE = b.comment("If true, overrides every per-Authority toggle below: every body is enabled, and",
                        "takes voxel damage no matter what it carries.")
                .define("voxelForEveryone", false);
        // Default false.
        VOXEL_ENTITY_BODIES = b.comment("If true, entities that declare a voxel body (the tag reauthcore:voxel_bodies - Todd Fang does) take voxel",
                        "damage too: wounds, organs, lost limbs. Off by default: only players have a voxel body.")
                .define("voxelBodiesForEntities", false);
        // voxelUnlimited reads this value with a guard, so it can be asked before the config is
        // loaded.
        VOXEL_NO_LIMITS = b.comment("If true, no voxel limits: bodies are drawn in voxels at any distance (not only",
                        "within 18 blocks), always at full detail, and addons drop their voxel caps.",
                        "Heavier on the client.")
                .define("noLimits", false);
        // Each call creates the key voxel.<key> and stores its handle in VOXEL_TOGGLES under the
        // same string. For example, "pride" becomes voxel.pride, and isVoxelEnabledFor("pride")
        // reads it.
        define(b, "pride", false);
        define(b, "sloth", false);
        define(b, "greed", false);
        define(b, "gluttony", false);
        // This call passes its own comment, so the three-argument overload is used and the
        // generated text is skipped.
        define(b, "lust", true, "Lust: on by default, staged regeneration is its power.");
        define(b, "wrath", false);
        // The keys rbd and authorityless are stored in VOXEL_TOGGLES the same way as the Sins, so
        // isVoxelEnabledFor("rbd") works.
        define(b, "rbd", false, "If true, Return by Death holders take voxel damage and leave a ragdoll when they die.");
        define(b, "authorityless", false, "If true, players with no Authority at all take voxel damage and leave a ragdoll when they die.");
        // Closes voxel. After this point, define must not be called, or its keys would land
        // outside the voxel section.
        b.pop();

        // Reactions section: heavy hits and the ragdoll knockdown.
        b.comment("What a hit that is not a cut leaves on a body.").push("reactions");
        // Default true.
        HEAVY_REACTIONS = b.comment("If true, an explosion riddles the body and tears limbs off even when it does not",
                        "kill, and the warden's sonic boom goes clean through. Only for bodies the voxel",
                        "system already cuts (see the voxel section above).")
                .define("heavyReactions", true);
        // Default false.
        RAGDOLL_ON_HEAVY_HIT = b.comment("If true, a hard enough hit knocks you down as a PhysX ragdoll for a few seconds.",
                        "It changes how the game plays, not only how it looks: off by default.")
                .define("ragdollOnHeavyHit", false);
        // Range 0 to 1000, default 8.0.
        RAGDOLL_MIN_DAMAGE = b.comment("Below this damage nobody falls.")
                .defineInRange("ragdollMinDamage", 8.0d, 0.0d, 1000.0d);
        // For example, a hit of exactly the default minimum of 8.0 damage at the default 0.5 gives
        // a force of 4.0.
        RAGDOLL_FORCE = b.comment("How hard the hit pushes: force = damage * this.")
                .defineInRange("ragdollForce", 0.5d, 0.0d, 10.0d);
        // Range 1 to 600 ticks. The default of 50 is 2.5 seconds.
        RAGDOLL_TICKS = b.comment("How long you stay down, in ticks (20 = one second).")
                .defineInRange("ragdollTicks", 50, 1, 600);
        // Closes the reactions section.
        b.pop();

        // modGate section: one boolean per mod.
        b.comment("Mods of the Re:Zero family, on or off for everyone. A mod turned off here works only for the",
                        "players an operator turns it on for (/<mod> on <player>).").push("modGate");
        // Iterates the values of ModGate.MODS, so each config key, and each MOD_GATE key, is the
        // mod id string itself, with a default of true.
        for (String mod : com.alvevo.authcore.api.ModGate.MODS.values()) {
            MOD_GATE.put(mod, b.define(mod, true));
        }
        // Closes modGate, the last section before build.
        b.pop();

        // Must stay after the last pop and after every define, because only values defined before
        // build are part of the spec.
        SPEC = b.build();
    }

    /**
     * Generates the comment from the key. For example, "greed" gives "If true, bearers of greed
     * take voxel damage and leave a ragdoll when they die."
     */
    private static void define(ForgeConfigSpec.Builder b, String key, boolean def) {
        define(b, key, def, "If true, bearers of " + key + " take voxel damage and leave a ragdoll when they die.");
    }

    /**
     * Registers the value under the open section and records its handle in VOXEL_TOGGLES. It only
     * works during the static block, because it needs the live builder. VOXEL_TOGGLES is declared
     * with an initializer before the static block, so it is already set when this runs. Moving it
     * below the block would make it null here.
     */
    private static void define(ForgeConfigSpec.Builder b, String key, boolean def, String comment) {
        VOXEL_TOGGLES.put(key, b.comment(comment).define(key, def));
    }

    /**
     * Runtime overrides that take precedence over the configured values; null means the config
     * value is used.
     */
    private static volatile Boolean overrideEveryone;
    /**
     * Both overrides are volatile, so a value set on one thread is seen by readers on other
     * threads. They have no initializer, so they start as null and the config values apply.
     */
    private static volatile Boolean overrideEntities;

    /**
     * A null argument leaves that override as it is, so this method can set an override but not
     * remove one. For example, overrideVoxel(true, null) forces every body on and keeps the
     * current state for entities. Use clearVoxelOverrides to go back to the config.
     */
    public static void overrideVoxel(Boolean everyone, Boolean entities) {
        if (everyone != null) overrideEveryone = everyone;
        if (entities != null) overrideEntities = entities;
    }

    /**
     * Sets both overrides back to null, so both accessors return the configured values again.
     */
    public static void clearVoxelOverrides() {
        overrideEveryone = null;
        overrideEntities = null;
    }

    public static boolean voxelForEveryone() {
        // The volatile field is read once into a local. This way the null check and the value
        // returned are the same read, even if clearVoxelOverrides runs at the same time. Reading
        // the field twice could unbox a null.
        Boolean o = overrideEveryone;
        return o != null ? o : VOXEL_FOR_EVERYONE.get();
    }

    /**
     * Same single-read pattern as voxelForEveryone, for the entity-body setting.
     */
    public static boolean voxelEntityBodies() {
        Boolean o = overrideEntities;
        return o != null ? o : VOXEL_ENTITY_BODIES.get();
    }

    /**
     * Whether voxel limits are lifted. Before the config is loaded {@code get()} throws; the
     * limits then stay in place.
     */
    public static boolean voxelUnlimited() {
        // Unlike this method, voxelForEveryone and voxelEntityBodies have no such catch, so when
        // no override is set they should only be called once the config is loaded.
        try {
            return VOXEL_NO_LIMITS.get();
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    /** Does this authority's bearer body take voxel damage? */
    public static boolean isVoxelEnabledFor(String authorityKey) {
        // A key that define never registered, such as "Pride" (keys are case-sensitive), gives
        // null and returns false instead of throwing.
        var value = VOXEL_TOGGLES.get(authorityKey);
        return value != null && value.get();
    }

    /** The registered voxel toggle keys. */
    public static Set<String> voxelToggleKeys() {
        // Returns the map's own key view, not a copy. It iterates in the order of the define
        // calls, from pride to authorityless.
        return VOXEL_TOGGLES.keySet();
    }

    /**
     * Only the static members are used, so no instance is ever needed.
     */
    private CoreConfig() {}
}
