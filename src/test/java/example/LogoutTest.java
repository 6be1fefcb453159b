package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogoutTest {
    @TempDir
    Path run;

    @Test
    void debugModeIsForgottenWhenThePlayerLeaves() throws Exception {
        Session session = new Session(run);
        session.run("player Steve", "player Alex op", "cmd Alex solsdi debug", "leave Alex", "player Alex op");
        assertTrue(session.run("cmd Alex solsdi debug").contains("chat Alex: [SolsDI] Debug: IN TOP 5 (you are #1 with 4 fake players)"));
    }
}
