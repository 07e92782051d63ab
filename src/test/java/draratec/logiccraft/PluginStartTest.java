/*
 * Starts a Host in a temporary directory and checks which module listeners and how many scheduled
 * tasks the plugin registers, by default and with food_hint disabled, and that stopping the server
 * clears both.
 */
package draratec.logiccraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    /**
     * Simple class names go into a set, so a module that registers several handlers counts once
     * and their order does not matter.
     */
    private static Set<String> listeners(Host host) {
        return host.server.handlers.stream().map(h -> h.listener().getClass().getSimpleName()).collect(Collectors.toSet());
    }

    @Test
    void enablingStartsEveryModuleAndDisablingStopsThem(@TempDir Path dir) throws Exception {
        Host host = new Host(dir, null);

        assertTrue(Files.exists(dir.resolve("plugins/LogicCraft/config.yml")));
        assertEquals(Set.of("BiomeTitleModule", "FoodHintModule", "BlockPhysicsModule", "CampfireCookAssistModule",
                "DoorSyncModule", "HarvestReplantModule", "FastFlowModule"), listeners(host));
        // Ghost HUD, food hint, dynamic light, cave quake, ambient sound, water drip, block physics.
        assertEquals(7, host.server.scheduler.getPendingTasks().size());

        host.server.stop();
        assertTrue(host.server.handlers.isEmpty());
        assertTrue(host.server.scheduler.getPendingTasks().isEmpty());
    }

    @Test
    void aDisabledModuleStartsNothing(@TempDir Path dir) throws Exception {
        Host host = new Host(dir, "modules:\n  food_hint:\n    enabled: false\n");

        assertTrue(listeners(host).stream().noneMatch(n -> n.equals("FoodHintModule")));
        // Food hint is one of the seven default tasks, so disabling it leaves six.
        assertEquals(6, host.server.scheduler.getPendingTasks().size());
    }
}
