// Stand-in for the game server (not the real server): an online player and what can happen to one.
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;

/** A player on the stand-in server. What it is sent is kept in order and, on the console, printed. */
public class StandInPlayer extends StandInEntity.Mob implements Player {
    private final Server server;
    private final String name;
    private final boolean playedBefore;
    private final PlayerInventory inventory = new PlayerInventory(this);
    private final Inventory enderChest = new Inventory(this, 27, Component.text("Ender Chest"), InventoryType.ENDER_CHEST);
    private final Inventory crafting = new Inventory(this, 5, Component.text("Crafting"), InventoryType.CRAFTING);
    private final List<Component> messages = new ArrayList<>();
    private final Set<String> permissions = new HashSet<>();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    private InventoryView openView;
    private boolean online;
    private boolean op;
    private boolean sneaking;
    private boolean flying;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location respawnLocation;
    private int totalExperience;
    private int level;
    private float exp;

    public StandInPlayer(Server server, String name) {
        super(EntityType.PLAYER, Server.offlineUuid(name), server.getWorld().getSpawnLocation());
        this.server = server;
        this.name = name;
        this.playedBefore = server.hasPlayedBefore(getUniqueId());
    }

    /** Everything this player was sent, oldest first. */
    public List<Component> messages() { return messages; }

    /** The same, as plain text. */
    public List<String> received() {
        return messages.stream().map(PlainTextComponentSerializer.plainText()::serialize).toList();
    }

    /** A console line about this player: "[Name] line". */
    void print(String line) {
        PrintStream out = server.getOut();
        if (out != null) out.println("[" + name + "] " + line);
    }

    private <T extends Event> T fire(T event) {
        server.getPluginManager().callEvent(event);
        return event;
    }

    private static boolean cancelled(Event e) { return e instanceof Cancellable c && c.isCancelled(); }

    // --- identity, permissions, messages ---

    @Override public String getName() { return name; }
    @Override public Component displayName() { return Component.text(name); }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    public void setOp(boolean op) { this.op = op; }
    public void addPermission(String node) { permissions.add(node); }
    /**
     * Ops get every node and anyone else only added nodes; unlike Bukkit, permission defaults are
     * ignored, so a node that defaults to true is missing for non-ops and one that defaults to
     * false is still granted to ops.
     */
    @Override public boolean hasPermission(String node) { return op || permissions.contains(node); }

