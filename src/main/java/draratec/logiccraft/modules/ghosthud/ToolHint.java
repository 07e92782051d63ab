/*
 * Maps a material to a suggested tool by testing its enum name against fixed names and substrings.
 * The groups are checked in order: crop, pickaxe, axe, shovel, shears, and the first match wins.
 * SANDSTONE contains STONE and so gets a pickaxe before the SAND test is reached. Anything
 * unmatched, including null, gets HAND.
 */
package draratec.logiccraft.modules.ghosthud;

import org.bukkit.Material;

public final class ToolHint {

    public enum ToolKey { HAND, PICKAXE, AXE, SHOVEL, HOE, SHEARS }

    private ToolHint() {}

    public static ToolKey bestTool(Material m) {
        if (m == null) return ToolKey.HAND;

        // crops -> hoe (harvest)
        if (isCrop(m)) return ToolKey.HOE;

        // ores / stone-ish -> pickaxe
        if (m.name().endsWith("_ORE")
                || m.name().contains("STONE")
                || m.name().contains("DEEPSLATE")
                || m.name().contains("BRICKS")
                || m.name().contains("CONCRETE")
                || m.name().contains("TERRACOTTA")
                || m.name().contains("GLAZED_TERRACOTTA")
                || m.name().contains("NETHERITE")
                || m.name().contains("COPPER")
                || m.name().contains("IRON")
                || m.name().contains("GOLD")
                || m.name().contains("DIAMOND")
                || m.name().contains("EMERALD")) return ToolKey.PICKAXE;

        // wood -> axe
        if (m.name().endsWith("_LOG")
                || m.name().endsWith("_WOOD")
                || m.name().endsWith("_PLANKS")
                || m.name().contains("CHEST")
                || m.name().contains("BARREL")
                || m.name().contains("CRAFTING_TABLE")
                || m.name().contains("BOOKSHELF")) return ToolKey.AXE;

        // dirt/sand/gravel/clay -> shovel
        if (m.name().contains("DIRT")
                || m.name().contains("SAND")
                || m.name().contains("GRAVEL")
                || m.name().contains("CLAY")
                || m.name().contains("MUD")
                || m.name().contains("SOUL_SAND")
                || m.name().contains("SOUL_SOIL")
                || m.name().contains("SNOW")
                || m.name().contains("POWDER_SNOW")) return ToolKey.SHOVEL;

        // leaves/wool -> shears
        if (m.name().contains("LEAVES")
                || m.name().contains("WOOL")
                || m.name().contains("VINE")
                || m.name().contains("COBWEB")) return ToolKey.SHEARS;

        return ToolKey.HAND;
    }

    /**
     * Exact names of the crop blocks. The item forms CARROT and BEETROOT do not count, while the
     * block forms CARROTS and BEETROOTS do.
     */
    private static boolean isCrop(Material m) {
        return m.name().equals("WHEAT")
                || m.name().equals("CARROTS")
                || m.name().equals("POTATOES")
                || m.name().equals("BEETROOTS")
                || m.name().equals("NETHER_WART")
                || m.name().equals("COCOA")
                || m.name().equals("SWEET_BERRY_BUSH")
                || m.name().equals("TORCHFLOWER_CROP")
                || m.name().equals("PITCHER_CROP");
    }
}
