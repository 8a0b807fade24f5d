package com.alvevo.authcore.talk;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts a line into pages. Cuts only at sentence ends, and a lone sentence
 * longer than a page degrades to clause breaks (a comma) and then word
 * breaks — it avoids cutting inside a formatting pair.
 */
public final class Pages {
    /**
     * Page budget in characters, markers included; a single word longer than this still overflows
     * it.
     */
    public static final int MAX = 110;

    private Pages() {
    }

    public static List<String> split(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder page = new StringBuilder();
        // Each sentence joins the open page or starts a new one, so a break only falls between
        // sentences unless one sentence alone exceeds MAX.
        for (String sentence : sentences(text.trim())) {
            // The 1 is the joining space: a 80-char page plus a 40-char sentence gives 121 > 110
            // and flushes.
            if (page.length() > 0 && page.length() + 1 + sentence.length() > MAX) {
                out.add(page.toString());
                page.setLength(0);
            }
            if (sentence.length() > MAX) {
                // one sentence bigger than a page: break it inside itself
                for (String piece : hardWrap(sentence)) {
                    if (page.length() > 0) {
                        out.add(page.toString());
                        page.setLength(0);
                    }
                    page.append(piece);
                }
            } else {
                if (page.length() > 0) {
                    page.append(' ');
                }
                page.append(sentence);
            }
        }
        if (page.length() > 0) {
            out.add(page.toString());
        }
        return out;
    }

    /** Splits after . ! ? or … when it is the end of the text or precedes a space. */
    private static List<String> sentences(String s) {
        List<String> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean end = c == '.' || c == '!' || c == '?' || c == '…';
            // A mark followed by anything but a space does not end a sentence, so "3.5" and the
            // inner dots of "..." stay whole.
            if (end && (i + 1 == s.length() || s.charAt(i + 1) == ' ')) {
                out.add(s.substring(start, i + 1).trim());
                start = i + 1;
            }
        }
        if (start < s.length() && !s.substring(start).isBlank()) {
            out.add(s.substring(start).trim());
        }
        out.removeIf(String::isEmpty);
        return out;
    }

    /** Breaks an over-long sentence: first at clause commas, then at words. */
    private static List<String> hardWrap(String s) {
        List<String> out = new ArrayList<>();
        while (s.length() > MAX) {
            int cut = s.lastIndexOf(", ", MAX);
            // A comma before index 36 (110/3) would leave a very short page, so a space is used
            // instead.
            if (cut < MAX / 3) { // no comma worth breaking at
                cut = s.lastIndexOf(' ', MAX);
            }
            if (cut <= 0) {
                cut = MAX; // one unbreakable word — let it overflow
            }
            // never cut inside a formatting pair: pull the break back until
            // the left half carries no open * or _
            while (cut > 1 && (open(s.substring(0, cut), '*') || open(s.substring(0, cut), '_'))) {
                cut = s.lastIndexOf(' ', cut - 1);
            }
            if (cut <= 0) {
                cut = MAX; // a single word too long (odd pairs) — let it overflow
            }
            // a cut at a comma keeps the comma on the current page
            boolean comma = s.charAt(Math.min(cut, s.length() - 1)) == ',';
            out.add(s.substring(0, comma ? cut + 1 : cut).trim());
            s = s.substring(comma ? cut + 1 : cut).trim();
        }
        if (!s.isEmpty()) {
            out.add(s);
        }
        return out;
    }

    private static boolean open(String s, char mark) {
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == mark) {
                n++;
            }
        }
        // An odd count means a marker is still open.
        return (n & 1) == 1;
    }

    /** Markers removed — for measuring how long a page reads. */
    public static String plain(String s) {
        return s.replace("*", "").replace("_", "");
    }
}
