/*
 * Covers the ghost HUD, biome title and food hint by reading the strings each player receives,
 * such as "action_bar …" and "title …", after ticks, moves or fired events. sentDuring isolates
 * the messages sent during a run of ticks, so the earlier history does not leak into an assertion.
 * bestToolRulesGoInOrder calls ToolHint.bestTool directly, without a server.
 */
package draratec.logiccraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import draratec.logiccraft.modules.ghosthud.ToolHint;
import draratec.logiccraft.modules.ghosthud.ToolHint.ToolKey;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ghost HUD, biome title and food hint. */
class HudJobsTest {
    @TempDir
    Path dir;

    /**
     * Notes the size of the received list, ticks, and returns a copy of only the new entries. The
     * copy keeps the result fixed while received keeps growing.
     */
    private static List<String> sentDuring(Host host, Player p, int ticks) {
        int before = p.received.size();
        host.server.tick(ticks);
        return List.copyOf(p.received.subList(before, p.received.size()));
    }

    @Test
    void ghostHudNamesTheBlockLookedAtWithItsStateAndTool() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 0.5); // looks south, eyes in block y 66
        Block crop = host.world.getBlockAt(0, 66, 3);
        crop.setType(Material.WHEAT, false);
        Ageable age = (Ageable) crop.getBlockData();
        age.setAge(3);
        crop.setBlockData(age, false);

        // Wheat at age 3 of a maximum 7 shows 3/7 = 42.9%, rounded to 43%. Age 7 shows
        // harvestable, and stone has no state ("-").
        assertTrue(sentDuring(host, p, 25).contains("action_bar §fWheat §8| §egrowing 43% §8| §ehoe"));
        age.setAge(7);
        crop.setBlockData(age, false);
        assertTrue(sentDuring(host, p, 5).contains("action_bar §fWheat §8| §aharvestable §8| §ehoe"));
        crop.setType(Material.STONE, false);
        assertTrue(sentDuring(host, p, 5).contains("action_bar §fStone §8| §7- §8| §epickaxe"));

        crop.setType(Material.AIR, false);
        // Stone at z 6 is 5.5 blocks from the eyes at z 0.5, so no action bar is sent at all.
        host.world.getBlockAt(0, 66, 6).setType(Material.STONE, false); // beyond range_blocks 5
        assertEquals(List.of(), sentDuring(host, p, 10));
    }

    @Test
    void bestToolRulesGoInOrder() {
        assertEquals(ToolKey.HOE, ToolHint.bestTool(Material.WHEAT));
        assertEquals(ToolKey.PICKAXE, ToolHint.bestTool(Material.SANDSTONE));
        assertEquals(ToolKey.AXE, ToolHint.bestTool(Material.CHEST));
        assertEquals(ToolKey.SHOVEL, ToolHint.bestTool(Material.GRAVEL));
        assertEquals(ToolKey.HAND, ToolHint.bestTool(Material.TORCH));
    }

    private Player joinBesideDesertAndForest(Host host) {
        host.world.setBiome(0, 2, Biome.DESERT);
        host.world.setBiome(0, 4, Biome.FOREST);
        return host.join(0.5, 65, 0.5);
    }

    @Test
    void biomeTitleShowsOnEnteringAnotherBiomeOutsideTheCooldown() throws Exception {
        Host host = new Host(dir, null);
        Player p = joinBesideDesertAndForest(host);

        // Moves go from the default biome at z 1 into desert at z 2 and then forest at z 4. Only
        // the desert title arrives: the z 2.9 move stays in desert, and forest comes within the
        // cooldown.
        host.server.move(p, new Location(host.world, 0.5, 65, 1.5));
        host.server.move(p, new Location(host.world, 0.5, 65, 2.5));
        host.server.move(p, new Location(host.world, 0.5, 65, 2.9));
        host.server.move(p, new Location(host.world, 0.5, 65, 4.5));

        assertEquals(List.of("title §eDesert / §7hot and dry (10, 35, 10)"), p.received);
    }

    @Test
    void biomeTitleAfterTheCooldownFallsBackToTheDefaultSubtitleAndSkipsDisabledWorlds() throws Exception {
        Host host = new Host(dir, "modules:\n  biome_title:\n    cooldown_ticks: 1\n    disabled_worlds: [Other]\n");
        Player p = joinBesideDesertAndForest(host);

        host.server.move(p, new Location(host.world, 0.5, 65, 2.5));
        // Waits 60 ms of real time, more than one 50 ms tick, rather than ticking the server, to
        // get past cooldown_ticks 1. Forest then gets a title with the fallback subtitle as the
        // second message.
        Thread.sleep(60);
        host.server.move(p, new Location(host.world, 0.5, 65, 4.5));
        assertEquals("title §2Forest / §7a new land (10, 35, 10)", p.received.get(1));

        Thread.sleep(60);
        // The world named "other" matches disabled_worlds "Other", so the move there adds no third
        // message.
        p.teleport(new Location(host.server.createWorld("other"), 0.5, 65, 4.5));
        host.server.move(p, new Location(p.getWorld(), 0.5, 65, 5.5)); // plains there
        assertEquals(2, p.received.size());
    }

    /**
     * Sets hotbar slot 0 and fires PlayerItemHeldEvent, so the hint comes from the held-item
     * listener.
     */
    private static void hold(Player p, Material food) {
        p.getInventory().setItem(0, new ItemStack(food, 1));
        Bukkit.getPluginManager().callEvent(new PlayerItemHeldEvent(p));
    }

    @Test
    void foodHintShowsTheHeldOrEatenFood() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 0.5);

        hold(p, Material.BREAD);
        // Bread shows +5 food and +6 saturation, stone shows nothing, and eating an apple at once
        // shows +4 and +2.4.
        assertTrue(sentDuring(host, p, 2).get(0).startsWith("action_bar §e+5🍗  §6+6✨"));
        hold(p, Material.STONE);
        assertEquals(List.of(), sentDuring(host, p, 2));

        Bukkit.getPluginManager().callEvent(new PlayerItemConsumeEvent(p, new ItemStack(Material.APPLE, 1)));
        assertTrue(p.received.get(p.received.size() - 1).startsWith("action_bar §e+4🍗  §6+2.4✨"));
    }

    @Test
    void foodHintRefreshesOnSaturationChangesUntilHoldKeepTicksPass() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 0.5);
        hold(p, Material.COOKED_BEEF);
        host.server.tick(2);

        // A saturation change within the first 12 ticks after holding sends an action bar
        // containing "SAT:8". A change 52 ticks after the hold sends nothing within 20 ticks.
        p.setSaturation(8f);
        assertTrue(sentDuring(host, p, 10).get(0).contains("SAT:8"));
        host.server.tick(40);
        p.setSaturation(2f);
        assertEquals(List.of(), sentDuring(host, p, 20));
    }
}
