/*
 * Adds three inventory shortcuts through event handlers that enable registers and close
 * unregisters. Right-clicking an ender chest item or a shulker box item in the player's own
 * inventory while holding a cursor stack stores that stack in the ender chest or inside the
 * shulker item. Dragging a cursor stack over such an item does the same. Sneak-right-clicking a
 * container block moves stacks from the player's inventory into it. Each handler reads its
 * settings on every event, so config changes apply at once. Deposits use Inventory.addItem, and
 * whatever does not fit goes back to the cursor or stays in the slot.
 */
package draratec.logiccraft.modules.fastflow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import draratec.logiccraft.LogicCraftPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.ShulkerBox;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BlockStateMeta;

public final class FastFlowModule implements Listener, AutoCloseable {

    private final LogicCraftPlugin plugin;

    public FastFlowModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * When the module is disabled nothing is registered and close has nothing to unregister.
     */
    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.fast_flow.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    // ---------------------------------------------------------------------
    // Siphon: click in Inventory
    // ---------------------------------------------------------------------
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSiphon(InventoryClickEvent e) {
        if (!plugin
            .getConfig()
            .getBoolean("modules.fast_flow.siphon.enabled", true)) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;

        // Left clicks and other clicks keep their normal inventory behaviour.
        if (!e.getClick().isRightClick()) return;

        ItemStack cursor = e.getCursor();
        if (cursor == null || cursor.getType().isAir() || cursor.getAmount() <= 0) return;

        ItemStack clicked = e.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;

        // Only interact inside player's standard inventory
        if (
            e.getClickedInventory() == null || e.getClickedInventory().getType() != InventoryType.PLAYER
        ) return;

        Material target = clicked.getType();

        boolean allowShulker = plugin
            .getConfig()
            .getBoolean("modules.fast_flow.siphon.allow_shulker_boxes", true);
        boolean allowEnderItem = plugin
            .getConfig()
            .getBoolean("modules.fast_flow.siphon.allow_ender_chest_item", true);

        // The ender chest item opens a path to the player's own ender chest and is itself
        // unchanged; addItem with one stack leaves at most one leftover, e.g. 64 items with room
        // for 40 put the other 24 back on the cursor.
        if (allowEnderItem && target == Material.ENDER_CHEST) {
            Inventory ec = p.getEnderChest();
            ItemStack toMove = cursor.clone();

            Map<Integer, ItemStack> left = ec.addItem(toMove);
            if (left.isEmpty()) {
                e.setCursor(null);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
            } else {
                ItemStack remain = left.values().iterator().next();
                e.setCursor(remain);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 0.9f);
            }
            // Cancelling stops the normal right-click action of placing one item or swapping.
            e.setCancelled(true);
            return;
        }

        // A shulker box on the cursor is never stored inside another shulker box.
        if (allowShulker && isShulkerBox(target) && !isShulkerBox(cursor.getType())) {
            if (!(clicked.getItemMeta() instanceof BlockStateMeta meta)) return;
            if (!(meta.getBlockState() instanceof ShulkerBox box)) return;

            Inventory inv = box.getInventory();
            ItemStack toMove = cursor.clone();

            Map<Integer, ItemStack> left = inv.addItem(toMove);

            // The changed box contents reach the item only through these two calls, which write
            // the block state back into the meta and the meta into the item.
            meta.setBlockState(box);
            clicked.setItemMeta(meta);

            e.setCurrentItem(clicked);
            // Sends the changed slot to the client right away.
            p.updateInventory();

            if (left.isEmpty()) {
                e.setCursor(null);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
            } else {
                ItemStack remain = left.values().iterator().next();
                e.setCursor(remain);
                p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 0.9f);
            }

