package com.alvevo.authcore.devspec.knight.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.alvevo.authcore.devspec.client.ReidAnimBridge;
import com.alvevo.authcore.devspec.knight.RkAttack;
import com.alvevo.authcore.devspec.knight.RkAttacks;
import com.alvevo.authcore.devspec.knight.RkBoard;
import com.alvevo.authcore.devspec.knight.RkNet;
import com.alvevo.authcore.devspec.knight.attack.Nothing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;

@EventBusSubscriber(modid = "reauthcore", value = Dist.CLIENT)
public final class RkClient {

    /** A cached battle as seen by this client. */
    public static final class View {
        public int id, state, knightEntity, targetIndex, serial, difficulty, flags;
        public int phase;                       // server's battle phase
        public int n;
        public int[] entities = {}, actions = {};
        public boolean[] dead = {}, holdBreath = {}, defending = {}, chose = {};
        public float kHp, kMax, knightYaw;
        public float[] hp = {}, maxHp = {}, tp = {};
        public Vec3 knightPos = Vec3.ZERO;
        public String attackId = "none", text = "", knightName = "Knight";
        public String[] names = {};
        /** Live board for this battle, simulated locally. */
        public RkBoard board;
        public int boardSerial = -1;
        public float[] souls = {};              // last authoritative broadcast {x,y}×n
        public float[] soulsPrev = {};          // previous broadcast, for interpolation
        public long soulsAt;
        private long lastNanos;
        private double frameAcc;
        public int inv;
        private float grazeAcc, grazeTimeAcc;
        public final Map<Integer, Integer> shatter = new HashMap<>(); // who → ticks après effondrement
        public long seed;
        public final Map<Integer, float[]> shatterAt = new HashMap<>(); // who → {x,y}
        public final List<float[]> dmgNums = new ArrayList<>(); // voir stepNumbers
        public String result; public int ended = -1;  // anim de fin
        public long knightFrames;
        public boolean[] left = {};               // s'est tiré volontairement
        public int unlockedMask = -1;             // bit k = option k débloquée
        public boolean unlocked(int k) { return (unlockedMask >> k & 1) != 0; }
        public static final int NONE = 0, ATTACK = 1, ACT = 2, ITEM = 3;
        public int[] animKind = {}, hurt = {};
        public long[] animAt = {};
        public int knightHurt;                        // ticks après un coup porté au Knight
        public boolean knightWhite;
        public boolean piloting;                      // ce client pilote une âme qui n'est pas la sienne
        public void anim(int i, int kind) { if (i >= 0 && i < animKind.length) { animKind[i] = kind; animAt[i] = ticks; } }

        public boolean guardDown() { return (flags & 1) != 0; }
        public boolean knightChose() { return (flags & 4) != 0; }
        public int myIndex() {
            var mc = Minecraft.getInstance();
            if (mc.player == null) return -1;
            for (int i = 0; i < entities.length; i++) if (entities[i] == mc.player.getId()) return i;
            return -1;
        }
        /** âme pilotée : la sienne, sinon (si l'on est le Knight) le 1er slot vivant tenu par une armor stand */
        public int pilotIndex() {
            int me = myIndex();
            if (me < 0 && knightIsMe()) {
                var mc = Minecraft.getInstance();
                for (int i = 0; i < entities.length && mc.level != null; i++)
                    if (!dead[i] && mc.level.getEntity(entities[i]) instanceof ArmorStand) return i;
                return -1;
            }
            return me;
        }
        public boolean knightIsMe() {
            var mc = Minecraft.getInstance();
            return mc.player != null && knightEntity == mc.player.getId();
        }
    }

    private RkClient() {}

    /** id de battle → vue. Clé négative = test perso. */
    public static final Map<Integer, View> BATTLES = new HashMap<>();
    /** entités en forme Knight. */
    public static final Set<Integer> FORMS = new HashSet<>();
    public static long ticks;

    // ============================ reçus ============================

