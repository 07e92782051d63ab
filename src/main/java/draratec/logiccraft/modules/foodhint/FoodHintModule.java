/*
 * Shows a food hint on the action bar: the nutrition and saturation an edible item gives, as
 * numbers and a bar, next to the player's current saturation. Changing the held slot, swapping
 * hands and eating all call forceUpdate, which opens a display window of hold_keep_ticks. While
 * that window is open, the repeating task calls tickPlayer for each online player and resends the
 * hint when the item, hunger or saturation changes. Food values come from the item's food
 * component when reflection finds one, then from the material's default meta, then from a fixed
 * table. Per-player maps hold the window end, the last state hash and the last text sent, and
 * quitting or close clears them.
 */
package draratec.logiccraft.modules.foodhint;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.lang.Msg;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

public final class FoodHintModule implements Listener, AutoCloseable {

    private final LogicCraftPlugin plugin;
    private BukkitTask task;

    /**
     * Tick at which the hold display window ends for each player. An absent entry, read as 0,
     * means no window is open, and the timer task then does nothing for that player.
     */
    private final Map<UUID, Integer> showUntilTick = new HashMap<>();
    private final Map<UUID, Material> lastMat = new HashMap<>();
    /**
     * Hash of the item type, hunger and saturation last shown by tickPlayer. Removing it makes the
     * next tick resend.
     */
    private final Map<UUID, Integer> lastStateHash = new HashMap<>();
    /**
     * Exact colored text last delivered, so sendHint can skip identical repeats. It is written
     * only after a successful send.
     */
    private final Map<UUID, String> lastSent = new HashMap<>();

