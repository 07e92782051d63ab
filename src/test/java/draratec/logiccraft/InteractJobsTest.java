/*
 * Tests door_sync, harvest replant and the fast_flow inventory helpers by firing interact,
 * inventory-click and drag events through the server and reading block data, inventories, cursors
 * and dropped items. Blocks are placed on the row y 65, z 0, with the player usually at z 3.5 in
 * front of them. click and rightClick return the event, so tests can check whether the plug-in
 * cancelled it. fill packs an inventory with full stacks and a chosen last stack, which sets up
 * the exact free space for the deposit and fill arithmetic.
 */
package draratec.logiccraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Server;

/** Door sync, harvest replant and fast flow. */
class InteractJobsTest {
    @TempDir
    Path dir;

    /**
     * Delivers the click through Server.current and returns the event the listeners saw, so a
     * caller can check isCancelled.
     */
    private static PlayerInteractEvent click(Player p, Action action, Block b) {
        return Server.current.interact(p, action, b);
    }

    private static boolean open(Block b) {
        return ((Openable) b.getBlockData()).isOpen();
    }

    /**
     * Places the material at (x, 65, 0) in default block data, which the door tests treat as
     * facing north.
     */
    private static Block place(Host host, Material m, int x) {
        Block b = host.world.getBlockAt(x, 65, 0);
        b.setType(m, false);
        return b;
    }