    public static void onMsg(RkNet.Msg m) {
        var mc = Minecraft.getInstance();
        int[] i = m.i();
        float[] f = m.f();
        switch (m.kind()) {
            case "form" -> {
                if (i[1] == 1) FORMS.add(i[0]); else FORMS.remove(i[0]);
                if (i.length > 2 && i[2] == 1 && mc.level != null && mc.level.getEntity(i[0]) != null)
                    KnightRender.transform(mc.level.getEntity(i[0]), i[1] == 1);
                if (i[1] == 1) ReidAnimBridge.stop(i[0]);
            }
            case "pose" -> ReidAnimBridge.play(i[0], m.s());
            case "posestop" -> ReidAnimBridge.stop(i[0]);
            case "roar" -> KnightRender.roar(i[0]);
            case "wattack" -> RkWorldView.start(i, f);
            case "wattackend" -> RkWorldView.end(i[0]);
            case "cd" -> KnightBar.cooldown(i[0], i[1]);
            case "orb" -> KnightRender.orb(i[0], i[1] == 1, i.length > 2 && i[2] == 1);
            case "blow" -> KnightRender.blow(i[0]);
            case "stab" -> { if (mc.level != null && mc.level.getEntity(i[0]) != null)
                KnightRender.transform(mc.level.getEntity(i[0]), true); }
            case "st" -> state(i, f, m.s());
            case "souls" -> { var v = BATTLES.get(i[0]); if (v != null && i[1] == v.serial) {
                v.soulsPrev = v.souls.length == f.length ? v.souls : f; v.souls = f; v.soulsAt = System.nanoTime(); } }
            case "hit" -> { var v = BATTLES.get(i[0]); if (v != null) {
                v.dmgNums.add(num(i[1], i[2], 0));
                if (i[1] >= 0 && i[1] < v.hurt.length) v.hurt[i[1]] = 12;
                if (i[1] == v.myIndex()) {
                    sound("snd_hurt1", 1f); v.inv = Math.max(v.inv, 1);
                } else if (v.piloting && i[1] == v.pilotIndex()) {
                    // l'âme que vous pilotez est touchée → elle clignote
                    sound("snd_hurt1", 1f);
                    if (v.board != null && i[1] < v.board.souls.length)
                        v.board.souls[i[1]].hurtBlink = Math.max(1, Math.round(v.board.attack.invSeconds() * 30));
                }
            } }
            case "heal" -> { var v = BATTLES.get(i[0]); if (v != null) {
                v.dmgNums.add(num(i[1], -i[2], 0)); sound("snd_power", 1f); } }
            case "dmgnum" -> { var v = BATTLES.get(i[0]); if (v != null && "FLED".equals(m.s())) {
                v.dmgNums.add(num(i[1], 0, 1));
                sound("snd_escaped", 1f);
            } else if (v != null) {
                v.dmgNums.add(num(-1, i[2], 0));           // nombre sur le Knight
                if (i.length > 3) v.anim(i[3], View.ATTACK);
                sound("snd_laz_c", 1f);
                if (i[2] > 0) { v.knightHurt = 30; sound("snd_damage", 1f); }
                else sound("snd_error", 1f); } }
            case "left" -> { var v = BATTLES.remove(i[0]);
                if (v != null && mc.screen instanceof BattleScreen) mc.setScreen(null);
                music("", false); }
            case "mark" -> KnightRender.mark(i[0], i[1], i.length > 2 ? i[2] : -1);
            case "shatter" -> { var v = i[0] < 0 ? test() : BATTLES.get(i[0]);
                if (v != null) { v.shatter.put(i[1], 0); v.shatterAt.put(i[1],
                    new float[] { f[0], f[1] });
                // seul le test perso ouvre l'écran ici
                    if (i[0] < 0 && !(mc.screen instanceof BattleScreen))
                        mc.setScreen(new BattleScreen(v.id)); } }
            case "end" -> { var v = BATTLES.get(i[0]);
                if (v != null) { v.result = m.s(); v.ended = 0; } }
            case "watch" -> {
                if (BATTLES.containsKey(i[0])) { mc.setScreen(new BattleScreen(i[0])); }
            }
            case "music" -> music(i[1] == 0 ? "" : m.s(), i[1] == 1);
        }
    }

