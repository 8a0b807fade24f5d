package com.alvevo.authcore.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.joml.Vector3f;

/**
 * Reads Figura's vanilla-model API once, reflectively,
 * so the mod stays a soft dependency: with Figura absent every method reports "not hidden".
 *
 * <p>The field and method names below are Figura's own (org.figuramc.figura); if Figura is
 * installed but a name here stops matching, {@link #getAvatar} stays null and we fall back to
 * "not hidden" rather than crashing.
 */
public final class FiguraCompat {
    private FiguraCompat() {}

    /** True when the player's Figura avatar hides either vanilla arm. */
    public static boolean hidesArms(Entity e) {
        return hides(e, true);
    }

    public static boolean hidesLegs(Entity e) {
        return hides(e, false);
    }

    private static boolean hides(Entity e, boolean arms) {
        // The lookup runs at most once. The flag is set before resolving, so a failed lookup is
        // never retried.
        if (!looked) look();
        // Null when Figura is absent, when a lookup failed, or when an earlier call threw. Every
        // later call ends here.
        if (getAvatar == null) return false;
        try {
            // A static field, so it is read with a null receiver. While it is set, nothing counts
            // as hidden.
            if (panic.getBoolean(null)) return false;
            Object avatar = getAvatar.invoke(null, e);
            // An avatar with no renderer is treated as not hiding anything.
            if (avatar == null || renderer.get(avatar) == null) return false;
            Object lua = luaRuntime.get(avatar);
            Object vm = lua == null ? null : vanillaModel.get(lua);
            if (vm == null) return false;
            // hidden when either the right or the left part is not visible
            return !((boolean) checkVisible.invoke(arms ? rightArm.get(vm) : rightLeg.get(vm))
                    && (boolean) checkVisible.invoke(arms ? leftArm.get(vm) : leftLeg.get(vm)));
        } catch (Throwable broken) {
            // a failing lookup is not fatal; stop asking and treat the avatar as unhidden
            getAvatar = null;
            return false;
        }
    }

    /**
     * Something that wants the arms pointed somewhere specific registers an aim. {@code aim} returns
     * the model-space targets for (rightArm, leftArm), or null to skip; a null element leaves that
     * arm alone. Registered rather than called directly, so this file knows nothing of its callers.
     */
    public interface ArmAim {
        Vector3f[] aim(AbstractClientPlayer player, float partialTick);
    }

    private static final Map<String, ArmAim> AIMS = new LinkedHashMap<>();

    public static void registerArmAim(String id, ArmAim aim) {
        AIMS.put(id, aim);
    }

    /**
     * For a Figura avatar that hides the vanilla arms, point them at whatever the first registered
     * aim that answers names.
     */
    public static void aimArms(Player player, PlayerModel<?> model) {
        if (AIMS.isEmpty() || !(player instanceof AbstractClientPlayer client)
                || !hidesArms(client)) return;
        float partial = Minecraft.m_91087_().getPartialTick();
        for (ArmAim aim : AIMS.values()) {
            Vector3f[] targets = aim.aim(client, partial);
            if (targets == null) continue;
            // Index 0 is the right arm and 1 the left. An aim must return at least two elements,
            // or this throws.
            point(model.f_102811_, targets[0]);
            point(model.f_102812_, targets[1]);
            // the sleeves follow their arms
            model.f_103375_.m_104315_(model.f_102811_);
            model.f_103374_.m_104315_(model.f_102812_);
            // Only the first aim that answers is used. The LinkedHashMap keeps registration order,
            // and re-registering an id replaces the aim but keeps its original place.
            return;
        }
    }

    /** Rotate {@code arm} so it points from its pivot toward {@code toward}, in model space. */
    private static void point(ModelPart arm, Vector3f toward) {
        if (toward == null) return;
        float vx = toward.x - arm.f_104200_, vy = toward.y - arm.f_104201_, vz = toward.z - arm.f_104202_;
        float len = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        // Skip a target at the pivot, where there is no direction to divide by.
        if (len < 1.0e-4F) return;
        // The clamp keeps rounding just past ±1 from turning asin into NaN. A target straight
        // along +y (vx=0, vy=1, vz=0) gives zero for every angle, which is the arm's rest
        // direction.
        arm.f_104203_ = (float) Math.asin(Math.max(-1, Math.min(1, vz / len)));
        arm.f_104204_ = 0f;
        arm.f_104205_ = (float) Math.atan2(-vx, vy);
    }

    private static boolean looked;
    private static Method getAvatar;
    private static Method checkVisible;
    private static Field panic;
    private static Field renderer;
    private static Field luaRuntime;
    private static Field vanillaModel;
    private static Field rightArm, leftArm, rightLeg, leftLeg;

    /**
     * Only public members are resolved. Any missing class, field or method ends up in the catch.
     */
    private static void look() {
        looked = true;
        try {
            Class<?> manager = Class.forName("org.figuramc.figura.avatar.AvatarManager");
            Class<?> avatar = Class.forName("org.figuramc.figura.avatar.Avatar");
            Class<?> lua = Class.forName("org.figuramc.figura.lua.FiguraLuaRuntime");
            Class<?> vmApi = Class.forName("org.figuramc.figura.lua.api.vanilla_model.VanillaModelAPI");
            checkVisible = Class.forName("org.figuramc.figura.lua.api.vanilla_model.VanillaPart")
                    .getMethod("checkVisible");

            panic = manager.getField("panic");
            renderer = avatar.getField("renderer");
            luaRuntime = avatar.getField("luaRuntime");
            vanillaModel = lua.getField("vanilla_model");
            rightArm = vmApi.getField("RIGHT_ARM");
            leftArm = vmApi.getField("LEFT_ARM");
            rightLeg = vmApi.getField("RIGHT_LEG");
            leftLeg = vmApi.getField("LEFT_LEG");
            // Assigned last, so it is non-null only when every lookup above succeeded, which is
            // all hides() checks.
            getAvatar = manager.getMethod("getAvatar", Entity.class);
        } catch (Throwable notInstalled) {
            getAvatar = null;
        }
    }
}
