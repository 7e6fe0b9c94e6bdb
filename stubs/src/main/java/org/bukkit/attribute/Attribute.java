// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.attribute;

/** The attributes a player has here, with their default base values. */
public enum Attribute {
    MAX_HEALTH(20), MOVEMENT_SPEED(0.1), ATTACK_DAMAGE(1), SCALE(1);

    private final double defaultValue;

    Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    public double getDefaultValue() { return defaultValue; }
}
