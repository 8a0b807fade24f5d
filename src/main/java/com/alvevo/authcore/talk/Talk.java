package com.alvevo.authcore.talk;

import com.alvevo.authcore.talk.client.TalkBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Authored dialogue. The server tells the talk box what to say, and can put a
 * line to a player as a choice — their pick comes back to the server. This is
 * only how lines travel.
 */
public final class Talk {
    /**
     * Both sides register payloads under this version; change it when a payload's byte layout
     * changes.
     */
    private static final String VERSION = "1";
    /** Whoever last asked each player a question, awaiting their pick. */
    private static final Map<UUID, Answer> ASKING = new HashMap<>();
    private static SimpleChannel channel;

    private Talk() {
    }

    public static void register() {
        channel = NetworkRegistry.newSimpleChannel(new ResourceLocation("reauthcore", "talk"),
                () -> VERSION, VERSION::equals, VERSION::equals);
        channel.registerMessage(0, Line.class, Line::encode, Line::decode, (m, ctx) -> onClient(ctx, () -> () -> TalkBox.accept(m)));
        channel.registerMessage(1, Close.class, (m, b) -> {}, b -> new Close(), (m, ctx) -> onClient(ctx, () -> TalkBox::closeChoices));
        channel.registerMessage(2, Choose.class, Choose::encode, Choose::decode, (m, ctx) -> {
            ServerPlayer sp = ctx.get().getSender();
            ctx.get().enqueueWork(() -> {
                Answer a = sp == null ? null : ASKING.get(sp.getUUID());
                if (a != null) {
                    // The answer stays registered after a pick, and session and index arrive
                    // exactly as the client sent them, so the answer has to match the session
                    // itself.
                    a.chosen(sp, m.session(), m.index());
                }
            });
            ctx.get().setPacketHandled(true);
        });
    }

    private static void onClient(Supplier<NetworkEvent.Context> ctx, Supplier<Runnable> work) {
        ctx.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, work));
        ctx.get().setPacketHandled(true);
    }

    /** Shows a line the player simply listens to. */
    public static void say(ServerPlayer p, Line line) {
        channel.send(PacketDistributor.PLAYER.with(() -> p), line);
    }

    /** Shows a line and offers it as choices; the pick reaches the answer. */
    public static void ask(ServerPlayer p, Line line, Answer answer) {
        // Registered before the line is sent, so a pick cannot arrive with no answer waiting.
        ASKING.put(p.getUUID(), answer);
        say(p, line);
    }

    /** Puts the talk box away. */
    public static void close(ServerPlayer p) {
        ASKING.remove(p.getUUID());
        channel.send(PacketDistributor.PLAYER.with(() -> p), new Close());
    }

    /** A player's answer to a question, called from their client's pick. */
    public static void choose(int session, int index) {
        channel.sendToServer(new Choose(session, index));
    }

    /** Receives a player's pick for a question. */
    @FunctionalInterface
    public interface Answer {
        void chosen(ServerPlayer player, int session, int index);
    }

    /**
     * Carries no fields; it is written as no bytes.
     */
    record Close() {
    }

    /**
     * @param pages the lines to read, in order
     * @param color the speaker's color
     * @param shake the line trembles
     * @param player true for the player's own voice
     * @param entity the speaking entity's id, or -1
     * @param session nonzero means the player can answer
     * @param options the choices, in order
     * @param choiceTicks how long the choices stand
     * @param key the single page is a lang key
     */
    public record Line(String speaker, List<String> pages, int color, boolean shake,
            boolean player, int entity, int session, List<String> options, int choiceTicks, boolean key) {
        /** A passage, split into pages at sentence ends. */
        public static Line of(String speaker, String text, int color) {
            // Session 0 makes this a plain line with no choices, and entity -1 means no speaking
            // entity.
            return new Line(speaker, Pages.split(text), color, false, false, -1, 0, List.of(), 0, false);
        }

        /** A single line given as a lang key. */
        public static Line ofKey(String speaker, String langKey, int color) {
            return new Line(speaker, List.of(langKey), color, false, false, -1, 0, List.of(), 0, true);
        }

        public Line shaking(boolean shake) {
            return new Line(speaker, pages, color, shake, player, entity, session, options, choiceTicks, key);
        }

        public Line from(int entityId) {
            return new Line(speaker, pages, color, shake, player, entityId, session, options, choiceTicks, key);
        }

        public Line asking(int session, List<String> options, int choiceTicks) {
            // Holds an unmodifiable copy, so later changes to the caller's list do not reach the
            // line.
            return new Line(speaker, pages, color, shake, player, entity, session, List.copyOf(options), choiceTicks, key);
        }

        /** encode and decode must read and write the fields in the same order. */
        void encode(FriendlyByteBuf b) {
            b.writeUtf(speaker);
            b.writeVarInt(pages.size());
            for (String s : pages) {
                b.writeUtf(s);
            }
            b.writeInt(color);
            b.writeBoolean(shake);
            b.writeBoolean(player);
            // Shifted by one so the -1 default goes out as 0; VarInts are short only for small
            // non-negative values.
            b.writeVarInt(entity + 1);
            b.writeVarInt(session);
            b.writeVarInt(options.size());
            for (String s : options) {
                b.writeUtf(s);
            }
            b.writeVarInt(choiceTicks);
            b.writeBoolean(key);
        }

        static Line decode(FriendlyByteBuf b) {
            String speaker = b.readUtf();
            // Keeps at most 32 pages; any further pages are read and dropped.
            int n = b.readVarInt();
            List<String> pages = new ArrayList<>(Math.min(n, 32));
            for (int i = 0; i < n; i++) {
                String s = b.readUtf();
                if (i < 32) {
                    pages.add(s);
                }
            }
            int color = b.readInt();
            boolean shake = b.readBoolean();
            boolean player = b.readBoolean();
            int entity = b.readVarInt() - 1;
            int session = b.readVarInt();
            // Keeps at most 9 options; any further options are read and dropped.
            int o = b.readVarInt();
            List<String> opts = new ArrayList<>(Math.min(o, 9));
            for (int i = 0; i < o; i++) {
                String s = b.readUtf();
                if (i < 9) {
                    opts.add(s);
                }
            }
            // Arguments are evaluated left to right, so choiceTicks is read before key, matching
            // encode.
            return new Line(speaker, pages, color, shake, player, entity, session, opts, b.readVarInt(), b.readBoolean());
        }
    }

    record Choose(int session, int index) {
        void encode(FriendlyByteBuf b) {
            b.writeVarInt(session);
            b.writeVarInt(index);
        }

        static Choose decode(FriendlyByteBuf b) {
            return new Choose(b.readVarInt(), b.readVarInt());
        }
    }

    /**
     * A line's reading time in ticks, derived from its own length.
     */
    public static long readTicks(String text) {
        List<String> pages = Pages.split(text);
        // 10 ticks of lead-in; empty text yields only this.
        long t = 10;
        for (int i = 0; i < pages.size(); i++) {
            String page = pages.get(i);
            // Markers are not read aloud, so they add no time.
            int len = Pages.plain(page).length();
            t += len;
            // every page but the last pays a page turn on top of its own reading
            if (i < pages.size() - 1) {
                // Example: pages of 100 and 50 plain characters give 10 + 100 + (30 + 70) + 50 =
                // 260 ticks.
                t += 30 + (long) (len * 0.7);
            }
        }
        return t;
    }
}
