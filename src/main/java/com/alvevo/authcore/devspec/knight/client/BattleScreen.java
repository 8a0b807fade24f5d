package com.alvevo.authcore.devspec.knight.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.alvevo.authcore.devspec.knight.RkNet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.lwjgl.glfw.GLFW;

/**
 * The fight screen, drawn on a 640x480 canvas fitted to the window:
 *   1. the knight,
 *   2. the party standing on stage,
 *   3. the arena + bullets + the SOULs,
 *   4. the panel below: each member's name and HP box, the FIGHT / ACT / ITEMS / SPARE / DEFEND
 *      buttons for whoever is choosing, and the box below with the dialogue or the open submenu.
 * The fight bar replaces the box below for the swing. Sprites/text go through
 * {@link RkSprites}/{@link DrFont}.
 */
public final class BattleScreen extends Screen {
    /** Which page the box below currently shows. */
    private static final int MAIN = 0, ACT = 1, ITEM = 2, TARGET = 3, KNIGHT = 4;
    /**
     * The index in this array is both mainCursor and the action code sent for the button.
     */
    private static final String[] BUTTONS = {"spr_btfight", "spr_btact", "spr_btitem", "spr_btspare", "spr_btdefend"};
    private final int battleId;
    private int page = MAIN;       // current box-below page
    private int cursor;            // sub-cursor (act/item/target index)
    private int mainCursor;        // FIGHT/ACT/ITEM/SPARE/DEFEND on the main page
    private int pendingAction = -1;// MAIN action awaiting a target (0 fight, 1 act, 3 spare)
    private int lastState = -1;
    private boolean barSent;       // the fight-bar result has been sent this turn
    private float barX = -1;       // the fight bar's cursor position
    private boolean leaving;            // the bottom "run away / end the battle?" box is open
    private int leaveCursor;            // 0 No / 1 Yes
    private float[] lastBox;           // the arena box on its LAST frame, kept to shrink out
    private long closeAt = -1, returnAt = -1;          // when the box ended / the soul started back
    private float[] returnFrom;                        // where the soul flies back from (x,y)
    private com.alvevo.authcore.devspec.knight.RkBoard seenBoard;
    private final java.util.List<float[]> boxGhosts = new java.util.ArrayList<>(); // the box after-images
    private int ticks;
    private final java.util.List<float[]> afterimages = new java.util.ArrayList<>(); // faded trail behind the knight
    private float siner;
    private int textTicks;             // ticks since the dialogue last changed
    private String lastText = "";
    private int lastBlip = -1;         // the tick the text sound last played on
    private int shatterT = -1;         // the shatter tick whose sounds have played

    public BattleScreen(int battleId) {
        super(Component.literal("Battle"));
        this.battleId = battleId;
    }

    private RkClient.View view() {
        return RkClient.BATTLES.get(battleId);
    }

    /** The fight goes on while the screen is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** Escape opens the leave box itself (keyPressed); it only CLOSES the screen when we're out of
     *  the fight (no view, over, dead, fled). */
    @Override
    public boolean shouldCloseOnEsc() {
        RkClient.View v = view();
        // Escape closes the screen only once we're out of the fight. Otherwise keyPressed uses it
        // for the leave box.
        return v == null || v.ended >= 0 || !inIt(v);
    }

    /** Are WE still in this fight? In if we're a live member who hasn't fled, or the knight. */
    private static boolean inIt(RkClient.View v) {
        int me = v.myIndex();
        // && binds tighter than ||. The knight counts as in the fight whether or not it has a
        // member index.
        return me >= 0 && !v.dead[me] && !v.left[me] || v.knightIsMe();
    }

    @Override
    public void tick() {
        RkClient.View v = view();
        if (v == null) {
            onClose();
            return;
        }
        // Ten ticks after the fade-out is complete.
        if (v.ended > 40) {
            onClose();
            return;
        }
        ticks++;
        siner += 1.5f;
        // v.text must not be null, or equals() throws.
        if (!v.text.equals(lastText)) {
            lastText = v.text;
            textTicks = 0;
        }
        textTicks++;
        // These steps run once per state change, not every tick.
        if (v.state != lastState) {
            if (v.state == 1) { // choosing
                page = v.knightIsMe() ? KNIGHT : MAIN;   // the knight picks its own attack
                cursor = 0;
                pendingAction = -1;
            }
            if (v.state == 2) { // fight bar
                barX = 500f;
                barSent = false;
            }
            // Party action poses: each fighter who fought, acted or used an item strikes a pose
            // for the action text.
            if (v.state == 3 && lastState == 1
                    || (lastState == 2 && v.state == 3)) {
                for (int j = 0; j < v.n; j++) {
                    if (v.actions[j] == 1 || v.actions[j] == 2 || v.actions[j] == 3) {
                        v.anim(j, v.actions[j] == 2 ? RkClient.View.ITEM : RkClient.View.ACT);
                    }
                }
            }
            // When the arena phase ends, remember the box's last frame so the between-phase can
            // play it shrinking away instead of vanishing.
            if (lastState == 4 && seenBoard != null) {
                // lastBox layout: {x, y, half-width, half-height, angle, shown}. between() reads
                // it in that order.
                var b0 = seenBoard;
                lastBox = new float[]{b0.bx, b0.by, b0.bhw, b0.bhh, b0.bangle, b0.boxShown};
                closeAt = ticks;
                // A surviving soul flies back to the chest from where it was at the box's last frame.
                int me0 = v.myIndex();
                // The index is checked against souls.length because the board can carry fewer
                // souls than the view has members.
                if (me0 >= 0 && me0 < b0.souls.length && !v.dead[me0]) {
                    returnFrom = new float[]{b0.souls[me0].x, b0.souls[me0].y};
                    returnAt = ticks;
                }
            }
            lastState = v.state;
        }
        // seenBoard is updated only after the state check. On the tick the state leaves 4, it
        // still holds the previous tick's board, so the box and soul are captured at their last
        // arena frame.
        seenBoard = v.board;
        // Fade the box after-images.
        for (float[] gh : boxGhosts) gh[5] -= 0.06f;
        boxGhosts.removeIf(gh -> gh[5] <= 0);
        // The bar's cursor runs its line; if it reaches the end unpressed, a miss is sent.
        if (v.state == 2 && fighting(v) && !barSent) {
            // The bar starts at 500 and moves 12 px a tick. It reaches x = 80 after 35 ticks, and
            // after 39 ticks it drops below 40 and a miss is sent.
            barX -= 12f;
            if (barX < 40f) send(0);
        }
        // Knight afterimage trail: a new one every 3 ticks, drifting right and fading.
        if (ticks % 3 == 0 && (v.board == null || v.board.knightAlpha > 0) && !v.knightWhite) {
            afterimages.add(new float[]{0, 0.6f}); // {dx offset, alpha}
        }
        for (float[] a : afterimages) {
            a[0] += 3f;
            a[1] -= 0.03f;
        }
        afterimages.removeIf(a -> a[1] <= 0);
    }

    /** Is the bar ours to press? (we're a live fighter who chose FIGHT) */
    private boolean fighting(RkClient.View v) {
        int me = v.myIndex();
        return me >= 0 && !v.dead[me] && v.actions[me] == 0;
    }

