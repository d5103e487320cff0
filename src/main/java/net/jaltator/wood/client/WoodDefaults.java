package net.jaltator.wood.client;

import java.util.HashMap;
import java.util.Map;

/**
 * La VALEUR D'ORIGINE de chaque réglage de {@link WoodTuner}, capturée une seule fois.
 * Réutilise les accesseurs de {@link WoodTuner.Knob}: flottant/int ⇒ {@code seek(valeur)};
 * toggle oui/non ⇒ {@code nudge(1)} le bascule si besoin.
 */
public final class WoodDefaults {
    private WoodDefaults() {}

    private static final Map<String, Float> POSITIONS = new HashMap<>();
    private static final Map<String, Boolean> SWITCHES = new HashMap<>();
    private static boolean captured;

    private static String key(WoodTuner.Knob k) {
        // Tab and name together form the key, so knobs with the same name in different tabs do not
        // collide.
        return k.tab() + "|" + k.name();
    }

    /** Capture les valeurs d'origine des paramètres (idempotent: seulement la 1re fois). */
    public static void capture() {
        // Only the first call captures. Later calls keep the first values even if knobs have
        // changed since.
        if (captured) return;
        captured = true;
        for (WoodTuner.Knob k : WoodTuner.knobs()) {
            if (k.isToggle()) {
                String v = k.value().get();
                // A toggle whose value is neither "oui" nor "non" is not recorded, so known() is
                // false for it and reset leaves it alone.
                if ("oui".equals(v) || "non".equals(v)) SWITCHES.put(key(k), "oui".equals(v));
            } else if (k.position() != null) {
                POSITIONS.put(key(k), k.position().get());
            }
        }
    }

    public static boolean known(WoodTuner.Knob k) {
        String id = key(k);
        return POSITIONS.containsKey(id) || SWITCHES.containsKey(id);
    }

    public static void reset(WoodTuner.Knob k) {
        String id = key(k);
        Float pos = POSITIONS.get(id);
        // A recorded position takes priority. If seek is null, reset falls through to the toggle
        // lookup.
        if (pos != null && k.seek() != null) {
            k.seek().accept(pos);
            return;
        }
        Boolean on = SWITCHES.get(id);
        // Nudging happens only when the current state differs, because nudge(1) flips the toggle.
        if (on != null && !on.equals("oui".equals(k.value().get()))) k.nudge().accept(1); // bascule le toggle
    }
}
