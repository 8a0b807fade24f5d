// Stand-in for the game's launcher: starts single-player (an integrated server and a headless client) with the mods,
// loading game and mod classes through the mixin loader.
package standin;

public final class Main {
  /** The mixin configs of the mods and libraries, as their jars name them to Forge's launcher. */
  public static final String[] MIXIN_CONFIGS = {"reauthcore.mixins.json", "reauthcore.fx.mixins.json", "reauthcore.cinema.mixins.json", "reauthcore.time.mixins.json",
      "playeranimator.mixins.json"};

  private Main() {
  }

  /** Arguments: the player's name (default Dev), then the run folder (default run). */
  public static void main(String[] args) throws Exception {
    MixinLoader loader = MixinLoader.fromClassPath();
    MixinLoader.bootstrap(MIXIN_CONFIGS);
    loader.invokeStatic("standin.Game", "main", new Class<?>[]{String[].class}, (Object) args);
  }
}
