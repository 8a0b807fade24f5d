package com.alvevo.authcore.devspec.knight.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.alvevo.authcore.client.Keybinds;
import com.alvevo.authcore.devspec.knight.RkAttacks;
import com.alvevo.authcore.devspec.knight.RkNet;
import com.alvevo.authcore.devspec.knight.RkWorldAttack;

import java.util.stream.IntStream;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Attack wheel for the Roaring Knight: an ellipse of the attack entries around the
 * screen centre, ready moves lit and the rest grey. The game is not paused while it
 * is open.
 */
final class KnightWheelScreen extends Screen {

	/**
	 * Layout uses a 640 × 480 space centred at 320, 240. RX and RY are the ellipse radii, BW and
	 * BH the entry box size.
	 */
	private static final float RX = 190, RY = 150, BW = 170, BH = 34;
	private static final int YELLOW = 0xFFFF00, GREY = 0x808080;

	/** Indices into RkAttacks.ALL, without the "none" entry. */
	private final int[] entries;
	private int hovered = -1;

	KnightWheelScreen() {
		super(Component.empty());
		entries = IntStream.range(0, RkAttacks.ALL.size())
				.filter(i -> !RkAttacks.ALL.get(i).id().equals("none")).toArray();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
	}

	private float[] at(int k) {
		// Entry 0 sits at the top, and later entries run clockwise because screen y points down.
		double a = -Math.PI / 2 + k * 2 * Math.PI / entries.length;
		return new float[]{320 + (float) Math.cos(a) * RX, 240 + (float) Math.sin(a) * RY};
	}

	@Override
	public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
		// Uniform scale with letterboxing. The mouse is mapped back into the same space, relative
		// to its centre.
		float s = Math.min(width / 640f, height / 480f);
		float ox = (width - 640 * s) / 2, oy = (height - 480 * s) / 2;
		float mx = (mouseX - ox) / s - 320, my = (mouseY - oy) / s - 240;

		// Hover the entry nearest the cursor's angle, outside a dead zone in the middle.
		hovered = -1;
		if (mx * mx + my * my > 30f * 30f) {
			// Dividing by the radii turns the ellipse into a circle before the angle is taken.
			// Adding π/2 makes the top 0, matching at(). floorMod wraps the negative angles left
			// of the top.
			double a = Math.atan2(my / RY, mx / RX) + Math.PI / 2;
			hovered = Math.floorMod((int) Math.round(a / (2 * Math.PI / entries.length)), entries.length);
		}

		PoseStack pose = g.pose();
		pose.pushPose();
		pose.translate(ox, oy, 0);
		pose.scale(s, s, 1);
		// With no depth test, later draws cover earlier ones, so order matters.
		RenderSystem.disableDepthTest();

		for (int k = 0; k < entries.length; k++) {
			RkAttacks.Kind kind = RkAttacks.ALL.get(entries[k]);
			boolean ready = RkWorldAttack.READY_MOVES.contains(kind.id());
			boolean over = k == hovered;
			float[] c = at(k);
			float x = c[0] - BW / 2, y = c[1] - BH / 2;
			int edge = over ? YELLOW : ready ? 0xFFFFFF : GREY;
			RkSprites.rect(pose, x - 2, y - 2, x + BW + 2, y + BH + 2, edge, 1);
			RkSprites.rect(pose, x, y, x + BW, y + BH, 0x000000, 1);
			BattleScreen.icon(pose, kind.id(), x + 18, c[1], ready ? 1 : 0.4f);
			DrFont.draw(pose, kind.name(), x + 34, y + 6, 1, 1,
					over && ready ? YELLOW : ready ? 0xFFFFFF : GREY, 1, Integer.MAX_VALUE);
			if (over) {
				// A red heart marks the hovered entry.
				RkSprites.draw(pose, "spr_heart", 0f, x - 26, c[1] - 8, 1, 1, 0, 0xFF0000, 1);
			}
		}
		pose.popPose();
		super.render(g, mouseX, mouseY, partial);
	}

	/** Sends the hovered entry's attack index to the server, then closes. */
	private void choose() {
		// hovered comes from the last render. With nothing hovered, the wheel just closes.
		if (hovered >= 0) {
			RkNet.toServer("wattack", new int[]{entries[hovered]}, null, null);
		}
		onClose();
	}

	private static boolean isC(int keyCode, int scanCode) {
		// Guards against a keybind array shorter than three or an unset third slot.
		return Keybinds.SLOTS.length > 2
				&& Keybinds.SLOTS[2] != null
				&& Keybinds.SLOTS[2].getKey().equals(InputConstants.getKey(keyCode, scanCode));
	}

	/** Releasing the third slot key picks the hovered entry. */
	@Override
	public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
		if (isC(keyCode, scanCode)) {
			choose();
			return true;
		}
		return super.keyReleased(keyCode, scanCode, modifiers);
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button) {
		// Any mouse button chooses.
		choose();
		return true;
	}
}
