package standin;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** One stand-in game for a whole test class: Steve, the operator, logged in. */
public abstract class GameTest {
  @TempDir
  protected static Path run;
  protected static GameHarness game;

  @BeforeAll
  static void boot() throws Exception {
    game = GameHarness.start("Steve", run);
  }

  @AfterAll
  static void stop() throws Exception {
    game.stop();
  }
}
