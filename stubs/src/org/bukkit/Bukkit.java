/*
 * Each static call reads Server.current, so a server must be current before any is used; player
 * and world lists come back as new lists.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFactory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.Server;

/** Stand-in for Bukkit's static face: it reaches the one running stand-in server. */
public final class Bukkit {
    private Bukkit() {}

    public static PluginManager getPluginManager() { return Server.current.pluginManager; }

    public static BukkitScheduler getScheduler() { return Server.current.scheduler; }

    public static Collection<? extends Player> getOnlinePlayers() { return new ArrayList<>(Server.current.players); }

    /** The online player with that id, or null. */
    public static Player getPlayer(UUID id) {
        return Server.current.players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static List<World> getWorlds() { return new ArrayList<>(Server.current.worlds.values()); }

    public static BlockData createBlockData(Material material) { return BlockData.of(material); }

    public static ItemFactory getItemFactory() { return Server.current.itemFactory; }

    public static int getCurrentTick() { return Server.current.tick; }
}
