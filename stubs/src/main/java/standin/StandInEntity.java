// Stand-in for the game server (not the real server): the entities of the stand-in world.
package standin;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Bee;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Base of every stand-in entity: a type, a place, a tick count and its own scheduler. */
public abstract class StandInEntity implements Entity {
    private final EntityType type;
    private final UUID id;
    protected Location location;
    private final EntityScheduler scheduler;
    private int ticksLived;
    private int fireTicks;
    protected boolean dead;

    protected StandInEntity(EntityType type, UUID id, Location location) {
        this.type = type;
        this.id = id;
        this.location = location.clone();
        this.scheduler = new EntityScheduler(Bukkit.getScheduler(), this);
    }

    @Override public EntityType getType() { return type; }
    @Override public UUID getUniqueId() { return id; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public EntityScheduler getScheduler() { return scheduler; }
    /**
     * Always a zero vector, unlike Bukkit, which gives the entity's current motion.
     */
    @Override public Vector getVelocity() { return new Vector(0, 0, 0); }
    @Override public int getTicksLived() { return ticksLived; }
    @Override public void setFireTicks(int ticks) { this.fireTicks = ticks; }
    @Override public boolean isDead() { return dead; }
    @Override public boolean isValid() { return !dead; }

    /**
     * Always succeeds and fires no event, while Bukkit's teleport can fail and return false.
     */
    @Override public boolean teleport(Location to) { location = to.clone(); return true; }
    /**
     * Completes at once on the calling thread, whereas Paper's version may finish later after
     * loading chunks.
     */
    @Override public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    /** Online players and living mobs of the world inside the box around this entity. */
    @Override public List<Entity> getNearbyEntities(double x, double y, double z) {
        // Only online players and the world's mob list are searched, so dropped items are never
        // returned, unlike Bukkit, which gives every entity in the box.
        List<Entity> all = new ArrayList<>(Bukkit.getOnlinePlayers());
        all.addAll(getWorld().getMobs());
        List<Entity> near = new ArrayList<>();
        for (Entity e : all) {
            Location l = e.getLocation();
            if (e != this && l.getWorld() == getWorld() && Math.abs(l.getX() - location.getX()) <= x
                    && Math.abs(l.getY() - location.getY()) <= y && Math.abs(l.getZ() - location.getZ()) <= z) near.add(e);
        }
        return near;
    }

    /** One game tick of this entity. */
    public void tick() {
        ticksLived++;
        if (fireTicks > 0 && --fireTicks % 20 == 0 && this instanceof Mob m) m.hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.FIRE_TICK, 1));
    }

    public static Item item(Location l, ItemStack stack) { return new DroppedItem(l, stack); }

    /** A mob of the given type standing at the location until it dies. */
    public static Mob spawn(EntityType type, Location l) {
        Mob m = type == EntityType.ENDER_DRAGON ? new Dragon(l) : type == EntityType.BEE ? new BeeMob(l) : new Mob(type, UUID.randomUUID(), l);
        l.getWorld().getMobs().add(m);
        return m;
    }

    /** A living entity: health, attributes, potion effects, and death with its event. */
    public static class Mob extends StandInEntity implements LivingEntity {
        private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
        private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
        /**
         * Every mob starts at 20 health whatever its type, unlike the game.
         */
        private double health = 20;
        private EntityDamageEvent lastDamage;

        protected Mob(EntityType type, UUID id, Location l) {
            super(type, id, l);
            for (Attribute a : Attribute.values()) attributes.put(a, new AttributeInstance(a));
        }

        public double getHealth() { return health; }
        /**
         * No range check here; Bukkit's setHealth throws IllegalArgumentException for health below
         * zero or above the maximum.
         */
        public void setHealth(double health) { this.health = health; }
        /**
         * Every attribute exists on every mob here; Bukkit gives null for an attribute the entity
         * type lacks.
         */
        @Override public AttributeInstance getAttribute(Attribute a) { return attributes.get(a); }
        @Override public EntityDamageEvent getLastDamageCause() { return lastDamage; }
        @Override public boolean isInWater() { return location.getBlock().getType() == Material.WATER; }

        @Override public boolean isInWaterOrRainOrBubbleColumn() {
            return isInWater() || getWorld().hasStorm() && location.getBlock().getLightFromSky() == 15;
        }

        /** The player whose hit killed this entity, if any. */
        @Override public Player getKiller() {
            return lastDamage instanceof org.bukkit.event.entity.EntityDamageByEntityEvent e && e.getDamager() instanceof Player p ? p : null;
        }

        @Override public boolean addPotionEffect(PotionEffect effect) { effects.put(effect.getType(), effect); return true; }
        @Override public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
        public boolean hasPotionEffect(PotionEffectType type) { return effects.containsKey(type); }
        @Override public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }

        @Override public void damage(double amount) { hurt(new EntityDamageEvent(this, EntityDamageEvent.DamageCause.CUSTOM, amount)); }

        /** Fires the damage event; unless cancelled the damage is taken, and at no health the entity dies. */
        public void hurt(EntityDamageEvent event) {
            if (dead) return;
            Bukkit.getServer().getPluginManager().callEvent(event);
            if (event.isCancelled()) return;
            lastDamage = event;
            health = Math.max(0, health - event.getFinalDamage());
            if (health <= 0) die();
        }

        public void die() {
            dead = true;
            getWorld().getMobs().remove(this);
            // The death event always starts with no drops and 5 experience whatever the type,
            // unlike the game's per-type loot and experience.
            EntityDeathEvent event = new EntityDeathEvent(this, new ArrayList<>(), 5);
            Bukkit.getServer().getPluginManager().callEvent(event);
            for (ItemStack drop : event.getDrops()) getWorld().dropItemNaturally(getLocation(), drop);
            Player killer = getKiller();
            if (killer != null) killer.giveExp(event.getDroppedExp());
        }

        @Override public void tick() {
            super.tick();
            effects.values().removeIf(e -> e.getDuration() >= 0 && e.getDuration() <= 1);
            effects.replaceAll((t, e) -> e.getDuration() < 0 ? e : new PotionEffect(t, e.getDuration() - 1, e.getAmplifier(), e.ambient(), e.particles()));
        }
    }

    static final class Dragon extends Mob implements EnderDragon {
        Dragon(Location l) { super(EntityType.ENDER_DRAGON, UUID.randomUUID(), l); setHealth(200); }
    }

    static final class BeeMob extends Mob implements Bee {
        BeeMob(Location l) { super(EntityType.BEE, UUID.randomUUID(), l); }
    }

    /** A villager whose trades a player sees in its trade window. */
    public static final class Villager extends Mob implements Merchant, InventoryHolder {
        private List<MerchantRecipe> recipes = new ArrayList<>();

        public Villager(Location l) { super(EntityType.VILLAGER, UUID.randomUUID(), l); }

        @Override public List<MerchantRecipe> getRecipes() { return new ArrayList<>(recipes); }
        @Override public void setRecipes(List<MerchantRecipe> recipes) { this.recipes = new ArrayList<>(recipes); }
        public Inventory tradeWindow() { return new Inventory(this, 3, Component.text("Villager"), InventoryType.MERCHANT); }
    }

    static final class DroppedItem extends StandInEntity implements Item {
        private ItemStack stack;

        DroppedItem(Location l, ItemStack stack) { super(EntityType.ITEM, UUID.randomUUID(), l); this.stack = stack.clone(); }

        @Override public ItemStack getItemStack() { return stack.clone(); }
        @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    }
}
