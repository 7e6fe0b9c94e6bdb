// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.CancellableEvent;

public class EntityDamageEvent extends CancellableEvent {
    public enum DamageCause { CONTACT, ENTITY_ATTACK, FALL, FIRE, FIRE_TICK, LAVA, BLOCK_EXPLOSION, DRAGON_BREATH, CUSTOM }

    private final Entity entity;
    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity entity, DamageCause cause, double damage) { this.entity = entity; this.cause = cause; this.damage = damage; }

    public Entity getEntity() { return entity; }
    public EntityType getEntityType() { return entity.getType(); }
    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /**
     * Returns the raw damage here, whereas Bukkit's final damage is after armor, resistance and
     * other modifiers.
     */
    public double getFinalDamage() { return damage; }
}
