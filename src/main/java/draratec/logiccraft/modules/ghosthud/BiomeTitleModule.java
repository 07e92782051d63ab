/*
 * Shows a title with the biome name and a subtitle when a player moves into a different biome. The
 * join handler records the starting biome, so nothing is shown on join. The move handler compares
 * the biome at the destination block with that record, applies a world filter and a cooldown, and
 * then builds translated text with per-biome colors from the config. Two per-player maps keep the
 * last biome name and the time of the last title.
 */
package draratec.logiccraft.modules.ghosthud;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.lang.Msg;

import org.bukkit.Bukkit;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public final class BiomeTitleModule implements Listener, AutoCloseable {

    private final LogicCraftPlugin plugin;

    private final Map<UUID, String> lastBiome = new HashMap<>();
    private final Map<UUID, Long> lastShownMs = new HashMap<>();

    private static final String BASE = "modules.biome_title";

    public BiomeTitleModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        if (!plugin.getConfig().getBoolean(BASE + ".enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        Biome b = p.getLocation().getBlock().getBiome();
        lastBiome.put(p.getUniqueId(), b.name());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (e.getTo() == null) return;
        // Moves within the same block, such as turning the head, are ignored before any biome
        // lookup.
        if (e.getFrom().getBlockX() == e.getTo().getBlockX()
                && e.getFrom().getBlockY() == e.getTo().getBlockY()
                && e.getFrom().getBlockZ() == e.getTo().getBlockZ()) return;

        Player p = e.getPlayer();

        // world filter
        for (String w : plugin.getConfig().getStringList(BASE + ".disabled_worlds")) {
            // World names in disabled_worlds match regardless of case.
            if (p.getWorld().getName().equalsIgnoreCase(w)) return;
        }

        Biome b = e.getTo().getBlock().getBiome();
        String biomeName = b.name();

        String prev = lastBiome.get(p.getUniqueId());
        if (biomeName.equals(prev)) return;
        // The record is updated before the cooldown check. A biome entered during the cooldown
        // therefore counts as seen and is not shown once the cooldown ends.
        lastBiome.put(p.getUniqueId(), biomeName);

        // cooldown
        int cooldownTicks = Math.max(0, plugin.getConfig().getInt(BASE + ".cooldown_ticks", 80));
        long now = System.currentTimeMillis();
        long last = lastShownMs.getOrDefault(p.getUniqueId(), 0L);
        // Ticks are turned into milliseconds at 50 per tick, so the default 80 ticks is 4000 ms
        // between titles. A value of 0 turns the cooldown off.
        if (cooldownTicks > 0 && (now - last) < cooldownTicks * 50L) return;
        lastShownMs.put(p.getUniqueId(), now);

        // ===== About subtitle/description =====
        String sub = plugin.lang().tr(p, "biome.subtitle." + biomeName);
        // A translation equal to its own key is treated as missing, and the default subtitle is
        // used instead.
        if (sub.equals("biome.subtitle." + biomeName)) {
            // no per-biome text -> default
            sub = plugin.lang().tr(p, "biome.subtitle_default");
        }

        // ===== Colored title =====
        String color = plugin.getConfig().getString(BASE + ".colors." + biomeName, "&f");
        // Fade and stay times are in ticks and clamped to zero or more.
        int fadeIn = Math.max(0, plugin.getConfig().getInt(BASE + ".fade_in_ticks", 10));
        int stay = Math.max(0, plugin.getConfig().getInt(BASE + ".stay_ticks", 35));
        int fadeOut = Math.max(0, plugin.getConfig().getInt(BASE + ".fade_out_ticks", 10));

        String title = biomeTitleText(p, biomeName, color);
        String subtitle = Msg.color("&7" + sub);

        p.sendTitle(title, subtitle, fadeIn, stay, fadeOut);
    }

    private String biomeTitleText(Player p, String biomeName, String legacyColor) {
        // optional translate biomes.<ENUM>; else pretty name
        String override = plugin.lang().tr(p, "biomes." + biomeName);
        // Uses the same missing-translation test as the subtitle. Without a biomes entry the enum
        // name is spaced out, so DARK_FOREST becomes Dark Forest.
        if (!override.equals("biomes." + biomeName)) {
            return Msg.color(legacyColor + override);
        }
        return Msg.color(legacyColor + pretty(biomeName));
    }

    private String pretty(String enumName) {
        String[] parts = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            if (s.isBlank()) continue;
            sb.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
        lastBiome.clear();
        lastShownMs.clear();
    }
}
