package com.alvevo.authcore.api;

import com.alvevo.authcore.CoreConfig;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public enum MagicElement {
    FIRE, WATER, WIND, EARTH, YIN, YANG;

    /** The damage tag for this element. */
    public TagKey<DamageType> tag() {
        // A switch expression over an enum must be exhaustive, so a new constant without a case
        // here fails to compile.
        return switch (this) {
            case FIRE -> MagicDamage.FIRE;
            case WATER -> MagicDamage.WATER;
            case WIND -> MagicDamage.WIND;
            case EARTH -> MagicDamage.EARTH;
            case YIN -> MagicDamage.YIN;
            case YANG -> MagicDamage.YANG;
        };
    }

    /**
     * Which elements a damage source counts as: from our tags, from certain vanilla damage types and tags, and
     * from its attacker and direct entity. A few vanilla types fall back to YIN when nothing else matched.
     */
    public static EnumSet<MagicElement> of(DamageSource source) {
        // The result can hold several elements. An empty set means no rule below matched.
        EnumSet<MagicElement> found = EnumSet.noneOf(MagicElement.class);
        for (MagicElement e : MagicElement.values()) {
            if (source.m_269533_(e.tag())) found.add(e);
        }

        // Vanilla damage types and tags mapped onto elements.
        if (source.m_269533_(DamageTypeTags.f_268745_)) found.add(FIRE);
        if (source.m_276093_(DamageTypes.f_268722_) || source.m_269533_(DamageTypeTags.f_268419_)) found.add(WATER);
        if (source.m_276093_(DamageTypes.f_268576_) || source.m_276093_(DamageTypes.f_268679_))    found.add(WIND);

        if (source.m_276093_(DamageTypes.f_268526_)
                || source.m_276093_(DamageTypes.f_268659_)
                || source.m_276093_(DamageTypes.f_268513_)
                || source.m_276093_(DamageTypes.f_268669_)
                || source.m_276093_(DamageTypes.f_268612_))                                       found.add(EARTH);

        if (source.m_276093_(DamageTypes.f_268493_)
                || source.m_276093_(DamageTypes.f_268641_)
                || source.m_276093_(DamageTypes.f_268482_))                                         found.add(YIN);

        // Both the attacker and the direct entity contribute. The second is skipped when it is the
        // same object, which is a reference check. Null entities are handled in add.
        add(found, source.m_7639_());
        if (source.m_7640_() != source.m_7639_()) add(found, source.m_7640_());

        // Fallback: these two types count as YIN only if nothing above named an element.
        if ((source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_)) && found.isEmpty()) {
            found.add(YIN);
        }
        return found;
    }

    /** The entity type tag for this element. */
    public TagKey<EntityType<?>> entityTag() {
        // Built from the constant's name, so renaming a constant moves its tag. YIN gives
        // reauthcore:element/yin. Locale.ROOT keeps the lowercasing the same under any default
        // locale.
        return TagKey.m_203882_(Registries.f_256939_,
                new ResourceLocation("reauthcore", "element/" + name().toLowerCase(Locale.ROOT)));
    }

    /**
     * Adds the elements an entity belongs to, by entity type tag and by the configured id lists.
     */
    private static void add(EnumSet<MagicElement> found, Entity entity) {
        if (entity == null) return;

        for (MagicElement e : MagicElement.values()) {
            if (entity.m_6095_().m_204039_(e.entityTag())) found.add(e);
        }

        // By id as well, for entity types listed in the config.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // An unregistered type has no key; its tags were already checked above.
        if (key == null) return;

        // The full "namespace:path" form; config entries must match it exactly.
        String id = key.toString();
        for (MagicElement e : MagicElement.values()) {
            if (listed(e, id)) found.add(e);
        }
    }

    private static boolean listed(MagicElement element, String id) {
        try {
            // Any RuntimeException from this lookup counts as not listed, not only an unloaded
            // config.
            List<? extends String> ids = CoreConfig.ELEMENT_ENTITIES.get(element).get();
            return ids.contains(id);
        } catch (RuntimeException notLoaded) {
            // Config not loaded yet: treat the entity as not listed.
            return false;
        }
    }
}
