package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** Stand-in for a click in an open inventory view, with the item on the cursor. */
public class InventoryClickEvent extends Event {
    private final InventoryView view;
    private final Inventory clickedInventory;
    private final int slot;
    private final ClickType click;
    private ItemStack cursor;

    public InventoryClickEvent(InventoryView view, Inventory clickedInventory, int slot, ClickType click, ItemStack cursor) {
        this.view = view;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.click = click;
        this.cursor = cursor;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public ClickType getClick() { return click; }
    public Inventory getClickedInventory() { return clickedInventory; }
    public ItemStack getCurrentItem() { return clickedInventory.getItem(slot); }
    public void setCurrentItem(ItemStack item) { clickedInventory.setItem(slot, item); }
    public ItemStack getCursor() { return cursor; }
    /**
     * The cursor lives only in this event, unlike Bukkit, where getCursor and setCursor go through
     * the view's cursor.
     */
    public void setCursor(ItemStack cursor) { this.cursor = cursor; }
}
