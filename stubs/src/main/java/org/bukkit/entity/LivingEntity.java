// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    void damage(double amount);
    Player getKiller();
    AttributeInstance getAttribute(Attribute attribute);
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    EntityDamageEvent getLastDamageCause();
    boolean isInWater();
    boolean isInWaterOrRainOrBubbleColumn();
}
