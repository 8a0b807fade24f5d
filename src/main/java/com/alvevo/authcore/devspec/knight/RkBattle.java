package com.alvevo.authcore.devspec.knight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod.EventBusSubscriber;

/**
 * A bullet-board battle on the server: the Knight against the party he engaged. Each turn the
 * party chooses (1), fighters stop the fight bar (2), the actions are told (3) and the Knight's
 * attack runs on the board (4); every change goes to the clients as "st" (laid out as
 * {@code RkClient.state} reads it). Party HP is on the board's 140 scale; the Knight's phase follows
 * his HP, and surviving his last attack wins the fight.
 */
@EventBusSubscriber(modid = "reauthcore")
public final class RkBattle {
    /** The battle each participant (knight or target) is in. */
    static final Map<UUID, RkBattle> BY_PLAYER = new HashMap<>();
    private static final List<RkBattle> ALL = new ArrayList<>();
    private static int nextId = 1;

    /** Party HP, the scale the board's bullet damage is written for. */
    static final float MAX_HP = 140f;
    static final float KNIGHT_HP = 1400f;
    /** Damage of a perfect (1.0) fight-bar stop. */
    static final float ATTACK = 60f;
    /** Ticks the party has to choose; who hasn't chosen then defends (the Knight: auto). */
    static final int CHOOSE_TICKS = 600;
    static final int BAR_TICKS = 60;
    static final int TEXT_TICKS = 30;
    static final int END_TICKS = 60;

    final int id = nextId++;
    final ServerPlayer knight;
    final List<LivingEntity> party = new ArrayList<>();
    int state = 1, serial, phase = 1, turn = 1, difficulty, flags, stateTicks;
    String attackId = "none", text, kchoice;
    long seed;
    float kHp = KNIGHT_HP;
    final float[] hp, tp;
    /** 0 in, 1 dead, 2 left. */
    final int[] out;
    /** Chosen action (0 fight, 1 act, 2 item, 3 spare, 4 defend) and its argument; -1 = none yet. */
    final int[] action, arg;
    final boolean[] holdBreath, defending, chose, barDone;
    final float[] acc;
    RkBoard board;
    private float frameAcc;
    private final RkDodger.Mind[] minds;
    /** Souls the Knight steered this turn ("soul" from him). */
    private final boolean[] piloted;
    private String result;
    private int endTicks;
    /** Everyone who was sent the battle, so all of them hear its end. */
    private final Set<ServerPlayer> heard = new LinkedHashSet<>();
    private boolean dirty = true;

    private RkBattle(ServerPlayer knight, List<LivingEntity> members) {
        this.knight = knight;
        party.addAll(members);
        int n = party.size();
        hp = new float[n];
        tp = new float[n];
        out = new int[n];
        action = new int[n];
        arg = new int[n];
        holdBreath = new boolean[n];
        defending = new boolean[n];
        chose = new boolean[n];
        barDone = new boolean[n];
        acc = new float[n];
        minds = new RkDodger.Mind[n];
        piloted = new boolean[n];
        for (int k = 0; k < n; k++) {
            hp[k] = MAX_HP;
            minds[k] = new RkDodger.Mind();
        }
        choosing();
    }

    /** The battle this player is in, or null. */
    public static RkBattle of(ServerPlayer p) { return BY_PLAYER.get(p.getUUID()); }

    /** Starts a battle of the Knight against one target; null when either is already fighting. */
    static RkBattle start(ServerPlayer knight, LivingEntity target) {
        if (target == knight || BY_PLAYER.containsKey(knight.getUUID()) || BY_PLAYER.containsKey(target.getUUID())) return null;
        RkBattle b = new RkBattle(knight, List.of(target));
        ALL.add(b);
        BY_PLAYER.put(knight.getUUID(), b);
        if (target instanceof ServerPlayer sp) BY_PLAYER.put(sp.getUUID(), b);
        RkNet.around(knight, "mark", new int[]{target.getId(), 40, knight.getId()}, null, null);
        b.broadcast();
        return b;
    }