    private void send(float acc) {
        // barSent is set before anything is sent. Neither the timeout in tick() nor a key press
        // can send a second result for the same bar.
        barSent = true; // one result per bar
        RkNet.toServer("acc", null, new float[]{acc}, null);
        RkClient.sound(acc > 0 ? "snd_damage" : "snd_error", 1f);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        RkClient.View v = view();
        if (v == null) return super.keyPressed(key, scan, mods);
        boolean ok = key == GLFW.GLFW_KEY_Z || key == GLFW.GLFW_KEY_ENTER;
        boolean back = key == GLFW.GLFW_KEY_X || key == GLFW.GLFW_KEY_LEFT_SHIFT
                || key == GLFW.GLFW_KEY_BACKSPACE;
        int dx = key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D ? 1 : (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A ? -1 : 0);
        int dy = key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_S ? 1 : (key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_W ? -1 : 0);
        // Escape toggles the leave box
        if (key == GLFW.GLFW_KEY_ESCAPE && v.ended < 0 && inIt(v)) {
            leaving = !leaving;
            leaveCursor = 0; // No is the default
            RkClient.sound("snd_menumove", 1f);
            return true;
        }
        // While the leave box is open it takes every key.
        if (leaving) {
            if (dx != 0 || dy != 0) {
                // Any arrow flips between the two choices.
                leaveCursor = 1 - leaveCursor;
                RkClient.sound("snd_menumove", 1f);
            }
            if (back) leaving = false; // X backs out
            if (ok) {
                leaving = false;
                if (leaveCursor == 1) {
                    RkClient.sound("snd_escaped", 1f);
                    RkNet.toServer("flee", null, null, null);
                } else {
                    RkClient.sound("snd_select", 1f);
                }
            }
            return true;
        }
        // The fight bar: the confirm key stops the cursor.
        if (v.state == 2 && fighting(v) && !barSent && ok) {
            // Distance from x=80 → accuracy: the closer the stop, the harder the hit
            float d = Math.abs(barX - 80f);
            // Accuracy falls off linearly with the distance from x = 80. Stopping exactly on it
            // gives 1.5, 30 px off gives 1.0, and 45 px or more gives 0, which send() treats as a
            // miss.
            send(Math.max(0f, 1.5f - d / 30f));
            return true;
        }
        // The menus below react only while choosing.
        if (v.state != 1 || key == GLFW.GLFW_KEY_ESCAPE) return super.keyPressed(key, scan, mods);
        int me = v.myIndex();
        // The knight's own picker: a 3-column grid — "auto" first, then the attacks.
        if (page == KNIGHT && v.knightIsMe()) {
            if (v.knightChose()) return true; // waiting for the others
            // Index 0 is "auto", so cell i stands for attack i-1.
            int n = com.alvevo.authcore.devspec.knight.RkAttacks.ALL.size() + 1;
            if (dx != 0 || dy != 0) grid(n, dx, dy);
            if (ok) {
                // a locked attack beeps and won't pick
                if (cursor > 0 && !v.unlocked(cursor - 1)) { RkClient.sound("snd_error", 1f); return true; }
                RkNet.toServer("kchoose", null, null, cursor == 0 ? "auto"
                        : com.alvevo.authcore.devspec.knight.RkAttacks.ALL.get(cursor - 1).id());
                RkClient.sound("snd_select", 1f);
            }
            return true;
        }
        if (me < 0 || v.dead[me] || v.chose[me]) return true; // out of the fight, or already chosen
        switch (page) {
            case MAIN -> {
                if (dx != 0) {
                    // floorMod makes stepping left from FIGHT wrap to DEFEND.
                    mainCursor = Math.floorMod(mainCursor + dx, BUTTONS.length);
                    RkClient.sound("snd_menumove", 1f);
                }
                if (ok) {
                    RkClient.sound("snd_select", 1f);
                    switch (mainCursor) {
                        case 0, 1, 3 -> { // FIGHT / ACT / SPARE all pick a target first
                            pendingAction = mainCursor;
                            page = TARGET;
                            cursor = 0;
                        }
                        // With no food in the inventory, ITEMS does nothing.
                        case 2 -> { if (!foods().isEmpty()) { page = ITEM; cursor = 0; } } // ITEMS
                        // The message is {action, argument}. Action codes follow the BUTTONS
                        // order: 0 fight, 1 act, 2 item, 3 spare, 4 defend.
                        default -> RkNet.toServer("choose", new int[]{4, 0}, null, null); // DEFEND
                    }
                }
            }
            case ACT -> {
                // ACT is opened from TARGET, so backing out returns there.
                if (back) page = TARGET;
                if (dy != 0 || dx != 0) twoCols(ACTS.length, dx, dy);
                if (ok) {
                    // StrongAttack needs 50 TP
                    if (cursor == 2) {
                        if (v.tp[me] < 50) { RkClient.sound("snd_error", 1f); return true; }
                        RkClient.sound("snd_select", 1f);
                        // StrongAttack goes out as {0, 1}, a fight with argument 1, not as act 2.
                        // Only acts 0 and 1 are sent as {1, cursor}.
                        RkNet.toServer("choose", new int[]{0, 1}, null, null); // StrongAttack is sent as an attack
                        return true;
                    }
                    RkClient.sound("snd_select", 1f);
                    RkNet.toServer("choose", new int[]{1, cursor}, null, null);
                }
            }
            case ITEM -> {
                List<Integer> foods = foods();
                if (back) page = MAIN;
                if (dx != 0 || dy != 0) twoCols(foods.size(), dx, dy);
                // foods() is rebuilt on every press. The bound check covers the list having shrunk
                // since the cursor moved.
                if (ok && cursor < foods.size()) {
                    RkClient.sound("snd_select", 1f);
                    RkNet.toServer("choose", new int[]{2, foods.get(cursor)}, null, null);
                }
            }
            case TARGET -> {
                if (back) page = MAIN;
                if (ok) {
                    RkClient.sound("snd_select", 1f);
                    if (pendingAction == 1) {
                        page = ACT;
                        cursor = 0;
                    } else {
                        // There is only one target, so the argument is always 0.
                        RkNet.toServer("choose", new int[]{pendingAction == 0 ? 0 : 3, 0}, null, null);
                    }
                }
            }
            default -> {
            }
        }
        return true;
    }

    /** Two-column grid cursor (ACT + ITEM). */
    private void twoCols(int n, int dx, int dy) { moveOnGrid(n, 2, dx, dy); }

    /** Three-column grid cursor — the knight's attack box wraps into rows of 3. */
    private void grid(int n, int dx, int dy) { moveOnGrid(n, 3, dx, dy); }

    private void moveOnGrid(int n, int cols, int dx, int dy) {
        if (n <= 0) return;
        // Walks the cursor on a grid of n cells laid out in rows of cols. For example, with n = 7
        // and cols = 3 there are 3 rows and the last row holds only cell 6. col and row come from
        // the cursor before the move.
        int rows = (n + cols - 1) / cols, col = cursor % cols, row = cursor / cols;
        if (dx != 0) {
            // Left/right wraps inside the current row only. On the short last row of the 7-cell
            // example, inRow is 1, so cell 6 stays put.
            int inRow = Math.min(cols, n - row * cols); // the last row can be short
            col = Math.floorMod(col + dx, inRow);
        }
        if (dy != 0) {
            row = Math.floorMod(row + dy, rows);
            // A vertical move into the missing part of a short column wraps instead. Going down
            // from cell 4 lands on row 2, but cell 7 does not exist, so the cursor goes to row 0
            // (cell 1). Going up from cell 1 gives (7-1-1)/3 = row 1, so the cursor lands on cell
            // 4.
            if (row * cols + col >= n) row = dy > 0 ? 0 : (n - 1 - col) / cols; // wrap short columns
        }
        // The clamp keeps the cursor inside 0..n-1 whatever the row math produced.
        cursor = Math.min(n - 1, row * cols + col);
        RkClient.sound("snd_menumove", 1f);
    }

