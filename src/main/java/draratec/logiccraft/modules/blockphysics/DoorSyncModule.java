/*
 * Makes right-clicking a wooden door, trapdoor or fence gate also open or close matching
 * neighbours. A door pairs with one adjacent door of the same material and facing, on its left or
 * right. Trapdoors and gates move every directly adjacent block of the same material. Each target
 * is set to the opposite of the clicked block's state rather than flipped on its own, so the group
 * ends up uniform. The module sets the states itself and cancels the event when vanilla would
 * otherwise flip the clicked block back.
 */
package draratec.logiccraft.modules.blockphysics;

import draratec.logiccraft.LogicCraftPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;

public final class DoorSyncModule implements Listener, AutoCloseable {

    private final LogicCraftPlugin plugin;

    public DoorSyncModule(LogicCraftPlugin plugin) { this.plugin = plugin; }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.door_sync.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        // Read on each event, so a config change takes effect without unregistering.
        if (!plugin.getConfig().getBoolean("modules.door_sync.enabled", true)) return;
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        if (e.getClickedBlock() == null) return;
        Block b = e.getClickedBlock();
        if (!(b.getBlockData() instanceof Openable open)) return;

        boolean includeTrap = plugin.getConfig().getBoolean("modules.door_sync.include_trapdoors", true);
        boolean includeGate = plugin.getConfig().getBoolean("modules.door_sync.include_fence_gates", true);
        // 原版在潜行且手持物品时不使用方块；否则原版会把已切换的方块再切回去，故取消事件
        var inv = e.getPlayer().getInventory();
        // True unless the player sneaks with an item in either hand. Not sneaking, or sneaking
        // with both hands empty, cancels the event; sneaking while holding something lets the
        // event run on.
        boolean cancel = !e.getPlayer().isSneaking()
            || inv.getItemInMainHand().getType().isAir() && inv.getItemInOffHand().getType().isAir();

        if (b.getBlockData() instanceof Door d) {
            if (b.getType() == Material.IRON_DOOR) return; // 铁门通常需红石
            // The new state is the opposite of the clicked block's current state.
            syncDoorPair(b, d, !open.isOpen());
            e.setCancelled(cancel);
            return;
        }
        if (b.getBlockData() instanceof TrapDoor td) {
            // With the option off, the method returns before touching the event, so vanilla
            // toggles just the one trapdoor.
            if (!includeTrap) return;
            if (b.getType() == Material.IRON_TRAPDOOR) return; // 铁活板门同样需红石
            syncAdjacentSameOpenable(b, td, !open.isOpen());
            e.setCancelled(cancel);
            return;
        }
        // Gates have no iron exception, so every gate type is handled.
        if (b.getBlockData() instanceof Gate g) {
            if (!includeGate) return;
            syncAdjacentSameOpenable(b, g, !open.isOpen());
            e.setCancelled(cancel);
        }
    }

    private void syncDoorPair(Block b, Door d, boolean newOpen) {
        BlockFace facing = d.getFacing();
        BlockFace left  = leftOf(facing);
        BlockFace right = rightOf(facing);
        Block other = null;
        // Left is checked first. With matching doors on both sides, only the left one follows.
        if (isSameDoor(b.getRelative(left), b.getType(), d)) other = b.getRelative(left);
        else if (isSameDoor(b.getRelative(right), b.getType(), d)) other = b.getRelative(right);

        // The data is read fresh from the block rather than reusing d, and both doors are written
        // with physics on.
        Door self = (Door) b.getBlockData();
        self.setOpen(newOpen);
        b.setBlockData(self, true);

        if (other != null && other.getBlockData() instanceof Door d2) {
            d2.setOpen(newOpen);
            other.setBlockData(d2, true);
        }
    }

    /**
     * Compares only material and facing; hinge side and half are not checked.
     */
    private boolean isSameDoor(Block o, Material type, Door self) {
        if (o.getType() != type) return false;
        if (o.getBlockData() instanceof Door dd) {
            return dd.getFacing() == self.getFacing();
        }
        return false;
    }

    private void syncAdjacentSameOpenable(Block b, Openable data, boolean newOpen) {
        // 简单：相邻(N/S/E/W)的同类别 Openable 一起开关（适合连排栅栏门/活板门）
        for (BlockFace f : new BlockFace[]{BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST}) {
            // Only the four direct neighbours are set, not a whole row: in five gates in a line,
            // clicking the middle one moves three.
            Block o = b.getRelative(f);
            if (o.getType() == b.getType() && o.getBlockData() instanceof Openable dd) {
                dd.setOpen(newOpen);
                o.setBlockData(dd, true);
            }
        }
        // The clicked block is written last, from freshly read data.
        Openable self = (Openable) b.getBlockData();
        self.setOpen(newOpen);
        b.setBlockData(self, true);
    }

    /**
     * Left as seen when looking in the facing direction: facing north, west is left and east is
     * right. Faces that are not horizontal fall back to west here and to east in rightOf.
     */
    private BlockFace leftOf(BlockFace f) {
        return switch (f) {
            case NORTH -> BlockFace.WEST;
            case SOUTH -> BlockFace.EAST;
            case EAST  -> BlockFace.NORTH;
            case WEST  -> BlockFace.SOUTH;
            default    -> BlockFace.WEST;
        };
    }
    private BlockFace rightOf(BlockFace f) {
        return switch (f) {
            case NORTH -> BlockFace.EAST;
            case SOUTH -> BlockFace.WEST;
            case EAST  -> BlockFace.SOUTH;
            case WEST  -> BlockFace.NORTH;
            default    -> BlockFace.EAST;
        };
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