    // ============================ turns ============================

    private void choosing() {
        state = 1;
        stateTicks = 0;
        kchoice = null;
        flags &= ~4;
        RkAttacks.Turn t = RkAttacks.turn(phase, turn);
        text = (flags & 1) != 0 ? RkAttacks.GUARD_DOWN : t.text();
        for (int k = 0; k < party.size(); k++) {
            chose[k] = out[k] != 0;
            action[k] = -1;
            defending[k] = false;
            // Who has no hands to press keys defends.
            if (out[k] == 0 && !(party.get(k) instanceof Player)) choose(k, 4, 0);
        }
        dirty = true;
    }

    /** A party member's choice (the "choose" message, or the default). */
    void choose(int k, int act, int a) {
        if (state != 1 || chose[k] || out[k] != 0 || act < 0 || act > 4) return;
        if (act == 0 && a == 1) {
            // StrongAttack spends half the tension.
            if (tp[k] < 50) return;
            tp[k] -= 50;
        }
        if (act == 2) {
            ItemStack food = party.get(k) instanceof Player p && a >= 0 && a < 36 ? p.getInventory().getItem(a) : ItemStack.EMPTY;
            if (food.getFoodProperties(party.get(k)) == null) return;
        }
        action[k] = act;
        arg[k] = a;
        chose[k] = true;
        dirty = true;
    }

    private void afterChoice() {
        int fighters = 0;
        for (int k = 0; k < party.size(); k++) {
            barDone[k] = action[k] != 0 || out[k] != 0;
            acc[k] = 0;
            if (!barDone[k]) fighters++;
        }
        stateTicks = 0;
        if (fighters > 0) {
            state = 2;
            dirty = true;
        } else {
            tell();
        }
    }

    /** State 3: what each member did, told before the attack. */
    private void tell() {
        StringBuilder lines = new StringBuilder();
        for (int k = 0; k < party.size(); k++) {
            if (out[k] != 0) continue;
            String who = party.get(k).getName().getString();
            String line = switch (action[k]) {
                case 0 -> fight(k);
                case 1 -> act(k, who);
                case 2 -> eat(k, who);
                case 3 -> (flags & 1) != 0 ? won() : RkAttacks.COUGH;
                default -> {
                    defending[k] = true;
                    tp[k] = Math.min(100f, tp[k] + 16f);
                    yield "* " + who + " defended.";
                }
            };
            if (line != null && !line.isEmpty()) lines.append(lines.length() > 0 ? "&" : "").append(line);
        }
        if (result != null) return;
        text = lines.toString();
        state = 3;
        stateTicks = 0;
        dirty = true;
    }

    private String fight(int k) {
        int dmg = Math.round(acc[k] * ATTACK * (arg[k] == 1 ? 2 : 1));
        // The Knight's HP never falls below 1: the last phase ends by his attack, not a blow.
        kHp = Math.max(1f, kHp - dmg);
        send("dmgnum", new int[]{id, 0, dmg, k}, null, null);
        float share = kHp / KNIGHT_HP;
        int was = phase;
        phase = Math.max(phase, share > 2 / 3f ? 1 : share > 1 / 3f ? 2 : share > 0.1f ? 3 : 4);
        if (phase != was) turn = 1;
        return "";
    }

    private String act(int k, String who) {
        if (arg[k] == 1) {
            holdBreath[k] = true;
            return "* " + who + " held their breath.";
        }
        return "* " + knightName() + " - HP " + (int) kHp + "/" + (int) KNIGHT_HP;
    }

    private String eat(int k, String who) {
        if (!(party.get(k) instanceof Player p)) return "";
        ItemStack food = p.getInventory().getItem(arg[k]);
        var props = food.getFoodProperties(p);
        if (props == null) return "";
        String name = food.getHoverName().getString();
        int heal = Math.round(Math.min(MAX_HP - hp[k], props.getNutrition() * 10f));
        hp[k] += heal;
        food.shrink(1);
        send("heal", new int[]{id, k, heal}, null, null);
        return "* " + who + " ate the " + name + ".";
    }