    /** Inventory slots (main 36) holding food, at most 12. */
    private List<Integer> foods() {
        List<Integer> out = new ArrayList<>();
        // The client player must exist while this screen is open.
        Inventory inv = Minecraft.getInstance().player.getInventory();
        // Only the first 36 slots are searched, and at most 12 foods are listed.
        for (int s = 0; s < 36 && out.size() < 12; s++) {
            ItemStack st = inv.getItem(s);
            if (!st.isEmpty() && st.getFoodProperties(Minecraft.getInstance().player) != null) {
                out.add(s);
            }
        }
        return out;
    }

    /** No vanilla backdrop — the screen is filled black in render. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
    }

    private final RkSprites.Gfx gfx = new RkSprites.Gfx(null);
    private float tpApparent = -1, tpCurrent = -1; // the eased tension bar values

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        RkClient.View v = view();
        if (v == null) return;
        RkClient.advance(v);
        // The canvas is 640x480. Fit 4:3 to the window and centre it.
        float s = Math.min(width / 640f, height / 480f);
        // Example: a 1280x720 window gives s = min(2, 1.5) = 1.5. That is a 960x720 canvas at ox =
        // 160, oy = 0.
        float ox = (width - 640f * s) / 2, oy = (height - 480f * s) / 2;
        // Whole canvas is black.
        g.fill(0, 0, width, height, 0xFF000000);
        var pose = g.pose();
        pose.pushPose();
        // Screen-shake, applied to the whole battle image horizontally.
        float shake = v.board != null ? v.board.shake : 0f;
        // The shake offset is re-rolled every frame and only kicks in above 0.5.
        float sx = shake > 0.5f ? (float) (Math.random() * 2 - 1) * shake : 0f;
        pose.translate(ox + sx * s, oy, 0);
        pose.scale(s, s, 1);
        RenderSystem.disableDepthTest();
        gfx.pose = pose;
        gfx.gui = g;
        gfx.scale = s;
        // gfx is told the same scale and offsets as the pose. Its clip rectangle is in window
        // pixels, not canvas units.
        gfx.offX = ox + sx * s;
        gfx.offY = oy;

        int me = v.myIndex();
        // GAME OVER fills the screen alone (soul shatters over the black canvas).
        if ((me >= 0 && v.shatter.containsKey(me)) || v.id < 0) {
            shatter(pose, v, me < 0 ? 0 : me);
            pose.popPose();
            return;
        }
        knight(pose, v);
        party(g, pose, v, partial);
        // The entity render may turn depth testing back on.
        RenderSystem.disableDepthTest();
        if (v.board != null) {
            board(pose, v, v.board, s, ox, oy);
        } else {
            between(pose, v, partial); // the arena box shrinking away, the soul flying home
        }
        panel(pose, v);
        numbers(pose, v);
        if (leaving) leaveBox(pose);
        if (v.ended >= 0) {
            // The fade reaches black after 30 ticks. tick() closes the screen once ended passes
            // 40.
            float a = Math.min(1f, v.ended / 30f);
            RkSprites.rect(pose, 0, 0, 640, 480, 0x000000, a); // fade to black
        }
        gfx.reset();
        pose.popPose();
    }

    // ---------- knight ----------

    private void knight(PoseStack pose, RkClient.View v) {
        com.alvevo.authcore.devspec.knight.RkBoard b = v.board;
        // Hidden knight: draw nothing.
        if (b != null && b.knightAlpha <= 0) return;
        String spr = b != null ? b.knightSprite : "spr_roaringknight_idle";
        float x = b != null ? b.knightX : 480f;
        float y = (b != null ? b.knightY : 150f)
                + (float) Math.cos(siner / 8f) * 8f; // gentle bob
        float alpha = b != null ? b.knightAlpha : 1f;
        int hurt = v.knightHurt;
        if (hurt > 0) { // hurt: a shake, with the ball frame flickering in early on
            float shakeX = (hurt % 2 == 0 ? 1 : -1) * Math.max(0, hurt - 10) * 0.6f;
            boolean ball = hurt > 15 && hurt % 2 == 1;
            for (float[] a : afterimages) {
                RkSprites.draw(pose, spr, 0, x + a[0], y, 2f, 2f, 0, 0xFFFFFF, a[1] * alpha);
            }
            RkSprites.draw(pose, ball ? "spr_roaringknight_ball_transition" : spr, ball ? 7 : 0,
                    x + shakeX, y, 2f, 2f, 0, 0xFFFFFF, alpha);
            return;
        }
        for (float[] a : afterimages) {
            RkSprites.draw(pose, spr, 0, x + a[0], y, 2f, 2f, 0, 0xFFFFFF, a[1] * alpha);
        }
        RkSprites.draw(pose, spr, b != null ? b.knightFrame : 0, x, y, 2f, 2f, 0, 0xFFFFFF, alpha);
        // The white flash: the same frame drawn again with white fog.
        if (v.knightWhite) {
            gfx.fog(0xFFFFFF);
            gfx.sprite(spr, b != null ? b.knightFrame : 0, x, y, 2f, 2f, 0, 0xFFFFFF, alpha);
            gfx.fog(-1);
        }
    }

    // ---------- party ----------

    /** Stage position of the j-th of n shown members; beyond three, a grid at (70+30n, 160+40n). */
    private static float[] spot(int j, int n) {
        float[][] positions = {
                {120, 255},
                {105, 200}, {135, 290},
                {95, 170}, {135, 235}, {95, 300}
        };
        float[][] at = n <= 1 ? new float[][]{positions[0]}
                : n == 2 ? new float[][]{positions[1], positions[2]}
                : new float[][]{positions[3], positions[4], positions[5]};
        // With three or more members the three-entry table is used. Members from the fourth on
        // fall back to rows of three: j = 3 is at (70, 200) and j = 4 at (100, 200).
        return j < at.length ? at[j] : new float[]{70 + (j % 3) * 30, 160 + (j / 3) * 40};
    }