            e.setCancelled(true);
        }
    }

    // ---------------------------------------------------------------------
    // Siphon: drag-to-slots compatibility
    // ---------------------------------------------------------------------
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onSiphonDrag(InventoryDragEvent e) {
        if (!plugin
            .getConfig()
            .getBoolean("modules.fast_flow.siphon.enabled", true)) return;
        if (!(e.getWhoClicked() instanceof Player p)) return;

        ItemStack cursor = e.getOldCursor();
        if (cursor == null || cursor.getType().isAir() || cursor.getAmount() <= 0) return;

        boolean allowShulker = plugin
            .getConfig()
            .getBoolean("modules.fast_flow.siphon.allow_shulker_boxes", true);
        boolean allowEnderItem = plugin
            .getConfig()
            .getBoolean("modules.fast_flow.siphon.allow_ender_chest_item", true);

        InventoryView view = e.getView();
        // Raw slots below topSize belong to the open container; those from topSize on belong to
        // the player's inventory.
        int topSize = view.getTopInventory().getSize();

        for (int rawSlot : e.getRawSlots()) {
            if (rawSlot < topSize) continue;

            int slotInBottom = rawSlot - topSize;
            // Only the first 36 player-side slots count; with a 27-slot chest open, raw slots 27
            // to 62 map to 0 to 35.
            if (slotInBottom < 0 || slotInBottom >= 36) continue;
            // Only slots that this drag actually places items into are considered.
            if (!e.getNewItems().containsKey(rawSlot)) continue;

            ItemStack clicked = view.getItem(rawSlot);
            if (clicked == null || clicked.getType().isAir()) continue;

            Material target = clicked.getType();

            // The first matching slot takes the whole cursor stack, not the amount the drag split
            // across slots, and the handler returns.
            if (allowEnderItem && target == Material.ENDER_CHEST) {
                e.setCancelled(true);
                ItemStack remain = depositToEnderChest(p, cursor);
                // A cancelled drag puts the old cursor back, so the cursor is set on the next tick.
                Bukkit.getScheduler().runTask(plugin, () -> p.setItemOnCursor(remain));
                // Sends the changed slots to the client right away.
                p.updateInventory();
                return;
            }

            if (allowShulker && isShulkerBox(target)) {
                if (!(clicked.getItemMeta() instanceof BlockStateMeta meta)) continue;
                if (!(meta.getBlockState() instanceof ShulkerBox box)) continue;

                e.setCancelled(true);
                ItemStack remain = depositToShulker(p, cursor, clicked, meta, box, view, rawSlot);
                // A null remainder clears the cursor on the next tick.
                Bukkit.getScheduler().runTask(plugin, () -> p.setItemOnCursor(remain));
                p.updateInventory();
                return;
            }
        }
    }

    private boolean isShulkerBox(Material m) {
        return m == Material.SHULKER_BOX || m.name().endsWith("_SHULKER_BOX");
    }

    /**
     * Returns the stack that did not fit, or null when everything went in; the sound pitch tells
     * the player which case happened.
     */
    private ItemStack depositToEnderChest(
        Player p,
        ItemStack cursor
    ) {
        Inventory ec = p.getEnderChest();
        ItemStack toMove = cursor.clone();
        Map<Integer, ItemStack> left = ec.addItem(toMove);

        if (left.isEmpty()) {
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
            return null;
        } else {
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 0.9f);
            return left.values().iterator().next();
        }
    }

    /**
     * Writes the filled box back through meta and item, then puts the item back into the view at
     * the dragged slot so the change stays.
     */
    private ItemStack depositToShulker(
        Player p,
        ItemStack cursor,
        ItemStack clicked,
        BlockStateMeta meta,
        ShulkerBox box,
        InventoryView view,
        int rawSlot
    ) {
        Inventory inv = box.getInventory();
        ItemStack toMove = cursor.clone();
        Map<Integer, ItemStack> left = inv.addItem(toMove);

        meta.setBlockState(box);
        clicked.setItemMeta(meta);
        view.setItem(rawSlot, clicked);

        if (left.isEmpty()) {
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
            return null;
        } else {
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 0.9f);
            return left.values().iterator().next();
        }
    }

    // ---------------------------------------------------------------------
    // Quick deposit: sneak + right click a Container
    // ---------------------------------------------------------------------
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onQuickDeposit(PlayerInteractEvent e) {
        if (
            !plugin
                .getConfig()
                .getBoolean("modules.fast_flow.quick_deposit.enabled", true)
        ) return;
        if (e.getClickedBlock() == null) return;
        if (!e.getPlayer().isSneaking()) return;
        // Only a sneaking right click on a block qualifies, so normal right clicks still open the
        // container.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Player p = e.getPlayer();
        Block b = e.getClickedBlock();

        // Only blocks whose state is a Container, with an inventory, are handled; other blocks
        // keep their normal interaction.
        if (!(b.getState() instanceof Container container)) return;

        boolean onlyExisting = plugin
            .getConfig()
            .getBoolean(
                "modules.fast_flow.quick_deposit.only_deposit_items_already_in_container",
                true
            );
        boolean includeHotbar = plugin
            .getConfig()
            .getBoolean("modules.fast_flow.quick_deposit.include_hotbar", true);

        Inventory target = container.getInventory();

        Set<Material> allowedTypes = new HashSet<>();
        // Types are matched by Material alone. If the container is empty the handler returns
        // before cancelling, so the container opens as usual.
        if (onlyExisting) {
            for (ItemStack it : target.getContents()) {
                if (it == null || it.getType().isAir()) continue;
                allowedTypes.add(it.getType());
            }
            if (allowedTypes.isEmpty()) return; // empty container => do nothing
        }

        PlayerInventory pi = p.getInventory();
        int moved = 0;

        // Slots 0 to 8 are the hotbar and 9 to 35 the main inventory; armor and off-hand slots are
        // never touched.
        int start = includeHotbar ? 0 : 9;
        int end = 36; // 0-35

        for (int slot = start; slot < end; slot++) {
            ItemStack it = pi.getItem(slot);
            if (it == null || it.getType().isAir()) continue;

            if (onlyExisting && !allowedTypes.contains(it.getType())) continue;

            ItemStack toMove = it.clone();
            Map<Integer, ItemStack> left = target.addItem(toMove);

            // A full move empties the slot; for a partial move, e.g. 64 items with room for 20, 44
            // remain, 20 count as moved and the slot is set to 44.
            if (left.isEmpty()) {
                moved += it.getAmount();
                pi.setItem(slot, null);
            } else {
                ItemStack remain = left.values().iterator().next();
                int movedNow = it.getAmount() - remain.getAmount();
                // When nothing fitted, the slot is left as it was.
                if (movedNow > 0) {
                    moved += movedNow;
                    it.setAmount(remain.getAmount());
                    pi.setItem(slot, it);
                }
            }
        }

        if (moved > 0) {
            p.playSound(p.getLocation(), Sound.BLOCK_CHEST_CLOSE, 0.8f, 1.4f);
        } else {
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 0.9f);
        }

        e.setCancelled(true); // prevent opening container
    }

    @Override
    public void close() {
        // Removes every handler of this instance.
        HandlerList.unregisterAll(this);
    }
}