    private String won() {
        end("won");
        return null;
    }

    /** State 4: the Knight's attack, on the server's board and on every client's. */
    private void attack() {
        RkAttacks.Turn t = RkAttacks.turn(phase, turn);
        String id = t.attack();
        int diff = t.difficulty();
        if (kchoice != null && !kchoice.equals("auto") && RkAttacks.byId(kchoice) != null
                && (unlockedMask() >> RkAttacks.ALL.indexOf(RkAttacks.byId(kchoice)) & 1) != 0) {
            id = kchoice;
            diff = RkAttacks.variant(id, phase);
        }
        attackId = id;
        difficulty = diff;
        seed = knight.getRandom().nextLong();
        serial++;
        board = new RkBoard(seed, difficulty, party.size());
        board.targetIndex = firstStanding();
        board.attack = RkAttacks.byId(id).make().apply(difficulty);
        board.attack.setup(board);
        frameAcc = 0;
        java.util.Arrays.fill(piloted, false);
        if (id.equals("roaring")) RkNet.around(knight, "roar", new int[]{knight.getId()}, null, null);
        state = 4;
        stateTicks = 0;
        dirty = true;
    }

    private void afterAttack() {
        board = null;
        java.util.Arrays.fill(holdBreath, false);
        // The hands glowed: his guard is down for the next turn.
        if (attackId.equals("none")) flags |= 1;
        else flags &= ~1;
        // Surviving his last attack wins the fight.
        if (attackId.equals("roaring")) {
            end("won");
            return;
        }
        turn++;
        choosing();
    }

    private int firstStanding() {
        for (int k = 0; k < out.length; k++) if (out[k] == 0) return k;
        return 0;
    }

    // ============================ messages ============================

    /** A battle message from a participant's client. */
    static void onMsg(ServerPlayer p, RkNet.Msg m) {
        RkBattle b = of(p);
        if (b == null || b.result != null) return;
        boolean isKnight = p == b.knight;
        int k = b.party.indexOf(p);
        switch (m.kind()) {
            case "choose" -> { if (k >= 0 && m.i().length > 1) b.choose(k, m.i()[0], m.i()[1]); }
            case "kchoose" -> {
                if (isKnight && b.state == 1 && m.s() != null) {
                    b.kchoice = m.s();
                    b.flags |= 4;
                    b.dirty = true;
                }
            }
            case "acc" -> {
                if (k >= 0 && b.state == 2 && !b.barDone[k] && m.f().length > 0) {
                    b.acc[k] = Math.max(0f, Math.min(1.5f, m.f()[0]));
                    b.barDone[k] = true;
                }
            }
            case "hit" -> { if (k >= 0 && b.state == 4 && m.f().length > 0) b.hurt(k, m.f()[0]); }
            case "graze" -> {
                if (k >= 0 && b.state == 4 && m.f().length > 0) {
                    b.tp[k] = Math.min(100f, b.tp[k] + Math.max(0f, m.f()[0]));
                    b.dirty = true;
                }
            }
            case "soul" -> {
                int s = isKnight ? b.pilotable() : k;
                if (s >= 0 && b.board != null && m.f().length > 1) {
                    RkBoard.RkSoul soul = b.board.souls[s];
                    soul.x = m.f()[0];
                    soul.y = m.f()[1];
                    b.board.clamp(soul);
                    if (isKnight) b.piloted[s] = true;
                }
            }
            case "flee" -> {
                if (isKnight) b.end("fled");
                else if (k >= 0) b.leave(k);
            }
            default -> { }
        }
    }

    /** The soul the Knight may steer: the first standing member that is not a player. */
    private int pilotable() {
        for (int k = 0; k < party.size(); k++) if (out[k] == 0 && !(party.get(k) instanceof Player)) return k;
        return -1;
    }

