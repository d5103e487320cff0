package net.jaltator.wood.client;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** One-time in-game notices. */
public final class WoodNotices {
    private WoodNotices() {}

    /** Flipped once the hint has been shown, so it is never shown twice. */
    public static boolean optionsHintSeen = false;

    /** Ticks spent in the current world, or -1 outside of one. */
    private static int ticksInWorld = -1;

    /** Give the player a moment to take in the world before interrupting them. */
    private static final int DELAY_TICKS = 120;

    public static void tick(Minecraft mc) {
        if (optionsHintSeen) return;
        // Leaving a world resets the count, so the delay starts over in the next one.
        if (mc.level == null || mc.player == null) { ticksInWorld = -1; return; }
        // The count starts at -1, so the hint fires on the 121st tick in a world, about six
        // seconds at 20 ticks a second.
        if (++ticksInWorld < DELAY_TICKS) return;
        // Not while the species workshop has borrowed the settings: the save would write the
        // borrowed flag, and giving them back would clear the live one.
        if (WoodTunerConfig.borrowing()) return;

        // Set first so that every later tick returns at once.
        optionsHintSeen = true;
        WoodTunerConfig.save();
        mc.player.sendSystemMessage(Component.translatable("tactilewood.notice.options"));
    }
}