    private void party(GuiGraphics g, PoseStack pose, RkClient.View v, float partial) {
        var mc = Minecraft.getInstance();
        if (mc.level == null) return;
        int shown = 0;
        for (int j = 0; j < v.n; j++) {
            if (!v.left[j]) shown++;
        }
        int slot = 0;
        for (int j = 0; j < v.n; j++) {
            if (v.left[j]) continue;
            int at = slot++;
            // The slot is used up before the entity lookup. A member whose entity can't be found
            // still keeps its place, so stage spots stay in step with chest().
            if (!(mc.level.getEntity(v.entities[j]) instanceof LivingEntity e)) continue;
            float[] p = spot(at, shown);
            float h = Math.max(0.5f, e.getBbHeight());
            float wide = Math.max(0.5f, e.getBbWidth());
            // Fit both height and width so wide mobs stay on stage.
            int scale = (int) Math.min(44, Math.min(95f / h, 70f / wide));
            float dx = 0, dy = 0, squash = 1f, lie = 0f;
            int kind = v.animKind[j];
            // k is in ticks plus the partial tick, so the poses move smoothly between ticks.
            float k = RkClient.ticks - v.animAt[j] + partial;
            // On-stage poses: an attack lunges forward and back, the action poses hop,
            // DEFEND squashes down to 0.82.
            switch (kind) {
                case RkClient.View.ATTACK -> { // lunge right and back
                    float f = Math.min(1f, k / 12f);
                    dx = (float) Math.sin(f * Math.PI) * 18;
                }
                case RkClient.View.ACT, RkClient.View.ITEM -> { // action pose: a small hop
                    float f = Math.min(1f, k / 14f);
                    dy = -(float) Math.abs(Math.sin(f * Math.PI)) * 10f;
                }
                default -> {
                }
            }
            // The view's pose is reset from render once it has played for 20 ticks. By then every
            // pose above has finished: the lunge at 12 and the hop at 14.
            if (k > 20 && kind != RkClient.View.NONE) v.animKind[j] = RkClient.View.NONE; // settle back to idle
            if (v.defending[j]) squash = 0.82f;
            if (v.dead[j]) lie = 90f; // the dead lie on their side
            int hurt = v.hurt[j];
            if (hurt > 0) {
                dx += (hurt % 2 == 0 ? 1 : -1) * hurt * 0.4f; // hurt shake
            }
            pose.pushPose();
            pose.translate(p[0] + dx, p[1] + dy, 0);
            if (lie != 0) pose.mulPose(Axis.ZP.rotationDegrees(lie));
            pose.scale(1f, squash, 1f);
            // Swing progress raises the arm (vanilla attackAnim) while attacking; hurt sets the
            // entity's hurt tint.
            body(g, e, scale, kind == RkClient.View.ATTACK ? Math.min(1f, k / 8f) : -1f, hurt > 0);
            pose.popPose();
            if (!v.dead[j] && kind == RkClient.View.ATTACK && k >= 4 && k < 14) {
                // the slash drawn at the knight during the lunge
                float ca = (k - 4) / 2.5f;
                RkSprites.draw(pose, "spr_attack_cut1", ca, 470, 140, 2f, 2f, 0f, 0xFFFFFF, 1f);
            }
        }
    }

    /** Draws the entity through the inventory renderer, posed for the stage, then restores every
     *  field it touched. */
    private static void body(GuiGraphics g, LivingEntity e, int scale, float swing, boolean hurt) {
        // The entity drawn here is the live world entity. Every field the pose changes is saved
        // first and put back in the finally block, so the world's rendering and animation see no
        // change.
        float yb = e.yBodyRot, ybo = e.yBodyRotO, yr = e.getYRot(), xr = e.getXRot();
        float yh = e.yHeadRot, yho = e.yHeadRotO, aa = e.attackAnim, oaa = e.oAttackAnim;
        int ht = e.hurtTime;
        e.yBodyRotO = e.yBodyRot = 250f;
        e.setYRot(250f);
        e.setXRot(0f);
        e.yHeadRot = e.yHeadRotO = e.getYRot();
        if (swing >= 0) {
            e.oAttackAnim = swing;
            e.attackAnim = swing;
        }
        // A positive hurtTime makes the renderer apply its hurt tint. At least 5 keeps it on while
        // the view reports a hurt shake.
        if (hurt) e.hurtTime = Math.max(e.hurtTime, 5);
        // Flag read by KnightRender while the entity is drawn in this GUI.
        KnightRender.inGui = true;
        // try/finally makes sure the GUI flag and the entity fields are reset even if the draw
        // throws.
        try {
            InventoryScreen.renderEntityInInventory(g, 0, 0, scale, new Vector3f(),
                    new Quaternionf().rotateZ((float) Math.PI), null, e);
        } finally {
            KnightRender.inGui = false;
            e.yBodyRot = yb;
            e.yBodyRotO = ybo;
            e.setYRot(yr);
            e.setXRot(xr);
            e.yHeadRot = yh;
            e.yHeadRotO = yho;
            e.attackAnim = aa;
            e.oAttackAnim = oaa;
            e.hurtTime = ht;
        }
    }

    // ---------- arena + SOUL ----------

    private void board(PoseStack pose, RkClient.View v, com.alvevo.authcore.devspec.knight.RkBoard b,
                       float s, float ox, float oy) {
        float bxx = b.bx + b.boxOffX, byy = b.by + b.boxOffY; // the offset shifts the whole box
        // The GROW-IN over the first 15 frames: the box turns in from 180° while growing and
        // leaves fading after-images behind.
        float grow = Math.min(1f, b.frame / 15f);
        if (grow < 1f && b.boxShown > 0) {
            // The angle goes from 180 + bangle at grow 0 to 360 + bangle at grow 1. That is a full
            // half-turn ending where the box normally sits, so there is no jump when the grow-in
            // hands over to the plain draw.
            float ang = 180f + 180f * grow + b.bangle;
            float al = 0.5f + 0.5f * grow;
            // render runs several times per tick, so a ghost is added only once per board frame.
            // gh[4] holds the frame it was taken at.
            if (boxGhosts.isEmpty() || boxGhosts.get(boxGhosts.size() - 1)[4] != b.frame) {
                // Ghost layout: {x, y, grow, angle, frame, alpha, hw, hh}. The start alpha is 1 -
                // al + 0.1, so 0.6 at grow 0 and about 0.1 near the end. tick() takes 0.06 off per
                // tick, so the first ghost lasts 10 ticks.
                boxGhosts.add(new float[]{bxx, byy, grow, ang, b.frame, 1f - al + 0.1f, b.bhw, b.bhh});
            }
            box(pose, bxx, byy, b.bhw * grow, b.bhh * grow, ang, al * b.boxShown);
        } else {
            box(pose, bxx, byy, b.bhw, b.bhh, b.bangle, b.boxShown);
        }
        for (float[] gh : boxGhosts) { // the after-images, each at its recorded size and angle
            RkSprites.draw(pose, "spr_battlebg_0", 0, gh[0], gh[1],
                    gh[6] * gh[2] / 37.5f, gh[7] * gh[2] / 37.5f,
                    gh[3], 0x00C000, gh[5]);
        }
        // The arena content is clipped to the box window (in screen pixels).
        gfx.cx0 = (int) (ox + (b.bx - b.bhw) * s);
        gfx.cy0 = (int) (oy + (b.by - b.bhh) * s);
        gfx.cx1 = (int) (ox + (b.bx + b.bhw) * s);
        gfx.cy1 = (int) (oy + (b.by + b.bhh) * s);
        paint(gfx, b);
        // Other fighters' souls render semi-transparent — only yours is fully vivid.
        int me = v.myIndex();
        for (int i = 0; i < b.souls.length && i < v.n; i++) {
            var soul = b.souls[i];
            if (v.dead[i] || v.left[i] || v.shatter.containsKey(i)) continue; // the dead have no soul
            if (b.frame < 8) {
                // The turn starts in the CHEST: the soul flies out to its place in the box over
                // 8 frames, fading in, while a burst plays at the chest.
                float[] home = chest(v, i);
                float k = b.frame / 8f;
                if (b.frame <= 10) heartburst(pose, home[0], home[1], b.frame);
                RkSprites.draw(pose, "spr_heart", 0,
                        home[0] + (soul.x - home[0]) * k - 8, home[1] + (soul.y - home[1]) * k - 8,
                        1f, 1f, 0f, 0xFF0000,
                        Math.min(1f, (b.frame + 1) * 0.334f) * (i == me || me < 0 ? 1f : 0.55f));
            } else {
                if (soul.grazeFlash > 0) { // the graze flash
                    RkSprites.draw(pose, "spr_grazeappear", 0, soul.x, soul.y, 1f, 1f, 0, 0xFFFFFF,
                            soul.grazeFlash / 6f);
                    RkSprites.draw(pose, "spr_grazeappear", 3, soul.x, soul.y, 1f, 1f, 0, 0xFFFFFF,
                            soul.grazeFlash / 6f - 0.2f);
                }
                // While hurt, the soul shows when hurtBlink/2 is odd (2, 3, 6, 7, …), a blink
                // every 4 counts.
                if (soul.hurtBlink <= 0 || (soul.hurtBlink / 2) % 2 != 0) { // blink while hurt
                    float a = i == me || me < 0 ? 1f : 0.55f;
                    RkSprites.draw(pose, "spr_heart", 0, soul.x - 8, soul.y - 8, 1f, 1f, 0f,
                            0xFF0000, a);
                }
            }
        }
    }

