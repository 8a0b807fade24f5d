// Blank placeholder: the mod ships no FX shader art (README, Known limits). A real driver refuses this source, so the
// cinematic renderer turns itself off and the classic effects play; the stand-in GL compiles it without reading it.
