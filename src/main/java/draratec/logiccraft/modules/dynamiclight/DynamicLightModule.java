/*
 * Gives players a moving light while they hold a light-emitting item: a repeating task places a
 * LIGHT block at each qualifying player's block position and takes away the one it placed before.
 * Each player's active light is kept in `current`, keyed by UUID. When the player moves to a new
 * block, the new light is placed first. The old one is then either removed at once or queued in
 * `expiring` with a removal tick, and later runs drain that queue from the front. Brightness and
 * particle style come from computeProfile and profileFor. close cancels the task and removes every
 * tracked and queued light.
 */
package draratec.logiccraft.modules.dynamiclight;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.util.TickUtil;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Light;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public final class DynamicLightModule implements AutoCloseable {

    /**
     * One LIGHT block placed by this module, with the level it was last set to; comparing world
     * and x, y, z with a player's current block decides whether the light moves or only changes
     * level.
     */
    private record PlacedLight(World world, int x, int y, int z, int level) {}

    /**
     * A replaced light waiting for removal; since every entry gets the same fixed delay, entries
     * sit in the deque in order of removal tick as long as TickUtil.now() does not go backwards,
     * which lets cleanupExpired stop at the first entry not yet due.
     */
    private record ExpiringLight(PlacedLight light, long removeAtTick) {}

    private final LogicCraftPlugin plugin;
    private BukkitTask task;
    /**
     * At most one light per player; an entry is overwritten on each move and dropped by clearNow.
     */
    private final Map<UUID, PlacedLight> current = new ConcurrentHashMap<>();
    /**
     * First-in first-out: entries are appended at the tail and removed from the head, both by the
     * timer task and by close.
     */
    private final Deque<ExpiringLight> expiring = new ArrayDeque<>();
    private final Random rng = new Random();

    public DynamicLightModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * All settings are read here once and captured by the task, so later config edits take effect
     * only when enable runs again; when the module is disabled no task is scheduled and task stays
     * null.
     */
    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.dynamic_light.enabled", true))
            return;

        // A configured 0 or -5 becomes a period of 1 tick; a negative cleanup delay becomes 0,
        // which means old lights are removed immediately.
        int period = Math.max(1, plugin.getConfig().getInt("modules.dynamic_light.tick_period", 3));
        int cleanupDelay = Math.max(
            0,
            plugin.getConfig().getInt("modules.dynamic_light.cleanup_delay_ticks", 6)
        );

        boolean waterDim = plugin.getConfig().getBoolean(
            "modules.dynamic_light.water_dim.enabled",
            true
        );
        // With the default of 4, a torch at level 14 drops to 10 under water; the later clamp
        // keeps the result at least 1.
        int waterDimAmount = clamp(
            plugin.getConfig().getInt("modules.dynamic_light.water_dim.reduce_by", 4),
            0,
            14
        );

        boolean particles = plugin.getConfig().getBoolean(
            "modules.dynamic_light.torch_respect_particles",
            true
        );

        Set<Material> allowed = loadAllowedItems();
        // Names are lowercased with Locale.ROOT so the per-player world check ignores case.
        Set<String> disabledWorlds = new HashSet<>();
        for (String w : plugin.getConfig().getStringList("modules.dynamic_light.disabled_worlds")) {
            disabledWorlds.add(w.toLowerCase(Locale.ROOT));
        }

        // First run after 10 ticks, then every `period` ticks, on the main server thread.
        task = Bukkit.getScheduler().runTaskTimer(
            plugin,
            () -> {
                long tick = TickUtil.now();

                // Xóa block LIGHT đã hết hạn (cũ)
                cleanupExpired(tick);

                // Iterates over a copy of the keys because clearNow removes from current; this
                // removes the lights of players who went offline.
                for (UUID id : new ArrayList<>(current.keySet())) {
                    if (Bukkit.getPlayer(id) == null) clearNow(id);
                }

                for (Player p : Bukkit.getOnlinePlayers()) {
                    if (disabledWorlds.contains(p.getWorld().getName().toLowerCase(Locale.ROOT))) {
                        clearNow(p.getUniqueId());
                        continue;
                    }

                    // A null profile means neither hand holds an allowed item, so any light the
                    // player still has is removed.
                    var prof = computeProfile(p, allowed);
                    if (prof == null) {
                        clearNow(p.getUniqueId());
                        continue;
                    }

                    int level = prof.level;

                    // Khi xuống nước, vẫn cho hiệu ứng "nghẹt" nhưng vẫn có ánh sáng tối thiểu
                    if (waterDim && p.isInWater()) {
                        // For example a redstone torch at 7 minus 4 gives 3, while 7 minus 14
                        // would give -7 and is raised to 1.
                        level = clamp(level - waterDimAmount, 1, 15);
                        if (particles && rng.nextDouble() < 0.12) {
                            p.getWorld().spawnParticle(
                                Particle.SMOKE,
                                p.getLocation().clone().add(0, 1.2, 0),
                                1,
                                0.10,
                                0.05,
                                0.10,
                                0.0
                            );
                        }
                    }

                    Location loc = p.getLocation();
                    int bx = loc.getBlockX();
                    int by = loc.getBlockY();
                    int bz = loc.getBlockZ();

                    // Same world (compared by reference) and same block: the light stays where it
                    // is and is rewritten only when its level changed, so a player standing still
                    // causes no block updates.
                    PlacedLight prev = current.get(p.getUniqueId());
                    if (
                        prev != null &&
                        prev.world() == p.getWorld() &&
                        prev.x() == bx &&
                        prev.y() == by &&
                        prev.z() == bz
                    ) {
                        if (prev.level() != level) {
                            updateLightLevel(prev, level);
                            current.put(
                                p.getUniqueId(),
                                new PlacedLight(prev.world(), prev.x(), prev.y(), prev.z(), level)
                            );
                        }
                        if (particles && rng.nextDouble() < prof.particleChance) {
                            spawnRespectParticle(p, prof);
                        }
                        continue;
                    }

                    // Khi player đổi ô (x,y,z), đặt block LIGHT tại ô mới rồi mới xóa block cũ.
                    PlacedLight placed = tryPlace(p, bx, by, bz, level);
                    // Placement fails when the chunk is unloaded or the block is not air or source
                    // water; the player's previous light is then removed at once, so no light
                    // stays behind at the old spot.
                    if (placed == null) {
                        clearNow(p.getUniqueId());
                        continue;
                    }

                    // Xóa block cũ
                    if (prev != null && cleanupDelay > 0) {
                        // Keeping the old block lit for cleanupDelay ticks (6 by default) bridges
                        // the moment while lighting around the new block updates.
                        expiring.addLast(new ExpiringLight(prev, tick + cleanupDelay));
                    } else if (prev != null) {
                        removeIfLight(prev);
                    }

                    current.put(p.getUniqueId(), placed);

                    if (particles && rng.nextDouble() < prof.particleChance) {
                        spawnRespectParticle(p, prof);
                    }
                }
            },
            10L,
            period
        );
    }

    /**
     * Returns without change if the chunk is unloaded or the block is no longer LIGHT; the caller
     * records the new level in current either way.
     */
    private void updateLightLevel(PlacedLight pl, int newLevel) {
        // Cập nhật mức sáng của block LIGHT đang đặt (player đứng yên)
        if (!pl.world().isChunkLoaded(pl.x() >> 4, pl.z() >> 4)) return;
        Block b = pl.world().getBlockAt(pl.x(), pl.y(), pl.z());
        if (b.getType() != Material.LIGHT) return;

        BlockData data = b.getBlockData();
        if (data instanceof Light light) {
            light.setLevel(clamp(newLevel, 1, 15));
            b.setBlockData(light, false);
        }
    }

    /**
     * Removes due entries (removeAtTick <= nowTick) from the head and stops at the first one that
     * is still in the future.
     */
    private void cleanupExpired(long nowTick) {
        while (!expiring.isEmpty()) {
            ExpiringLight e = expiring.peekFirst();
            if (e.removeAtTick() > nowTick) break;
            expiring.removeFirst();
            removeIfLight(e.light());
        }
    }

    /**
     * Only a block that is still LIGHT is changed, so a block placed there in the meantime is
     * kept; a waterlogged light turns back into water, any other into air; in an unloaded chunk
     * nothing happens.
     */
    private void removeIfLight(PlacedLight pl) {
        if (!pl.world().isChunkLoaded(pl.x() >> 4, pl.z() >> 4)) return;
        Block b = pl.world().getBlockAt(pl.x(), pl.y(), pl.z());
        if (b.getType() == Material.LIGHT) {
            b.setType(b.getBlockData() instanceof Light l && l.isWaterlogged() ? Material.WATER : Material.AIR, false);
        }
    }

    /**
     * Accepts only air or a source water block (level 0), so flowing water is refused; over a
     * source the light is waterlogged so that removeIfLight can restore the water later.
     */
    private PlacedLight tryPlace(Player p, int x, int y, int z, int level) {
        World world = p.getWorld();
        if (!world.isChunkLoaded(x >> 4, z >> 4)) return null;

        Block b = world.getBlockAt(x, y, z);
        boolean water = b.getType() == Material.WATER && b.getBlockData() instanceof Levelled lv && lv.getLevel() == 0;
        if (!b.getType().isAir() && !water) return null;

        b.setType(Material.LIGHT, false);
        BlockData data = b.getBlockData();
        if (data instanceof Light light) {
            light.setLevel(level);
            light.setWaterlogged(water);
            b.setBlockData(light, false);
        }
        return new PlacedLight(world, x, y, z, level);
    }

    /**
     * Does nothing when the player has no tracked light.
     */
    private void clearNow(UUID uuid) {
        PlacedLight prev = current.remove(uuid);
        if (prev != null) {
            removeIfLight(prev);
        }
    }

    private void spawnRespectParticle(Player p, LightProfile prof) {
        // Flame near the held item.
        Location at = handParticleLocation(p, prof).add(0.0, 0.05, 0.0);
        if (prof.isSoul) {
            p.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, at, 1, 0.03, 0.03, 0.03, 0.0);
        } else if (prof.isLantern) {
            p.getWorld().spawnParticle(Particle.SMOKE, at, 1, 0.03, 0.02, 0.03, 0.0);
        } else {
            p.getWorld().spawnParticle(Particle.FLAME, at, 1, 0.03, 0.03, 0.03, 0.0);
        }
    }

    /**
     * Starts at the eye and moves 0.35 forward along the horizontal view direction, 0.25 to the
     * side and 0.55 down. Looking along +Z, forward is (0, 0.35) and the side step is (0.0875, 0),
     * so the point ends up at (+0.0875, -0.55, +0.35).
     */
    private Location handParticleLocation(Player p, LightProfile prof) {
        Location loc = p.getEyeLocation();
        Vector dir = loc.getDirection();

        ItemStack main = p.getInventory().getItemInMainHand();
        boolean isMainHand = isLightItem(main.getType());
        // The main-hand side is used when the main hand holds a light item; otherwise the sign
        // flips to the other side.
        double sideOffset = isMainHand ? 0.25 : -0.25;

        // Direction horizontal only
        double forwardX = dir.getX();
        double forwardZ = dir.getZ();
        double magnitude = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);

        // When looking straight up or down the horizontal part is zero, so the division is skipped
        // and the point stays above the feet.
        if (magnitude > 0) {
            forwardX /= magnitude;
            forwardZ /= magnitude;
        }

        // Slightly ahead of the eyes
        forwardX *= 0.35;
        forwardZ *= 0.35;

        // Lateral offset
        double sideX = forwardZ * sideOffset; // perpendicular
        double sideZ = -forwardX * sideOffset;

        loc.add(forwardX + sideX, -0.55, forwardZ + sideZ);

        return loc;
    }

    /**
     * Checks only name suffixes and three blocks, not the configured allowed set, so a configured
     * item that matches none of these puts the particle on the off-hand side.
     */
    private boolean isLightItem(Material m) {
        String n = m.name();
        return (
            n.endsWith("_TORCH") ||
            n.endsWith("_LANTERN") ||
            m == Material.GLOWSTONE ||
            m == Material.SEA_LANTERN ||
            m == Material.SHROOMLIGHT
        );
    }

    /**
     * Light level for the LIGHT block (1 to 15), flags that pick the particle type, and the chance
     * per run of showing a particle.
     */
    private static final class LightProfile {

        final int level;
        final boolean isSoul;
        final boolean isLantern;
        final double particleChance;

        LightProfile(int level, boolean isSoul, boolean isLantern, double particleChance) {
            this.level = level;
            this.isSoul = isSoul;
            this.isLantern = isLantern;
            this.particleChance = particleChance;
        }
    }

    /**
     * Returns null when neither hand holds an allowed item; otherwise the brighter hand wins and
     * ties go to the main hand, e.g. main soul torch (10) against off-hand lantern (15) gives the
     * lantern.
     */
    private LightProfile computeProfile(Player p, Set<Material> allowed) {
        ItemStack main = p.getInventory().getItemInMainHand();
        ItemStack off = p.getInventory().getItemInOffHand();
        Material m1 = (main == null ? Material.AIR : main.getType());
        Material m2 = (off == null ? Material.AIR : off.getType());

        if (!allowed.contains(m1) && !allowed.contains(m2)) return null;

        LightProfile a = allowed.contains(m1) ? profileFor(m1) : null;
        LightProfile b = allowed.contains(m2) ? profileFor(m2) : null;

        if (a == null) return b;
        if (b == null) return a;
        return b.level > a.level ? b : a;
    }

    /**
     * Checks run in order and the first match wins: redstone torch 7; names ending in LANTERN 15
     * (10 if SOUL); names ending in _TORCH 14 (10 if SOUL); glowstone 15; any other allowed item
     * 14.
     */
    private LightProfile profileFor(Material m) {
        if (m == null || m.isAir()) return null;
        String n = m.name();

        if (n.equals("REDSTONE_TORCH")) return new LightProfile(7, false, false, 0.12);

        if (n.endsWith("LANTERN")) {
            boolean soul = n.contains("SOUL");
            return new LightProfile(soul ? 10 : 15, soul, true, 0.20);
        }

        if (n.endsWith("_TORCH")) {
            boolean soul = n.contains("SOUL");
            return new LightProfile(soul ? 10 : 14, soul, false, 0.28);
        }

        if (m == Material.GLOWSTONE || m == Material.SEA_LANTERN) {
            return new LightProfile(15, false, false, 0.10);
        }

        if (n.contains("COPPER") && n.endsWith("_LANTERN")) {
            return new LightProfile(14, false, true, 0.16);
        }

        return new LightProfile(14, false, false, 0.18);
    }

    /**
     * Combines the configured names (unknown ones are skipped) with a fixed set and every material
     * named *_TORCH or *_LANTERN, so the config can add items but never remove these.
     */
    private Set<Material> loadAllowedItems() {
        Set<Material> out = EnumSet.noneOf(Material.class);

        for (String s : plugin.getConfig().getStringList("modules.dynamic_light.items")) {
            Material m = Material.matchMaterial(s);
            if (m != null) out.add(m);
        }

        out.add(Material.TORCH);
        out.add(Material.SOUL_TORCH);
        out.add(Material.LANTERN);
        out.add(Material.SOUL_LANTERN);
        out.add(Material.GLOWSTONE);
        out.add(Material.SEA_LANTERN);

        for (Material m : Material.values()) {
            String n = m.name();
            if (n.endsWith("_TORCH") || n.endsWith("_LANTERN")) out.add(m);
        }

        return out;
    }

    private int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    @Override
    public void close() {
        // Cancels first so that no run can place new lights while the cleanup below is running.
        if (task != null) task.cancel();
        task = null;

        for (UUID id : new ArrayList<>(current.keySet())) {
            clearNow(id);
        }
        current.clear();

        // Queued lights are removed at once, whatever their removal tick.
        while (!expiring.isEmpty()) {
            removeIfLight(expiring.removeFirst().light());
        }
    }
}
