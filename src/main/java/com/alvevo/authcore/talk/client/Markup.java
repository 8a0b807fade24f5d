package com.alvevo.authcore.talk.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/** Inline formatting for speech: *marked text* in amber, _marked text_ in crimson. */
final class Markup {
    /** One printed character and the color it wears — 0 means default text. */
    record Glyph(char ch, int color) {
    }

    private Markup() {
    }

    /**
     * Glyphs for {@code s}, the given color in force from each marker until it
     * closes. {@code me}, wherever it appears, is drawn amber.
     */
    static List<Glyph> glyphs(String s, String me) {
        List<Glyph> out = new ArrayList<>();
        int color = 0;
        boolean amber = false;
        boolean crimson = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Markers toggle a color and are never emitted as glyphs; an unclosed marker colors
            // the rest of the text.
            if (c == '*') {
                amber = !amber;
            } else if (c == '_') {
                crimson = !crimson;
            } else {
                // Inside both markers, crimson wins.
                color = crimson ? TalkBox.CRIMSON : (amber ? TalkBox.AMBER : 0);
                out.add(new Glyph(c, color));
            }
        }
        // every occurrence of me is recolored amber
        if (me != null && !me.isEmpty()) {
            StringBuilder plain = new StringBuilder();
            for (Glyph g : out) {
                plain.append(g.ch());
            }
            // Matches against the marker-free text; its indices line up with out because each kept
            // character makes exactly one glyph. The search resumes after each match, so matches
            // never overlap.
            for (int at = plain.indexOf(me); at >= 0; at = plain.indexOf(me, at + me.length())) {
                for (int k = at; k < at + me.length(); k++) {
                    out.set(k, new Glyph(out.get(k).ch(), TalkBox.AMBER));
                }
            }
        }
        return out;
    }

    /** Length of the text with the markers stripped. */
    static int plainLength(String s) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '*' && s.charAt(i) != '_') {
                n++;
            }
        }
        return n;
    }

    /** Character {@code index} of the marker-stripped text. */
    static char plainCharAt(String s, int index) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '*' || c == '_') {
                continue;
            }
            if (n++ == index) {
                return c;
            }
        }
        // An index past the end reads as a space.
        return ' ';
    }

    /**
     * Word-wraps glyphs against a pixel width. Breaks only at spaces, and keeps
     * each glyph's color across the break.
     */
    static List<List<Glyph>> wrap(Font font, String s, int width, String me) {
        List<Glyph> all = glyphs(s, me);
        List<List<Glyph>> lines = new ArrayList<>();
        List<Glyph> line = new ArrayList<>();
        int lineW = 0;
        for (int i = 0; i < all.size();) {
            // the next word, up to a space
            int j = i;
            // Spaces are not glyphs in a word; a run of spaces yields empty words that each add
            // one space.
            while (j < all.size() && all.get(j).ch() != ' ') {
                j++;
            }
            int wordW = 0;
            for (int k = i; k < j; k++) {
                wordW += font.width(String.valueOf(all.get(k).ch()));
            }
            int spaceW = line.isEmpty() ? 0 : font.width(" ");
            // A word goes to a new line only if the current line already holds something, so a
            // word wider than width sits alone and overflows.
            if (!line.isEmpty() && lineW + spaceW + wordW > width) {
                lines.add(line);
                line = new ArrayList<>();
                lineW = 0;
                spaceW = 0;
            }
            if (spaceW > 0) {
                // The joining space is always default color, even between two colored words.
                line.add(new Glyph(' ', 0));
                lineW += spaceW;
            }
            for (int k = i; k < j; k++) {
                line.add(all.get(k));
            }
            lineW += wordW;
            // Skips the space that ended the word.
            i = j + 1;
        }
        if (!line.isEmpty()) {
            lines.add(line);
        }
        return lines;
    }
}