    /** The arena box: both frames of the box sprite, scaled to the half-size. */
    private static void box(PoseStack pose, float x, float y, float hw, float hh, float angle, float alpha) {
        // Boxes that are invisible or less than half a pixel wide are skipped.
        if (alpha <= 0.003f || hw < 0.5f) return;
        // The sprite is scaled by half-size / 37.5. A 75 px half-width draws at scale 2.
        RkSprites.draw(pose, "spr_battlebg_0", 1, x, y, hw / 37.5f, hh / 37.5f, angle, 0x00C000, alpha);
        RkSprites.draw(pose, "spr_battlebg_0", 0, x, y, hw / 37.5f, hh / 37.5f, angle, 0x00C000, alpha);
    }

    /** Three growing, fading heart outlines — shared by the soul leaving the chest and the soul
     *  arriving back at it. */
    private static void heartburst(PoseStack pose, float x, float y, float burst) {
        RkSprites.draw(pose, "spr_heartoutline2", 0, x, y, 0.25f + burst, 0.25f + burst / 2f,
                0f, 0xFFFFFF, 0.8f - burst / 6f);
        RkSprites.draw(pose, "spr_heartoutline", 0, x, y, 0.25f + burst / 1.5f, 0.25f + burst / 3f,
                0f, 0xFFFFFF, 1f - burst / 6f);
        RkSprites.draw(pose, "spr_heartoutline", 0, x, y, 0.2f + burst / 2.5f, 0.2f + burst / 5f,
                0f, 0xFFFFFF, 1.2f - burst / 6f);
    }

    /** The chest spot of member {@code j}: its stage position, 45 up. */
    private static float[] chest(RkClient.View v, int j) {
        // The slot is counted the same way as in party(): members who have left take no spot. The
        // chest mark therefore sits over the member actually drawn there.
        int n = 0, slot = 0;
        for (int k = 0; k < v.n; k++) if (!v.left[k]) n++;
        for (int k = 0; k < j; k++) if (!v.left[k]) slot++;
        float[] p = spot(slot, n);
        return new float[]{p[0] + 6, p[1] - 45};
    }

    /** Between arena phases: the last box shrinks away while turning, and your soul flies back to
     *  its chest and bursts there. */
    private void between(PoseStack pose, RkClient.View v, float partial) {
        if (lastBox != null && closeAt >= 0) {
            // Both animations run at 1.5 units a tick. The box finishes shrinking once f reaches
            // 15, which is 10 ticks. The soul flies for 8 units (about 5.3 ticks) and bursts until
            // 19 (about 12.7 ticks).
            float f = (ticks - closeAt + partial) * 1.5f;
            if (f < 15) {
                float sizer = 1f - f / 15f; // 1→0
                // The shrink mirrors the grow-in. The angle runs from 360 back to 180 plus the
                // box's angle, and the alpha goes from full to half of the recorded alpha.
                box(pose, lastBox[0], lastBox[1], lastBox[2] * sizer, lastBox[3] * sizer,
                        180f + 180f * sizer + lastBox[4], (0.5f + 0.5f * sizer) * lastBox[5]);
            } else {
                lastBox = null;
            }
        }
        int me = v.myIndex();
        // The soul flies from the box back to the chest, then bursts on arrival.
        if (returnFrom != null && returnAt >= 0 && me >= 0) {
            float f = (ticks - returnAt + partial) * 1.5f;
            float[] home = chest(v, me);
            if (f < 8) {
                float k = f / 8f;
                RkSprites.draw(pose, "spr_heart", 0, returnFrom[0] + (home[0] - returnFrom[0]) * k - 8,
                        returnFrom[1] + (home[1] - returnFrom[1]) * k - 8, 1f, 1f, 0f,
                        0xFF0000, 1f);
            } else if (f < 19) {
                heartburst(pose, home[0], home[1], f - 8); // the burst at the chest
            } else {
                returnFrom = null;
            }
        }
    }

    private static final int BOX_BORDER = 0x332033, HERO = 0x00FFFF;

    /** Draw order: attack FX → marks → bullets → attack FX drawn over them. */
    static void paint(RkSprites.Gfx g, com.alvevo.authcore.devspec.knight.RkBoard b) {
        // Draw order: attack effects, marks, bullets, then the attack's over-layer. reset() clears
        // any state the attack left on gfx.
        if (b.attack != null) b.attack.draw(b, g);
        g.reset();
        for (var m : b.marks) bullet(g, m, b);
        for (var m : b.bullets) bullet(g, m, b);
        if (b.attack != null) b.attack.drawOver(b, g);
        g.reset();
    }

    private static void bullet(RkSprites.Gfx g, com.alvevo.authcore.devspec.knight.RkBullet m,
                               com.alvevo.authcore.devspec.knight.RkBoard b) {
        // A bullet with its own drawer draws itself.
        if (m.draw != null) {
            m.draw.draw(m, b, g);
            g.reset();
            return;
        }
        // Nearly invisible bullets are skipped, like boxes in box().
        if (m.alpha <= 0.003f) return;
        if (m.additive) g.blend(1); // additive glow
        if (m.sprite != null) {
            g.sprite(m.sprite, m.frame, m.x, m.y, m.xscale, m.yscale, m.angle, m.color, m.alpha);
        } else if (m.shape == com.alvevo.authcore.devspec.knight.RkBullet.Shape.SEGMENT) {
            // Segments are clipped to the box.
            g.clipBox(true);
            // A white segment in style 1 is drawn red.
            int rgb = m.lineStyle == 1 && m.color == 0xFFFFFF ? 0xFF0000 : m.color;
            // style 2 may be thinner (down to 0.5 half-width), others at least 1
            float hw = m.lineStyle == 2 ? Math.max(0.5f, m.r) : Math.max(1f, m.r);
            g.line(m.x, m.y, m.x2, m.y2, hw, rgb, m.alpha);
            g.clipBox(false);
        }
        if (m.additive) g.blend(0);
    }

    // ---------- bottom panel: name + HP boxes, then the menu box ----------