    /** A bullet's damage on a member: less 6 for defence, a third of it unless canon, a third off when defending; negative takes that share of what is left. */
    void hurt(int k, float bullet) {
        if (out[k] != 0) return;
        float dmg;
        if (bullet < 0) {
            dmg = (float) Math.ceil(hp[k] * -bullet);
        } else {
            dmg = (float) Math.ceil(bullet - 6);
            if (!KnightSpec.canonDamage(knight)) dmg = Math.round(dmg * 0.33f);
            dmg = Math.max(1f, dmg);
        }
        if (defending[k]) dmg = Math.round(dmg * 2 / 3f);
        hp[k] = Math.max(0f, hp[k] - dmg);
        send("hit", new int[]{id, k, (int) dmg}, null, null);
        if (hp[k] <= 0) {
            out[k] = 1;
            RkBoard.RkSoul s = board != null && k < board.souls.length ? board.souls[k] : null;
            send("shatter", new int[]{id, k}, new float[]{s == null ? 0 : s.x, s == null ? 0 : s.y}, null);
            if (standing() == 0) end("lost");
        }
        dirty = true;
    }

    private void leave(int k) {
        if (out[k] != 0) return;
        out[k] = 2;
        send("dmgnum", new int[]{id, k}, null, "FLED");
        if (party.get(k) instanceof ServerPlayer sp) {
            BY_PLAYER.remove(sp.getUUID());
            RkNet.to(sp, "left", new int[]{id}, null, null);
        }
        if (standing() == 0) end("left");
        dirty = true;
    }

    private int standing() {
        int n = 0;
        for (int o : out) if (o == 0) n++;
        return n;
    }

    private void end(String how) {
        if (result != null) return;
        result = how;
        board = null;
        heard.addAll(audience());
        for (ServerPlayer p : heard) RkNet.to(p, "end", new int[]{id}, null, how);
        dirty = true;
    }

