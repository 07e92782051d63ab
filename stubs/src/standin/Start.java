package standin;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * The host's start: a stand-in server in target/server with a world "world" (a flat stone floor at y 64),
 * loads the plug-in jar named on the command line, joins one player looking down at the floor, runs the
 * given number of ticks (200 if none), then disables the plug-in.
 * Usage: java -jar stubs/target/bukkit-standin-1.0.jar target/LogicCraft.jar [ticks]
 */
public final class Start {
    private Start() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java -jar bukkit-standin.jar PLUGIN.jar [ticks]");
            System.exit(2);
        }
        Server server = new Server(new File("target/server"));
        World world = server.createWorld("world");
        for (int x = -16; x < 16; x++) {
            for (int z = -16; z < 16; z++) world.getBlockAt(x, 64, z).setType(Material.STONE, false);
        }
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Start.class.getClassLoader()));
        server.join("Steve", new Location(world, 0.5, 65, 0.5, 0f, 60f));
        server.tick(args.length > 1 ? Integer.parseInt(args[1]) : 200);
        server.stop();
        System.exit(0);
    }
}
