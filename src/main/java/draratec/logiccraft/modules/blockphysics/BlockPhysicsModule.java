/*
 * Adds three behaviours to sand and gravel, each behind its own config switch and skipped in
 * worlds on the disabled list. A landing block that would bury a player becomes a dropped item. A
 * tall landed stack compacts its top block into another material. Breaking such a block under a
 * column makes that column fall one block at a time. Both landing handlers take the same event:
 * the suffocation one runs at HIGHEST, and the compaction one at MONITOR ignores cancelled events,
 * so a landing the first cancels is never compacted.
 */
package draratec.logiccraft.modules.blockphysics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import draratec.logiccraft.LogicCraftPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;

public final class BlockPhysicsModule implements Listener, AutoCloseable {

    private final LogicCraftPlugin plugin;

    // compaction 防抖：key=world:x:y:z，定期清空
    private final Set<String> recentCompactions = ConcurrentHashMap.newKeySet();
    /**
     * Repeating task that empties the compaction key set. It stays null until enable runs with the
     * module switched on, which is why close checks it before cancelling.
     */
    private BukkitTask cleanupTask;

    public BlockPhysicsModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        // With the module switched off, nothing is registered and no task starts.
        if (!plugin.getConfig().getBoolean("modules.block_physics.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The first clear comes 200 ticks after enabling and then every 200 ticks (ten seconds at
        // 20 ticks per second), so a block position is checked for compaction at most once per
        // window.
        cleanupTask = Bukkit.getScheduler().runTaskTimer(plugin, recentCompactions::clear, 200L, 200L);
    }

    /* ------------------------- 工具方法 ------------------------- */

    private boolean isWorldDisabled(World w) {
        // Names match case-insensitively, and the list is read from config again on every call.
        for (String s : plugin.getConfig().getStringList("modules.block_physics.disabled_worlds")) {
            if (w.getName().equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    private boolean isGravity(Material m) {
        return m == Material.SAND || m == Material.GRAVEL;
    }

    private void clearIfDynamicLight(Block b) {
        if (b.getType() == Material.LIGHT) {
            // Replaced with air without physics updates, so neighbouring blocks are not notified.
            b.setType(Material.AIR, false);
        }
    }

    /* ---------------------- 1) Smart Suffocation ---------------------- */

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onFallingPlace(EntityChangeBlockEvent e) {
        if (!(e.getEntity() instanceof FallingBlock fb)) return;

        Material m = fb.getBlockData().getMaterial();
        if (!isGravity(m)) return;

        Block target = e.getBlock();
        if (isWorldDisabled(target.getWorld())) return;

        boolean enabled = plugin.getConfig().getBoolean("modules.block_physics.smart_suffocation.enabled", true);
        if (!enabled) return;

        // Negative config values become 0, and the radius is raised to at least 0.5.
        int maxSafe = Math.max(0, plugin.getConfig().getInt("modules.block_physics.smart_suffocation.max_falling_blocks_safe", 5));
        double radius = Math.max(0.5, plugin.getConfig().getDouble("modules.block_physics.smart_suffocation.check_radius", 1.6));

        // 安全清理潜在 LIGHT
        clearIfDynamicLight(target);

        // The box is 0.98 wide on x and z and reaches from 0.49 below the landing block's base to
        // 1.49 above it. A player with feet or head in the landing space overlaps it.
        BoundingBox box = BoundingBox.of(target.getLocation().add(0.5, 0.5, 0.5), 0.49, 0.99, 0.49);
        Player victim = null;
        for (Player p : target.getWorld().getPlayers()) {
            // Only the first overlapping player is kept; the victim just proves someone is there
            // and supplies the world to scan.
            if (p.getBoundingBox().overlaps(box)) { victim = p; break; }
        }
        if (victim == null) return;

        // 统计落点附近同类下落方块
        int fallingCount = 0;
        double scanHeight = Math.max(16.0, plugin.getConfig().getDouble("modules.block_physics.smart_suffocation.scan_height", 128.0));
        Location center = target.getLocation().add(0.5, 0.5, 0.5);
        // The scan is 2×radius wide and 2×scanHeight tall around the landing block. With the
        // defaults 1.6 and 128 that is 3.2 blocks across and 256 high, which catches a column
        // still falling from far above.
        BoundingBox scan = BoundingBox.of(center, radius, scanHeight, radius);

        for (Entity near : victim.getWorld().getNearbyEntities(scan)) {
            if (near instanceof FallingBlock f && f.getBlockData().getMaterial() == m) {
                fallingCount++;
            }
        }

        // A small fall is the case that spares the player. With maxSafe 5, three sand entities in
        // range cancel the placement, while six or more let the block land as usual.
        if (fallingCount <= maxSafe) {
            // 取消落地放置，直接销毁这次下落方块
            e.setCancelled(true);
            // The entity is removed once the event is cancelled, and a single item of its material
            // is dropped in its place.
            fb.remove();
            // 改为掉落一个物品
            target.getWorld().dropItemNaturally(target.getLocation().add(0.5, 0.2, 0.5), new ItemStack(m, 1));
            target.getWorld().playSound(target.getLocation(), Sound.BLOCK_SAND_BREAK, 0.8f, 1.2f);
            target.getWorld().spawnParticle(Particle.BLOCK, target.getLocation().add(0.5, 0.5, 0.5),
                    8, 0.2, 0.3, 0.2, Bukkit.createBlockData(m));
        }
    }

    /* ---------------------- 2) Gravel/Sand Compaction ---------------------- */

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCompaction(EntityChangeBlockEvent e) {
        if (!(e.getEntity() instanceof FallingBlock fb)) return;
        Material placedMat = fb.getBlockData().getMaterial();
        if (!isGravity(placedMat)) return;

        Block base = e.getBlock();
        if (isWorldDisabled(base.getWorld())) return;

        boolean enabled = plugin.getConfig().getBoolean("modules.block_physics.compaction.enabled", true);
        if (!enabled) return;

        // The stack threshold is at least 2. Target materials are resolved once per event, before
        // the deferred check runs.
        int minStack = Math.max(2, plugin.getConfig().getInt("modules.block_physics.compaction.min_stack_to_compact", 8));
        Material gravelTo = matFromCfg("modules.block_physics.compaction.gravel_to", Material.COBBLESTONE);
        Material sandTo = matFromCfg("modules.block_physics.compaction.sand_to", Material.SANDSTONE);

        // 延到下一 tick 再判
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The key identifies the landing block by world name and coordinates, for example
            // world:10:64:-3.
            String key = base.getWorld().getName() + ":" + base.getX() + ":" + base.getY() + ":" + base.getZ();
            // The key is added before any other check, so a position seen once is skipped until
            // the cleanup task empties the set, whether or not it compacted.
            if (!recentCompactions.add(key)) return;

            clearIfDynamicLight(base);

            Material now = base.getType();
            // The check waits a tick because the block changes only after this event. Only sand or
            // gravel still standing there counts, and its current type picks the target material.
            if (!isGravity(now)) return;

            // Example: sand landing on seven sand above stone gives a height of 8. That meets the
            // default minimum and turns only this top block into sandstone; the blocks below keep
            // their type.
            int height = countVerticalStack(base, now, 128);
            if (height < minStack) return;

            Material to = (now == Material.GRAVEL) ? gravelTo : sandTo;
            if (to == null) return;

            base.setType(to, false);
            base.getWorld().playSound(base.getLocation(), Sound.BLOCK_STONE_PLACE, 0.8f, 0.9f);
        });
    }

    /**
     * Counts the run of mat starting at base and going down, stopping at the first other block or
     * at max. Returns 0 if base itself differs.
     */
    private int countVerticalStack(Block base, Material mat, int max) {
        int h = 0;
        Block b = base;
        while (h < max && b.getType() == mat) { h++; b = b.getRelative(0, -1, 0); }
        return h;
    }

    private Material matFromCfg(String path, Material def) {
        String s = plugin.getConfig().getString(path, def.name());
        if (s == null) return def;
        // Config text is upper-cased, so a lowercase name such as cobblestone works. A name that
        // is not a Material constant falls back to def.
        try { return Material.valueOf(s.toUpperCase(Locale.ROOT)); } catch (IllegalArgumentException ex) { return def; }
    }

    /* ---------------------- 3) Chain Collapse ---------------------- */

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent e) {
        Block broken = e.getBlock();
        if (isWorldDisabled(broken.getWorld())) return;

        boolean enabled = plugin.getConfig().getBoolean("modules.block_physics.chain_collapse.enabled", true);
        if (!enabled) return;

        Material baseMat = broken.getType();
        // Only breaking sand or gravel starts a collapse, and the broken block itself is not part
        // of the column.
        if (!isGravity(baseMat)) return;

        int maxH = Math.max(1, plugin.getConfig().getInt("modules.block_physics.chain_collapse.max_column_height", 40));
        int delay = Math.max(0, plugin.getConfig().getInt("modules.block_physics.chain_collapse.delay_ticks_per_block", 2));
        // With onlySame off, a mixed sand and gravel column is collected together.
        boolean onlySame = plugin.getConfig().getBoolean("modules.block_physics.chain_collapse.only_same_material", true);

        // 收集上方同类列（使用 clone 避免被清空）
        List<BlockSnapshot> column = new ArrayList<>();
        Block cursor = broken.getRelative(0, 1, 0);
        // The loop stops at maxH, so a full list cannot tell a column of exactly maxH from a
        // taller one. Both are left alone below.
        while (column.size() < maxH) {
            Material m = cursor.getType();
            if (!isGravity(m)) break;
            if (onlySame && m != baseMat) break;
            column.add(new BlockSnapshot(cursor.getLocation(), cursor.getBlockData()));
            cursor = cursor.getRelative(0, 1, 0);
        }
        if (column.isEmpty()) return;

        // 列高达到上限（>= maxH）时不连锁
        if (column.size() >= maxH) return;

        // 将整列方块替换成 AIR，然后用快照生成掉落实体
        for (int i = 0; i < column.size(); i++) {
            BlockSnapshot snap = column.get(i);
            Block b = snap.loc.getBlock();
            // Every block in the column is cleared now, without physics, while the falling
            // entities appear later. The column stays air until each spawn.
            b.setType(Material.AIR, false);
            // Spawns go bottom-up: with a delay of 2, the first, second and third blocks above
            // spawn after 0, 2 and 4 ticks.
            int startDelay = i * delay;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                Location spawnLoc = snap.loc.clone().add(0.5, 0.0, 0.5);
                FallingBlock fb = b.getWorld().spawnFallingBlock(spawnLoc, snap.data);
                // These falling blocks drop an item if they break instead of landing, and they do
                // not damage entities.
                fb.setDropItem(true);
                fb.setHurtEntities(false);
            }, startDelay);
        }
    }

    /**
     * Fixed copy of a block's position and data, so the delayed spawns use the state from before
     * the column was cleared.
     */
    private static final class BlockSnapshot {
        final Location loc;
        final BlockData data;
        BlockSnapshot(Location loc, BlockData data) {
            this.loc = loc.clone();
            this.data = data.clone();
        }
    }

    @Override
    public void close() {
        // Unregisters every handler of this listener, stops the cleanup task if one was started
        // and empties the key set.
        HandlerList.unregisterAll(this);
        if (cleanupTask != null) cleanupTask.cancel();
        cleanupTask = null;
        recentCompactions.clear();
    }
}