    private static float[] num(int who, int dmg, int fled) {
        return new float[] { who, dmg, 0, fled, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    private static View test() {
        var v = new View(); v.id = -1; v.n = 1;
        v.names = new String[] { Minecraft.getInstance().player.getGameProfile().getName() };
        v.entities = new int[] { Minecraft.getInstance().player.getId() };
        v.dead = new boolean[] { true }; v.hp = new float[] { 0 }; v.maxHp = new float[] { 140 }; v.tp = new float[] { 0 };
        v.state = 4; BATTLES.put(-1, v); return v;
    }

    private static void state(int[] i, float[] f, String s) {
        var v = BATTLES.computeIfAbsent(i[0], k -> new View());
        int n = i[7];
        v.id = i[0]; v.state = i[1]; v.knightEntity = i[2]; v.targetIndex = i[3];
        v.serial = i[4]; v.difficulty = i[5]; v.flags = i[6]; v.n = n; v.phase = i[8];
        // anims/i-frames survivent aux re-broadcasts ; (re)dimensionné au premier
        if (v.animKind.length != n) { v.animKind = new int[n]; v.animAt = new long[n]; v.hurt = new int[n]; }
        v.left = new boolean[n];
        v.unlockedMask = i.length > 9 + 6 * n ? i[9 + 6 * n] : -1;
        v.entities = new int[n]; v.dead = new boolean[n]; v.holdBreath = new boolean[n];
        v.defending = new boolean[n]; v.chose = new boolean[n]; v.actions = new int[n];
        v.hp = new float[n]; v.maxHp = new float[n]; v.tp = new float[n];
        for (int k = 0; k < n; k++) {
            v.entities[k] = i[9 + k]; v.dead[k] = i[9 + n + k] >= 1; v.left[k] = i[9 + n + k] == 2;
            v.holdBreath[k] = i[9 + 2 * n + k] == 1; v.defending[k] = i[9 + 3 * n + k] == 1;
            v.chose[k] = i[9 + 4 * n + k] == 1; v.actions[k] = i[9 + 5 * n + k];
            v.hp[k] = f[6 + k]; v.maxHp[k] = f[6 + n + k]; v.tp[k] = f[6 + 2 * n + k];
        }
        v.kHp = f[0]; v.kMax = f[1]; v.knightPos = new Vec3(f[2], f[3], f[4]); v.knightYaw = f[5];
        var parts = s.split("\u0001", -1);
        v.attackId = parts[0]; try { v.seed = Long.parseLong(parts[1]); } catch (NumberFormatException e) { v.seed = 0; }
        v.text = parts[2]; v.names = parts[3].split("\u0002", -1); v.knightName = parts[4];
        if (v.state == 4 && v.serial != v.boardSerial) {
            v.boardSerial = v.serial; v.board = newBoard(v);
            if ("none".equals(v.attackId)) v.knightWhite = true;
            if ("roaring".equals(v.attackId)) v.knightWhite = false;
            v.lastNanos = System.nanoTime(); v.frameAcc = 0; v.souls = new float[0];
        } else if (v.state != 4) { v.board = null; }
        var mc = Minecraft.getInstance();
        if ((v.myIndex() >= 0 || v.knightIsMe()) && !(mc.screen instanceof BattleScreen) && !v.shatter.containsKey(v.myIndex()))
            mc.setScreen(new BattleScreen(v.id));
    }

    /** Le board local : même seed que le serveur. */
    private static RkBoard newBoard(View v) {
        var b = new RkBoard(v.seed, v.difficulty, v.n);
        b.targetIndex = v.targetIndex;
        var k = RkAttacks.byId(v.attackId);
        RkAttack a = k == null ? new Nothing() : k.make().apply(v.difficulty);
        v.piloting = false;
        b.attack = a; a.setup(b); return b;
    }

    /** Une tick de board simulé par 1/30 s. Âme : position broadcastée (autres) ou locale (toi). */
    public static void advance(View v) {
        long now = System.nanoTime();
        double dt = Math.min(0.25, (now - v.lastNanos) / 1e9);   // cap après une pause
        v.lastNanos = now;
        if (v.board == null) return;
        v.frameAcc += dt * 30.0;
        int me = v.myIndex();
        int pilot = me < 0 ? v.pilotIndex() : -1;
        boolean screen = Minecraft.getInstance().screen instanceof BattleScreen;
        while (v.frameAcc >= 1.0) {
            v.frameAcc -= 1.0;
            RkBoard b = v.board;
            if (b.over()) break;
            for (int k = 0; k < v.n && k < b.souls.length; k++) {
                var soul = b.souls[k];
                soul.alive = !v.dead[k];
                if (k == me && screen && !v.dead[k]) {
                    myMove(v, b, soul);
                } else if (k == pilot && screen && (v.piloting || keys())) {
                    v.piloting = true;                // prend les commandes
                    myMove(v, b, soul);
                } else if (v.souls.length >= (k + 1) * 2) {
                    soul.x = v.souls[k * 2]; soul.y = v.souls[k * 2 + 1];
                }
            }
            b.step();
            // âme contrôlée localement : i-frames, coups (seulement la sienne) et frôlements
            int ctl = me >= 0 ? me : (v.piloting ? pilot : -1);
            if (ctl >= 0 && ctl < b.souls.length && !v.dead[ctl] && screen) {
                var soul = b.souls[ctl];
                if (ctl == me) {
                    if (v.inv > 0) v.inv--;
                    var hit = b.hits(soul);
                    if (hit != null && v.inv <= 0) {
                        RkNet.toServer("hit", null, new float[] { hit.damage }, null);
                        v.inv = Math.max(1, Math.round(b.attack.invSeconds() * 30));
                        soul.hurtBlink = v.inv;
                    }
                }
                if (soul.hurtBlink > 0) soul.hurtBlink--;
                float before = b.grazeTime; soul.newGraze = false;
                float gz = b.graze(soul);
                if (ctl == me) { v.grazeAcc += gz; v.grazeTimeAcc += (b.grazeTime - before); }
                if (soul.newGraze) sound("snd_graze", 1.0f);   // une bullet fraîchement frôlée
                if (soul.grazeFlash > 0) soul.grazeFlash--;
            }
            if (screen) for (String e : b.sounds) {
                // "name" | "name@pitch" | "name@pitch@volume"
                String[] p = e.split("@");
                sound("snd_" + p[0], p.length > 1 ? Float.parseFloat(p[1]) : 1f,
                    p.length > 2 ? Float.parseFloat(p[2]) : 1f);
            }
            b.sounds.clear();
            if (b.shake > 0) b.shake *= 0.9f;
        }
    }

    private static void myMove(View v, RkBoard b, RkBoard.RkSoul soul) {
        long w = Minecraft.getInstance().getWindow().getWindow();
        int dx = (down(w, 262) || down(w, 68) ? 1 : 0) - (down(w, 263) || down(w, 65) ? 1 : 0);
        int dy = (down(w, 264) || down(w, 83) ? 1 : 0) - (down(w, 265) || down(w, 87) ? 1 : 0);
        boolean slow = down(w, 88) || down(w, 340);
        int idx = v.myIndex() >= 0 ? v.myIndex() : v.pilotIndex();
        float speed = "roaring".equals(v.attackId) ? RkBoard.SPEED_ROARING
            : (idx >= 0 && v.holdBreath[idx]) ? RkBoard.SPEED_HOLD_BREATH : RkBoard.SPEED;
        soul.px = soul.x; soul.py = soul.y;
        b.move(soul, dx, dy, slow, speed);
    }

    /** true si une touche de déplacement (WASD ou flèches) est enfoncée. */
    private static boolean keys() {
        long w = Minecraft.getInstance().getWindow().getWindow();
        for (int k : new int[] { 87, 65, 83, 68, 265, 264, 263, 262 }) if (down(w, k)) return true;
        return false;
    }

    private static boolean down(long w, int key) {
        return InputConstants.isKeyDown(w, key);
    }

    // ============================ envoyés ============================

    @SubscribeEvent
    public static void onClickBlow(InputEvent.InteractionKeyMappingTriggered e) {
        var mc = Minecraft.getInstance();
        if (e.isAttack() && mc.player != null && FORMS.contains(mc.player.getId()))
            RkNet.toServer("blow", null, null, null);
    }

    // ============================ tick ============================

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        var mc = Minecraft.getInstance();
        if (mc.level == null) { BATTLES.clear(); FORMS.clear(); music("", false); return; }
        for (var v : BATTLES.values()) {
            advance(v);
            int me = v.myIndex();
            int pilot = me < 0 && v.piloting ? v.pilotIndex() : -1;
            if (pilot >= 0 && v.board != null && pilot < v.board.souls.length && mc.level.getGameTime() % 2 == 0)
                RkNet.toServer("soul", null, new float[] { v.board.souls[pilot].x, v.board.souls[pilot].y }, null);
            if (me >= 0 && v.board != null && mc.level.getGameTime() % 2 == 0) {
                var soul = v.board.souls[me];
                RkNet.toServer("soul", null, new float[] { soul.x, soul.y }, null);
                if (v.grazeAcc > 0.5f) {
                    RkNet.toServer("graze", null, new float[] { v.grazeAcc, v.grazeTimeAcc }, null);
                    v.grazeAcc = 0; v.grazeTimeAcc = 0f;
                }
            }
            for (var se : v.shatter.entrySet()) se.setValue(se.getValue() + 1);
            for (int k = 0; k < v.hurt.length; k++) if (v.hurt[k] > 0) v.hurt[k]--;
            stepNumbers(v);
            if (v.knightHurt > 0 && --v.knightHurt == 28) sound("snd_knight_hurtb", 1.0f);
            v.dmgNums.removeIf(d -> d[10] > 1);
            if (v.ended >= 0) v.ended++;
        }
        // fin d'anim (60 ticks), ou test perso une fois l'effondrement fini (200 ticks)
        BATTLES.values().removeIf(v -> v.ended > 60
            || (v.id < 0 && v.shatter.values().stream().allMatch(t -> t > 200)));
        ticks++;
        KnightRender.tick();
        RkWorldView.tick();
    }

    /** Physique des nombres de dégâts, 1,5 image par tick (30 images/s).
     *  {who,dmg,life,fled,x,y,vx,vy,bounces,scale,fade,-,acc} */
    private static void stepNumbers(View v) {
        for (var d : v.dmgNums) {
            d[12] += 1.5f;
            while (d[12] >= 1f) {
                d[12] -= 1f;
                if (d[2] == 0) {
                    d[6] = 10f; d[7] = -5f - (float) Math.random() * 2f;   // impulsion initiale
                    d[9] = 0.2f;
                }
                d[2] += 1;
                if (d[6] > 0f) d[6] -= 1f;
                if (Math.abs(d[6]) < 1f) d[6] = 0f;
                d[4] += d[6];
                d[5] += d[7];
                if (d[8] < 2f) d[7] += 1f;                                 // gravité
                if (d[5] > 0f && d[8] < 2f && d[10] == 0f) {               // rebond au sol
                    d[5] = 0f; d[7] = -2.5f; d[8] += 1f;
                }
                if (d[8] >= 2f && d[10] == 0f) { d[7] = 0f; d[5] = 0f; }
                if (d[9] < 1.2f && d[9] != 1f) d[9] += 0.4f;
                if (d[9] >= 1.2f) d[9] = 1f;
                if (d[2] > 35f) { d[10] += 0.08f; d[5] -= 4f; }            // fondu en montant
            }
        }
    }

    /** Son client, enregistré sous reauthcore:rk.<nom>. */
    public static void sound(String name, float pitch) { sound(name, pitch, 1f); }
    /** Variante à volume (plafonné à 1). */
    public static void sound(String name, float pitch, float volume) {
        var id = ResourceLocation.fromNamespaceAndPath("reauthcore", "rk." + name.toLowerCase());
        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(
                SoundEvent.createVariableRangeEvent(id), pitch, Math.min(1f, volume)));
    }

    private static SoundInstance music;
    private static String musicName = "";

    static void music(String name, boolean loop) {
        var mc = Minecraft.getInstance();
        // no-op si inchangé
        if (name.equals(musicName) && music != null && mc.getSoundManager().isActive(music)) return;
        if (music != null) mc.getSoundManager().stop(music);   // net, PAS de fade
        music = null; musicName = name;
        if (name.isEmpty()) return;
        // coupe la musique vanilla
        mc.getMusicManager().stopPlaying();
        var id = ResourceLocation.fromNamespaceAndPath("reauthcore", "rk.mus_" + name.toLowerCase());
        music = new SimpleSoundInstance(id,
            SoundSource.RECORDS, 1f, 1f,
            SoundInstance.createUnseededRandom(),
            loop, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        mc.getSoundManager().play(music);
    }

    public static void defeatMusic() { music("audio_defeat", false); }
}
