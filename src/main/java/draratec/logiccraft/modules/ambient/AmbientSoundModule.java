/*
 * Plays randomized positional sounds around each player on a repeating timer, choosing a cave or
 * mountain sound set from where the player stands. Each tick classifies the player and moves a
 * per-player 0..1 intensity one step toward 1 inside either zone or toward 0 outside it. Volume is
 * scaled by that intensity, so sounds continue briefly after the player leaves. Three UUID-keyed
 * maps carry state between ticks: the fade intensity, the last profile for spotting a zone exit,
 * and the tick of the last played sound for the cooldown. enable must run before anything plays,
 * and close cancels the timer and clears all three maps.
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
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Climate-based ambient sounds:
 * - CAVE sounds only in big caves (gate)
 * - MOUNTAIN sounds only on high places (gate) when not in big cave
 * - Fade in/out after trigger/leaving so it doesn't end instantly
 */
public final class AmbientSoundModule implements AutoCloseable {
  private final LogicCraftPlugin plugin;
  private BukkitTask task;
  private final Random rng = new Random();

  /**
   * Tick value from nowTick at which the last ambient sound played for each player; it is written
   * only when a regular sound plays, not for the exit cue.
   */
  private final Map<UUID, Integer> last = new HashMap<>();
  private final Map<UUID, Float> intensity = new HashMap<>();      // 0..1 fade
  private final Map<UUID, String> lastProfile = new HashMap<>();    // "CAVE"/"MOUNTAIN"/"NONE"

  public AmbientSoundModule(LogicCraftPlugin plugin) { this.plugin = plugin; }