    private void panel(PoseStack pose, RkClient.View v) {
        int me = v.myIndex();
        boolean choosing = v.state == 1
                && me >= 0 && !v.dead[me] && !v.chose[me];
        // The knight has no TP; while piloting it shows the piloted member's meter.
        int tpOf = me >= 0 ? me : (v.piloting ? v.pilotIndex() : -1);
        if (tpOf >= 0 && tpOf < v.tp.length) {
            // On StrongAttack, preview the 50% cost on the bar
            tensionBar(pose, v.tp[tpOf] * 2.5f, choosing && page == ACT && cursor == 2 ? 50 * 2.5f : 0);
        }
        RkSprites.rect(pose, 0, 325, 640, 480, 0x000000, 1f); // box-below panel
        RkSprites.rect(pose, 0, 323, 640, 325, BOX_BORDER, 1f); // border line
        // w is 213. Two members give start = (640 - 426)/2 = 107. Only the first three members get
        // a box.
        int n = Math.max(1, v.n), w = 640 / 3;
        float start = (640 - w * Math.min(3, n)) / 2f; // centre however many fought
        for (int j = 0; j < v.n && j < 3; j++) {
            float x = start + j * w;
            boolean active = j == me && choosing; // the choosing member's box lifts up
            // The choosing member's box rises 32 px to make room for the buttons at y + 34.
            float y = active ? 293 : 325;
            boolean out = v.dead[j] || v.left[j];
            RkSprites.rect(pose, x + 1, y, x + w - 1, y + 2, out ? 0x555555 : HERO, 1f); // top line
            RkSprites.rect(pose, x, y + 2, x + w, 362, 0x000000, 1f); // solid fill
            // line 1: NAME, cut to 8 characters
            DrFont.draw(pose, v.names[j].length() > 8 ? v.names[j].substring(0, 8) : v.names[j],
                    x + 12, y + 8, out ? 0x808080 : 0xFFFFFF);
            // "HP" label + bar + numbers
            DrFont.draw(pose, "HP", x + 110, y + 14, 0.5f, 0.5f, 0xFFFFFF, 1f, 9);
            RkSprites.rect(pose, x + 128, y + 22, x + 204, y + 31, 0x800000, 1f);
            // A zero max HP shows an empty bar. The fraction is clamped below at 0, and under a
            // quarter the bar turns yellow.
            float frac = v.maxHp[j] <= 0 ? 0 : Math.max(0, v.hp[j] / v.maxHp[j]);
            RkSprites.rect(pose, x + 128, y + 22, x + 128 + 76 * frac, y + 31,
                    frac < 0.25f ? 0xFFFF00 : HERO, 1f);
            String hp = v.left[j] ? "FLED" : (Math.round(v.hp[j]) + "/" + Math.round(v.maxHp[j]));
            // The HP text is right-aligned to the bar's end at x + 204.
            DrFont.draw(pose, hp, x + 204 - DrFont.width(hp) * 0.75f, y + 4, 0.75f, 0.75f, 0xFFFFFF, 1f, 99);
            if (active) {
                for (int b = 0; b < BUTTONS.length; b++) {
                    RkSprites.draw(pose, BUTTONS[b], b == mainCursor && page == MAIN ? 1f : 0f,
                            x + 15 + b * 36, y + 34, 1f, 1f, 0f, 0xFFFFFF, 1f);
                }
            }
        }
        // The menu box below the party.
        float tx = 30, ty = 375;
        if (leaving) return; // the leave prompt takes the box
        if (v.state == 2 && fighting(v)) {
            fightBar(pose, v);
            return;
        }
        if (v.state == 1 && v.knightIsMe()) {
            knightMenu(pose, v);
            return;
        }
        if (choosing && page == TARGET) {
            // The one target: the knight, with its HP and MERCY bars
            heart(pose, 55, 385);
            DrFont.draw(pose, "Knight", 80, 375, 0xFFFFFF);
            RkSprites.rect(pose, 420, 380, 500, 395, 0x800000, 1f);
            RkSprites.rect(pose, 420, 380, 420 + 80f * Math.max(0, v.kHp / Math.max(1, v.kMax)), 395, 0x00FF00, 1f);
            DrFont.draw(pose, "HP", 424, 364, 1f, 0.5f, 0xFFFFFF, 1f, 9);
            DrFont.draw(pose, Math.round(100f * v.kHp / Math.max(1, v.kMax)) + "%", 424, 380, 1f, 0.5f, 0xFFFFFF, 1f, 9);
            RkSprites.rect(pose, 520, 380, 600, 395, 0xFF8040, 1f);
            DrFont.draw(pose, "MERCY", 524, 364, 1f, 0.5f, 0xFFFFFF, 1f, 9);
            DrFont.draw(pose, "0%", 524, 380, 1f, 0.5f, 0x800000, 1f, 9);
            return;
        }
        if (choosing && page == ACT) {
            boolean strong = v.tp[me] >= 50;
            for (int i = 0; i < ACTS.length; i++) {
                // StrongAttack is greyed out below 50 TP
                DrFont.draw(pose, ACTS[i], 80 + (i % 2) * 230, 375 + (i / 2) * 30,
                        i == 2 && !strong ? 0x808080 : 0xFFFFFF);
            }
            heart(pose, 55 + (cursor % 2) * 230, 385 + (cursor / 2) * 30);
            // the hint for the selected act
            String note = cursor == 1 ? "Faster&SOUL" : cursor == 2 ? "50% TP&Damage x2" : "";
            DrFont.draw(pose, note, 500, 375, cursor == 2 ? 0xFFA040 : 0x808080);
            return;
        }
        if (choosing && page == ITEM) {
            List<Integer> foods = foods();
            Inventory inv = Minecraft.getInstance().player.getInventory();
            int top = cursor / 6 * 6; // the page of six holding the cursor
            for (int i = top; i < foods.size() && i < top + 6; i++) {
                String name = inv.getItem(foods.get(i)).getHoverName().getString();
                DrFont.draw(pose, name.length() > 12 ? name.substring(0, 12) : name,
                        30 + (i % 2) * 230, 375 + ((i - top) / 2) * 30, 0xFFFFFF);
            }
            heart(pose, 10 + (cursor % 2) * 230, 385 + ((cursor - top) / 2) * 30);
            return;
        }
        // Otherwise the dialogue, typed out two characters a tick, '&' as line breaks.
        if (v.state == 1
                || v.state == 3
                || v.state == 0
                || v.ended >= 0) {
            String text = v.ended >= 0 ? endText(v) : v.text;
            // At two characters a tick, a 40-character line is typed out in 20 ticks.
            int chars = textTicks * 2;
            // blip the text sound every 2 ticks while it types
            if (chars < text.length() && ticks % 2 == 0 && chars > 0 && ticks != lastBlip
                    && text.charAt(Math.min(chars, text.length() - 1)) != ' ') {
                lastBlip = ticks;
                RkClient.sound("snd_text", 1f);
            }
            DrFont.draw(pose, text, tx, ty, 1f, 1f, 0xFFFFFF, 1f, chars);
            // A choice already made with others still deciding
            if (v.state == 1 && me >= 0 && v.chose[me]) {
                DrFont.draw(pose, "...", 590, 450, 0x808080);
            }
        }
        DrFont.draw(pose, "ESC: leave", 560, 466, 0.5f, 0.5f, 0x606060, 1f, 99);
    }

