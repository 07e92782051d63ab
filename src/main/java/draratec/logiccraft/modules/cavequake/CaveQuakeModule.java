/*
 * Runs a repeating check that picks players standing at or below a configured Y level and, subject
 * to a per-player cooldown, a random chance and an optional enclosure test, stages a quake on
 * them. A quake plays warning sounds and particles, may shake the player's view, then (after a
 * delay or at once) plays an impact and turns nearby loose gravel or sand and downward dripstone
 * tips into falling blocks. enable starts the timer and close cancels it and clears the cooldown
 * map. Every setting is read from the plugin config at the moment it is used, so edits apply on
 * the next check. Each scheduled task keeps the Player reference and re-checks isOnline before
 * acting.
 */
package draratec.logiccraft.modules.cavequake;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import draratec.logiccraft.LogicCraftPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.PointedDripstone;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Cave quake: in low areas, occasionally warn and then spill loose cave hazards.
 */
public final class CaveQuakeModule implements AutoCloseable {
    private final LogicCraftPlugin plugin;
    /**
     * Null until enable schedules the timer; close cancels it and resets it to null.
     */
    private BukkitTask task;

    /**
     * Maps a player UUID to the System.nanoTime value of that player's last quake. Entries are
     * only removed by close.
     */
    private final Map<UUID, Long> lastTrigger = new HashMap<>();
    /**
     * Shared by the check loop, the air sampling, candidate shuffling and the shake tasks, all of
     * which run from Bukkit scheduler tasks.
     */
    private final Random rng = new Random();

    public CaveQuakeModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.cave_quake.enabled", true)) return;