    @Test
    void rightClickingADoorOpensItsPairToo() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 3.5);
        Block door = place(host, Material.OAK_DOOR, 0);
        Block pair = place(host, Material.OAK_DOOR, -1); // west of a north-facing door

        // A right click on either door of the pair toggles both, first open and then closed.
        click(p, Action.RIGHT_CLICK_BLOCK, door);
        assertTrue(open(door) && open(pair));
        click(p, Action.RIGHT_CLICK_BLOCK, pair);
        assertFalse(open(door) || open(pair));

        // Sneaking with stone in hand leaves the event uncancelled, and the door still ends open
        // together with its pair.
        p.setSneaking(true);
        p.getInventory().setItem(0, new ItemStack(Material.STONE, 1));
        assertFalse(click(p, Action.RIGHT_CLICK_BLOCK, door).isCancelled()); // the game uses the stone
        assertTrue(open(door) && open(pair));
    }

    @Test
    void doorsFacingAnotherWayOrOfIronAreNotSynced() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 3.5);
        Block door = place(host, Material.OAK_DOOR, 0);
        Block other = place(host, Material.OAK_DOOR, 1);
        Door facing = (Door) other.getBlockData();
        facing.setFacing(BlockFace.SOUTH);
        other.setBlockData(facing, false);
        Block iron = place(host, Material.IRON_DOOR, 5);
        Block ironPair = place(host, Material.IRON_DOOR, 4);
        Block ironTrap = place(host, Material.IRON_TRAPDOOR, 7);
        Block ironTrap2 = place(host, Material.IRON_TRAPDOOR, 8);

        // Only the clicked oak door opens. The neighbour facing south is left alone, and iron
        // doors and iron trapdoors neither open from a hand click nor sync.
        click(p, Action.RIGHT_CLICK_BLOCK, door);
        click(p, Action.RIGHT_CLICK_BLOCK, iron);
        click(p, Action.RIGHT_CLICK_BLOCK, ironTrap);

        assertTrue(open(door));
        assertFalse(open(other) || open(iron) || open(ironPair) || open(ironTrap) || open(ironTrap2));
    }

    @Test
    void trapdoorsToggleWithTheirNeighboursAndGatesOnlyWhenIncluded() throws Exception {
        Host host = new Host(dir, "modules:\n  door_sync:\n    include_fence_gates: false\n");
        Player p = host.join(0.5, 65, 3.5);
        Block a = place(host, Material.OAK_TRAPDOOR, 0);
        Block b = place(host, Material.OAK_TRAPDOOR, 1);
        Block c = place(host, Material.OAK_TRAPDOOR, 2);
        Block gate = place(host, Material.OAK_FENCE_GATE, 5);
        Block gate2 = place(host, Material.OAK_FENCE_GATE, 6);

        // Trapdoors a, b and c stand in a row. Clicking a opens a and b but not c, so only direct
        // neighbours follow. A left click on c toggles nothing, and with include_fence_gates false
        // only the clicked gate opens.
        click(p, Action.RIGHT_CLICK_BLOCK, a);
        assertTrue(open(a) && open(b));
        assertFalse(open(c));
        click(p, Action.LEFT_CLICK_BLOCK, c);
        click(p, Action.RIGHT_CLICK_BLOCK, gate);
        assertTrue(open(gate)); // the game's own use
        assertFalse(open(c) || open(gate2));
    }

    private static Block crop(Host host, Material m, int x, int age) {
        Block b = place(host, m, x);
        Ageable data = (Ageable) b.getBlockData();
        data.setAge(age);
        b.setBlockData(data, false);
        return b;
    }

    private static int age(Block b) {
        return ((Ageable) b.getBlockData()).getAge();
    }

    /**
     * Counts dropped item entities of one material, whatever their stack sizes.
     */
    private static long dropped(Host host, Material m) {
        return host.world.entities.stream().filter(e -> e instanceof Item i && i.getItemStack().getType() == m).count();
    }

    @Test
    void clickingAGrownCropWithAHoeHarvestsAndReplantsIt() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 3.5);
        p.getInventory().setItem(0, new ItemStack(Material.IRON_HOE, 1));
        p.getInventory().setItem(5, new ItemStack(Material.WHEAT_SEEDS, 2));
        p.getInventory().setItem(6, new ItemStack(Material.CARROT, 1));
        Block wheat = crop(host, Material.WHEAT, 0, 7);
        Block carrots = crop(host, Material.CARROTS, 2, 7);

        // Wheat is harvested by a right click and carrots by a left click, and both events are
        // cancelled. Each crop is back at age 0 with one drop. Replanting takes a seed from slot 5
        // (2 to 1) and the lone carrot from slot 6, which leaves it empty.
        assertTrue(click(p, Action.RIGHT_CLICK_BLOCK, wheat).isCancelled());
        assertTrue(click(p, Action.LEFT_CLICK_BLOCK, carrots).isCancelled());

        assertEquals(0, age(wheat));
        assertEquals(0, age(carrots));
        assertEquals(1, dropped(host, Material.WHEAT));
        assertEquals(1, dropped(host, Material.CARROT));
        assertEquals(1, p.getInventory().getItem(5).getAmount());
        assertNull(p.getInventory().getItem(6));
    }

    @Test
    void noHarvestForAGrowingCropWithoutSeedsOrWithoutAHoe() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 3.5);
        p.getInventory().setItem(0, new ItemStack(Material.IRON_HOE, 1));
        p.getInventory().setItem(5, new ItemStack(Material.WHEAT_SEEDS, 1));
        Block growing = crop(host, Material.WHEAT, 0, 5);
        Block beets = crop(host, Material.BEETROOTS, 2, 3);
        Block grown = crop(host, Material.WHEAT, 4, 7);

        // No harvest happens for wheat at age 5, for ripe beetroots without beetroot seeds, or for
        // ripe wheat clicked with stone in hand. Seeds and drops are unchanged.
        click(p, Action.RIGHT_CLICK_BLOCK, growing);
        click(p, Action.RIGHT_CLICK_BLOCK, beets); // no beetroot seeds
        p.getInventory().setItem(0, new ItemStack(Material.STONE, 1));
        click(p, Action.RIGHT_CLICK_BLOCK, grown);

        assertEquals(5, age(growing));
        assertEquals(3, age(beets));
        assertEquals(7, age(grown));
        assertEquals(1, p.getInventory().getItem(5).getAmount());
        assertTrue(host.world.entities.stream().noneMatch(e -> e instanceof Item));
    }

    /**
     * Fills every slot with 64 and the last slot with amountInLast. A 27-slot chest then has 64 −
     * amountInLast free spaces for that material.
     */
    private static void fill(Inventory inv, Material m, int amountInLast) {
        for (int i = 0; i < inv.getSize(); i++) inv.setItem(i, new ItemStack(m, i == inv.getSize() - 1 ? amountInLast : 64));
    }

    /**
     * Right-clicks the player's inventory slot while a 27-slot chest view is open, carrying
     * cursor.
     */
    private static InventoryClickEvent rightClick(Player p, int slot, ItemStack cursor) {
        InventoryView view = new InventoryView(new Inventory(InventoryType.CHEST, 27), p);
        InventoryClickEvent e = new InventoryClickEvent(view, p.getInventory(), slot, ClickType.RIGHT, cursor);
        Bukkit.getPluginManager().callEvent(e);
        return e;
    }

    @Test
    void rightClickingAnEnderChestItemWithACursorFillsTheEnderChest() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 0.5);
        p.getInventory().setItem(9, new ItemStack(Material.ENDER_CHEST, 1));

        // Ten cobblestone on the cursor go into the ender chest's first slot, the cursor ends null
        // and the click is cancelled. With only the last slot at 60, just 4 fit, so 6 stay on the
        // cursor.
        InventoryClickEvent all = rightClick(p, 9, new ItemStack(Material.COBBLESTONE, 10));
        assertTrue(all.isCancelled());
        assertNull(all.getCursor());
        assertEquals(10, p.getEnderChest().getItem(0).getAmount());

        fill(p.getEnderChest(), Material.COBBLESTONE, 60);
        assertEquals(6, rightClick(p, 9, new ItemStack(Material.COBBLESTONE, 10)).getCursor().getAmount());
    }

    private static Inventory shulkerContents(ItemStack box) {
        return ((ShulkerBox) ((BlockStateMeta) box.getItemMeta()).getBlockState()).getInventory();
    }

    @Test
    void rightClickingAShulkerBoxItemStoresTheCursorInItsContents() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 0.5);
        p.getInventory().setItem(9, new ItemStack(Material.SHULKER_BOX, 1));

        // Thirty stone go into the shulker box's first slot. A shulker box on the cursor is
        // refused: the event is not cancelled, the box stays on the cursor and nothing is stored.
        assertNull(rightClick(p, 9, new ItemStack(Material.STONE, 30)).getCursor());
        assertEquals(30, shulkerContents(p.getInventory().getItem(9)).getItem(0).getAmount());

        InventoryClickEvent nested = rightClick(p, 9, new ItemStack(Material.SHULKER_BOX, 1));
        assertFalse(nested.isCancelled());
        assertEquals(Material.SHULKER_BOX, nested.getCursor().getType());
        assertNull(shulkerContents(p.getInventory().getItem(9)).getItem(1));
    }

    @Test
    void draggingOverAnEnderChestOrShulkerBoxItemFillsItUntilFull() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 0.5);
        p.getInventory().setItem(9, new ItemStack(Material.ENDER_CHEST, 1));
        p.getInventory().setItem(10, new ItemStack(Material.SHULKER_BOX, 1));
        // The ender chest is full except for 10 free spaces in its last slot, which holds 54 ender
        // chests. Raw slot 27 + 9 is player slot 9, just after the 27 top slots.
        fill(p.getEnderChest(), Material.ENDER_CHEST, 54);
        InventoryView view = new InventoryView(new Inventory(InventoryType.CHEST, 27), p);

        p.setItemOnCursor(new ItemStack(Material.ENDER_CHEST, 20));
        // The drag onto the ender-chest item is cancelled, so slot 9 keeps its single item. After
        // a tick, 10 of the cursor's 20 have filled the last slot to 64 and 10 remain on the
        // cursor.
        assertTrue(host.server.drag(view, Map.of(27 + 9, new ItemStack(Material.ENDER_CHEST, 21)), null).isCancelled());
        host.server.tick(1);
        assertEquals(10, p.cursor.getAmount());
        assertEquals(1, p.getInventory().getItem(9).getAmount());
        assertEquals(64, p.getEnderChest().getItem(26).getAmount());

        // Dragging the remaining 10 onto the shulker box at raw slot 37 stores all 10 and empties
        // the cursor.
        host.server.drag(view, Map.of(27 + 10, p.cursor), null);
        host.server.tick(1);
        assertNull(p.cursor);
        assertEquals(10, shulkerContents(p.getInventory().getItem(10)).getItem(0).getAmount());
    }

    private static Inventory chest(Host host, int x) {
        return ((Container) place(host, Material.CHEST, x).getState()).getInventory();
    }

    @Test
    void sneakRightClickingAContainerDepositsTheKindsItHolds() throws Exception {
        Host host = new Host(dir, null);
        Player p = host.join(0.5, 65, 3.5);
        p.setSneaking(true);
        Inventory chest = chest(host, 0);
        fill(chest, Material.COBBLESTONE, 40);
        p.getInventory().setItem(0, new ItemStack(Material.COBBLESTONE, 10));
        p.getInventory().setItem(12, new ItemStack(Material.COBBLESTONE, 20));
        p.getInventory().setItem(13, new ItemStack(Material.STONE, 5));

        // The chest has 24 free spaces, 64 − 40, all in its last slot. Slot 0's 10 cobblestone go
        // in first, then 14 of slot 12's 20, leaving 6. The stone stays because the chest holds
        // none, and a chest-close sound plays.
        assertTrue(click(p, Action.RIGHT_CLICK_BLOCK, host.world.getBlockAt(0, 65, 0)).isCancelled());

        assertEquals(64, chest.getItem(26).getAmount());
        assertNull(p.getInventory().getItem(0));
        assertEquals(6, p.getInventory().getItem(12).getAmount());
        assertEquals(5, p.getInventory().getItem(13).getAmount());
        assertTrue(p.received.contains("sound BLOCK_CHEST_CLOSE"));
    }

    @Test
    void quickDepositSkipsTheHotbarWhenToldAndAnEmptyContainer() throws Exception {
        Host host = new Host(dir, "modules:\n  fast_flow:\n    quick_deposit:\n      include_hotbar: false\n");
        Player p = host.join(0.5, 65, 3.5);
        p.setSneaking(true);
        Inventory chest = chest(host, 0);
        chest.setItem(0, new ItemStack(Material.COBBLESTONE, 1));
        Inventory empty = chest(host, 2);
        p.getInventory().setItem(0, new ItemStack(Material.COBBLESTONE, 10));
        p.getInventory().setItem(12, new ItemStack(Material.COBBLESTONE, 20));

        // With include_hotbar false, slot 0 is skipped, so only slot 12's 20 join the 1 in the
        // chest to make 21. Sneak-clicking the empty chest is not cancelled and deposits nothing.
        click(p, Action.RIGHT_CLICK_BLOCK, host.world.getBlockAt(0, 65, 0));
        assertEquals(21, chest.getItem(0).getAmount());
        assertEquals(10, p.getInventory().getItem(0).getAmount());

        assertFalse(click(p, Action.RIGHT_CLICK_BLOCK, host.world.getBlockAt(2, 65, 0)).isCancelled());
        assertNull(empty.getItem(0));
    }
}
