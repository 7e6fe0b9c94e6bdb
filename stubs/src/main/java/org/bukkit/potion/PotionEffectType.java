// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.potion;

public enum PotionEffectType {
    BLINDNESS, CONDUIT_POWER, FIRE_RESISTANCE, GLOWING, HUNGER, INVISIBILITY, JUMP_BOOST, MINING_FATIGUE,
    NIGHT_VISION, REGENERATION, RESISTANCE, SATURATION, SLOWNESS, SLOW_FALLING, SPEED, STRENGTH,
    WATER_BREATHING, WEAKNESS;

    public String getName() { return name(); }
}
