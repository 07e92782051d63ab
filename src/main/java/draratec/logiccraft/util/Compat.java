/*
 * Translates '&' color codes to section codes and shows the result on a player's action bar. It
 * uses sendActionBar(String) when the static initializer found it, then the Spigot chat API, and
 * finally plain chat.
 */
package draratec.logiccraft.util;

import java.lang.reflect.Method;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public final class Compat {
    private Compat() {}

    public static String cc(String s) {
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Resolved once when the class loads, and stays null when Player lacks sendActionBar(String).
     */
    private static Method paperSendActionBar;
    static {
        try {
            paperSendActionBar = Player.class.getMethod("sendActionBar", String.class);
        } catch (NoSuchMethodException ignored) {
            paperSendActionBar = null;
        }
    }

    public static void actionBar(Player p, String legacyText) {
        // Translating first means every delivery path receives the same section-coded text.
        String msg = cc(legacyText);
        try {
            if (paperSendActionBar != null) {
                paperSendActionBar.invoke(p, msg);
                return;
            }
        } catch (Throwable ignored) {}

        // Spigot fallback
        try {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(msg));
        } catch (Throwable e) {
            // last resort: normal chat line
            p.sendMessage(msg);
        }
    }
}
