/*
 * Turns raw food dropped near a lit campfire or soul campfire into its cooked form after a delay.
 * When an item entity of a cookable material spawns in range of a lit campfire, a delayed task is
 * scheduled and stored per item in a map. The task removes its own entry, then re-checks the item,
 * a campfire near the item's current position and the stack's material before converting the whole
 * stack. Closing cancels every pending task.
 */
package draratec.logiccraft.modules.blockphysics;

import java.util.HashMap;
import java.util.Map;

import draratec.logiccraft.LogicCraftPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

public final class CampfireCookAssistModule implements Listener, AutoCloseable {

    private final LogicCraftPlugin plugin;
    /**
     * Pending conversion for each item entity. An entry lives from scheduling until its task runs
     * or close clears it, and while present it blocks a second task for the same entity.
     */
    private final Map<Item, BukkitTask> cooking = new HashMap<>();

    public CampfireCookAssistModule(LogicCraftPlugin plugin) { this.plugin = plugin; }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.campfire_cook.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onItemSpawn(ItemSpawnEvent e) {
        // The switch is read again on each event, so turning it off in config stops new cooking
        // while the listener stays registered.
        if (!plugin.getConfig().getBoolean("modules.campfire_cook.enabled", true)) return;

        Item it = e.getEntity();
        ItemStack stack = it.getItemStack();
        Material cooked = cookedOf(stack.getType());
        if (cooked == null) return;

        int radius = Math.max(1, plugin.getConfig().getInt("modules.campfire_cook.radius", 2));
        Block camp = findLitCampfire(it.getLocation(), radius);
        if (camp == null) return;

        // At least 20 ticks; the default of 80 is four seconds at 20 ticks per second.
        int cookTicks = Math.max(20, plugin.getConfig().getInt("modules.campfire_cook.cook_ticks", 80));
        if (cooking.containsKey(it)) return;

        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            cooking.remove(it);
            if (!it.isValid()) return;
            // 再检查附近是否仍有点燃的营火（避免玩家拔掉营火）
            Block still = findLitCampfire(it.getLocation(), radius);
            if (still == null) return;

            // The material is checked again on the current stack, and the task stops if it is no
            // longer cookable.
            ItemStack now = it.getItemStack();
            Material cookedNow = cookedOf(now.getType());
            if (cookedNow == null) return;

            // The whole stack converts at once, so five beef become five cooked beef. setItemStack
            // then writes the changed stack back to the entity.
            now.setType(cookedNow);
            it.setItemStack(now);
            World w = it.getWorld();
            Location pos = it.getLocation();
            w.playSound(pos, Sound.BLOCK_CAMPFIRE_CRACKLE, 0.8f, 1.0f);
            w.spawnParticle(Particle.SMOKE, pos.clone().add(0,0.25,0), 6, 0.2, 0.1, 0.2, 0.0);
        }, cookTicks);

        cooking.put(it, task);
    }

    /**
     * Scans a box 2r+1 wide on x and z and three blocks tall around the item's block, and returns
     * the first lit campfire found. With r=2 that is 75 blocks; the isLit check needs the Campfire
     * block data.
     */
    private Block findLitCampfire(Location loc, int r) {
        World w = loc.getWorld();
        int bx = loc.getBlockX(), by = loc.getBlockY(), bz = loc.getBlockZ();
        for (int x = bx - r; x <= bx + r; x++)
            for (int y = by - 1; y <= by + 1; y++)
                for (int z = bz - r; z <= bz + r; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    if ((b.getType() == Material.CAMPFIRE || b.getType() == Material.SOUL_CAMPFIRE)
                            && b.getBlockData() instanceof Campfire c && c.isLit()) return b;
                }
        return null;
    }

    /**
     * Maps a raw material to its cooked result, or to null for anything not cooked here, which
     * both callers treat as skip.
     */
    private Material cookedOf(Material raw) {
        return switch (raw) {
            case BEEF -> Material.COOKED_BEEF;
            case PORKCHOP -> Material.COOKED_PORKCHOP;
            case CHICKEN -> Material.COOKED_CHICKEN;
            case MUTTON -> Material.COOKED_MUTTON;
            case RABBIT -> Material.COOKED_RABBIT;
            case COD -> Material.COOKED_COD;
            case SALMON -> Material.COOKED_SALMON;
            case POTATO -> Material.BAKED_POTATO;
            case KELP -> Material.DRIED_KELP;
            default -> null;
        };
    }

    @Override
    public void close() {
        for (BukkitTask t : cooking.values()) t.cancel();
        cooking.clear();
        HandlerList.unregisterAll(this);
    }
}