    // ============================ tick ============================

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || ALL.isEmpty()) return;
        for (RkBattle b : new ArrayList<>(ALL)) b.tick();
    }

    private void tick() {
        if (result != null) {
            if (++endTicks >= END_TICKS) close();
            return;
        }
        if (!knight.isAlive() || knight.isRemoved()) {
            end("fled");
            return;
        }
        for (int k = 0; k < party.size(); k++) {
            LivingEntity e = party.get(k);
            if (out[k] == 0 && (!e.isAlive() || e.isRemoved())) leave(k);
        }
        if (result != null) return;
        stateTicks++;
        switch (state) {
            case 1 -> {
                boolean all = true;
                for (boolean c : chose) all &= c;
                boolean knightDone = (flags & 4) != 0;
                if (stateTicks >= CHOOSE_TICKS) {
                    for (int k = 0; k < party.size(); k++) if (!chose[k]) choose(k, 4, 0);
                    all = knightDone = true;
                }
                if (all && knightDone) afterChoice();
            }
            case 2 -> {
                boolean all = true;
                for (boolean d : barDone) all &= d;
                if (all || stateTicks >= BAR_TICKS) tell();
            }
            case 3 -> { if (stateTicks >= TEXT_TICKS) attack(); }
            case 4 -> stepBoard();
            default -> { }
        }
        if (dirty) broadcast();
    }

    /** 1.5 board frames a tick, as the clients' 30 Hz; AI souls dodge, and what hits them hurts. */
    private void stepBoard() {
        frameAcc += 1.5f;
        RandomSource rnd = knight.getRandom();
        while (frameAcc >= 1f && board != null && !board.over()) {
            frameAcc -= 1f;
            for (int k = 0; k < party.size() && k < board.souls.length; k++) {
                RkBoard.RkSoul soul = board.souls[k];
                soul.alive = out[k] == 0;
                if (out[k] != 0 || party.get(k) instanceof Player || piloted[k]) continue;
                RkDodger.move(board, soul, holdBreath[k] ? RkBoard.SPEED_HOLD_BREATH : RkBoard.SPEED, 0.5f, minds[k], rnd);
            }
            board.step();
            board.sounds.clear();
            for (int k = 0; k < party.size() && board != null; k++) {
                RkBoard.RkSoul soul = board.souls[k];
                if (out[k] != 0 || party.get(k) instanceof Player) continue;
                if (soul.hurtBlink > 0) { soul.hurtBlink--; continue; }
                RkBullet hit = board.hits(soul);
                if (hit != null) {
                    hurt(k, hit.damage);
                    soul.hurtBlink = Math.max(1, Math.round(board == null ? 30 : board.attack.invSeconds() * 30));
                }
            }
        }
        if (result != null) return;
        if (board != null && stateTicks % 2 == 0) {
            float[] at = new float[board.souls.length * 2];
            for (int k = 0; k < board.souls.length; k++) {
                at[k * 2] = board.souls[k].x;
                at[k * 2 + 1] = board.souls[k].y;
            }
            send("souls", new int[]{id, serial}, at, null);
        }
        if (board == null || board.over()) afterAttack();
    }

    private void close() {
        ALL.remove(this);
        BY_PLAYER.values().removeIf(b -> b == this);
    }

    // ============================ to clients ============================

    /** Attacks the Knight may pick: those of the turn tables up to this phase. */
    int unlockedMask() {
        int mask = 0;
        for (int k = 0; k < RkAttacks.ALL.size(); k++)
            for (int ph = 1; ph <= phase; ph++)
                for (int t = 1; t <= 5; t++)
                    if (RkAttacks.turn(ph, t).attack().equals(RkAttacks.ALL.get(k).id())) mask |= 1 << k;
        return mask;
    }

    private String knightName() {
        return knight.getName().getString();
    }

    /** Who hears the battle: the Knight, the party's players, and everyone tracking the Knight. */
    private Set<ServerPlayer> audience() {
        Set<ServerPlayer> to = new LinkedHashSet<>();
        to.add(knight);
        for (LivingEntity e : party) if (e instanceof ServerPlayer sp && BY_PLAYER.get(sp.getUUID()) == this) to.add(sp);
        for (ServerPlayer p : knight.server.getPlayerList().getPlayers())
            if (p.level() == knight.level() && p.distanceTo(knight) < 64) to.add(p);
        return to;
    }

    private void send(String kind, int[] i, float[] f, String s) {
        for (ServerPlayer p : audience()) {
            heard.add(p);
            RkNet.to(p, kind, i, f, s);
        }
    }

    /** "st": i = {id, state, knight, target, serial, difficulty, flags, n, phase, entities, out, holdBreath, defending, chose, actions, unlocked}; f = {kHp, kMax, kx, ky, kz, kYaw, hp, maxHp, tp}. */
    private void broadcast() {
        dirty = false;
        int n = party.size();
        int[] i = new int[10 + 6 * n];
        float[] f = new float[6 + 3 * n];
        int[] head = {id, state, knight.getId(), firstStanding(), serial, difficulty, flags, n, phase};
        System.arraycopy(head, 0, i, 0, head.length);
        String[] names = new String[n];
        for (int k = 0; k < n; k++) {
            i[9 + k] = party.get(k).getId();
            i[9 + n + k] = out[k];
            i[9 + 2 * n + k] = holdBreath[k] ? 1 : 0;
            i[9 + 3 * n + k] = defending[k] ? 1 : 0;
            i[9 + 4 * n + k] = chose[k] ? 1 : 0;
            i[9 + 5 * n + k] = Math.max(0, action[k]);
            f[6 + k] = hp[k];
            f[6 + n + k] = MAX_HP;
            f[6 + 2 * n + k] = tp[k];
            names[k] = party.get(k).getName().getString();
        }
        i[9 + 6 * n] = unlockedMask();
        f[0] = kHp;
        f[1] = KNIGHT_HP;
        f[2] = (float) knight.getX();
        f[3] = (float) knight.getY();
        f[4] = (float) knight.getZ();
        f[5] = knight.getYRot();
        send("st", i, f, attackId + "\u0001" + seed + "\u0001" + text + "\u0001" + String.join("\u0002", names)
                + "\u0001" + knightName());
    }
}
