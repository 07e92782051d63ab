/*
 * Lets a player holding any hoe click a fully grown crop to harvest and replant it in one step.
 * Wheat, carrots, potatoes, beetroots, nether wart and cocoa qualify, and each needs one matching
 * seed item from the player's inventory. Without that item nothing changes and the click proceeds
 * normally. On success the block's drops for the held tool are spawned, the crop's age returns to
 * 0 and the event is cancelled.
 */
package draratec.logiccraft.modules.blockphysics;

import draratec.logiccraft.LogicCraftPlugin;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

public final class HarvestReplantModule implements Listener, AutoCloseable {

    private final LogicCraftPlugin plugin;

    public HarvestReplantModule(LogicCraftPlugin plugin) { this.plugin = plugin; }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.harvest_replant.enabled", true)) return;
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent e) {
        if (!plugin.getConfig().getBoolean("modules.harvest_replant.enabled", true)) return;
        if (e.getClickedBlock() == null) return;
        // Both left and right clicks on a block are accepted.
        if (e.getAction() != Action.RIGHT_CLICK_BLOCK && e.getAction() != Action.LEFT_CLICK_BLOCK) return;

        Player p = e.getPlayer();
        // 只在玩家手持锄头时才工作
        if (!isHoe(p.getInventory().getItemInMainHand().getType())) return;

        Block b = e.getClickedBlock();
        if (!(b.getBlockData() instanceof Ageable age)) return;
        // Example: wheat must be at age 7 of 7; wheat at 6 is ignored.
        if (age.getAge() < age.getMaximumAge()) return;

        Material seed = seedOf(b.getType());
        if (seed == null) return;

        // 扣除 1 粒种子
        if (!takeOne(p, seed)) return;

        // 收获：按手中工具计算方块掉落
        ItemStack in = p.getInventory().getItemInMainHand();
        // Drops are computed while the block still has its ripe age, which is why this comes
        // before the age is reset below.
        for (ItemStack drop : b.getDrops(in, p)) {
            b.getWorld().dropItemNaturally(b.getLocation().add(0.5, 0.2, 0.5), drop);
        }
        // 种植
        age.setAge(0);
        // Writing the same block data back with age 0 replants the crop in place, with physics on.
        b.setBlockData(age, true);
        b.getWorld().playSound(b.getLocation(), Sound.ITEM_CROP_PLANT, 0.9f, 1.1f);
        b.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, b.getLocation().add(0.5, 0.8, 0.5), 3, 0.2, 0.2, 0.2, 0.0);

        // Cancelling keeps the click from doing anything else once the harvest is done.
        e.setCancelled(true);
    }

    private boolean takeOne(Player p, Material m) {
        // Scans slots in index order and takes one from the first stack of m. A stack that reaches
        // zero empties its slot.
        for (int i = 0; i < p.getInventory().getSize(); i++) {
            ItemStack it = p.getInventory().getItem(i);
            if (it != null && it.getType() == m && it.getAmount() > 0) {
                it.setAmount(it.getAmount() - 1);
                if (it.getAmount() <= 0) p.getInventory().setItem(i, null);
                return true;
            }
        }
        return false;
    }

    private boolean isHoe(Material m) {
        String n = m.name();
        // Matches by name suffix, so every material whose name ends in _HOE counts.
        return n.endsWith("_HOE");
    }

    private Material seedOf(Material crop) {
        // Maps a crop block to the item that replants it. Null marks any crop not listed, which
        // the handler leaves alone.
        return switch (crop) {
            case WHEAT -> Material.WHEAT_SEEDS;
            case CARROTS -> Material.CARROT;
            case POTATOES -> Material.POTATO;
            case BEETROOTS -> Material.BEETROOT_SEEDS;
            case NETHER_WART -> Material.NETHER_WART;
            case COCOA -> Material.COCOA_BEANS;
            default -> null;
        };
    }

    @Override
    public void close() {
        HandlerList.unregisterAll(this);
    }
}