    @Override public void sendMessage(Component message) {
        messages.add(message);
        print(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override public void sendMessage(String message) { sendMessage(Component.text(message)); }
    @Override public void sendActionBar(Component message) { print("(action bar) " + PlainTextComponentSerializer.plainText().serialize(message)); }
    /**
     * Sounds and particles are dropped here, unlike Bukkit, which sends them to the client.
     */
    @Override public void playSound(Location location, Sound sound, float volume, float pitch) {}
    @Override public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra, Object data) {}

    /** Join (true) or quit (false); quitting closes what the player has open. */
    public void setOnline(boolean online) {
        if (!online) closeInventory();
        this.online = online;
        server.setOnline(this, online);
    }

    // --- state ---

    @Override public GameMode getGameMode() { return gameMode; }
    @Override public void setGameMode(GameMode mode) { this.gameMode = mode; }
    @Override public boolean isSneaking() { return sneaking; }
    /**
     * Always false here, as is blocking below, whatever the player does.
     */
    @Override public boolean isSprinting() { return false; }
    @Override public boolean isBlocking() { return false; }
    @Override public boolean isFlying() { return flying; }
    /**
     * No check against flight permission: Bukkit's setFlying throws when flight is not allowed,
     * and setAllowFlight below only clears flying instead of storing the allowance.
     */
    @Override public void setFlying(boolean flying) { this.flying = flying; }
    @Override public void setAllowFlight(boolean allow) { if (!allow) flying = false; }
    @Override public Location getRespawnLocation() { return respawnLocation == null ? null : respawnLocation.clone(); }
    @Override public void setRespawnLocation(Location location, boolean force) { this.respawnLocation = location == null ? null : location.clone(); }
    /**
     * Only the total grows; level and progress stay as they were, whereas Bukkit's giveExp also
     * advances them.
     */
    @Override public void giveExp(int amount) { totalExperience += amount; }
    @Override public int getTotalExperience() { return totalExperience; }
    @Override public void setTotalExperience(int exp) { this.totalExperience = exp; }
    @Override public int getLevel() { return level; }
    @Override public void setLevel(int level) { this.level = level; }
    @Override public float getExp() { return exp; }
    @Override public void setExp(float exp) { this.exp = exp; }
    /**
     * Ignored, unlike Bukkit, which switches the scoreboard the player sees.
     */
    @Override public void setScoreboard(Scoreboard scoreboard) {}
    /**
     * Values only pile up under the key, while Bukkit replaces a value set earlier by the same
     * plugin.
     */
    @Override public void setMetadata(String key, MetadataValue value) { metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(value); }
    @Override public boolean hasMetadata(String key) { return metadata.containsKey(key); }

    // --- inventories and menus ---

    @Override public PlayerInventory getInventory() { return inventory; }
    @Override public Inventory getEnderChest() { return enderChest; }
    @Override public InventoryView getOpenInventory() { return openView != null ? openView : new InventoryView(this, crafting); }

    /** Closes what is open first, then opens the inventory; the console prints its title and items. */
    @Override public InventoryView openInventory(Inventory inv) {
        closeInventory();
        openView = new InventoryView(this, inv);
        print("menu \"" + openView.getTitle() + "\"");
        ItemStack[] items = inv.getContents();
        for (int i = 0; i < items.length; i++) if (items[i] != null) print("  " + i + "=" + describe(items[i]));
        return openView;
    }

    static String describe(ItemStack s) {
        Component n = s.getItemMeta().displayName();
        return s.getType() + " x" + s.getAmount() + (n == null ? "" : " \"" + PlainTextComponentSerializer.plainText().serialize(n) + "\"");
    }

    @Override public void closeInventory() {
        InventoryView view = openView;
        openView = null;
        if (view != null) fire(new InventoryCloseEvent(view));
    }

    /** A click on a raw slot of the open view; an uncancelled shift-click moves the stack across. */
    public void click(int rawSlot, ClickType type) {
        if (openView == null) return;
        InventoryClickEvent e = fire(new InventoryClickEvent(openView, rawSlot, type));
        ItemStack item = e.getCurrentItem();
        if (e.isCancelled() || !type.isShiftClick() || item == null) return;
        Inventory other = e.getClickedInventory() == openView.getTopInventory() ? openView.getBottomInventory() : openView.getTopInventory();
        Map<Integer, ItemStack> left = other.addItem(item);
        e.getClickedInventory().setItem(e.getSlot(), left.get(0));
    }

    // --- moving ---

    @Override public boolean teleport(Location to) { return teleport(to, TeleportCause.PLUGIN); }

    /** Fires the teleport event and moves the player unless it is cancelled. */
    public boolean teleport(Location to, TeleportCause cause) {
        PlayerTeleportEvent e = fire(new PlayerTeleportEvent(this, getLocation(), to.clone(), cause));
        if (e.isCancelled()) return false;
        location = e.getTo().clone();
        return true;
    }

    @Override public CompletableFuture<Boolean> teleportAsync(Location to) { return CompletableFuture.completedFuture(teleport(to)); }

    /** Walks to the spot, keeping the way the player faces, unless the move event is cancelled. */
    public void move(double x, double y, double z) {
        Location to = new Location(getWorld(), x, y, z, location.getYaw(), location.getPitch());
        PlayerMoveEvent e = fire(new PlayerMoveEvent(this, getLocation(), to));
        if (!e.isCancelled()) location = e.getTo().clone();
    }

    public void toggleSneak() {
        if (!cancelled(fire(new PlayerToggleSneakEvent(this, !sneaking)))) sneaking = !sneaking;
    }

    // --- the world ---

    /** Drops the stack in hand unless the event is cancelled. */
    public void dropHeld() {
        ItemStack held = inventory.getItem(inventory.getHeldItemSlot());
        if (held == null) return;
        Item drop = StandInEntity.item(getLocation(), held);
        if (cancelled(fire(new PlayerDropItemEvent(this, drop)))) return;
        inventory.setItem(inventory.getHeldItemSlot(), null);
        getWorld().getDroppedItems().add(drop);
    }

    /** Breaks a block; unless cancelled it turns to air and, if drops stay on, drops itself. */
    public void breakBlock(int x, int y, int z) {
        Block b = getWorld().getBlockAt(x, y, z);
        // Ores give a fixed 3 experience and every other block none, unlike the game's per-block
        // amounts.
        BlockBreakEvent e = fire(new BlockBreakEvent(b, this, b.getType().name().endsWith("_ORE") ? 3 : 0));
        if (e.isCancelled()) return;
        Collection<ItemStack> drops = b.getDrops();
        b.setType(Material.AIR);
        if (e.isDropItems()) for (ItemStack drop : drops) getWorld().dropItemNaturally(b.getLocation(), drop);
        if (e.getExpToDrop() > 0) giveExp(e.getExpToDrop());
    }

    /** Places a block, taking one from the main hand, else the off hand, when that hand holds it. */
    public void placeBlock(Material type, int x, int y, int z) {
        EquipmentSlot hand = inventory.getItem(EquipmentSlot.HAND).getType() != type && inventory.getItem(EquipmentSlot.OFF_HAND).getType() == type ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
        ItemStack held = inventory.getItem(hand);
        boolean fromHand = held.getType() == type;
        Block b = getWorld().getBlockAt(x, y, z);
        if (cancelled(fire(new BlockPlaceEvent(b, this, fromHand ? held : new ItemStack(type), hand)))) return;
        b.setType(type);
        if (fromHand) inventory.getItem(hand).setAmount(inventory.getItem(hand).getAmount() - 1);
    }

    /** Eats one of the food from the inventory. */
    public void eat(Material food) {
        if (!inventory.containsAtLeast(new ItemStack(food), 1)) return;
        if (!cancelled(fire(new PlayerItemConsumeEvent(this, new ItemStack(food))))) inventory.removeItem(new ItemStack(food));
    }

    /** Reels in a catch, which lands in the inventory unless the event is cancelled. */
    public void fish(Material catchType) {
        Item caught = StandInEntity.item(getLocation(), new ItemStack(catchType));
        if (!cancelled(fire(new PlayerFishEvent(this, caught, PlayerFishEvent.State.CAUGHT_FISH)))) inventory.addItem(caught.getItemStack());
    }

    /** Picks up experience. */
    public void pickUpXp(int amount) {
        PlayerExpChangeEvent e = fire(new PlayerExpChangeEvent(this, amount));
        giveExp(e.getAmount());
    }

    /** Strikes a new mob of the type until it dies. */
    public StandInEntity.Mob kill(EntityType type) {
        StandInEntity.Mob mob = StandInEntity.spawn(type, getLocation().add(1, 0, 0));
        while (!mob.isDead()) {
            double before = mob.getHealth();
            mob.hurt(new EntityDamageByEntityEvent(this, mob, EntityDamageEvent.DamageCause.ENTITY_ATTACK, mob.getHealth()));
            if (mob.getHealth() >= before) break;
        }
        return mob;
    }

    // --- health ---

    /** Death keeps the inventory here; the respawn follows with respawn(). */
    @Override public void die() {
        setHealth(0);
        dead = true;
        // The death event starts with no drops and no experience, whatever the player carries.
        fire(new PlayerDeathEvent(this, new ArrayList<>(), 0));
    }

    /**
     * Back at the respawn point (or world spawn) that the respawn event settles on, as a new body:
     * default attributes, no effects, full health.
     */
    public void respawn() {
        for (PotionEffect effect : getActivePotionEffects()) removePotionEffect(effect.getType());
        for (Attribute a : Attribute.values()) getAttribute(a).setBaseValue(a.getDefaultValue());
        Location spawn = respawnLocation != null ? respawnLocation : getWorld().getSpawnLocation();
        PlayerRespawnEvent e = fire(new PlayerRespawnEvent(this, spawn.clone()));
        location = e.getRespawnLocation().clone();
        dead = false;
        setHealth(getAttribute(Attribute.MAX_HEALTH).getValue());
    }
}
