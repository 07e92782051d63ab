package draratec.logiccraft.lang;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import draratec.logiccraft.LogicCraftPlugin;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** The texts of lang/en_US.yml in the jar. */
public final class Lang {

    private final FileConfiguration texts;

    public Lang(LogicCraftPlugin plugin) {
        this.texts = YamlConfiguration.loadConfiguration(
                new InputStreamReader(plugin.getResource("lang/en_US.yml"), StandardCharsets.UTF_8));
    }

    /** The key's text, or the key itself where the file has none. */
    public String tr(Player p, String key) {
        return texts.getString(key, key);
    }
}