        // The period has a floor of 10 ticks, and the first check runs 60 ticks after enabling.
        int period = Math.max(10, plugin.getConfig().getInt("modules.cave_quake.tick_period", 40));
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 60L, period);
    }

    private void tick() {
        // The cooldown is measured in elapsed real time, not in counted ticks. At 50 ms per tick,
        // the default 600 ticks is 30,000,000,000 ns, or 30 seconds.
        long nowNanos = System.nanoTime();

        int minY = plugin.getConfig().getInt("modules.cave_quake.min_y", -10);
        int cooldownTicks = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.cooldown_ticks", 600));
        long cooldownNanos = cooldownTicks * 50_000_000L; // 50ms per tick
        double chance = plugin.getConfig().getDouble("modules.cave_quake.chance_per_check", 0.06);

        Set<String> disabledWorlds = new HashSet<>();
        // Names are lowercased on both sides, so world matching ignores case. The set is rebuilt
        // on each check.
        for (String w : plugin.getConfig().getStringList("modules.cave_quake.disabled_worlds")) disabledWorlds.add(w.toLowerCase(Locale.ROOT));

        for (World w : Bukkit.getWorlds()) {
            if (disabledWorlds.contains(w.getName().toLowerCase(Locale.ROOT))) continue;

            for (Player p : w.getPlayers()) {
                if (!p.isOnline()) continue;
                // Only players whose block Y is at most minY qualify. With minY -10, a player at
                // -10 is checked and one at -9 is skipped.
                if (p.getLocation().getBlockY() > minY) continue;

                // A player with no entry gets a far-past default, so they normally pass the
                // cooldown check on their first qualifying check.
                long last = lastTrigger.getOrDefault(p.getUniqueId(), -2305843009213693952L);
                if (nowNanos - last < cooldownNanos) continue;
                // nextDouble lies in [0,1) and the player is skipped only when it exceeds chance.
                // A chance of 0.06 passes about 6% of checks, and any value of 1 or more always
                // passes.
                if (rng.nextDouble() > chance) continue;

                // Require "cave-like" enclosure: quick air ratio sample around the player.
                if (plugin.getConfig().getBoolean("modules.cave_quake.cave_size_gate.enabled", true)) {
                    double ratio = airRatioSample(p);
                    double req = plugin.getConfig().getDouble("modules.cave_quake.cave_size_gate.air_ratio_required", 0.70D);
                    if (ratio < req) continue;
                }

                // The cooldown is stamped only after every gate passes. A player who fails the
                // chance roll or the air test is checked again on the next run.
                lastTrigger.put(p.getUniqueId(), nowNanos);
                triggerQuake(p);
            }
        }
    }

    /**
     * Samples random blocks in a cube of side 2r+1 centred one block above the player's feet, and
     * returns the share that are air or passable. Samples outside the world's height range are
     * dropped and not counted. For example, 48 samples with 6 out of range and 30 of the remaining
     * 42 open give 0.714, which passes the default 0.70.
     */
    private double airRatioSample(Player p) {
        int samples = Math.max(8, plugin.getConfig().getInt("modules.cave_quake.cave_size_gate.samples", 48));
        int r = Math.max(3, plugin.getConfig().getInt("modules.cave_quake.cave_size_gate.sample_radius", 9));

        World w = p.getWorld();
        int minH = w.getMinHeight();
        int maxH = w.getMaxHeight() - 1;

        Location base = p.getLocation().clone().add(0, 1.2, 0);
        int air = 0;
        int used = 0;

        for (int i = 0; i < samples; i++) {
            int dx = rng.nextInt(r * 2 + 1) - r;
            int dy = rng.nextInt(r * 2 + 1) - r;
            int dz = rng.nextInt(r * 2 + 1) - r;

            int x = base.getBlockX() + dx;
            int y = base.getBlockY() + dy;
            int z = base.getBlockZ() + dz;

            if (y < minH || y > maxH) continue;
            Block b = w.getBlockAt(x, y, z);
            used++;
            if (b.getType().isAir() || b.isPassable()) air++;
        }

        // If every sample fell outside the height range, 0 is returned, which fails any positive
        // requirement.
        if (used == 0) return 0.0D;
        return (double) air / used;
    }

    /**
     * Phase one (the warnings and the optional shake) starts at once. Phase two (the impact and
     * the falling blocks) is built as a Runnable and either delayed or run immediately.
     */
    private void triggerQuake(Player p) {
        boolean twoPhase = plugin.getConfig().getBoolean("modules.cave_quake.two_phase.enabled", true);
        int warningDelay = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.two_phase.warning_delay_ticks", 12));
        boolean warningParticles = plugin.getConfig().getBoolean("modules.cave_quake.two_phase.warning_particles", true);
        boolean audio = plugin.getConfig().getBoolean("modules.cave_quake.audio.enabled", true);
        int pulses = Math.max(1, plugin.getConfig().getInt("modules.cave_quake.audio.warning_pulses", 3));
        int pulseInterval = Math.max(1, plugin.getConfig().getInt("modules.cave_quake.audio.warning_interval_ticks", 6));
        float warnVol = (float) plugin.getConfig().getDouble("modules.cave_quake.audio.warning_volume", 0.90D);
        float impactVol = (float) plugin.getConfig().getDouble("modules.cave_quake.audio.impact_volume", 1.00D);
        int farRadius = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.audio.far_rumble_radius", 10));

        Location c = p.getLocation();
        World w = p.getWorld();

        if (audio) {
            // Warning rumble pulses
            w.playSound(c, Sound.ENTITY_WARDEN_DIG, warnVol * 0.45f, 0.90f);
            w.playSound(c, Sound.BLOCK_BASALT_BREAK, warnVol, 0.55f);
            // Scatter a few far rumble sources around the player.
            if (farRadius > 0) {
                for (int i = 0; i < 6; i++) {
                    double ang = rng.nextDouble() * Math.PI * 2.0D;
                    // Each of the six rumble sources sits at a random angle on the player's Y
                    // plane, at a distance between 4 and 4 + farRadius blocks.
                    double rr = 4.0D + (rng.nextDouble() * farRadius);
                    Location pos = c.clone().add(Math.cos(ang) * rr, 0.0D, Math.sin(ang) * rr);
                    w.playSound(pos, Sound.BLOCK_DEEPSLATE_BREAK, warnVol * 0.65f, 0.60f);
                }
            }
            // Pulses land at multiples of pulseInterval, for example ticks 6, 12 and 18 for 3
            // pulses at 6. They are timed separately from phase two, so with a 12-tick warning
            // delay the last pulse follows the impact.
            for (int i = 1; i <= pulses; i++) {
                int d = i * pulseInterval;
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (!p.isOnline()) return;
                    // The pulse follows the player's position when it runs, not the position at
                    // trigger time.
                    Location cc = p.getLocation();
                    World ww = p.getWorld();
                    ww.playSound(cc, Sound.BLOCK_DEEPSLATE_BREAK, warnVol * 0.80f, 0.65f);
                    ww.playSound(cc, Sound.BLOCK_STONE_HIT, warnVol * 0.35f, 0.75f);
                    if (warningParticles) {
                        Location top = cc.clone().add(0, 2.2, 0);
                        ww.spawnParticle(Particle.ASH, top, 10, 0.8, 0.25, 0.8, 0.01);
                        ww.spawnParticle(Particle.BLOCK, top, 10, 0.8, 0.25, 0.8, 0.0, Bukkit.createBlockData(Material.DEEPSLATE));
                    }
                }, d);
            }
        }

        // Very light "warning" particles
        if (warningParticles) {
            w.spawnParticle(Particle.ASH, c.clone().add(0, 1.2, 0), 12, 0.7, 0.35, 0.7, 0.01);
            w.spawnParticle(Particle.BLOCK, c.clone().add(0, 1.0, 0), 18, 0.7, 0.35, 0.7, 0.0,
                    Bukkit.createBlockData(Material.DEEPSLATE));
        }

        // Screen shake effect (velocity and camera jitter)
        if (plugin.getConfig().getBoolean("modules.cave_quake.screen_shake.enabled", true)) {
            doScreenShake(p);
        }

        // Phase two centres everything on the player's position when it runs, and it is skipped
        // entirely if the player has gone offline.
        Runnable phase2 = () -> {
            if (!p.isOnline()) return;
            Location cc = p.getLocation();
            World ww = p.getWorld();

            if (audio) {
                // Impact burst
                ww.playSound(cc, Sound.BLOCK_DRIPSTONE_BLOCK_BREAK, impactVol, 0.95f);
                ww.playSound(cc, Sound.BLOCK_STONE_BREAK, impactVol * 0.85f, 0.65f);
                // Deep, heavily pitch-shifted hit
                ww.playSound(cc, Sound.ENTITY_WARDEN_SONIC_BOOM, impactVol * 0.10f, 0.50f);
            }
            // Dust plume
            ww.spawnParticle(Particle.BLOCK, cc.clone().add(0, 1.8, 0), 22, 1.0, 0.45, 1.0, 0.0,
                    Bukkit.createBlockData(Material.DRIPSTONE_BLOCK));
            ww.spawnParticle(Particle.DUST_PLUME, cc.clone().add(0, 0.1, 0.0), 10, 0.8, 0.05, 0.8, 0.02);

            dropLooseGravel(p);
            dropNearbyDripstone(p);
        };

        // When two-phase mode is off or the delay is 0, the impact and the drops run synchronously
        // inside the current check.
        if (twoPhase && warningDelay > 0) {
            Bukkit.getScheduler().runTaskLater(plugin, phase2, warningDelay);
        } else {
            phase2.run();
        }
    }

    /**
     * Applies velocity nudges and optional yaw and pitch jitter over several scheduled ticks, then
     * optionally restores the captured view. Players who are flying or allowed to fly, or who are
     * in water, are exempt when those options are on.
     */
    private void doScreenShake(Player p) {
        boolean ignoreWater = plugin.getConfig().getBoolean("modules.cave_quake.screen_shake.ignore_in_water", true);
        boolean ignoreFlying = plugin.getConfig().getBoolean("modules.cave_quake.screen_shake.ignore_if_flying", true);

        if (ignoreFlying && (p.isFlying() || p.getAllowFlight())) return;
        if (ignoreWater && p.isInWater()) return;

        int shakes = Math.max(1, plugin.getConfig().getInt("modules.cave_quake.screen_shake.shakes", 8));
        int interval = Math.max(1, plugin.getConfig().getInt("modules.cave_quake.screen_shake.interval_ticks", 2));
        double strength = Math.max(0.0D, plugin.getConfig().getDouble("modules.cave_quake.screen_shake.strength", 0.06D));
        boolean rotate = plugin.getConfig().getBoolean("modules.cave_quake.screen_shake.rotate_camera", true);
        double yawDeg = Math.max(0.0D, plugin.getConfig().getDouble("modules.cave_quake.screen_shake.yaw_jitter_degrees", 8.0D));
        double pitchDeg = Math.max(0.0D, plugin.getConfig().getDouble("modules.cave_quake.screen_shake.pitch_jitter_degrees", 4.0D));
        boolean restore = plugin.getConfig().getBoolean("modules.cave_quake.screen_shake.restore_view", true);

        // Capture base view so we can restore precisely after the quake.
        Location base = p.getLocation().clone();
        // Yaw and pitch are captured once, so each jitter is an offset from this view rather than
        // adding to the previous one.
        float baseYaw = base.getYaw();
        float basePitch = base.getPitch();

        for (int i = 0; i < shakes; i++) {
            // Shakes run at 0, interval, 2·interval and so on. With the defaults of 8 shakes at 2
            // ticks, that is ticks 0 to 14.
            int delay = i * interval;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline()) return;

                // Each horizontal offset is uniform in [-strength, strength).
                double x = (rng.nextDouble() - 0.5D) * 2.0D * strength;
                double z = (rng.nextDouble() - 0.5D) * 2.0D * strength;

                // Horizontal jitter plus a tiny vertical bump.
                Vector v = p.getVelocity();
                // The offset is added to the current velocity, so it nudges the player's existing
                // motion instead of replacing it.
                p.setVelocity(new Vector(v.getX() + x, v.getY() + 0.01D, v.getZ() + z));

                if (rotate) {
                    Location loc = p.getLocation();
                    float yaw = (float) (baseYaw + (rng.nextDouble() - 0.5D) * 2.0D * yawDeg);
                    float pitch = (float) (basePitch + (rng.nextDouble() - 0.5D) * 2.0D * pitchDeg);

                    // Clamp pitch to valid range.
                    if (pitch > 90.0f) pitch = 90.0f;
                    if (pitch < -90.0f) pitch = -90.0f;

                    loc.setYaw(yaw);
                    loc.setPitch(pitch);
                    // Teleporting to the player's current location with a changed yaw and pitch
                    // turns the camera without moving the player.
                    p.teleport(loc);
                }

                p.playSound(p.getLocation(), Sound.BLOCK_STONE_HIT, 0.25f, 0.70f);
            }, delay);
        }

        if (restore) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (!p.isOnline()) return;
                Location loc = p.getLocation();
                loc.setYaw(baseYaw);
                loc.setPitch(basePitch);
                p.teleport(loc);
            }, shakes * interval + 1L);
        }
    }

    /**
     * Collects every gravel block (and sand block, when enabled) in the cube around the player
     * that has air directly below it. It shuffles the list and drops up to maxFalls of them, each
     * delayBetween ticks after the previous one.
     */
    private void dropLooseGravel(Player p) {
        boolean enabled = plugin.getConfig().getBoolean("modules.cave_quake.loose_gravel.enabled", true);
        if (!enabled) return;

        int radius = Math.max(4, plugin.getConfig().getInt("modules.cave_quake.loose_gravel.radius_blocks", 10));
        int maxFalls = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.loose_gravel.max_falls", 18));
        int delayBetween = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.loose_gravel.delay_ticks_between", 1));
        boolean includeSand = plugin.getConfig().getBoolean("modules.cave_quake.loose_gravel.include_sand", true);
        if (maxFalls <= 0) return;

        World w = p.getWorld();
        Location c = p.getLocation();

        int worldMinY = w.getMinHeight();
        int worldMaxY = w.getMaxHeight() - 1;

        // BoundingBox.of treats the radius as a half-extent. For a player at x 5.3 with radius 10,
        // the edges are -4.7 and 15.3, which floor to -5 and 15, giving 21 columns. Only Y is
        // clamped to the world height.
        BoundingBox box = BoundingBox.of(c, radius, radius, radius);
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.floor(box.getMaxX());
        int minY = Math.max(worldMinY, (int) Math.floor(box.getMinY()));
        int maxY = Math.min(worldMaxY, (int) Math.floor(box.getMaxY()));
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.floor(box.getMaxZ());

        List<Block> candidates = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    Material m = b.getType();
                    if (m == Material.GRAVEL || (includeSand && m == Material.SAND)) {
                        // Only blocks with air directly beneath them are taken, since a supported
                        // block has nowhere to fall.
                        if (b.getRelative(0, -1, 0).getType().isAir()) {
                            candidates.add(b);
                        }
                    }
                }
            }
        }

        if (candidates.isEmpty()) return;
        Collections.shuffle(candidates, rng);
        // Taking the first entries of the shuffled list gives a random subset of at most maxFalls
        // blocks.
        int falls = Math.min(maxFalls, candidates.size());

        for (int i = 0; i < falls; i++) {
            Block b = candidates.get(i);
            int delay = i * delayBetween;
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // The block may have changed during the delay, so its type and the air below it
                // are checked again before it is removed.
                Material m = b.getType();
                if (m != Material.GRAVEL && !(includeSand && m == Material.SAND)) return;
                if (!b.getRelative(0, -1, 0).getType().isAir()) return;

                BlockData data = b.getBlockData().clone();
                // The block is cleared without a physics update, and a falling block carrying the
                // cloned data is spawned at its bottom centre.
                b.setType(Material.AIR, false);

                FallingBlock fb = w.spawnFallingBlock(b.getLocation().add(0.5, 0.0, 0.5), data);
                // The falling block may drop as an item, and it does not hurt entities by itself.
                fb.setDropItem(true);
                fb.setHurtEntities(false);

                w.playSound(b.getLocation(), Sound.BLOCK_GRAVEL_BREAK, 0.6f, 0.9f);
                w.spawnParticle(Particle.BLOCK, b.getLocation().add(0.5, 0.4, 0.5), 8, 0.25, 0.25, 0.25, 0.0,
                        Bukkit.createBlockData(m));
            }, delay);
        }
    }

    /**
     * Uses its own radius (floor 6) and cap. Only pointed dripstone that points down and has air
     * below qualifies, which means the lowest block of each hanging column. The drops are spaced 2
     * ticks apart.
     */
    private void dropNearbyDripstone(Player p) {
        int radius = Math.max(6, plugin.getConfig().getInt("modules.cave_quake.radius_blocks", 18));
        int maxDrops = Math.max(0, plugin.getConfig().getInt("modules.cave_quake.max_dripstone_drop", 6));
        boolean damage = plugin.getConfig().getBoolean("modules.cave_quake.falling_hurts", true);
        if (maxDrops <= 0) return;

        World w = p.getWorld();
        Location c = p.getLocation();
        int worldMinY = w.getMinHeight();
        int worldMaxY = w.getMaxHeight() - 1;

        BoundingBox box = BoundingBox.of(c, radius, radius, radius);
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.floor(box.getMaxX());
        int minY = Math.max(worldMinY, (int) Math.floor(box.getMinY()));
        int maxY = Math.min(worldMaxY, (int) Math.floor(box.getMaxY()));
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.floor(box.getMaxZ());

        List<Block> candidates = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = w.getBlockAt(x, y, z);
                    if (b.getType() == Material.POINTED_DRIPSTONE) {
                        BlockData data = b.getBlockData();
                        if (data instanceof PointedDripstone pd) {
                            if (pd.getVerticalDirection() == BlockFace.DOWN) {
                                if (b.getRelative(0, -1, 0).getType().isAir()) {
                                    candidates.add(b);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (candidates.isEmpty()) return;
        Collections.shuffle(candidates, rng);
        int drops = Math.min(maxDrops, candidates.size());

        // One break sound plays at the player before any drops are scheduled.
        w.playSound(c, Sound.BLOCK_DRIPSTONE_BLOCK_BREAK, 0.8f, 1.0f);

        for (int i = 0; i < drops; i++) {
            Block b = candidates.get(i);
            int delay = i * 2;

            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                // Only the block type is re-checked here; the air below it is not.
                if (b.getType() != Material.POINTED_DRIPSTONE) return;

                BlockData data = b.getBlockData().clone();
                b.setType(Material.AIR, false);

                FallingBlock fb = w.spawnFallingBlock(b.getLocation().add(0.5, 0.0, 0.5), data);
                fb.setDropItem(true);
                fb.setHurtEntities(false);

                w.playSound(b.getLocation(), Sound.BLOCK_DRIPSTONE_BLOCK_BREAK, 0.55f, 1.15f);
                w.spawnParticle(Particle.BLOCK, b.getLocation().add(0.5, 0.4, 0.5), 8, 0.2, 0.2, 0.2, 0.0,
                        Bukkit.createBlockData(Material.POINTED_DRIPSTONE));

                // If damage is enabled, check if player is within the shaft after it falls a bit.
                if (damage) {
                    // Because the falling block does not hurt entities, this check ten ticks after
                    // the spawn is the only source of dripstone damage.
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        if (!p.isOnline() || fb.isDead()) return;

                        Location pl = p.getLocation();
                        Location bl = fb.getLocation();
                        // must still be above head height and within horizontal range
                        if (bl.getY() <= pl.getY() + 1.8) return;
                        double dx = bl.getX() - pl.getX();
                        double dz = bl.getZ() - pl.getZ();
                        double dist2 = dx*dx + dz*dz;
                        // The test compares the squared horizontal distance. Offsets of 0.6 and
                        // 0.6 give 0.72 and hit for 4.0 damage, while 0.7 and 0.7 give 0.98 and
                        // miss.
                        if (dist2 <= 0.9) {
                            p.damage(4.0);
                            p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_HURT, 0.8f, 0.9f);
                        }
                    }, 10L);
                }
            }, delay);
        }
    }

    @Override
    public void close() {
        if (task != null) task.cancel();
        task = null;
        lastTrigger.clear();
    }
}