    /** The tension bar: the apparent value moves 20 per frame toward the meter, and the drawn value
     *  follows it in steps sized by the gap — red while draining, white while gaining. */
    private void tensionBar(PoseStack pose, float tension, float select) {
        final float max = 250; // 100% TP × 2.5
        final float x = 38, y = 40, h = 196, w = 25;
        if (tpApparent < 0) {
            tpCurrent = tension;
            tpApparent = tension;
        }
        // Called once per rendered frame. The apparent value moves 20 per call and snaps to the
        // target when closer than 20.
        if (Math.abs(tpApparent - tension) < 20) tpApparent = tension;
        if (tpApparent < tension) tpApparent += 20;
        if (tpApparent > tension) tpApparent -= 20;
        if (tpApparent != tpCurrent) {
            // The step grows with the gap. A gap of 30 moves 2+2+3 = 7 per call, and a gap of -60
            // moves -11. Within 3 it snaps.
            float d = tpApparent - tpCurrent;
            float step = 0;
            if (d > 0) step += 2;
            if (d > 10) step += 2;
            if (d > 25) step += 3;
            if (d > 50) step += 4;
            if (d > 100) step += 5;
            if (d < 0) step -= 2;
            if (d < -10) step -= 2;
            if (d < -25) step -= 3;
            if (d < -50) step -= 4;
            if (d < -100) step -= 5;
            tpCurrent += step;
            if (Math.abs(tpApparent - tpCurrent) < 3) tpCurrent = tpApparent;
        }
        // At 100% the fill blends halfway toward yellow
        boolean maxed = tpApparent >= max;
        int orange = maxed ? com.alvevo.authcore.devspec.knight.RkGfx.merge(0xFFFF00, 0xFFA040, 0.5f)
                : 0xFFA040;
        RkSprites.draw(pose, "spr_tensionbar", 1, x, y, 1f, 1f, 0, 0xFFFFFF, 1f); // the bar's back
        if (tpCurrent > 0) {
            if (tpApparent < tpCurrent) { // draining: the old level shows RED behind the orange
                RkSprites.rect(pose, x + 3, y + h * (1 - tpCurrent / max), x + 24, y + h - 1, 0xFF0000, 1f);
                RkSprites.rect(pose, x + 3, y + h * (1 - tpApparent / max), x + 24, y + h - 1, 0xFFA040, 1f);
            } else if (tpApparent > tpCurrent) { // gaining: the fresh piece shows WHITE first
                RkSprites.rect(pose, x + 3, y + h * (1 - tpApparent / max), x + 24, y + h - 1, 0xFFFFFF, 1f);
                RkSprites.rect(pose, x + 3, y + h * (1 - tpCurrent / max), x + 24, y + h - 1, orange, 1f);
            } else { // at rest
                RkSprites.rect(pose, x + 3, y + h * (1 - tpCurrent / max), x + 24, y + h - 1, orange, 1f);
            }
        }
        if (select > 0) // the cost preview, pulsing, drawn down from the current level
        {
            // The preview hangs below the current level. At 30 TP the level is at y 177.2, and 125
            // units reach 275.2, past the bottom at 235, so it turns grey. At 60 TP it spans
            // 118.4..216.4 and pulses white.
            float t0 = y + h * (1 - tpCurrent / max), t1 = t0 + h * (select / max);
            // not enough TP: the preview runs past the bottom and turns dark grey
            boolean over = t1 > y + h - 1;
            RkSprites.rect(pose, x + 3, t0, x + 24, Math.min(t1, y + h - 1),
                    over ? 0x404040 : 0xFFFFFF,
                    over ? 0.7f : 0.2f + (float) Math.abs(Math.sin(ticks / 8f) * 0.5));
        }
        // the marker at the level, between 20 and full
        if (tpApparent > 20 && tpApparent < max) {
            RkSprites.draw(pose, "spr_tensionmarker", 0, x + 3, y + h * (1 - tpCurrent / max), 1f, 1f, 0, 0xFFFFFF, 1f);
        }
        RkSprites.draw(pose, "spr_tensionbar", 0, x, y, 1f, 1f, 0, 0xFFFFFF, 1f); // the frame on top
        RkSprites.draw(pose, "spr_tplogo", 0, 8, 70, 1f, 1f, 0, 0xFFFFFF, 1f);
        // Below 100 the percentage is floored. From 250 units on, MAX shows instead.
        int pct = (int) Math.floor(tpApparent / max * 100);
        if (pct < 100) {
            DrFont.draw(pose, String.valueOf(pct), 8, 110, 0xFFFFFF);
            DrFont.draw(pose, "%", 13, 135, 0xFFFFFF);
        } else {
            DrFont.draw(pose, "M", 10, 110, 0xFFFF00);
            DrFont.draw(pose, "A", 14, 130, 0xFFFF00);
            DrFont.draw(pose, "X", 18, 150, 0xFFFF00);
        }
    }

    /** The leave prompt in the box, No/Yes under it, heart on the pick. */
    private void leaveBox(PoseStack pose) {
        // The knight ends the battle; a party member runs away from it.
        com.alvevo.authcore.devspec.knight.client.RkClient.View v = view();
        boolean knight = v != null && v.knightIsMe();
        DrFont.draw(pose, knight ? "* End the battle?" : "* Run away from the battle?", 30, 375, 0xFFFFFF);
        DrFont.draw(pose, "No", 110, 425, 0xFFFFFF);
        DrFont.draw(pose, "Yes", 340, 425, 0xFFFFFF);
        heart(pose, leaveCursor == 0 ? 85 : 315, 435);
    }

    private String endText(com.alvevo.authcore.devspec.knight.client.RkClient.View v) {
        // A null result falls to the default, an empty line.
        return switch (v.result == null ? "" : v.result) {
            case "won" -> "* You won!&* The Knight broke away into the darkness.";
            case "lost" -> "* ...";
            case "fled" -> "* The Knight fled.";
            case "left" -> "* Everyone ran away.";
            default -> "";
        };
    }

    /** The knight's own picker — the black menu box, 3 columns. */
    private void knightMenu(PoseStack pose, com.alvevo.authcore.devspec.knight.client.RkClient.View v) {
        if (v.knightChose()) {
            DrFont.draw(pose, "* The KNIGHT waits.", 30, 375, 0xFFFFFF);
            return;
        }
        int n = com.alvevo.authcore.devspec.knight.RkAttacks.ALL.size() + 1;
        for (int i = 0; i < n; i++) {
            String id = i == 0 ? "auto" : com.alvevo.authcore.devspec.knight.RkAttacks.ALL.get(i - 1).id();
            String name = i == 0 ? "Auto" : com.alvevo.authcore.devspec.knight.RkAttacks.ALL.get(i - 1).name();
            boolean open = i == 0 || v.unlocked(i - 1);
            float cx = 42 + (i % 3) * 200, cy = 385 + (i / 3) * 30;
            icon(pose, id, cx, cy, open ? 1f : 0.35f); // the attack's own sprite
            // squeeze names wider than 150px, nudging them down to stay centred
            float k = Math.min(1f, 150f / Math.max(1, DrFont.width(name)));
            DrFont.draw(pose, name, cx + 16, cy - 10 + (1f - k) * 8, k, 1f, open ? 0xFFFFFF : 0x606060, 1f, 99);
        }
        heart(pose, 10 + (cursor % 3) * 200, 385 + (cursor / 3) * 30);
        if (cursor > 0 && !v.unlocked(cursor - 1)) // hint for a locked attack
            DrFont.draw(pose, "* Later in the fight.", 400, 460, 0.6f, 0.6f, 0x808080, 1f, 99);
    }

