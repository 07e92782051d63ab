package draratec.logiccraft;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

import standin.Server;

/** Starts the stand-in server on a folder and loads the plug-in from plugin.yml, as the tests' host. */
final class Host {
    final Server server;
    final World world;

    /** Starts with the data folder's config.yml holding the given YAML (none when null). */
    Host(Path folder, String config) throws Exception {
        // config.yml is written before the server starts, so the plug-in reads it on load; with
        // null it finds none.
        if (config != null) {
            Path data = Files.createDirectories(folder.resolve("plugins/LogicCraft"));
            Files.writeString(data.resolve("config.yml"), config);
        }
        server = new Server(folder.toFile());
        // The world named world exists before the plug-in loads, and tests disable it by that
        // name.
        world = server.createWorld("world");
        server.load(Host.class.getClassLoader());
    }

    /** Fills the layer y from -8 to 8 in x and z with the material. */
    void floor(Material material, int y) {
        for (int x = -8; x <= 8; x++) {
            for (int z = -8; z <= 8; z++) world.getBlockAt(x, y, z).setType(material, false);
        }
    }

    /**
     * Every player joins as Steve in the main world.
     */
    Player join(double x, double y, double z) {
        return server.join("Steve", new Location(world, x, y, z));
    }
}
