package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;

/** Base of the tests: a fresh host for each test, driven through the runner's commands. */
public abstract class HostTest {

    @BeforeEach
    void resetHost() {
        Host.reset();
    }

    /** Runs script lines and returns what the last one printed. */
    protected static String run(String... lines) {
        String out = "";
        for (String line : lines) {
            out = Main.run(line);
        }
        return out;
    }

    /** A click on a node of the current form's tree. */
    protected static String click(String nodeId) {
        return run("event treeNodeClick {\"nodeId\":\"" + nodeId + "\"}");
    }

    protected static void assertContains(String text, String part) {
        assertTrue(text.contains(part), () -> "expected <" + part + "> in:\n" + text);
    }
}