    /** The attack key → {its sprite, its tint}. */
    private static final java.util.Map<String, String[]> ICONS = java.util.Map.of(
            "auto", new String[]{"spr_heartsmall", "0xFF0000"},
            "stars", new String[]{"spr_knight_bullet_star", "0xFFFFFF"},
            "tracking", new String[]{"spr_knight_diamondswordbullet", "0xFFFFFF"},
            "flurry", new String[]{"spr_attack_cut1", "0xFFFFFF"},
            "tunnel", new String[]{"spr_roaringknight_sword", "0xFFFFFF"},
            "rotating", new String[]{"spr_rk_slash_heartslice", "0xFF3030"},
            "vortex", new String[]{"spr_knight_crescentslash", "0xFFFFFF"},
            "roaring", new String[]{"spr_knight_starchild", "0xFFFFFF"},
            "none", new String[]{"spr_knight_spark", "0xFFFFFF"});

    private static final String[] ACTS = {"Check", "HoldBreath", "StrongAttack"};

    /** An attack's icon: its sprite scaled to fit a 16px box, centred on cx/cy. */
    static void icon(PoseStack pose, String id, float cx, float cy, float alpha) {
        String[] ic = ICONS.get(id);
        var info = ic == null ? null : RkSprites.info(ic[0]);
        if (info == null) return;
        // The sprite is fitted to 16 px on its longer side, so a 32x16 sprite draws at 0.5. Its
        // origin is used to centre it on cx/cy.
        float k = 16f / Math.max(info.w(), info.h());
        float x = cx + (info.ox() - info.w() / 2f) * k;
        float y = cy + (info.oy() - info.h() / 2f) * k;
        // The tints are stored as strings. Integer.decode reads the 0x prefix.
        RkSprites.draw(pose, ic[0], 0, x, y, k, k, 0f, Integer.decode(ic[1]), alpha);
    }

    /** The fight bar in the box below: the target line at x=80, a dark band, the target sprite and
     *  the moving cursor until the result is sent. */
    private void fightBar(PoseStack pose, com.alvevo.authcore.devspec.knight.client.RkClient.View v) {
        RkSprites.rect(pose, 78, 376, 82, 412, 0xFFFFFF, 1f);
        RkSprites.rect(pose, 80, 378, 540, 410, 0x101010, 1f);
        RkSprites.draw(pose, "spr_attackspot", 0, 80, 378, 1f, 1f, 0f, 0xFFFFFF, 1f);
        if (!barSent) RkSprites.rect(pose, barX - 3, 376, barX + 3, 412, 0xFFFFFF, 1f);
    }

    private void heart(PoseStack pose, float x, float y) {
        RkSprites.draw(pose, "spr_heart", 0, x, y, 1f, 1f, 0, 0xFF0000, 1f);
    }

    /** Floating numbers: at the knight (MISS or the amount), or at a member's chest (damage white,
     *  heals green, FLED). */
    private void numbers(PoseStack pose, com.alvevo.authcore.devspec.knight.client.RkClient.View v) {
        for (float[] d : v.dmgNums) {
            int who = (int) d[0], amount = (int) d[1];
            float x, y;
            int rgb;
            String txt;
            if (who < 0) { // at the knight
                x = 450; y = 170;
                rgb = amount == 0 ? 0xC0C0C0 : com.alvevo.authcore.devspec.knight.RkGfx.merge(
                        0x00FFFF, 0xFFFFFF, 0.5f); // MISS silver, numbers light cyan
                txt = amount == 0 ? "MISS" : String.valueOf(Math.abs(amount));
            } else {
                // The index is clamped so a number for a member past the end goes to the last one.
                float[] p = chest(v, Math.min(who, v.n - 1));
                x = p[0] + 10; y = p[1] - 10; // a touch above-right of the chest
                rgb = amount < 0 ? 0x00FF00 : 0xFFFFFF; // green heal, white damage
                txt = d[3] == 1 ? "FLED" : String.valueOf(Math.abs(amount));
            }
            // An unset stretch is drawn at 0.2. With stretch 1 and kill 0 the text is at 1x1. Kill
            // makes it taller and fades it.
            float stretch = d[9] <= 0 ? 0.2f : d[9];
            float kill = d[10];
            float xs = 2f - stretch, ys = stretch + kill;
            // Anchored at the bottom: growing ys moves the top up by 16·ys.
            DrFont.draw(pose, txt, x + d[4], y + d[5] - 16 * ys, xs, ys, rgb,
                    Math.max(0, 1f - kill), 99);
        }
    }

    /** GAME OVER: the soul breaks, its shards scatter, then the text fades in. */
    private void shatter(PoseStack pose, com.alvevo.authcore.devspec.knight.client.RkClient.View v, int idx) {
        int t = v.shatter.getOrDefault(idx, 0);
        float[] at = v.shatterAt.getOrDefault(idx, new float[]{320f, 240f});
        // f runs 1.5 per tick. The whole heart shows for t 0..6 and the broken heart for t 7..19,
        // and the shards start at t 20. The two break sounds are timed to those same ticks.
        float f = t * 1.5f;
        boolean fresh = t != shatterT; // sounds play once per tick, not per frame
        shatterT = t;
        if (fresh && t == 7) RkClient.sound("snd_break1", 1f);
        if (fresh && t == 20) RkClient.sound("snd_break2", 1f);
        if (fresh && t == 40) RkClient.defeatMusic();
        if (f < 10) {
            RkSprites.draw(pose, "spr_heart", 0, at[0] - 8, at[1] - 8, 1f, 1f, 0f, 0xFF0000, 1f);
        } else if (f < 30) {
            RkSprites.draw(pose, "spr_heartbreak", 0, at[0] - 10, at[1] - 8, 1f, 1f, 0f, 0xFF0000, 1f);
        } else {
            // The Random is rebuilt with the same seed on every frame. Each shard therefore gets
            // the same launch velocity each time, and the shards move smoothly instead of jumping
            // around.
            java.util.Random r = new java.util.Random(idx * 31L + 7L);
            float k = (f - 30);
            for (int i = 0; i < 5; i++) { // five shards, each with a seeded launch velocity
                float vx = r.nextFloat() * 20 - 10, vy = -r.nextFloat() * 8 - 2;
                // The horizontal drift is a geometric sum that slows down. It approaches 20·vx, so
                // a shard launched with vx = 10 settles about 200 px out.
                float x = at[0] + vx * (1 - (float) Math.pow(0.95, k)) / 0.05f; // decaying drift
                float y = at[1] + vy * k + 0.2f * k * k; // rise, then fall
                RkSprites.draw(pose, "spr_heartshards", (int) (k / 4f), x, y, 1f, 1f, 0f, 0xFF0000, 1f);
            }
        }
        // The text starts after tick 60 and reaches full alpha at tick 80.
        if (t > 60) {
            // Centred at scale 2: half the doubled width is the plain width.
            DrFont.draw(pose, "GAME OVER", 320 - DrFont.width("GAME OVER"), 120, 2f, 2f, 0xFFFFFF,
                    Math.min(1f, (t - 60) / 20f), 99); // fades in over 20 ticks
        }
    }

    public static boolean isOpen() {
        return Minecraft.getInstance().screen instanceof BattleScreen;
    }
}
