package com.alvevo.authcore.item;

import com.alvevo.authcore.Binding;
import com.alvevo.authcore.Compatibility;
import com.alvevo.authcore.api.Authority;
import com.alvevo.authcore.cinema.Cinema;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * AuthorityBox: aprendola si lega il giocatore a un peccato (segnato sulla box
 * o scelto dalla compatibilità). Accucciati, la box ne legge solo il grado.
 */
public class AuthorityBoxItem extends Item {

    public AuthorityBoxItem(Item.Properties props) {
        super(props.m_41487_(1).m_41497_(net.minecraft.world.item.Rarity.EPIC));
    }

    /** Lato server: la prima box nell'inventario conta come toccata. */
    @Override
    public void m_6883_(net.minecraft.world.item.ItemStack stack,
            net.minecraft.world.level.Level level,
            net.minecraft.world.entity.Entity holder, int slot, boolean selected) {
        // Returns early before any player check, so the touch below is recorded on one side only.
        if (level.f_46443_) return;
        if (!(holder instanceof net.minecraft.world.entity.player.Player player)) return;
        // The touch is recorded only while the count is still zero, so carrying a box records it
        // once. Each later opening adds its own touch in conclude().
        if (com.alvevo.authcore.AuthData.getBoxesTouched(player) == 0)
            com.alvevo.authcore.AuthData.touchBox(player);
    }

    // Famiglie: il tag Authority può nominare una famiglia invece di un peccato,
    // risolta per il giocatore al momento dell'apertura.
    private static final java.util.Map<net.minecraft.resources.ResourceLocation,
            java.util.function.Function<net.minecraft.world.entity.player.Player, Authority>> FAMILIES =
            new java.util.concurrent.ConcurrentHashMap<>();

    /** Registra una famiglia di peccato e il suo risolutore. */
    public static void registerFamily(net.minecraft.resources.ResourceLocation id,
            java.util.function.Function<net.minecraft.world.entity.player.Player, Authority> resolver) {
        // A second registration with the same id replaces the earlier resolver.
        FAMILIES.put(id, resolver);
    }

    public static boolean isFamily(net.minecraft.resources.ResourceLocation id) {
        return FAMILIES.containsKey(id);
    }

    /** Marca la box su una famiglia. */
    public static net.minecraft.world.item.ItemStack markedFamily(
            net.minecraft.world.item.ItemStack stack, net.minecraft.resources.ResourceLocation family) {
        // This uses the same tag key as marked(), so a box holds either a sin or a family, and the
        // last write wins.
        stack.m_41784_().m_128359_(TAG_AUTHORITY, family.toString());
        return stack;
    }

    // ── Marcatura: la box sa PER QUALE peccato è ───────────────────
    private static final String TAG_AUTHORITY = "Authority";

