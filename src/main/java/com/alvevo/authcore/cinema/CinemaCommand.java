package com.alvevo.authcore.cinema;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /cinema} - per provare le scene da riga di comando (permesso di livello 2).
 * <p>
 * <b>{@code /cinema play <id> [<ruolo> <entita'>]}</b><br>
 * Faccio recitare la scena a chi lancia il comando. Senza il secondo pezzo uso i ruoli che il copione
 * dice di andare a cercare da solo: e' lo stesso giro che fanno le scene scatenate dagli eventi. Col
 * ruolo e l'entita', invece, in quel ruolo ci metto a mano quell'entita', e il resto lo cerca da solo.
 * Per esempio:
 * <pre>
 * /cinema play prologo
 * /cinema play prologo guardia @e[type=minecraft:villager,limit=1,sort=nearest]
 * </pre>
 * <p>
 * <b>{@code /cinema stop}</b><br>
 * La interrompo senza aspettare che il copione arrivi alla fine.
 * <p>
 * <b>{@code /cinema mark <nome> [<ancora>]}</b><br>
 * Salvo "dove sto io adesso" come inquadratura sotto {@code <nome>} nel file {@code marks.json} della
 * cartella delle scene, e la stampo in chat, cliccabile per copiarla. Senza {@code <ancora>} il segno
 * e' fisso nel mondo - {@code "anchor":"world"}, con posizione e angoli. Con {@code <ancora>} la
 * posizione e' relativa all'entita' e al suo sguardo; al posto di {@code "anchor"} e {@code "look"}
 * resta un segnaposto da sostituire col nome del ruolo. Per esempio:
 * <pre>
 * /cinema mark inizio
 * /cinema mark inizio @e[limit=1,sort=nearest]
 * </pre>
 */
@Mod.EventBusSubscriber(modid = "reauthcore")
public final class CinemaCommand {

    private CinemaCommand() {}

    @SubscribeEvent
    public static void register(RegisterCommandsEvent e) {
        // Every subcommand needs permission level 2. For play, the role and the entity only come
        // as a pair.
        e.getDispatcher().register(Commands.m_82127_("cinema")
                .requires(s -> s.m_6761_(2))

                .then(Commands.m_82127_("play")
                        .then(Commands.m_82129_("id", ResourceLocationArgument.m_106984_())
                                .executes(c -> play(c, null, null))
                                .then(Commands.m_82129_("role", StringArgumentType.word())
                                        .then(Commands.m_82129_("entity", EntityArgument.m_91449_())
                                                .executes(c -> play(c,
                                                        StringArgumentType.getString(c, "role"),
                                                        EntityArgument.m_91452_(c, "entity")))))))

                .then(Commands.m_82127_("stop")
                        .executes(c -> {
                            Cinema.stop(c.getSource().m_81375_());
                            // This returns 1 even when no scene was playing.
                            return 1;
                        }))

                .then(Commands.m_82127_("mark")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .executes(c -> mark(c, null))
                                .then(Commands.m_82129_("anchor", EntityArgument.m_91449_())
                                        .executes(c -> mark(c, EntityArgument.m_91452_(c, "anchor"))))))
        );
    }

    private static int play(CommandContext<CommandSourceStack> c, String role, Entity entity)
            throws CommandSyntaxException {
        ServerPlayer viewer = c.getSource().m_81375_();
        ResourceLocation rl = ResourceLocationArgument.m_107011_(c, "id");

        // Un id scritto senza namespace arriva come minecraft:..., e lo tolgo: la lettura del
        // copione lo ripiega sul namespace del mod.
        String id = rl.m_135827_().equals("minecraft") ? rl.m_135815_() : rl.toString();

        // An explicit "minecraft:" id is stripped too, so it also resolves in the reauthcore
        // namespace.
        try {
            // play starts at frame 0, so it never returns null here. A role named "player"
            // replaces the viewer.
            Script s = Cinema.play(viewer, id, role == null ? null : Map.of(role, entity));
            // Length is shown in seconds at twenty frames each, so 90 frames read as 4.5 s.
            c.getSource().m_288197_(() -> Component.m_237113_("[Cinema] " + id + ": "
                            + s.shots.size() + " inquadrature, " + s.cues.size() + " eventi, "
                            + s.length / 20f + " s")
                    .m_130940_(ChatFormatting.GRAY), false);
            return 1;
        } catch (IllegalArgumentException bad) {
            // Copione mancante o non valido: lo dico a chi ha lanciato il comando.
            c.getSource().m_81352_(Component.m_237113_("[Cinema] " + bad.getMessage()));
            return 0;
        }
    }

    private static int mark(CommandContext<CommandSourceStack> c, Entity anchor)
            throws CommandSyntaxException {
        ServerPlayer p = c.getSource().m_81375_();
        String name = StringArgumentType.getString(c, "name");

        // Lo stesso blocco che userebbe la scena: "pos" in metri, nel mondo o nel sistema
        // dell'ancora, angoli in gradi. Cosi' lo incollo nel copione senza doverci mettere mano.
        JsonObject cam = new JsonObject();
        // The viewer's eye height is used, matching the anchor's eye base below.
        double ex = p.m_20185_(), ey = p.m_20188_(), ez = p.m_20189_();

        if (anchor == null) {
            cam.addProperty("anchor", "world");
            cam.add("pos", arr(ex, ey, ez));
            cam.addProperty("yaw", round(p.m_146908_()));
            cam.addProperty("pitch", round(p.m_146909_()));
        } else {
            float yaw = anchor instanceof LivingEntity le ? le.f_20883_ : anchor.m_146908_();
            double base = anchor.m_20188_(); // altezza degli occhi dell'ancora
            double dx = ex - anchor.m_20185_(), dy = ey - base, dz = ez - anchor.m_20189_();
            double[] fwd = CinemaMath.local(yaw, 0, 0, 1);
            double[] right = CinemaMath.local(yaw, 1, 0, 0);
            cam.addProperty("anchor", "<ruolo di " + anchor.m_7755_().getString() + ">");
            // The world offset is projected on the two vectors CinemaMath.local gives for the
            // anchor's yaw, using only their x and z parts. Height stays as the raw difference
            // from the anchor's eyes.
            cam.add("pos", arr(dx * right[0] + dz * right[2], dy, dx * fwd[0] + dz * fwd[2]));
            cam.addProperty("look", "<ruolo di " + anchor.m_7755_().getString() + ">");
        }

        // Lo stampo in chat, cliccabile per copiarlo, e lo salvo in marks.json.
        String snippet = new GsonBuilder().create().toJson(cam);

        // A failure while saving is only reported: the snippet is still shown and the command
        // returns 1.
        try {
            Path file = Cinema.folder(p.f_8924_).resolve("marks.json");
            Files.createDirectories(file.getParent());
            // An existing marks.json must hold a JSON object, otherwise the catch reports it and
            // the file is left unchanged.
            JsonObject all = Files.isRegularFile(file)
                    ? JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject()
                    : new JsonObject();
            // A name already present is overwritten.
            all.add(name, cam);
            // The whole file is rewritten pretty-printed, while the chat snippet stays compact.
            Files.writeString(file,
                    new GsonBuilder().setPrettyPrinting().create().toJson(all),
                    StandardCharsets.UTF_8);
        } catch (Exception io) {
            c.getSource().m_81352_(Component.m_237113_("[Cinema] non riesco a salvare marks.json: " + io.getMessage()));
        }

        c.getSource().m_288197_(() -> Component.m_237113_("[Cinema] segno \"" + name + "\": ")
                .m_130940_(ChatFormatting.GRAY)
                .m_7220_(Component.m_237113_(snippet)
                        .m_130948_(Style.f_131099_
                                .m_131140_(ChatFormatting.WHITE)
                                .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, snippet))
                                .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                        Component.m_237113_("clic: copia")))
                        )), false);
        return 1;
    }

    private static JsonArray arr(double x, double y, double z) {
        JsonArray a = new JsonArray();
        a.add(round(x));
        a.add(round(y));
        a.add(round(z));
        return a;
    }

    private static double round(double v) {
        // This rounds to two decimals: 12.345 becomes 1234.5, rounds to 1235 and returns 12.35.
        // Halves round up, so -12.345 gives -12.34.
        return Math.round(v * 100.0) / 100.0;
    }
}