  public void enable() {
    if (!plugin.getConfig().getBoolean("modules.ambient_sound.enabled", true)) return;

    // The period is clamped to at least 10 ticks, and the first run is delayed 60 ticks. When
    // config disables the module, task stays null, which close tolerates.
    int period = Math.max(10, plugin.getConfig().getInt("modules.ambient_sound.tick_period", 40));
    task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 60L, period);
  }

  private void tick() {
    int now = plugin.nowTick();

    // Settings are read from the config on every tick, so each run uses the current values.
    double chance = plugin.getConfig().getDouble("modules.ambient_sound.chance_per_check", 0.18);
    int cooldown = Math.max(0, plugin.getConfig().getInt("modules.ambient_sound.cooldown_ticks", 200));
    float vol = (float) plugin.getConfig().getDouble("modules.ambient_sound.volume", 0.55);
    int radius = Math.max(6, plugin.getConfig().getInt("modules.ambient_sound.radius", 12));

    Set<String> disabledWorlds = new HashSet<>();
    for (String w : plugin.getConfig().getStringList("modules.ambient_sound.disabled_worlds"))
      disabledWorlds.add(w.toLowerCase(Locale.ROOT));

    for (World w : Bukkit.getWorlds()) {
      if (disabledWorlds.contains(w.getName().toLowerCase(Locale.ROOT))) continue;

      for (Player p : w.getPlayers()) {
        if (!p.isOnline()) continue;

        boolean cave = isBigCave(p);
        boolean mountain = isMountain(p);

        // Cave wins over mountain: a player high enough for the mountain gate but inside a big
        // cave gets CAVE.
        String profile = cave ? "CAVE" : (mountain ? "MOUNTAIN" : "NONE");

        // fade in/out management
        float inStep = (float) plugin.getConfig().getDouble("modules.ambient_sound.fade_in_step", 0.2);
        float outStep = (float) plugin.getConfig().getDouble("modules.ambient_sound.fade_out_step", 0.1);
        float minPlay = (float) plugin.getConfig().getDouble("modules.ambient_sound.min_intensity_to_play", 0.15);

        float cur = intensity.getOrDefault(p.getUniqueId(), 0f);
        float target = profile.equals("NONE") ? 0f : 1f;

        // With the defaults, one step in from 0 reaches 0.2, already above the 0.15 play
        // threshold. Leaving from 1 drops 0.1 per tick, so sounds may keep playing for about eight
        // more ticks at falling volume.
        if (cur < target) cur = Math.min(1f, cur + inStep);
        else if (cur > target) cur = Math.max(0f, cur - outStep);
        intensity.put(p.getUniqueId(), cur);

        // leave cue if just ended
        String prevProfile = lastProfile.getOrDefault(p.getUniqueId(), "NONE");
        // The exit cue fires once, on the tick the profile turns NONE, regardless of intensity,
        // cooldown and chance.
        if (!prevProfile.equals("NONE") && profile.equals("NONE")) {
          Location loc = p.getLocation();
          Location pos = randomAround(loc, radius);
          w.playSound(pos, Sound.BLOCK_STONE_HIT, vol * 0.18f, 0.65f);
        }
        lastProfile.put(p.getUniqueId(), profile);

        if (cur < minPlay) continue;

        float v = vol * cur;

        // The far-negative default makes the first check pass the cooldown for a player not yet
        // seen.
        int lastTick = last.getOrDefault(p.getUniqueId(), -999999);
        if ((now - lastTick) < cooldown) continue;
        // Skips when the draw exceeds chance, so roughly that share of eligible checks play; 0.18
        // gives about 18 percent.
        if (rng.nextDouble() > chance) continue;

        last.put(p.getUniqueId(), now);

        Location c = p.getLocation();
        Location pos = randomAround(c, radius);

        if (profile.equals("MOUNTAIN")) {
          w.playSound(pos, Sound.BLOCK_CAVE_VINES_BREAK, v * 0.45f, 0.75f + (float)rng.nextDouble() * 0.25f);
          if (rng.nextDouble() < 0.35) w.playSound(pos, Sound.BLOCK_AZALEA_LEAVES_HIT, v * 0.40f, 0.65f + (float)rng.nextDouble() * 0.35f);
          if (rng.nextDouble() < 0.20) w.playSound(pos, Sound.BLOCK_GRASS_HIT, v * 0.25f, 0.80f);
          continue;
        }

        if (profile.equals("CAVE")) {
          // distribution: echo + drip + rumble
          double r = rng.nextDouble();
          if (r < 0.45) {
            w.playSound(pos, Sound.AMBIENT_CAVE, v, 0.90f + (float)rng.nextDouble() * 0.20f);
          } else if (r < 0.75) {
            w.playSound(pos, Sound.BLOCK_DRIPSTONE_BLOCK_STEP, v * 0.70f, 0.70f + (float)rng.nextDouble() * 0.30f);
            if (rng.nextDouble() < 0.35) w.playSound(pos, Sound.BLOCK_POINTED_DRIPSTONE_DRIP_WATER, v * 0.90f, 1.00f);
          } else {
            w.playSound(pos, Sound.BLOCK_DEEPSLATE_BREAK, v * 0.75f, 0.55f + (float)rng.nextDouble() * 0.20f);
            w.playSound(pos, Sound.BLOCK_STONE_HIT, v * 0.35f, 0.70f);
          }
        }
      }
    }
  }

  /**
   * Picks a point at a random angle, 3 to 3+r blocks away horizontally and within 1 block up or
   * down; with r 12 the distance falls between 3 and 15. Cloning keeps the passed location from
   * being shifted.
   */
  private Location randomAround(Location c, int r) {
    double ang = rng.nextDouble() * Math.PI * 2.0;
    double rr = 3.0 + rng.nextDouble() * r;
    double x = Math.cos(ang) * rr;
    double z = Math.sin(ang) * rr;
    double y = (rng.nextDouble() - 0.5) * 2.0;
    return c.clone().add(x, y, z);
  }

  private boolean isBigCave(Player p) {
    if (!plugin.getConfig().getBoolean("modules.ambient_sound.cave_gate.enabled", true)) return false;

    int minY = plugin.getConfig().getInt("modules.ambient_sound.cave_gate.min_y", 30);
    // Only players at or below min_y are tested, which also skips the block sampling above that
    // height.
    if (p.getLocation().getBlockY() > minY) return false;

    int samples = Math.max(8, plugin.getConfig().getInt("modules.ambient_sound.cave_gate.samples", 36));
    int r = Math.max(3, plugin.getConfig().getInt("modules.ambient_sound.cave_gate.sample_radius", 10));
    double req = plugin.getConfig().getDouble("modules.ambient_sound.cave_gate.air_ratio_required", 0.68);

    World w = p.getWorld();
    Location base = p.getLocation().clone().add(0, 1.2, 0);

    int air = 0;
    // Samples random blocks in a cube of side 2r+1 centred 1.2 blocks above the feet, counting air
    // or passable blocks as open.
    for (int i = 0; i < samples; i++) {
      int dx = rng.nextInt(r * 2 + 1) - r;
      int dy = rng.nextInt(r * 2 + 1) - r;
      int dz = rng.nextInt(r * 2 + 1) - r;
      Block b = w.getBlockAt(base.getBlockX() + dx, base.getBlockY() + dy, base.getBlockZ() + dz);
      if (b.getType().isAir() || b.isPassable()) air++;
    }

    // With 36 samples and 0.68 required, 24 open blocks (0.667) fail and 25 (0.694) pass. Sampling
    // is random, so a player near the threshold can flip between checks.
    return ((double) air / samples) >= req;
  }

  private boolean isMountain(Player p) {
    if (!plugin.getConfig().getBoolean("modules.ambient_sound.mountain_gate.enabled", true)) return false;
    int minY = plugin.getConfig().getInt("modules.ambient_sound.mountain_gate.min_y", 140);
    return p.getLocation().getBlockY() >= minY;
  }

  @Override
  public void close() {
    if (task != null) task.cancel();
    task = null;
    // Clearing the maps resets fade, profile and cooldown, so a later enable starts every player
    // at zero intensity.
    last.clear();
    intensity.clear();
    lastProfile.clear();
  }
}
