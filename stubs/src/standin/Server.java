package standin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the Minecraft server that hosts the plug-in: its worlds, online players, plug-ins, event
 * handlers and scheduler. Time moves only when {@link #tick(int)} is called.
 */
public final class Server {
    /** A registered event handler. */
    public record Handler(Listener listener, Method method, EventHandler info) {}

    /** The running server, which Bukkit's static methods reach. */
    public static Server current;

    public final File folder;
    public final PluginManager pluginManager = new PluginManager();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final ItemFactory itemFactory = new ItemFactory();
    public final List<Handler> handlers = new ArrayList<>();
    public final Map<String, World> worlds = new LinkedHashMap<>();
    public final List<Player> players = new ArrayList<>();
    public final List<JavaPlugin> plugins = new ArrayList<>();
    public int tick;

    public Server(File folder) {
        this.folder = folder;
        current = this;
    }

    public static void print(String line) {
        System.out.println("[server] " + line);
    }

    public World createWorld(String name) {
        World world = new World(name);
        worlds.put(name, world);
        return world;
    }

    /** Loads the plug-in that plugin.yml names from the class loader, as a server does, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), loader);
        print("enabling " + name + " v" + description.get("version"));
        // onLoad is never called here, unlike a server, which calls it before onEnable.
        plugin.onEnable();
        plugins.add(plugin);
        print(name + " enabled; its data folder " + plugin.getDataFolder() + " holds " + List.of(plugin.getDataFolder().list()));
        return plugin;
    }

    public Player join(String name, Location at) {
        Player player = new Player(name, at);
        players.add(player);
        print(name + " joined at " + at);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Moves a player as its client would: the move event first, then the move unless it was cancelled. */
    public void move(Player player, Location to) {
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), to);
        pluginManager.callEvent(event);
        // The player goes to the given location even if a handler changed the event's destination,
        // unlike a server, which moves it to getTo().
        if (!event.isCancelled()) player.teleport(to);
    }

    /**
     * Clicks a block as a client would: the interact event, then, unless it was cancelled, the game's own use of
     * the block: a right click flips a door, trapdoor or gate that a hand can open (not one of iron), except by a
     * player sneaking with an item in a hand, who uses the item instead.
     */
    public PlayerInteractEvent interact(Player player, Action action, Block block) {
        PlayerInteractEvent event = new PlayerInteractEvent(player, action, block);
        pluginManager.callEvent(event);
        boolean usesItem = player.isSneaking() && !(player.getInventory().getItemInMainHand().getType().isAir()
                && player.getInventory().getItemInOffHand().getType().isAir());
        if (!event.isCancelled() && !usesItem && action == Action.RIGHT_CLICK_BLOCK
                && block.getBlockData() instanceof Openable o && !block.getType().name().startsWith("IRON_")) {
            o.setOpen(!o.isOpen());
            block.setBlockData(o, true);
        }
        return event;
    }

    /**
     * Drags the player's cursor over raw slots as a client would: the drag event, then the slots' new items and
     * the cursor left over; if the event was cancelled, the slots are kept and the old cursor is put back.
     */
    public InventoryDragEvent drag(InventoryView view, Map<Integer, ItemStack> newItems, ItemStack cursorLeft) {
        Player player = view.getPlayer();
        ItemStack old = player.cursor;
        InventoryDragEvent event = new InventoryDragEvent(view, old, newItems);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) newItems.forEach(view::setItem);
        player.cursor = event.isCancelled() ? old : cursorLeft;
        return event;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOnline(false);
        player.remove();
    }

    /** Runs the given number of ticks: each runs the due tasks, then moves the falling blocks. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick++;
            scheduler.runDue(tick);
            for (World world : Bukkit.getWorlds()) {
                for (Entity e : new ArrayList<>(world.entities)) {
                    if (e instanceof FallingBlock fb && fb.isValid()) fb.tick();
                }
            }
        }
    }

    /** Disables every plug-in. */
    public void stop() {
        // Plug-ins are disabled in load order here; a server disables them in reverse.
        for (JavaPlugin plugin : plugins) {
            print("disabling " + plugin.getName());
            plugin.onDisable();
        }
        plugins.clear();
    }
}
