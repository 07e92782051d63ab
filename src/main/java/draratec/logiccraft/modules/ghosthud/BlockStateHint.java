/*
 * Reports growth for blocks that have an age. Percent is the age over the maximum age, rounded, so
 * age 3 of 7 gives 43. A block is harvestable once its maximum age is reached, and other blocks or
 * null give percent -1.
 */
package draratec.logiccraft.modules.ghosthud;

import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;

public final class BlockStateHint {

    public record State(boolean harvestable, int percent) {}

    private BlockStateHint() {}

    public static State get(Block b) {
        if (b == null) return new State(false, -1);

        if (b.getBlockData() instanceof Ageable age) {
            int max = age.getMaximumAge();
            int cur = age.getAge();
            int pct = max <= 0 ? 0 : (int) Math.round((cur * 100.0) / max);
            boolean harvestable = cur >= max;
            return new State(harvestable, pct);
        }

        return new State(false, -1);
    }
}
