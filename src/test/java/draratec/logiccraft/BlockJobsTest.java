/*
 * Checks the dynamic_light, block_physics and campfire-cook modules by placing blocks, spawning
 * falling blocks and items, firing events and ticking the server. Dynamic light is read back as
 * the LIGHT block placed at the player's feet, whose level encodes held items and water.
 * Falling-block tests check whether the block lands, becomes an item or becomes a compacted
 * material, and whether a broken column collapses. Campfire tests drop items near campfires and
 * read each item's type after a number of ticks.
 */
package draratec.logiccraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.type.Campfire;
import org.bukkit.block.data.type.Light;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Dynamic light, block physics and campfire cook. */
class BlockJobsTest {
    @TempDir
    Path dir;

    /**
     * Renders a block as "LIGHT n" for a light block and as its material name otherwise, so one
     * string compares both the type and the light level.
     */
    private static String light(Block b) {
        return b.getType() == Material.LIGHT ? "LIGHT " + ((Light) b.getBlockData()).getLevel() : b.getType().name();
    }

    /**
     * Puts main in hotbar slot 0 and off in the off hand, where null empties the hand, and then
     * reads the block at the player's feet after 3 ticks. The tests expect light within those 3
     * ticks.
     */
    private static String lightAtFeet(Host host, Player p, Material main, Material off) {
        p.getInventory().setItem(0, main == null ? null : new ItemStack(main, 1));
        p.getInventory().setItemInOffHand(off == null ? null : new ItemStack(off, 1));
        host.server.tick(3);
        return light(p.getLocation().getBlock());
    }

