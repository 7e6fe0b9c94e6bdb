// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.potion;

/** A duration of -1 never runs out. */
public record PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
}