    public FoodHintModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.food_hint.enabled", true)) return;

        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Timer period in ticks, at least 2 and 10 by default. It is read once here, so a change
        // needs the module to be enabled again.
        int period = Math.max(2, plugin.getConfig().getInt("modules.food_hint.tick_period", 10));

        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // This is checked on every run rather than once, so turning show_on_hold off in the
            // config stops refreshes without restarting the task.
            if (!plugin.getConfig().getBoolean("modules.food_hint.show_on_hold", true)) return;
            for (Player p : Bukkit.getOnlinePlayers()) tickPlayer(p);
        }, 1L, period);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onHeld(PlayerItemHeldEvent e) {
        if (!plugin.getConfig().getBoolean("modules.food_hint.show_on_hold", true)) return;
        // Deferred to the next tick so the main hand is read after the slot change has taken
        // effect, not the item held before the event.
        Bukkit.getScheduler().runTask(plugin, () -> forceUpdate(e.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwap(PlayerSwapHandItemsEvent e) {
        if (!plugin.getConfig().getBoolean("modules.food_hint.show_on_hold", true)) return;
        Bukkit.getScheduler().runTask(plugin, () -> forceUpdate(e.getPlayer()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEat(PlayerItemConsumeEvent e) {
        if (!plugin.getConfig().getBoolean("modules.food_hint.show_on_eat", true)) return;
        Player p = e.getPlayer();
        FoodInfo info = getFoodInfo(e.getItem());
        if (info == null) return;
        // The eaten item is shown first, and one tick later forceUpdate shows whatever is left in
        // the main hand after eating.
        sendHint(p, e.getItem(), info);
        if (plugin.getConfig().getBoolean("modules.food_hint.show_on_hold", true)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> forceUpdate(p), 1L);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        cleanup(e.getPlayer().getUniqueId());
    }

    private void tickPlayer(Player p) {
        UUID id = p.getUniqueId();
        int now = plugin.getTick();
        int until = showUntilTick.getOrDefault(id, 0);

        // If the window ends at tick 140, the hint may still refresh at tick 139. At tick 140 all
        // state for the player is dropped and ticking stops until the next forceUpdate.
        if (until != 0 && now >= until) {
            showUntilTick.remove(id);
            lastMat.remove(id);
            lastStateHash.remove(id);
            lastSent.remove(id);
            return;
        }
        if (until == 0) return;

        ItemStack it = p.getInventory().getItemInMainHand();
        Material mat = it == null ? Material.AIR : it.getType();

        FoodInfo info = getFoodInfo(it);
        // The hand now holds something inedible that no event reported, so the window ends and the
        // hash and text are forgotten; a later food item is then sent fresh.
        if (info == null) {
            showUntilTick.remove(id);
            lastMat.put(id, Material.AIR);
            lastStateHash.remove(id);
            lastSent.remove(id);
            return;
        }

        int hunger = p.getFoodLevel();
        // Saturation enters the hash at one decimal, so 5.04 and 5.0 both give 50 and do not cause
        // a resend.
        int sat10 = Math.round(p.getSaturation() * 10f);
        int stateHash = Objects.hash(mat, hunger, sat10);

        Integer lastHash = lastStateHash.get(id);
        // Nothing new to show if the item, hunger and saturation are unchanged since the last
        // send.
        if (lastHash != null && lastHash == stateHash) return;

        lastStateHash.put(id, stateHash);
        sendHint(p, it, info);
    }

    private void forceUpdate(Player p) {
        UUID id = p.getUniqueId();
        int now = plugin.getTick();

        ItemStack it = p.getInventory().getItemInMainHand();
        FoodInfo info = getFoodInfo(it);

        // At least 10 ticks, 40 by default. With the default, a forceUpdate at tick 100 keeps the
        // hint refreshing until tick 140.
        int holdKeepTicks = Math.max(10, plugin.getConfig().getInt("modules.food_hint.hold_keep_ticks", 40));

        if (info == null) {
            showUntilTick.remove(id);
            lastMat.put(id, Material.AIR);
            lastStateHash.remove(id);
            lastSent.remove(id);
            return;
        }

        showUntilTick.put(id, now + holdKeepTicks);
        lastMat.put(id, it.getType());
        // Dropping the hash makes the next timer run compare against nothing, so it resends
        // whenever its text differs from lastSent.
        lastStateHash.remove(id);

        sendHint(p, it, info);
    }

    private void sendHint(Player p, ItemStack it, FoodInfo info) {
        UUID id = p.getUniqueId();

        // The yellow bar shows the item's nutrition out of 20, clamped to 0..20. Cooked beef with
        // 8 gives 8 filled cells and 12 empty ones.
        int gainFood = Math.max(0, Math.min(20, info.nutrition));
        String foodBar = makeBar(gainFood, 20, "&e");

        float curSat = Math.max(0f, Math.min(20f, p.getSaturation()));
        // The orange bar shows the player's current saturation rounded to whole cells, so 5.6
        // fills 6 of the 20.
        int curSatBar = Math.max(0, Math.min(20, Math.round(curSat)));
        String satBar = makeBar(curSatBar, 20, "&6");

        // Gold saturation bar, yellow hunger bar
        String fmt = plugin.getConfig().getString("modules.food_hint.text",
                "&e+{food}🍗  &6+{sat}✨  {bar}  &8|  &6SAT:{psat} {satbar}");

        // Each placeholder is replaced literally: {food} is the raw nutrition, {sat} and {psat} go
        // through trim1, and {name} is the spaced material name. A template without a placeholder
        // simply leaves that value out.
        String msg = fmt
                .replace("{food}", String.valueOf(info.nutrition))
                .replace("{sat}", trim1(info.saturation))
                .replace("{bar}", foodBar)
                .replace("{psat}", trim1(curSat))
                .replace("{satbar}", satBar)
                .replace("{name}", pretty(it.getType().name()));

        String colored = Msg.color(msg);

        String last = lastSent.get(id);
        // Identical text is not resent, which keeps repeated triggers from sending unchanged bars.
        if (colored.equals(last)) return;

        // The text is remembered only if sending did not throw, so a failed send is tried again on
        // the next trigger.
        if (sendActionBar(p, colored)) {
            lastSent.put(id, colored);
        }
    }

    private String makeBar(int filled, int total, String colorCode) {
        StringBuilder sb = new StringBuilder();
        sb.append("&8[");
        for (int i = 0; i < total; i++) {
            // Filled cells carry the given color code and empty ones are gray. The codes are
            // converted later by Msg.color in sendHint.
            sb.append(i < filled ? colorCode + "▮" : "&7▯");
        }
        sb.append("&8]");
        return sb.toString();
    }

    private boolean sendActionBar(Player p, String legacyColored) {
        if (legacyColored == null) legacyColored = "";
        try {
            // Any error from the Spigot chat API is caught and reported as false instead of
            // reaching the scheduler or the event.
            p.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(legacyColored)
            );
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ================== Food source ==================

    private FoodInfo getFoodInfo(ItemStack item) {
        if (item == null) return null;
        Material m = item.getType();
        // Air and non-edible materials never get a hint. The three sources below are tried in
        // order, and the first non-null result wins.
        if (m.isAir() || !m.isEdible()) return null;

        FoodInfo viaMeta = tryFoodFromMeta(item.getItemMeta());
        if (viaMeta != null) return viaMeta;

        // The material's default meta covers items whose own meta carries no food component.
        ItemMeta base = Bukkit.getItemFactory().getItemMeta(m);
        FoodInfo viaBase = tryFoodFromMeta(base);
        if (viaBase != null) return viaBase;

        // Returns null for edible materials missing from the table, and then no hint is shown.
        return FoodTable.lookup(m);
    }

    private FoodInfo tryFoodFromMeta(ItemMeta meta) {
        if (meta == null) return null;
        try {
            // The methods are looked up by name at runtime, so the class still loads where
            // ItemMeta has no food component API. Any missing method or failed call ends in null.
            Method hasFood = meta.getClass().getMethod("hasFood");
            boolean ok = (boolean) hasFood.invoke(meta);
            if (!ok) return null;

            Method getFood = meta.getClass().getMethod("getFood");
            Object food = getFood.invoke(meta);
            if (food == null) return null;

            int nutrition = (int) food.getClass().getMethod("getNutrition").invoke(food);
            // Saturation is read through Number, so any numeric return type converts to float.
            float saturation = ((Number) food.getClass().getMethod("getSaturation").invoke(food)).floatValue();
            return new FoodInfo(nutrition, saturation);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Nutrition in hunger points and saturation as reported by whichever source found them.
     */
    private record FoodInfo(int nutrition, float saturation) {}

    private static final class FoodTable {
        /**
         * Fallback values keyed by material, used only when neither meta lookup yields food data.
         */
        private static final Map<Material, FoodInfo> MAP = new EnumMap<>(Material.class);
        static {
            MAP.put(Material.APPLE, new FoodInfo(4, 2.4f));
            MAP.put(Material.BREAD, new FoodInfo(5, 6.0f));

            MAP.put(Material.COOKED_BEEF, new FoodInfo(8, 12.8f));
            MAP.put(Material.COOKED_CHICKEN, new FoodInfo(6, 7.2f));
            MAP.put(Material.COOKED_PORKCHOP, new FoodInfo(8, 12.8f));
            MAP.put(Material.COOKED_MUTTON, new FoodInfo(6, 9.6f));
            MAP.put(Material.COOKED_RABBIT, new FoodInfo(5, 6.0f));
            MAP.put(Material.COOKED_COD, new FoodInfo(5, 6.0f));
            MAP.put(Material.COOKED_SALMON, new FoodInfo(6, 9.6f));

            MAP.put(Material.BAKED_POTATO, new FoodInfo(5, 6.0f));
            MAP.put(Material.CARROT, new FoodInfo(3, 3.6f));
            MAP.put(Material.GOLDEN_CARROT, new FoodInfo(6, 14.4f));
            MAP.put(Material.MELON_SLICE, new FoodInfo(2, 1.2f));
            MAP.put(Material.PUMPKIN_PIE, new FoodInfo(8, 4.8f));
            MAP.put(Material.COOKIE, new FoodInfo(2, 0.4f));

            MAP.put(Material.BEETROOT, new FoodInfo(1, 1.2f));
            MAP.put(Material.BEETROOT_SOUP, new FoodInfo(6, 7.2f));
            MAP.put(Material.MUSHROOM_STEW, new FoodInfo(6, 7.2f));
            MAP.put(Material.RABBIT_STEW, new FoodInfo(10, 12.0f));
        }
        static FoodInfo lookup(Material m) { return MAP.get(m); }
    }

    private String pretty(String enumName) {
        // Lowercases the name, splits it on underscores, capitalizes each part and joins them with
        // spaces, so COOKED_BEEF becomes Cooked Beef. Empty parts from doubled underscores are
        // skipped.
        String[] parts = enumName.toLowerCase(Locale.ROOT).split("_");
        StringBuilder sb = new StringBuilder();
        for (String s : parts) {
            if (s.isBlank()) continue;
            sb.append(Character.toUpperCase(s.charAt(0))).append(s.substring(1)).append(' ');
        }
        return sb.toString().trim();
    }

    private String trim1(float v) {
        // Rounds to one decimal and drops a zero fraction: 12.8 stays 12.8, 6.0 becomes 6, and
        // 0.36 becomes 0.4.
        float r = Math.round(v * 10f) / 10f;
        if (Math.abs(r - (int) r) < 0.0001f) return String.valueOf((int) r);
        return String.valueOf(r);
    }

    /**
     * Called on quit so the maps do not keep entries for players who have left.
     */
    private void cleanup(UUID id) {
        showUntilTick.remove(id);
        lastMat.remove(id);
        lastStateHash.remove(id);
        lastSent.remove(id);
    }

    @Override
    public void close() {
        // Stops the timer, forgets all per-player state and unregisters the handlers, so a later
        // enable starts from scratch.
        if (task != null) task.cancel();
        task = null;
        showUntilTick.clear();
        lastMat.clear();
        lastStateHash.clear();
        lastSent.clear();
        HandlerList.unregisterAll(this);
    }
}