    @Test
    void dynamicLightFollowsAPlayerHoldingATorch() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 0.5);
        host.server.tick(10);
        assertEquals("LIGHT 14", lightAtFeet(host, p, Material.TORCH, null));

        // After a one-block move, the new block gets light and the old one still holds it until
        // cleanup_delay_ticks have passed.
        p.teleport(new Location(host.world, 1.5, 65, 0.5));
        host.server.tick(3);
        assertEquals("LIGHT 14", light(host.world.getBlockAt(1, 65, 0)));
        assertEquals("LIGHT 14", light(host.world.getBlockAt(0, 65, 0)));
        host.server.tick(6); // cleanup_delay_ticks
        assertEquals("AIR", light(host.world.getBlockAt(0, 65, 0)));

        assertEquals("AIR", lightAtFeet(host, p, null, null));
    }

    @Test
    void dynamicLightLevelComesFromTheLightItemsInHandAndTheWater() throws Exception {
        Host host = new Host(dir, "modules:\n  dynamic_light:\n    items: [shroomlight]\n");
        Player p = host.join(0.5, 65, 0.5);
        host.server.tick(10);

        // Traced levels: a soul torch in either hand gives 10, a redstone torch 7, and torch with
        // lantern 15, the brighter of the pair. Shroomlight gives 14 once it is listed under
        // items.
        assertEquals("LIGHT 10", lightAtFeet(host, p, Material.STONE, Material.SOUL_TORCH));
        assertEquals("LIGHT 7", lightAtFeet(host, p, Material.REDSTONE_TORCH, Material.STONE));
        assertEquals("LIGHT 15", lightAtFeet(host, p, Material.TORCH, Material.LANTERN));
        assertEquals("LIGHT 14", lightAtFeet(host, p, Material.SHROOMLIGHT, null));
        // Water in the block above the player's feet lowers a torch's 14 to 10.
        host.world.getBlockAt(0, 66, 0).setType(Material.WATER, false);
        assertEquals("LIGHT 10", lightAtFeet(host, p, Material.TORCH, null));

        // A player standing in a water source still gets LIGHT 10 in place of the water.
        host.world.getBlockAt(1, 65, 0).setType(Material.WATER, false);
        p.teleport(new Location(host.world, 1.5, 65, 0.5));
        host.server.tick(6);
        assertEquals("LIGHT 10", light(host.world.getBlockAt(1, 65, 0)));
        // Moving into water with level 1, which is not a source, places no light. The source block
        // left behind goes back to WATER, so its water is given back.
        Block flowing = host.world.getBlockAt(2, 65, 0);
        flowing.setType(Material.WATER, false);
        Levelled water = (Levelled) flowing.getBlockData();
        water.setLevel(1);
        flowing.setBlockData(water, false);
        p.teleport(new Location(host.world, 2.5, 65, 0.5));
        host.server.tick(3);
        assertEquals("WATER", light(host.world.getBlockAt(1, 65, 0)));
        assertEquals("WATER", light(flowing));
    }

    @Test
    void dynamicLightIsRemovedInDisabledWorldsOnQuitAndOnDisable() throws Exception {
        // The disabled world is written "Other" while the world is created as "other", and the
        // light is still withheld, so world names match here regardless of case.
        Host host = new Host(dir, "modules:\n  dynamic_light:\n    disabled_worlds: [Other]\n");
        Player p = host.join(0.5, 65, 0.5);
        host.server.tick(10);
        assertEquals("LIGHT 14", lightAtFeet(host, p, Material.TORCH, null));

        // Leaving for a disabled world clears the light in the old world and places none in the
        // new one.
        p.teleport(new Location(host.server.createWorld("other"), 0.5, 65, 0.5));
        host.server.tick(3);
        assertEquals("AIR", light(host.world.getBlockAt(0, 65, 0)));
        assertEquals("AIR", light(p.getLocation().getBlock()));

        p.teleport(new Location(host.world, 0.5, 65, 0.5));
        assertEquals("LIGHT 14", lightAtFeet(host, p, Material.TORCH, null));
        host.server.quit(p);
        host.server.tick(3);
        assertEquals("AIR", light(host.world.getBlockAt(0, 65, 0)));

        // A second join at x 2.5 gets its own light, and server.stop removes it, so disabling the
        // plug-in clears lights still in place.
        assertEquals("LIGHT 14", lightAtFeet(host, host.join(2.5, 65, 0.5), Material.TORCH, null));
        host.server.stop();
        assertEquals("AIR", light(host.world.getBlockAt(2, 65, 0)));
    }

    /**
     * Spawns a falling block of the material at the exact position, with no block set first.
     */
    private static void drop(World w, Material m, double x, double y, double z) {
        w.spawnFallingBlock(new Location(w, x, y, z), Bukkit.createBlockData(m));
    }

    private static List<Entity> items(World w) {
        return w.entities.stream().filter(e -> e instanceof Item).toList();
    }

    @Test
    void fallingSandOnAPlayerDropsAsAnItemInstead() throws Exception {
        Host host = new Host(dir, null);
        host.floor(Material.STONE, 64);
        host.join(0.5, 65, 0.5);

        // Sand falling from y 70 onto the player at y 65 becomes a SAND item with a break sound,
        // and leaves the player's block empty.
        drop(host.world, Material.SAND, 0.5, 70, 0.5);
        host.server.tick(40);

        assertEquals(Material.AIR, host.world.getBlockAt(0, 65, 0).getType());
        assertEquals(Material.SAND, ((Item) items(host.world).get(0)).getItemStack().getType());
        assertTrue(host.world.sounds.contains(Sound.BLOCK_SAND_BREAK));
    }

    @Test
    void fallingBlocksLandOnAPlayerPastTheSafeCountOrInADisabledWorld() throws Exception {
        // With max_falling_blocks_safe 1, the second of two gravel blocks over the player lands in
        // the player's block.
        Host host = new Host(dir, "modules:\n  block_physics:\n    smart_suffocation:\n      max_falling_blocks_safe: 1\n");
        host.floor(Material.STONE, 64);
        host.join(0.5, 65, 0.5);
        drop(host.world, Material.GRAVEL, 0.5, 70, 0.5);
        drop(host.world, Material.GRAVEL, 0.5, 71, 0.5);
        host.server.tick(40);
        assertEquals(Material.GRAVEL, host.world.getBlockAt(0, 65, 0).getType());

        // A separate folder gives this host its own config.yml, where block_physics is off in
        // "world", so sand lands on the player there.
        Host disabled = new Host(dir.resolve("b"), "modules:\n  block_physics:\n    disabled_worlds: [world]\n");
        disabled.floor(Material.STONE, 64);
        disabled.join(0.5, 65, 0.5);
        drop(disabled.world, Material.SAND, 0.5, 70, 0.5);
        disabled.server.tick(40);
        assertEquals(Material.SAND, disabled.world.getBlockAt(0, 65, 0).getType());
    }

    @Test
    void aBlockLandingOnATallStackOfItsKindIsCompacted() throws Exception {
        Host host = new Host(dir, null);
        host.floor(Material.STONE, 64);
        // Columns of 7 gravel and 7 sand at y 65–71 and 6 sand at y 65–70. A block landing at y 72
        // makes a stack of 8 and is turned into cobblestone or sandstone, while sand landing at y
        // 71 stays sand.
        for (int y = 65; y < 72; y++) {
            host.world.getBlockAt(1, y, 1).setType(Material.GRAVEL, false);
            host.world.getBlockAt(3, y, 3).setType(Material.SAND, false);
        }
        for (int y = 65; y < 71; y++) host.world.getBlockAt(5, y, 5).setType(Material.SAND, false);

        drop(host.world, Material.GRAVEL, 1.5, 74, 1.5);
        drop(host.world, Material.SAND, 3.5, 74, 3.5);
        drop(host.world, Material.SAND, 5.5, 74, 5.5);
        host.server.tick(30);

        assertEquals(Material.COBBLESTONE, host.world.getBlockAt(1, 72, 1).getType());
        assertEquals(Material.SANDSTONE, host.world.getBlockAt(3, 72, 3).getType());
        assertEquals(Material.SAND, host.world.getBlockAt(5, 71, 5).getType()); // 7 tall: under min_stack_to_compact
    }

    private static long falling(World w) {
        return w.entities.stream().filter(e -> e instanceof FallingBlock).count();
    }

    /**
     * Fires BlockBreakEvent while the block still has its material and only then clears it, so
     * listeners see the block as it was broken.
     */
    private static void breakBlock(Player p, Block b) {
        Bukkit.getPluginManager().callEvent(new BlockBreakEvent(b, p));
        b.setType(Material.AIR, false);
    }

    @Test
    void breakingSandUnderAColumnMakesItFallBlockByBlock() throws Exception {
        Host host = new Host(dir, null);
        host.floor(Material.STONE, 64);
        Player p = host.join(5.5, 65, 5.5);
        for (int y = 65; y < 69; y++) host.world.getBlockAt(0, y, 0).setType(Material.SAND, false);

        // Sand at y 65–68 with the bottom broken: (0, 68, 0) is already air at once. Falling
        // blocks appear one per delay, 1 after a tick and 2 after three. The three remaining
        // blocks end at y 65–67.
        breakBlock(p, host.world.getBlockAt(0, 65, 0));
        assertEquals(Material.AIR, host.world.getBlockAt(0, 68, 0).getType());
        host.server.tick(1);
        assertEquals(1, falling(host.world));
        host.server.tick(2); // delay_ticks_per_block
        assertEquals(2, falling(host.world));
        host.server.tick(60);
        assertEquals(Material.SAND, host.world.getBlockAt(0, 67, 0).getType());
        assertEquals(Material.AIR, host.world.getBlockAt(0, 68, 0).getType());
    }

    @Test
    void aColumnAsTallAsTheMaximumOrOfAnotherMaterialStays() throws Exception {
        // With max_column_height 3, the three gravel blocks left above the break stay put. Sand
        // resting on broken gravel also stays, since it is another material, and no falling entity
        // is spawned.
        Host host = new Host(dir, "modules:\n  block_physics:\n    chain_collapse:\n      max_column_height: 3\n");
        host.floor(Material.STONE, 64);
        Player p = host.join(5.5, 65, 5.5);
        for (int y = 65; y < 69; y++) host.world.getBlockAt(0, y, 0).setType(Material.GRAVEL, false);
        host.world.getBlockAt(2, 65, 2).setType(Material.GRAVEL, false);
        host.world.getBlockAt(2, 66, 2).setType(Material.SAND, false);

        breakBlock(p, host.world.getBlockAt(0, 65, 0));
        breakBlock(p, host.world.getBlockAt(2, 65, 2));
        host.server.tick(5);

        assertEquals(Material.GRAVEL, host.world.getBlockAt(0, 68, 0).getType());
        assertEquals(Material.SAND, host.world.getBlockAt(2, 66, 2).getType());
        assertEquals(0, falling(host.world));
    }

    /**
     * Drops the item at y 65.2 and z 0.5, on the campfire's level, with only x chosen.
     */
    private static Item dropItem(World w, Material m, double x) {
        return w.dropItemNaturally(new Location(w, x, 65.2, 0.5), new ItemStack(m, 1));
    }

    @Test
    void rawFoodDroppedBesideALitCampfireCooks() throws Exception {
        Host host = new Host(dir, null);
        host.world.getBlockAt(0, 65, 0).setType(Material.CAMPFIRE, false);
        // Beef one block east and a potato one block west of the lit campfire are both still raw
        // at tick 79 and cooked at tick 80.
        Item beef = dropItem(host.world, Material.BEEF, 1.5);
        Item potato = dropItem(host.world, Material.POTATO, -0.5);

        host.server.tick(79);
        assertEquals(Material.BEEF, beef.getItemStack().getType());
        host.server.tick(1); // cook_ticks
        assertEquals(Material.COOKED_BEEF, beef.getItemStack().getType());
        assertEquals(Material.BAKED_POTATO, potato.getItemStack().getType());
    }

    @Test
    void foodStaysRawWithoutALitCampfireAndStoneStaysStone() throws Exception {
        Host host = new Host(dir, null);
        Block unlit = host.world.getBlockAt(0, 65, 0);
        unlit.setType(Material.CAMPFIRE, false);
        Campfire data = (Campfire) unlit.getBlockData();
        data.setLit(false);
        unlit.setBlockData(data, false);
        host.world.getBlockAt(20, 65, 0).setType(Material.CAMPFIRE, false);
        host.world.getBlockAt(40, 65, 0).setType(Material.CAMPFIRE, false);

        // Beef beside an unlit campfire stays raw and stone beside a lit one stays stone. Beef
        // whose campfire is removed before any tick also stays raw, so the fire is checked after
        // the drop.
        Item beside = dropItem(host.world, Material.BEEF, 1.5);
        Item stone = dropItem(host.world, Material.STONE, 21.5);
        Item putOut = dropItem(host.world, Material.BEEF, 41.5);
        host.world.getBlockAt(40, 65, 0).setType(Material.AIR, false);
        host.server.tick(100);

        assertEquals(Material.BEEF, beside.getItemStack().getType());
        assertEquals(Material.STONE, stone.getItemStack().getType());
        assertEquals(Material.BEEF, putOut.getItemStack().getType());
    }
}
