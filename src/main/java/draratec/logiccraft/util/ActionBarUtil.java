/*
 * Sends a section-coded string to a player's action bar. It tries a reflectively found
 * sendActionBar(String) method, then the Spigot chat API, then an ordinary chat message. The
 * method lookup runs on the first call, and its result is cached in the two static fields.
 */
package draratec.logiccraft.util;

import java.lang.reflect.Method;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.entity.Player;

/**
 * Action bar compatibility:
 * - Paper: Player.sendActionBar(String)
 * - Bukkit/Spigot: Player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent[])
 */
public final class ActionBarUtil {
    private ActionBarUtil() {}

    /**
     * Null means the lookup has not run yet. Afterwards it holds true or false, so later calls
     * skip the reflection.
     */
    private static Boolean HAS_SEND_ACTIONBAR_STRING = null;
    private static Method SEND_ACTIONBAR_STRING = null;

    public static void send(Player p, String legacyTextWithSection) {
        // A null text is sent as an empty message instead of being passed to the calls below.
        if (legacyTextWithSection == null) legacyTextWithSection = "";
        // Prefer Paper API if present
        if (HAS_SEND_ACTIONBAR_STRING == null) {
            try {
                SEND_ACTIONBAR_STRING = Player.class.getMethod("sendActionBar", String.class);
                HAS_SEND_ACTIONBAR_STRING = true;
            } catch (Throwable t) {
                HAS_SEND_ACTIONBAR_STRING = false;
            }
        }
        if (Boolean.TRUE.equals(HAS_SEND_ACTIONBAR_STRING)) {
            try {
                // If this invocation throws, control falls through to the Spigot path instead of
                // returning.
                SEND_ACTIONBAR_STRING.invoke(p, legacyTextWithSection);
                return;
            } catch (Throwable ignored) {}
        }

        // Fallback: BungeeCord chat API
        try {
            p.spigot().sendMessage(ChatMessageType.ACTION_BAR,
                    TextComponent.fromLegacyText(legacyTextWithSection));
        } catch (Throwable e) {
            // Last resort: plain chat
            p.sendMessage(legacyTextWithSection);
        }
    }
}
