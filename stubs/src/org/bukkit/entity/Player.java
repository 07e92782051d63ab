/*
 * A player that records each title, chat line, component message and sound sent to it into
 * received and prints it; health, food and flight are plain fields.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.type.Light;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.BoundingBox;

import standin.Server;

/** Stand-in for a player. What is sent to the player is recorded in {@link #received} and printed. */
public class Player extends HumanEntity {
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Inventory enderChest = new Inventory(InventoryType.CHEST, 27);
    private final Spigot spigot = new Spigot();
    public final List<String> received = new ArrayList<>();
    private boolean online = true, flying, allowFlight, sneaking;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;

    public Player(String name, Location location) {
        super(location);
        this.name = name;
    }

    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public boolean isDead() { return health <= 0 || super.isDead(); }
    public double getHealth() { return health; }
    /**
     * Unlike Bukkit's damage, which fires a damage event, this only subtracts and floors health at
     * zero.
     */
    public void damage(double amount) { health = Math.max(0, health - amount); }
    public int getFoodLevel() { return foodLevel; }
    public float getSaturation() { return saturation; }
    public void setSaturation(float saturation) { this.saturation = saturation; }
    public boolean isFlying() { return flying; }
    public void setFlying(boolean flying) { this.flying = flying; }
    public boolean getAllowFlight() { return allowFlight; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    /** In water when the block at the feet or at the eyes is water or holds it. */
    public boolean isInWater() {
        return water(location.getBlock()) || water(getEyeLocation().getBlock());
    }

    private static boolean water(Block b) {
        return b.getType() == Material.WATER || b.getBlockData() instanceof Light l && l.isWaterlogged();
    }

    /**
     * Eye height stays 1.62 even while sneaking, unlike Bukkit, where sneaking lowers it.
     */
    public Location getEyeLocation() { return getLocation().add(0, 1.62, 0); }

    public BoundingBox getBoundingBox() {
        return new BoundingBox(location.getX() - 0.3, location.getY(), location.getZ() - 0.3,
                location.getX() + 0.3, location.getY() + 1.8, location.getZ() + 0.3);
    }

    public PlayerInventory getInventory() { return inventory; }
    public Inventory getEnderChest() { return enderChest; }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        record("title " + title + " / " + subtitle + " (" + fadeIn + ", " + stay + ", " + fadeOut + ")");
    }

    public void sendMessage(String message) { record("chat " + message); }

    public Spigot spigot() { return spigot; }

    public void playSound(Location location, Sound sound, float volume, float pitch) { record("sound " + sound); }

    /** A real server resends the inventory to the client; the stand-in has no client. */
    public void updateInventory() {}

    private void record(String line) {
        received.add(line);
        Server.print("to " + name + ": " + line);
    }

    /** Stand-in for Spigot's extra player methods: chat components by message type. */
    public class Spigot {
        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            record(type.name().toLowerCase() + " " + BaseComponent.toLegacyText(components));
        }
    }
}
