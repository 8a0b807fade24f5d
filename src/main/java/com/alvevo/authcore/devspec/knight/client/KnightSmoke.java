/*
 * Client-side effects for the knight: ball-sprite puffs for a transformation, and a roar made of
 * two discs, a vertical bar and inward-flying motes. start and roar only queue entries in static
 * lists. tick, run once per game tick, spawns motes for live roars and drops finished motes and
 * roars. render draws from the same lists and prunes finished puffs. Roar timing runs in frames of
 * 1.5 per tick, and every size is in roar pixels (rpx).
 */
package com.alvevo.authcore.devspec.knight.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Transformation puffs and the roar effect: a shrinking hue-cycling disc, a growing
 * disc with a fading rim, a thinning vertical bar of light and motes flying in
 * towards the chest.
 */
final class KnightSmoke {
	// Sprite pixel scale; puffs are anchored at the feet of the sprite.
	static float PX = 0.03866667f;
	/**
	 * STEP is the number of ticks per ball frame; GROW, HOLD and SINK are the tick lengths of the
	 * phases that frame() walks through.
	 */
	static int STEP = 2, GROW = 8, HOLD = 2, SINK = 8;
	static final float FEET_X = 54.5f, FEET_Y = 76.0f;

	/**
	 * The position is captured at start, so the puff stays where the change began even if the
	 * entity moves; roars and motes instead look their entity up by id on each frame.
	 */
	private record Puff(int entity, Vec3 at, long born, boolean in) {}
	private record Roar(int entity, long born) {}
	/**
	 * from is the starting distance from the chest and top the top speed, both in roar pixels;
	 * scale sets the streak's length and width.
	 */
	private record Mote(int entity, Vec3 dir, float from, float top, float scale, long born) {}

	private static final List<Puff> PUFFS = new ArrayList<>();
	private static final List<Roar> ROARS = new ArrayList<>();
	private static final List<Mote> MOTES = new ArrayList<>();

	private KnightSmoke() {
	}

	static void start(Entity e, long tick, boolean in) {
		PUFFS.add(new Puff(e.getId(), e.position(), tick, in));
	}

	static void roar(int entity, long tick) {
		ROARS.add(new Roar(entity, tick));
	}

	/** Pixel size of the roar effects: half the sprite scale. */
	static float rpx() {
		return PX / 2f;
	}

	/** Sine ease in. */
	static float easeIn(float t) {
		return 1 - (float) Math.cos(Math.min(1f, t) * Math.PI / 2);
	}

	/** Sine ease out. */
	static float easeOut(float t) {
		return (float) Math.sin(Math.min(1f, t) * Math.PI / 2);
	}

	/** Distance after t frames: speed ramps from 4 to top over 32 frames, then stays at top. */
	static float travelled(float t, float top) {
		float u = Math.min(t, 32f);
		// This is the integral of speed 4 + (top - 4)(1 - cos(pi u / 64)), which reaches top at u
		// = 32; for example top 16 and t 32 gives 128 + 12 * (32 - 20.37), about 267.6.
		float d = 4f * u + (top - 4f) * (u - (float) (64f / Math.PI * Math.sin(Math.PI * u / 64f)));
		return d + (t > 32f ? top * (t - 32f) : 0f);
	}

	/** Ball sprite frame for a puff of the given age: grow, hold, shrink. -1 = done. */
	static int frame(boolean in, long age) {
		// Trace for in: ages 0 to 7 give 5,5,6,6,7,7,8,8, ages 8 and 9 hold 8, ages 10 to 17 give
		// 8,8,7,7,6,6,5,5, and age 18 gives -1. Without in, ages 0 to 7 give 8 down to 5.
		int f = (int) (age / STEP);
		if (in) {
			if (age < GROW) {
				return 5 + Math.min(3, f);
			}
			if (age < GROW + HOLD) {
				return 8;
			}
			long s = age - GROW - HOLD;
			return s >= SINK ? -1 : 8 - (int) (s / STEP);
		}
		return age >= SINK ? -1 : 8 - f;
	}

