/*
 * On a repeating timer, traces a ray from each online player's eyes to the block they look at. It
 * puts that block's name, growth state and suggested tool on the action bar. BlockStateHint
 * supplies the growth state, ToolHint the tool, and the language service each text, with the
 * layout taken from a translated format string.
 */
package draratec.logiccraft.modules.ghosthud;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import draratec.logiccraft.LogicCraftPlugin;
import draratec.logiccraft.lang.Msg;
import draratec.logiccraft.util.ActionBarUtil;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.RayTraceResult;

public final class GhostHudModule implements AutoCloseable {

    private final LogicCraftPlugin plugin;
    private BukkitTask task;

    public GhostHudModule(LogicCraftPlugin plugin) {
        this.plugin = plugin;
    }

    public void enable() {
        if (!plugin.getConfig().getBoolean("modules.ghost_hud.enabled", true)) return;

        // Range and period are read once here, both at least 1 and 5 by default, so changing them
        // needs the module to be enabled again.
        int range = Math.max(1, plugin.getConfig().getInt("modules.ghost_hud.actionbar.range_blocks", 5));
        int period = Math.max(1, plugin.getConfig().getInt("modules.ghost_hud.actionbar.tick_period", 5));

        // The task starts 20 ticks after enabling and then runs every period ticks until close
        // cancels it.
        task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (!p.isOnline() || p.isDead()) continue;

                World w = p.getWorld();
                // ray trace in front of player
                RayTraceResult hit = w.rayTraceBlocks(
                        p.getEyeLocation(),
                        p.getEyeLocation().getDirection(),
                        range
                );

                // Nothing is sent when no block lies within range, for example when looking at the
                // sky.
                if (hit == null || hit.getHitBlock() == null) continue;

                Block b = hit.getHitBlock();
                Material m = b.getType();

                BlockStateHint.State st = BlockStateHint.get(b);
                String stateText = "";
                // A negative percent marks a block without an age, and it shows as "-" in the
                // state slot below.
                if (st.percent() >= 0) {
                    if (st.harvestable()) {
                        stateText = plugin.lang().tr(p, "ghosthud.state.harvestable");
                    } else {
                        stateText = Msg.apply(plugin.lang().tr(p, "ghosthud.state.growing"),
                                Map.of("percent", String.valueOf(st.percent())));
                    }
                }

                ToolHint.ToolKey tool = ToolHint.bestTool(m);
                String toolKey = switch (tool) {
                    case PICKAXE -> "ghosthud.tool.pickaxe";
                    case AXE -> "ghosthud.tool.axe";
                    case SHOVEL -> "ghosthud.tool.shovel";
                    case HOE -> "ghosthud.tool.hoe";
                    case SHEARS -> "ghosthud.tool.shears";
                    // HAND covers every case not listed above.
                    default -> "ghosthud.tool.hand";
                };
                String toolText = plugin.lang().tr(p, toolKey);

                String blockName = plugin.lang().tr(p, "blocks." + m.name());
                // Falls back to the spaced enum name when blocks.<NAME> has no translation, so
                // OAK_LOG becomes Oak Log.
                if (blockName.equals("blocks." + m.name())) blockName = pretty(m.name());

                String fmt = plugin.lang().tr(p, "ghosthud.actionbar.format");
                Map<String, String> vars = new HashMap<>();
                vars.put("block", blockName);
                vars.put("state", stateText.isBlank() ? "-" : stateText);
                vars.put("tool", toolText);

                // Placeholders are filled before color codes are converted, so codes inside
                // translated values are converted too.
                String out = Msg.color(Msg.apply(fmt, vars));
                ActionBarUtil.send(p, out);

            }
        }, 20L, period);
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
        if (task != null) task.cancel();
        task = null;
    }
}
