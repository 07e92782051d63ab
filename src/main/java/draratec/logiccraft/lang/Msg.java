package draratec.logiccraft.lang;

import java.util.Map;

import draratec.logiccraft.util.Compat;

public final class Msg {
    private Msg() {}

    /** Applies the & colour codes. */
    public static String color(String s) {
        return Compat.cc(s);
    }

    /** Fills the {name} placeholders with their values. */
    public static String apply(String s, Map<String, String> vars) {
        for (Map.Entry<String, String> e : vars.entrySet()) {
            s = s.replace("{" + e.getKey() + "}", e.getValue());
        }
        return s;
    }
}