	static void tick(long ticks) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		RandomSource rnd = mc.level.random;
		for (Roar r : ROARS) {
			long age = ticks - r.born;
			for (int f = KnightRender.firstFrame(age); f <= KnightRender.lastFrame(age); f++) {
				// Motes spawn for roar frames 25 to 64.
				if (f >= 25 && f <= 64) {
					// Each covered frame adds two to four motes.
					for (int n = 2 + rnd.nextInt(3); n > 0; n--) {
						// Motes start 40 to 280 pixels out, have a top speed of 16 to 24 and a
						// scale of 0.25 to 1.
						MOTES.add(new Mote(r.entity, randomDir(rnd), 40 + rnd.nextInt(241),
								16 + rnd.nextInt(9), 0.25f + rnd.nextFloat() * 0.75f, ticks));
					}
				}
			}
		}
		// A mote is dropped within 32 of the centre, or once the roar animation is over.
		MOTES.removeIf(mote -> {
			float rf = KnightRender.roarFrame(mote.entity, 0f);
			// The factor 1.5 turns ticks into roar frames, matching render.
			return rf < 0f || rf >= KnightRender.F_ROAR || mote.from - travelled((float) (ticks - mote.born) * 1.5f, mote.top) <= 32f;
		});
		// 263 frames is about 175.3 ticks, so a roar is dropped once 176 ticks have passed.
		ROARS.removeIf(r -> (float) (ticks - r.born) * 1.5f > 263f);
	}

	private static Vec3 randomDir(RandomSource rnd) {
		// A uniform height and a uniform angle give a direction spread evenly over the sphere.
		double y = rnd.nextDouble() * 2 - 1;
		double a = rnd.nextDouble() * Math.PI * 2;
		double r = Math.sqrt(1 - y * y);
		return new Vec3(Math.cos(a) * r, y, Math.sin(a) * r);
	}

	static void render(PoseStack pose, MultiBufferSource.BufferSource buf, Camera cam, long ticks, float partial) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) {
			return;
		}
		Vec3 cp = cam.getPosition();
		float R = rpx();

		for (Roar r : ROARS) {
			Entity e = mc.level.getEntity(r.entity);
			if (e == null) {
				continue;
			}
			float f = (ticks - r.born + partial) * 1.5f;
			Vec3 c = e.getPosition(partial).add(0, KnightRender.ROAR_CHEST, 0);
			VertexConsumer add = buf.getBuffer(RenderType.lightning());
			// facing pushes a pose that must be popped before the bar and motes, which draw with
			// the outer camera-relative pose.
			facing(pose, cam, c);
			Matrix4f m = pose.last().pose();

			// Frames 16 to 104: a disc shrinking onto the chest while its hue cycles
			// and it brightens towards white.
			float t = f - KnightRender.F_CRUSH;
			if (t >= 0 && t < 88f) {
				float radius, alpha;
				if (t < 24f) {
					// The radius falls from 960 to 160 pixels while alpha rises to 0.1; the eased
					// phase then takes the radius from 160 to 0 and alpha to 1.
					radius = 960f - 800f * t / 24f;
					alpha = 0.1f * t / 24f;
				} else {
					float k = easeOut((t - 24f) / 64f);
					radius = 40f * 4f * (1f - k);
					alpha = 0.1f + 0.9f * k;
				}
				// The hue moves from 0 at t 0 to 0.25 from t 64 on.
				float hue = (256f - 192f * easeOut(t / 64f)) % 256f / 256f;
				int rgb = Color.HSBtoRGB(hue, 1f, 1f);
				// The disc is drawn at full alpha, so colour alone sets its brightness: black at t
				// 0, tinted by the hue as alpha grows, and near white as alpha approaches 1.
				float flow = Math.min(1f, alpha * 4f) * 0.5f;
				float cr = Math.min(1f, alpha + ((rgb >> 16) & 0xFF) / 255f * flow);
				float cg = Math.min(1f, alpha + ((rgb >> 8) & 0xFF) / 255f * flow);
				float cb = Math.min(1f, alpha + (rgb & 0xFF) / 255f * flow);
				disc(add, m, radius * R, cr, cg, cb, 1f, cr, cg, cb, 1f);
			}

			// From frame 107: a disc grows outward, its rim turning from white to red,
			// and fades out after frame 253.
			t = f - KnightRender.F_ROAR;
			if (t >= 0) {
				float gb = Math.max(0f, 1f - t / 28f);
				float alpha = f <= KnightRender.F_END ? 1f : 1f - 0.1f * (f - KnightRender.F_END);
				if (alpha > 0f) {
					// The centre is transparent black. The radius grows 40 pixels per frame up to
					// its 960 cap at t 24, and alpha drops 0.1 per frame past F_END, so the disc
					// is gone ten frames later.
					disc(add, m, Math.min(240f * 4f, 10f * 4f * t) * R, 0f, 0f, 0f, 0f, 1f, gb, gb, alpha);
				}
			}
			pose.popPose();
			buf.endBatch(RenderType.lightning());

			// From frame 99: a tall vertical bar facing the camera that thins each frame.
			int step = (int) f - KnightRender.F_BAR;
			if (step >= 0) {
				// 24 * 0.65^9 is about 0.497, so only steps 0 to 8 are drawn.
				float bar = 24f * (float) Math.pow(0.65, step);
				if (bar >= 0.5f) {
					VertexConsumer vc = buf.getBuffer(RenderType.debugQuads());
					// This horizontal vector is perpendicular to the line from the centre to the
					// camera, so the bar turns with the camera's position around it.
					Vec3 side = new Vec3(cp.x - c.x, 0, cp.z - c.z).normalize()
							.cross(new Vec3(0, 1, 0)).scale(bar * R / 2);
					// up is half the height, so the bar is 80 times as tall as it is wide.
					Vec3 up = new Vec3(0, bar * 40f * R, 0);
					quad(vc, pose, cp, c.add(side).add(up), c.subtract(side).add(up),
							c.subtract(side).subtract(up), c.add(side).subtract(up));
					buf.endBatch(RenderType.debugQuads());
				}
			}
		}

		// Motes: lines flying inward along their direction, growing longer as they speed up.
		if (!MOTES.isEmpty()) {
			VertexConsumer vc = buf.getBuffer(RenderType.debugQuads());
			for (Mote mo : MOTES) {
				Entity e = mc.level.getEntity(mo.entity);
				if (e == null) {
					continue;
				}
				float t = (ticks - mo.born + partial) * 1.5f;
				float k = easeIn(t / 32f);
				// left is the distance still to cover, clamped at 0, so a mote never passes the
				// chest before tick removes it.
				float left = Math.max(0f, mo.from - travelled(t, mo.top));
				float len = mo.scale * (1f + 15f * k);
				// The streak narrows to half its scale as it speeds up, but never below one pixel.
				float wide = Math.max(1f, mo.scale * (1f - 0.5f * k));
				Vec3 c = e.getPosition(partial).add(0, KnightRender.ROAR_CHEST, 0);
				Vec3 head = c.add(mo.dir.scale(left * R));
				Vec3 tail = c.add(mo.dir.scale((left + len) * R));
				line(vc, pose, cam, cp, head, tail, wide * R);
			}
			buf.endBatch(RenderType.debugQuads());
		}

		// Pruning first means frame() never hands -1 to the sprite draw.
		PUFFS.removeIf(puff -> frame(puff.in, ticks - puff.born) < 0);
		if (!PUFFS.isEmpty()) {
			RenderSystem.enableDepthTest();
			RenderSystem.disableCull();
			for (Puff p : PUFFS) {
				int f = frame(p.in, ticks - p.born);
				sprite(pose, cam, p.at, "spr_roaringknight_ball_transition", f, PX, FEET_X, FEET_Y);
			}
		}
	}

	static void sprite(PoseStack pose, Camera cam, Vec3 at, String name, int frame, float px,
					   float ax, float ay) {
		facing(pose, cam, at);
		// The negative x and y scale turns sprite pixels, whose y grows downward, upright.
		// Offsetting by -ax, -ay places pixel (ax, ay) on the anchor, here the feet.
		pose.scale(-px, -px, px);
		RkSprites.draw(pose, name, frame, -ax, -ay, 1, 1, 0, 0xFFFFFF, 1);
		pose.popPose();
	}

	private static void facing(PoseStack pose, Camera cam, Vec3 at) {
		Vec3 cp = cam.getPosition();
		pose.pushPose();
		pose.translate(at.x - cp.x, at.y - cp.y, at.z - cp.z);
		// Undoing the camera yaw, then applying its pitch, turns the local XY plane to face the
		// camera.
		pose.mulPose(Axis.YP.rotationDegrees(-cam.getYRot()));
		pose.mulPose(Axis.XP.rotationDegrees(cam.getXRot()));
	}

	static int SEGMENTS = 48;

	private static void disc(VertexConsumer vc, Matrix4f m, float r,
							 float cr, float cg, float cb, float ca,
							 float er, float eg, float eb, float ea) {
		for (int i = 0; i < SEGMENTS; i++) {
			double a0 = Math.PI * 2 * i / SEGMENTS;
			double a1 = Math.PI * 2 * (i + 1) / SEGMENTS;
			float x0 = (float) Math.cos(a0) * r, y0 = (float) Math.sin(a0) * r;
			float x1 = (float) Math.cos(a1) * r, y1 = (float) Math.sin(a1) * r;
			// Repeating the centre makes each quad a triangle, so the segments form a fan.
			vc.addVertex(m, 0, 0, 0).setColor(cr, cg, cb, ca);
			vc.addVertex(m, x0, y0, 0).setColor(er, eg, eb, ea);
			vc.addVertex(m, x1, y1, 0).setColor(er, eg, eb, ea);
			vc.addVertex(m, 0, 0, 0).setColor(cr, cg, cb, ca);
		}
	}

	private static void line(VertexConsumer vc, PoseStack pose, Camera cam, Vec3 cp, Vec3 a, Vec3 b, float w) {
		Vec3 d = b.subtract(a);
		Vec3 toCam = cp.subtract(a);
		// Crossing the streak direction with the view vector gives a width that lies across the
		// screen.
		Vec3 side = d.cross(toCam).normalize().scale(w / 2);
		quad(vc, pose, cp, a.add(side), a.subtract(side), b.subtract(side), b.add(side));
	}

	private static void quad(VertexConsumer vc, PoseStack pose, Vec3 cp, Vec3... q) {
		Matrix4f m = pose.last().pose();
		for (Vec3 v : q) {
			// Vertices are offset by the camera position because the pose at this point is
			// camera-relative.
			vc.addVertex(m, (float) (v.x - cp.x), (float) (v.y - cp.y), (float) (v.z - cp.z))
					.setColor(1, 1, 1, 1);
		}
	}
}