    /** Su quale peccato si apre la box: quello segnato, altrimenti quello della
     *  famiglia segnata, altrimenti null. */
    private static Authority target(net.minecraft.world.entity.player.Player player,
            net.minecraft.world.item.ItemStack stack) {
        // A sin registered under the same id as a family takes precedence over the family.
        Authority a = authorityOf(stack);
        if (a != null) return a;
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_AUTHORITY)) return null;
        java.util.function.Function<net.minecraft.world.entity.player.Player, Authority> f =
                FAMILIES.get(net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_(TAG_AUTHORITY)));
        // A resolver may return null. open() then binds by compatibility, as for an unmarked box.
        return f == null ? null : f.apply(player);
    }

    /** Marca la box su un peccato preciso. */
    public static net.minecraft.world.item.ItemStack marked(net.minecraft.world.item.ItemStack stack,
                                                            Authority a) {
        stack.m_41784_().m_128359_(TAG_AUTHORITY, a.id().toString());
        return stack;
    }

    /** Box trovata in una cassa: resta segnata come nascosta. */
    public static void hidden(net.minecraft.world.item.ItemStack stack, net.minecraft.util.RandomSource random) {
        stack.m_41784_().m_128379_("Hidden", true);
    }

    /** Il peccato segnato sulla box, o null se non è segnata. */
    public static Authority authorityOf(net.minecraft.world.item.ItemStack stack) {
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(TAG_AUTHORITY)) return null;
        return com.alvevo.authcore.api.AuthorityRegistry.get(
                net.minecraft.resources.ResourceLocation.m_135820_(tag.m_128461_(TAG_AUTHORITY)));
    }

    /** Il primo peccato che non c'era nello snapshot, altrimenti il peccato attuale. */
    private static Authority newest(net.minecraft.world.entity.player.Player player,
                                    java.util.List<Authority> before) {
        // When a binding adds several sins, the order of getSins decides which one is returned.
        for (Authority a : com.alvevo.authcore.AuthData.getSins(player))
            if (!before.contains(a)) return a;
        return com.alvevo.authcore.AuthData.getSin(player);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) return InteractionResultHolder.m_19090_(stack);

        // Accucciato = bisbiglio: la box dice il grado di compatibilità senza aprirsi.
        if (player.m_6144_()) {
            // This reads authorityOf, not target(): a family-marked box whispers about the best
            // compatible sin unless the registry also resolves the family id.
            player.m_213846_(Component.m_237115_(whisper(player, authorityOf(stack)))
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return InteractionResultHolder.m_19096_(stack);
        }

        Binding.Result result = open(player, stack, false);
        // Only outcomes that consumed the box count as success.
        return opened(result) ? InteractionResultHolder.m_19096_(stack)
                : InteractionResultHolder.m_19100_(stack);
    }

    /** Vero se l'esito ha aperto (e consumato) la box. */
    public static boolean opened(Binding.Result r) {
        // This must stay in step with the switch cases in open() that shrink the stack.
        return r == Binding.Result.BOUND || r == Binding.Result.BOUND_UNFIT
                || r == Binding.Result.VIRTUE;
    }

    /** Apertura a richiesta: il legame passa dalla conferma diretta. */
    public static Binding.Result openAsked(ServerPlayer player, ItemStack box) {
        // A stack that is not a box is reported as INCOMPATIBLE without attempting any binding.
        if (!(box.m_41720_() instanceof AuthorityBoxItem)) return Binding.Result.INCOMPATIBLE;
        return open(player, box, true);
    }

    private static Binding.Result open(Player player, ItemStack stack, boolean consented) {
        // Resolved before the snapshot. Null means binding by compatibility rather than to a
        // chosen sin.
        Authority a = target(player, stack);
        // peccati prima del legame, per riconoscere quello nuovo
        java.util.List<Authority> before = com.alvevo.authcore.AuthData.getSins(player);

        // le prese restano differite finché la box non si conclude
        Binding.Result r;
        // Turned off in finally, so a throwing bind never leaves takes deferred. The deferred
        // takes are applied later by the conclusion.
        Binding.deferTakes(true);
        try {
            r = a == null ? Binding.bindByCompatibility(player, true)
                    : consented ? Binding.bindConfirmed(player, a, true)
                                : Binding.bind(player, a, true);
        } finally {
            Binding.deferTakes(false);
        }
        // Read after deferral is switched off but before the conclusion applies it.
        Authority deferred = Binding.deferred(player);
        switch (r) {
            case BOUND -> {
                // il peccato differito, se c'è, altrimenti quello appena aggiunto
                Authority mark = deferred != null ? deferred : newest(player, before);
                conclude(player, mark, true, Component.m_237110_("reauthcore.box.bound",
                        new Object[]{ Component.m_237115_(mark.nameKey()).m_130940_(mark.colour()) }),
                        net.minecraft.sounds.SoundEvents.f_11736_, 0.7f);
                // The box is consumed at once, even when the message, sync and sound wait for the
                // cutscene.
                stack.m_41774_(1);
            }
            case BOUND_UNFIT -> {
                Authority mark = deferred != null ? deferred : newest(player, before);
                conclude(player, mark, false, Component.m_237110_("reauthcore.box.forced",
                        new Object[]{ Component.m_237115_(mark.nameKey()).m_130940_(mark.colour()) }),
                        net.minecraft.sounds.SoundEvents.f_215762_, 0.5f);
                stack.m_41774_(1);
            }
            case TAKEN -> player.m_213846_(Component.m_237115_("reauthcore.box.taken")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            case ALREADY_SINFUL -> player.m_213846_(Component.m_237115_("reauthcore.box.already")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            case WARNED -> {
                player.m_213846_(Component.m_237115_(refusalKey(player, a))
                        .m_130940_(ChatFormatting.DARK_GRAY));
                player.m_213846_(Component.m_237115_(againKey(player, a))
                        .m_130940_(ChatFormatting.DARK_RED));
            }
            case CONFIRM_FIT -> {
                // When there is no target and no best match, the generic "fits" key is shown.
                Authority fit = a != null ? a : Compatibility.best(player);
                player.m_213846_(Component.m_237115_(
                                fit == null ? "reauthcore.box.fits" : fit.fitsKey())
                        .m_130940_(ChatFormatting.GREEN));
                player.m_213846_(Component.m_237115_(againKey(player, fit))
                        .m_130940_(ChatFormatting.GRAY));
            }
            case INCOMPATIBLE -> player.m_213846_(Component.m_237115_("reauthcore.box.refused")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            case ENVIOUS -> player.m_213846_(Component.m_237115_("reauthcore.box.envious")
                    .m_130940_(ChatFormatting.DARK_PURPLE));
            case VIRTUE -> {
                // niente peccato: si annuncia la virtù corrispondente
                Authority peccato = a != null ? a : Compatibility.best(player);
                // la virtù presa davvero è quella differita
                Authority virtu = deferred != null ? deferred : Binding.virtuOf(peccato);
                conclude(player, peccato, true, Component.m_237110_("reauthcore.box.virtue",
                        new Object[]{ virtu == null ? Component.m_237113_("?")
                                : Component.m_237115_(virtu.nameKey()).m_130940_(virtu.colour()) }),
                        net.minecraft.sounds.SoundEvents.f_11739_, 0.8f);
                stack.m_41774_(1);
            }
        }
        return r;
    }

    /** Chiude l'apertura: applica le prese differite, sincronizza, avvisa e suona;
     *  se parte la cutscene, tutto questo aspetta che finisca. */
    private static void conclude(net.minecraft.world.entity.player.Player player,
                                  Authority sin, boolean poco, Component detto,
                                  net.minecraft.sounds.SoundEvent suono, float pitch) {
        // Counted at once, not deferred with the rest of the conclusion.
        com.alvevo.authcore.AuthData.touchBox(player);
        Runnable conferma = () -> {
            Binding.applyDeferred(player);
            com.alvevo.authcore.AuthNetwork.sync(player);
            player.m_213846_(detto);
            player.m_6330_(suono, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, pitch);
        };
        // Only when the cutscene started is the conclusion handed to BoxFinale. Otherwise it runs
        // here.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp && cutscene(sp, sin, poco))
            BoxFinale.queue(sp, conferma);
        else conferma.run(); // niente cutscene: niente slot tenuto
    }

    private static boolean cutscene(net.minecraft.world.entity.player.Player player,
                                     Authority sin, boolean poco) {
        if (!(player instanceof net.minecraft.server.level.ServerPlayer sp) || sin == null) return false;
        try {
            // prima la scena di rete, poi Cinema la riproduce
            com.alvevo.authcore.AuthNetwork.boxScene(sp, sin, poco);
            Cinema.play(sp, "reauthcore:authority_box_" + (poco ? "fit" : "unfit"), null);
            return true;
        } catch (RuntimeException ex) {
            // la cutscene non parte: la box si conclude comunque, senza attesa
            com.alvevo.authcore.ReAuthCore.LOGGER.error(
                    "[Box] la cutscene non parte: {}", ex.toString());
            // Returning false makes conclude() run the conclusion immediately instead of queuing
            // it.
            return false;
        }
    }

    /** Il grado di compatibilità col peccato segnato (o il migliore): mai il numero. */
    private static String whisper(Player player, Authority aimed) {
        Authority a = aimed != null ? aimed : Compatibility.best(player);
        if (a == null) return "reauthcore.box.read.nothing";
        // Example with threshold 60: a value of 15 gives "faint" (45 < 60) and 30 gives "close".
        // Over is (100-60)/2 = 20, so 70 gives "enough" and 85 gives "deep".
        int v = Compatibility.get(player, a.id());
        int t = a.threshold();
        String key;
        // Zero or negative compatibility always reads as "nothing", whatever the threshold.
        if (v <= 0)         key = "nothing";
        else if (v * 3 < t) key = "faint";
        else if (v <  t)    key = "close";
        else {
            // Integer division: a threshold of 61 gives 19. At 100 or more, over is zero or less,
            // so any value at or above the threshold reads "deep".
            int over = (Compatibility.MAX - t) / 2; // oltre metà della distanza dalla soglia a 100
            key = v < t + over ? "enough" : "deep";
        }
        return "reauthcore.box.read." + key;
    }

    /** Il "riprovaci" del peccato ATTESO (o del migliore possibile, in lettura). */
    private static String againKey(Player player, Authority aimed) {
        // The targeted sin's own key is used even when another sin fits the player better.
        if (aimed != null) return aimed.againKey();
        Authority best = Compatibility.best(player);
        return best == null ? "reauthcore.box.again.fit" : best.againKey();
    }

    /** Il rifiuto del peccato atteso (o del migliore possibile). */
    private static String refusalKey(Player player, Authority aimed) {
        if (aimed != null) return aimed.refusalKey();
        Authority best = Compatibility.best(player);
        return best == null ? "reauthcore.box.refused" : best.refusalKey();
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // This uses authorityOf, not target(): a family-marked box shows a name only if the
        // registry resolves the family id.
        Authority a = authorityOf(stack);
        tooltip.add(a == null
                ? Component.m_237115_("reauthcore.box.tooltip.unmarked")
                        .m_130940_(ChatFormatting.DARK_GRAY)
                : Component.m_237115_(a.nameKey()).m_130940_(a.colour()));
    }
}
