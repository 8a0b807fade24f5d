package standin;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/** Boots the stand-in game in-process, through the mixin loader, as the README's start command does. */
public final class GameHarness {
  private final Object game;
  private final Method run;

  private GameHarness(Object game) throws ReflectiveOperationException {
    this.game = game;
    this.run = game.getClass().getMethod("run", String.class);
  }

  public static GameHarness start(String player, Path runDir) throws Exception {
    // A first login may plant a born witch seed (witches.bornChance, 0.05 by default): tests that don't
    // bring their own config turn that roll off, so their players start alike.
    Path common = runDir.resolve("config/reauthcore-common.toml");
    if (!Files.exists(common)) {
      Files.createDirectories(common.getParent());
      Files.writeString(common, "[witches]\nbornChance = 0.0\n");
    }
    MixinLoader loader = MixinLoader.fromClassPath();
    MixinLoader.bootstrap(Main.MIXIN_CONFIGS);
    Class<?> type = loader.loadClass("standin.Game");
    return new GameHarness(type.getMethod("start", String.class, Path.class).invoke(null, player, runDir));
  }

  /** Types a console line and returns what the game printed meanwhile. */
  public String run(String line) throws ReflectiveOperationException {
    return (String) run.invoke(game, line);
  }

  /** Reads a public field or calls a no-argument method of the game object by name (e.g. "server"). */
  public Object get(String member) throws ReflectiveOperationException {
    return game.getClass().getField(member).get(game);
  }

  /** A class as the running game loaded it (mixins applied), for reading its state by reflection. */
  public Class<?> type(String name) throws ClassNotFoundException {
    return Class.forName(name, true, game.getClass().getClassLoader());
  }

  public void stop() throws ReflectiveOperationException {
    game.getClass().getMethod("stop").invoke(game);
  }
}
