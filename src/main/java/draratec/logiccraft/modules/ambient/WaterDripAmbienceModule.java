/*
 * On a repeating timer, plays water-drip sounds and dripping-water particles near online players
 * who are low in the world beneath water or dripstone. Each tick reads its settings, skips players
 * in disabled worlds, then applies a per-player cooldown, a random chance, a height limit and an
 * upward block scan, in that order, before playing. The only shared state is the UUID-keyed map of
 * the tick at which each player last heard a drip, and close clears it.
 */
package draratec.logiccraft.modules.ambient;

import java.util.HashMap;
import java.util.HashSet;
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
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Water dripping sounds.
 * Plays near wet ceilings underground.
 */
public final class WaterDripAmbienceModule implements AutoCloseable {
  private final LogicCraftPlugin plugin;
  private BukkitTask task;
  private final Random rng = new Random();

  /**
   * Written only when a drip actually plays, so failed checks never start a cooldown.
   */
  private final Map<UUID, Integer> last = new HashMap<>();

  public WaterDripAmbienceModule(LogicCraftPlugin plugin) { this.plugin = plugin; }

  public void enable() {
    if (!plugin.getConfig().getBoolean("modules.water_drip.enabled", true)) return;

    int period = Math.max(10, plugin.getConfig().getInt("modules.water_drip.tick_period", 40));
    task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 80L, period);
  }

  private void tick() {
    int now = plugin.nowTick();

    double chance = plugin.getConfig().getDouble("modules.water_drip.chance_per_check", 0.20);
    int cooldown = Math.max(0, plugin.getConfig().getInt("modules.water_drip.cooldown_ticks", 140));
    float vol = (float) plugin.getConfig().getDouble("modules.water_drip.volume", 0.45);
    int scanUp = Math.max(2, plugin.getConfig().getInt("modules.water_drip.scan_up_blocks", 8));
    int radius = Math.max(2, plugin.getConfig().getInt("modules.water_drip.radius", 10));

    Set<String> disabledWorlds = new HashSet<>();
    for (String w : plugin.getConfig().getStringList("modules.water_drip.disabled_worlds"))
      disabledWorlds.add(w.toLowerCase(Locale.ROOT));

    for (Player p : Bukkit.getOnlinePlayers()) {
      World w = p.getWorld();
      if (disabledWorlds.contains(w.getName().toLowerCase(Locale.ROOT))) continue;

      // Cooldown and chance come before the block scan, so the scan runs only for players who
      // could play. The far-negative default lets a player not yet seen pass.
      int lastTick = last.getOrDefault(p.getUniqueId(), -999999);
      if ((now - lastTick) < cooldown) continue;
      if (rng.nextDouble() > chance) continue;

      int maxY = plugin.getConfig().getInt("modules.water_drip.max_y", 40);
      if (p.getLocation().getBlockY() > maxY) continue;

      if (!isWetAbove(p, scanUp)) continue;

      last.put(p.getUniqueId(), now);

      Location base = p.getLocation();
      Location pos = randomAround(base, radius);

      w.playSound(pos, Sound.BLOCK_POINTED_DRIPSTONE_DRIP_WATER, vol, 0.95f + (float)rng.nextDouble() * 0.15f);
      if (rng.nextDouble() < 0.45)
        w.playSound(pos, Sound.BLOCK_DRIPSTONE_BLOCK_STEP, vol * 0.60f, 0.75f);

      // Spawns two particles 1.2 blocks above the sound position, spread 0.25 horizontally and
      // 0.15 vertically, with zero speed.
      w.spawnParticle(Particle.DRIPPING_WATER, pos.clone().add(0, 1.2, 0), 2, 0.25, 0.15, 0.25, 0.0);
    }
  }

  private boolean isWetAbove(Player p, int scanUp) {
    Location l = p.getLocation();
    World w = p.getWorld();
    int x = l.getBlockX(), y = l.getBlockY(), z = l.getBlockZ();

    // Checks only the column directly above the player, from 2 up to scanUp blocks; with scanUp 8
    // that is 7 blocks. Water counts, as does any material whose name contains DRIPSTONE.
    for (int dy = 2; dy <= scanUp; dy++) {
      Material m = w.getBlockAt(x, y + dy, z).getType();
      if (m == Material.WATER) return true;
      if (m.name().contains("DRIPSTONE")) return true;
    }
    return false;
  }

  private Location randomAround(Location c, int r) {
    double ang = rng.nextDouble() * Math.PI * 2.0;
    // The distance runs from 3 to 3+r, so a point is never closer than 3 blocks horizontally; with
    // radius 10 it falls between 3 and 13.
    double rr = 3.0 + rng.nextDouble() * r;
    double x = Math.cos(ang) * rr;
    double z = Math.sin(ang) * rr;
    double y = (rng.nextDouble() - 0.5) * 2.0;
    return c.clone().add(x, y, z);
  }

  @Override
  public void close() {
    if (task != null) task.cancel();
    task = null;
    last.clear();
  }
}
