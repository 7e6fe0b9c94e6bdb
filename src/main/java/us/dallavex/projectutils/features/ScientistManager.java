/*
 * Runs a role-play detainment system on a Bukkit/Paper server: scientists hold other players in
 * named lab rooms, the game snapshots each detainee's inventory, experience, game mode and
 * location, restores them on release and pays a diamond compensation. Rooms, the
 * assigned-scientist list and active detainee snapshots all live in one YAML file, which is
 * written in full on every change. In-memory maps are the working copy: rooms are keyed by
 * lower-cased name, and detainees and cooldowns are keyed by UUID. Detaining goes detainPlayer,
 * then startDetainment, then an async teleport callback that commits state; release goes
 * performRelease, then completeRelease. Join, quit and respawn handlers keep detainees in their
 * rooms across disconnects and deaths, and a repeating task re-saves cached detainees.
 */
package us.dallavex.projectutils.features;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import us.dallavex.projectutils.system.ConfigManager;

/**
 * Registers itself as an event listener in its constructor, so a single instance both serves the
 * command-facing methods and handles joins, quits and respawns over the same maps and file.
 */
public class ScientistManager implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Both are assigned by loadScientistData, which the constructor calls first; every other
     * method reads or writes scientistConfig and assumes it is non-null.
     */
    private File scientistFile;
    private YamlConfiguration scientistConfig;

    // Data structures
    private final Map<String, LabRoom> labRooms = new HashMap<>();
    /**
     * Holds detainees who are online now or have been online since load; an offline player's
     * record may exist only in the file until onPlayerJoin reads it back. The room map above is
     * keyed by the lower-cased room name, while LabRoom.name keeps the typed casing, so every
     * lookup lower-cases its input. A ConcurrentHashMap lets deleteLabRoom release detainees,
     * which removes entries, while it is iterating values().
     */
    private final Map<UUID, DetaineeData> detaineeCache = new ConcurrentHashMap<>();
    /**
     * Holds only detain cooldown timestamps and is never written to the file, so every cooldown
     * starts over after a restart.
     */
    private final Map<UUID, ScientistData> scientistCache = new ConcurrentHashMap<>();

    // Constants
    private static final String SCIENTIST_PERMISSION = "pu.scientist";
    private static final String DETAIN_PERMISSION = "pu.scientist.detain";
    private static final String RELEASE_PERMISSION = "pu.scientist.release";
    private static final String MANAGE_ROOMS_PERMISSION = "pu.scientist.manage";
    /**
     * Used by giveCompensation and getDiamondCompensation; the player-facing messages spell out 25
     * as literal text, so they must be edited alongside this value.
     */
    static final int DIAMOND_COMPENSATION = 25;
    static final Material COMPENSATION_ITEM = Material.DIAMOND;
    /**
     * Compared against milliseconds elapsed since the scientist's last detain. Example: with a
     * last detain 12,500 ms ago, the remaining time is (30000 - 12500) / 1000 = 17 seconds,
     * because integer division drops the fraction.
     */
    static final long DETAIN_COOLDOWN = 30000L; // 30 seconds between detains (in milliseconds)

    // Assigned scientists
    private final Set<UUID> assignedScientists = new HashSet<>();

    // Permission nodes
    private static final String ASSIGN_SCIENTIST_PERMISSION = "pu.scientist.admin.assign";
    private static final String BUCKET_PERMISSION = "pu.scientist.bucket";
    private static final String LINK_INVENTORY_PERMISSION = "pu.scientist.link";

    /**
     * The order matters: the file must load before default rooms are judged and before assignments
     * are read, and listeners and the timer start only once data is in memory.
     */
    public ScientistManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;

        // Creates scientistConfig and fills the room map, which initializeDefaultRooms then tests
        // for emptiness.
        loadScientistData();
        initializeDefaultRooms();
        loadAssignedScientists();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        startAutoSaveTask();
    }

    // ========== SCIENTIST ASSIGNMENT ==========

    public void assignScientist(Player admin, Player target) {
        // Assignment needs the admin assign permission; the target becomes a scientist through the
        // persisted set rather than through a permission node.
        if (!admin.hasPermission(ASSIGN_SCIENTIST_PERMISSION)) {
            admin.sendMessage(Component.text("You don't have permission to assign scientists!", NamedTextColor.RED));
            return;
        }

        // The set would ignore a duplicate anyway; this check gives feedback and avoids a needless
        // file write.
        if (assignedScientists.contains(target.getUniqueId())) {
            admin.sendMessage(Component.text(target.getName() + " is already a scientist!", NamedTextColor.RED));
            return;
        }

        assignedScientists.add(target.getUniqueId());
        // Rewrites the whole assignedScientists list and flushes the entire file at once.
        saveAssignedScientists();

        admin.sendMessage(Component.text("Assigned " + target.getName() + " as a scientist!", NamedTextColor.GREEN));
        target.sendMessage(Component.text("You have been assigned as a Scientist!", NamedTextColor.GOLD));
        target.sendMessage(Component.text("You can now use scientist tools (except room management)", NamedTextColor.YELLOW));
    }

    /**
     * Removing someone from the set does not strip scientist rights that come from the scientist
     * permission node, since isAssignedScientist also accepts that node.
     */
    public void unassignScientist(Player admin, Player target) {
        if (!admin.hasPermission(ASSIGN_SCIENTIST_PERMISSION)) {
            admin.sendMessage(Component.text("You don't have permission to unassign scientists!", NamedTextColor.RED));
            return;
        }

        if (!assignedScientists.contains(target.getUniqueId())) {
            admin.sendMessage(Component.text(target.getName() + " is not an assigned scientist!", NamedTextColor.RED));
            return;
        }

        assignedScientists.remove(target.getUniqueId());
        saveAssignedScientists();

        admin.sendMessage(Component.text("Unassigned " + target.getName() + " as a scientist!", NamedTextColor.GREEN));
        target.sendMessage(Component.text("You have been unassigned as a Scientist!", NamedTextColor.YELLOW));
    }

    /**
     * Lists only the persisted set, so players who are scientists purely through the permission
     * node do not appear.
     */
    public void listAssignedScientists(Player admin) {
        if (!admin.hasPermission(ASSIGN_SCIENTIST_PERMISSION)) {
            admin.sendMessage(Component.text("You don't have permission to view assigned scientists!", NamedTextColor.RED));
            return;
        }

        if (assignedScientists.isEmpty()) {
            admin.sendMessage(Component.text("No scientists have been assigned!", NamedTextColor.YELLOW));
            return;
        }

        admin.sendMessage(Component.text("=== Assigned Scientists ===", NamedTextColor.GOLD));
        for (UUID uuid : assignedScientists) {
            OfflinePlayer scientist = Bukkit.getOfflinePlayer(uuid);
            String status = scientist.isOnline() ? "§aOnline" : "§cOffline";
            admin.sendMessage(Component.text("- " + scientist.getName() + " " + status, NamedTextColor.AQUA));
        }
    }

    /**
     * Acts as the gate for every scientist-only command. Either membership in the assigned set or
     * the scientist permission is enough.
     */
    public boolean isAssignedScientist(Player player) {
        return assignedScientists.contains(player.getUniqueId()) || player.hasPermission(SCIENTIST_PERMISSION);
    }

    /**
     * Stores UUIDs as strings under one key, replacing the previous list, and then saves the whole
     * file.
     */
    private void saveAssignedScientists() {
        List<String> uuids = new ArrayList<>();
        for (UUID uuid : assignedScientists) {
            uuids.add(uuid.toString());
        }
        scientistConfig.set("assignedScientists", uuids);
        saveScientistData();
    }

    /**
     * Entries that are not valid UUIDs are skipped with a warning so one bad line does not stop
     * the others; a missing key leaves the set empty.
     */
    private void loadAssignedScientists() {
        if (scientistConfig.contains("assignedScientists")) {
            List<String> uuids = scientistConfig.getStringList("assignedScientists");
            for (String uuidStr : uuids) {
                try {
                    assignedScientists.add(UUID.fromString(uuidStr));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in assignedScientists: " + uuidStr);
                }
            }
        }
    }

    // ========== ROOM MANAGEMENT ==========

    public void createLabRoom(Player scientist, String roomName, Location location) {
        // Room creation checks the manage permission directly instead of isAssignedScientist, so
        // assigned scientists without that node cannot create rooms.
        if (!scientist.hasPermission(MANAGE_ROOMS_PERMISSION)) {
            scientist.sendMessage(Component.text("You don't have permission to create rooms!", NamedTextColor.RED));
            return;
        }

        // The name is compared lower-cased, so "Lab" and "lab" count as the same room.
        if (labRooms.containsKey(roomName.toLowerCase())) {
            scientist.sendMessage(Component.text("A room with that name already exists!", NamedTextColor.RED));
            return;
        }

        // Rooms created here are always STANDARD; other types come only from the default rooms or
        // from the file.
        LabRoom room = new LabRoom(roomName, scientist.getUniqueId(), location, LabRoomType.STANDARD);
        labRooms.put(roomName.toLowerCase(), room);
        // saveRoom stores the room under its lower-cased key, matching the in-memory key that
        // deleteLabRoom later clears.
        saveRoom(room);

        scientist.sendMessage(Component.text("Created lab room '" + roomName + "'!", NamedTextColor.GREEN));
        scientist.sendMessage(Component.text("Location: " + formatLocation(location), NamedTextColor.GRAY));
    }

    public void deleteLabRoom(Player scientist, String roomName) {
        if (!scientist.hasPermission(MANAGE_ROOMS_PERMISSION)) {
            scientist.sendMessage(Component.text("You don't have permission to delete rooms!", NamedTextColor.RED));
            return;
        }

        LabRoom room = labRooms.get(roomName.toLowerCase());
        if (room == null) {
            scientist.sendMessage(Component.text("Room not found!", NamedTextColor.RED));
            return;
        }

        // Only the owner, or a holder of the admin permission, may delete a room.
        if (!room.owner.equals(scientist.getUniqueId()) && !scientist.hasPermission("pu.scientist.admin")) {
            scientist.sendMessage(Component.text("You don't own this room!", NamedTextColor.RED));
            return;
        }

        // Release any detainees held in this room
        for (DetaineeData detainee : detaineeCache.values()) {
            // currentRoom holds the display name, hence the case-insensitive match.
            // forceReleaseDetainee does nothing for offline detainees; their file records stay,
            // and onPlayerJoin later frees them because their room lookup fails.
            if (detainee.currentRoom != null && detainee.currentRoom.equalsIgnoreCase(roomName)) {
                forceReleaseDetainee(scientist, detainee.playerId, "Room deleted");
            }
        }

        // The map entry is removed only after the release loop, so performRelease can still find
        // the room and clear its occupant.
        labRooms.remove(roomName.toLowerCase());
        // Setting a path to null deletes that whole section from the YAML.
        scientistConfig.set("rooms." + roomName.toLowerCase(), null);
        saveScientistData();

        scientist.sendMessage(Component.text("Deleted lab room '" + roomName + "'!", NamedTextColor.GREEN));
    }

    public void listLabRooms(Player scientist) {
        if (!isAssignedScientist(scientist)) {
            scientist.sendMessage(Component.text("You don't have scientist permission!", NamedTextColor.RED));
            return;
        }

        if (labRooms.isEmpty()) {
            scientist.sendMessage(Component.text("No lab rooms exist!", NamedTextColor.YELLOW));
            return;
        }

        scientist.sendMessage(Component.text("=== Lab Rooms ===", NamedTextColor.GOLD));
        for (LabRoom room : labRooms.values()) {
            Component status;
            // A non-null occupant marks the room as taken; detainPlayer refuses occupied rooms.
            if (room.currentOccupant != null) {
                OfflinePlayer occupant = Bukkit.getOfflinePlayer(room.currentOccupant);
                status = Component.text("Occupied by " + occupant.getName(), NamedTextColor.RED);
            } else {
                status = Component.text("Available", NamedTextColor.GREEN);
            }

            scientist.sendMessage(Component.text("- " + room.name + " (" + room.type.name() + ")", NamedTextColor.AQUA)
                    .append(Component.text(" - ", NamedTextColor.GRAY))
                    .append(status));
        }
    }

    /**
     * Any scientist may teleport to any room; no ownership check is made.
     */
    public void teleportToRoom(Player scientist, String roomName) {
        if (!isAssignedScientist(scientist)) {
            scientist.sendMessage(Component.text("You don't have scientist permission!", NamedTextColor.RED));
            return;
        }

        LabRoom room = labRooms.get(roomName.toLowerCase());
        if (room == null) {
            scientist.sendMessage(Component.text("Room not found!", NamedTextColor.RED));
            return;
        }

        scientist.teleport(room.location);
        scientist.sendMessage(Component.text("Teleported to room '" + room.name + "'!", NamedTextColor.GREEN));
    }

    // ========== DETAINMENT SYSTEM ==========

    public void detainPlayer(Player scientist, Player target, String roomName) {
        // A player passes with scientist status or with the detain permission alone.
        if (!isAssignedScientist(scientist) && !scientist.hasPermission(DETAIN_PERMISSION)) {
            scientist.sendMessage(Component.text("You don't have detain permission!", NamedTextColor.RED));
            return;
        }

        if (target.hasPermission("pu.scientist.immune")) {
            scientist.sendMessage(Component.text("This player cannot be detained!", NamedTextColor.RED));
            return;
        }

        // A scientist's first detain always passes, because a new ScientistData starts at 0 and
        // the current time minus 0 far exceeds the cooldown.
        ScientistData data = getScientistData(scientist);
        if (System.currentTimeMillis() - data.lastDetainTime < DETAIN_COOLDOWN) {
            long remaining = (DETAIN_COOLDOWN - (System.currentTimeMillis() - data.lastDetainTime)) / 1000;
            scientist.sendMessage(Component.text("Please wait " + remaining + " seconds before detaining again!", NamedTextColor.YELLOW));
            return;
        }

        // The room is checked after the cooldown, but the cooldown is stamped only in
        // startDetainment, so a mistyped room name does not use it up.
        LabRoom room = labRooms.get(roomName.toLowerCase());
        if (room == null) {
            scientist.sendMessage(Component.text("Room not found!", NamedTextColor.RED));
            return;
        }

        // A room holds at most one detainee at a time.
        if (room.currentOccupant != null) {
            scientist.sendMessage(Component.text("Room is already occupied!", NamedTextColor.RED));
            return;
        }

        // Checks only the cache, which for an online target reflects any detention restored at
        // join.
        if (isDetained(target)) {
            scientist.sendMessage(Component.text("Player is already detained!", NamedTextColor.RED));
            return;
        }

        // Start detainment process
        startDetainment(scientist, target, room);
    }

    /**
     * The snapshot is taken before anything changes; the cache, room occupancy and file are
     * written only after the teleport succeeds.
     */
    private void startDetainment(Player scientist, Player target, LabRoom room) {
        ScientistData sciData = getScientistData(scientist);
        // Stamped before the teleport, so a failed teleport still uses up the cooldown.
        sciData.lastDetainTime = System.currentTimeMillis();

        // Store detainee data
        DetaineeData detainee = new DetaineeData(target.getUniqueId());
        detainee.scientistId = scientist.getUniqueId();
        detainee.detainTime = System.currentTimeMillis();
        // Location and game mode are captured before the teleport and the effects change them;
        // release restores from these fields.
        detainee.originalLocation = target.getLocation();
        detainee.originalGameMode = target.getGameMode();
        // Stores the room's display name; every later lookup lower-cases it to match the map key.
        detainee.currentRoom = room.name;

        // Save inventory
        saveInventory(detainee, target);

        // Teleport to room
        target.teleportAsync(room.location).thenAccept(success -> {
            // No effects have been applied yet, so restoring the snapshot puts the inventory back
            // as captured, and no record is cached or saved.
            if (!success) {
                scientist.sendMessage(Component.text("Failed to teleport detainee!", NamedTextColor.RED));
                restoreInventory(target, detainee);
                return;
            }

            // Apply detainment effects
            applyDetainmentEffects(target, room.type);

            // Update room occupancy
            room.currentOccupant = target.getUniqueId();
            // Caching, saving the record and saving the room happen only here, so a detention
            // exists only after a successful teleport.
            detaineeCache.put(target.getUniqueId(), detainee);
            saveDetaineeData(detainee);
            saveRoom(room);

            scientist.sendMessage(Component.text("Detained " + target.getName() + " in room '" + room.name + "'!", NamedTextColor.GREEN));
            target.sendMessage(Component.text("════════════════════════", NamedTextColor.RED));
            target.sendMessage(Component.text("   YOU HAVE BEEN DETAINED", NamedTextColor.RED, TextDecoration.BOLD));
            target.sendMessage(Component.text("════════════════════════", NamedTextColor.RED));
            target.sendMessage(Component.text("Scientist: " + scientist.getName(), NamedTextColor.GRAY));
            target.sendMessage(Component.text("Room: " + room.name, NamedTextColor.GRAY));
            target.sendMessage(Component.text("Duration: Until release", NamedTextColor.GRAY));
            target.sendMessage(Component.text("Compensation: 25 diamonds upon release", NamedTextColor.GOLD));
            target.sendMessage(Component.text("════════════════════════", NamedTextColor.RED));

            // Notify nearby players
            broadcastDetainment(scientist, target, room);
        });
    }

    /**
     * Also runs from onPlayerJoin and onPlayerRespawn. Each call wipes the live inventory, and the
     * snapshot in DetaineeData stays the only source for restoration.
     */
    private void applyDetainmentEffects(Player target, LabRoomType roomType) {
        // Set gamemode
        target.setGameMode(GameMode.ADVENTURE);

        // Clear inventory and give room-specific items
        target.getInventory().clear();
        target.getInventory().setArmorContents(null);

        // Apply room-specific potion effects
        switch (roomType) {
            case OBSERVATION:
                // Integer.MAX_VALUE ticks makes each effect last for the whole detention.
                // Amplifier 1 is level II, and the two false flags hide ambient styling and
                // particles.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 1, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, Integer.MAX_VALUE, 0, false, false));
                target.getInventory().addItem(new ItemStack(Material.PAPER, 1));
                target.getInventory().addItem(new ItemStack(Material.FEATHER, 1));
                break;
            case TESTING:
                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, Integer.MAX_VALUE, 1, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, Integer.MAX_VALUE, 2, false, false));
                target.getInventory().addItem(new ItemStack(Material.STICK, 1));
                target.getInventory().addItem(new ItemStack(Material.APPLE, 3));
                break;
            case CONTAINMENT:
                // Amplifier 3 is Slowness IV, the strongest slowdown among the room types.
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, Integer.MAX_VALUE, 3, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, Integer.MAX_VALUE, 2, false, false));
                target.getInventory().addItem(new ItemStack(Material.BREAD, 5));
                break;
            default: // STANDARD
                // STANDARD, and any type not listed above, takes this branch.
                target.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, Integer.MAX_VALUE, 1, false, false));
                target.addPotionEffect(new PotionEffect(PotionEffectType.SATURATION, Integer.MAX_VALUE, 1, false, false));
                target.getInventory().addItem(new ItemStack(Material.BOOK, 1));
                target.getInventory().addItem(new ItemStack(Material.COOKIE, 5));
                break;
        }

        // Universal effects
        target.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, Integer.MAX_VALUE, 1, false, false));
        target.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, Integer.MAX_VALUE, 0, false, false));

        // Disable flight
        if (target.isFlying()) {
            target.setFlying(false);
            target.setAllowFlight(false);
        }
    }

    /**
     * Reaches players within 100 blocks of the scientist, not the target, including the scientist
     * and target themselves when they are in range.
     */
    private void broadcastDetainment(Player scientist, Player target, LabRoom room) {
        String message = "⚠ " + target.getName() + " has been detained in " + room.name + " by " + scientist.getName() + "!";
        for (Player nearby : Bukkit.getOnlinePlayers()) {
            // The world check comes first because Location.distance throws for locations in
            // different worlds.
            if (nearby.getWorld().equals(scientist.getWorld())
                    && nearby.getLocation().distance(scientist.getLocation()) < 100) {
                nearby.sendMessage(Component.text(message, NamedTextColor.YELLOW));
            }
        }
    }

    // ========== RELEASE SYSTEM ==========

    public void releaseDetainee(Player scientist, String targetName, String reason) {
        // Allowed for scientists or holders of the release permission.
        if (!isAssignedScientist(scientist) && !scientist.hasPermission(RELEASE_PERMISSION)) {
            scientist.sendMessage(Component.text("You don't have release permission!", NamedTextColor.RED));
            return;
        }

        // Looks the player up by name among online players only, so an offline detainee cannot be
        // released through this path.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            scientist.sendMessage(Component.text("Player not online!", NamedTextColor.RED));
            return;
        }

        DetaineeData detainee = detaineeCache.get(target.getUniqueId());
        if (detainee == null) {
            scientist.sendMessage(Component.text("Player is not detained!", NamedTextColor.RED));
            return;
        }

        // Check if scientist owns the room
        LabRoom room = labRooms.get(detainee.currentRoom.toLowerCase());
        // Requires room ownership or the admin permission. If the room no longer exists, the same
        // refusal is sent and the detainee stays held.
        if (room != null && (room.owner.equals(scientist.getUniqueId()) || scientist.hasPermission("pu.scientist.admin"))) {
            performRelease(scientist, target, detainee, reason);
        } else {
            scientist.sendMessage(Component.text("You don't own this detainee's room!", NamedTextColor.RED));
        }
    }

    /**
     * Frees the room, strips effects and restores the inventory right away, then moves the player;
     * completeRelease runs only after the move, in both branches.
     */
    private void performRelease(Player scientist, Player target, DetaineeData detainee, String reason) {
        // Remove from room
        LabRoom room = labRooms.get(detainee.currentRoom.toLowerCase());
        // Clearing the occupant first lets the room accept a new detainee even while the release
        // teleport is still pending.
        if (room != null) {
            room.currentOccupant = null;
            saveRoom(room);
        }

        // Clear effects
        removeDetainmentEffects(target);

        // Restore inventory
        restoreInventory(target, detainee);

        // Teleport back
        if (detainee.originalLocation != null && detainee.originalLocation.getWorld() != null) {
            // Used only when the saved location's world is still loaded; if the async teleport
            // fails, the player is sent to the scientist instead.
            target.teleportAsync(detainee.originalLocation).thenAccept(success -> {
                if (!success) {
                    target.teleport(scientist.getLocation());
                }
                completeRelease(scientist, target, detainee, reason);
            });
        } else {
            // Used when no usable original location exists, for example when its world is not
            // loaded.
            target.teleport(scientist.getLocation());
            completeRelease(scientist, target, detainee, reason);
        }
    }

    /**
     * Runs after the release teleport, so the game mode change and the compensation happen at the
     * player's final location.
     */
    private void completeRelease(Player scientist, Player target, DetaineeData detainee, String reason) {
        // Restore gamemode
        if (detainee.originalGameMode != null) {
            // SURVIVAL is the fallback when no game mode was recorded.
            target.setGameMode(detainee.originalGameMode);
        } else {
            target.setGameMode(GameMode.SURVIVAL);
        }

        // Give compensation
        giveCompensation(target);

        // Clean up data
        detaineeCache.remove(target.getUniqueId());
        // Deleting the file record here, together with the cache entry, is what ends the
        // detention; room occupancy was already cleared in performRelease.
        scientistConfig.set("detainees." + target.getUniqueId(), null);
        saveScientistData();

        // Messages
        scientist.sendMessage(Component.text("Released " + target.getName() + "!", NamedTextColor.GREEN));
        if (reason != null && !reason.isEmpty()) {
            scientist.sendMessage(Component.text("Reason: " + reason, NamedTextColor.GRAY));
        }

        target.sendMessage(Component.text("════════════════════════", NamedTextColor.GREEN));
        target.sendMessage(Component.text("      YOU ARE FREE", NamedTextColor.GREEN, TextDecoration.BOLD));
        target.sendMessage(Component.text("════════════════════════", NamedTextColor.GREEN));
        target.sendMessage(Component.text("Released by: " + scientist.getName(), NamedTextColor.GRAY));
        if (reason != null && !reason.isEmpty()) {
            target.sendMessage(Component.text("Reason: " + reason, NamedTextColor.GRAY));
        }
        target.sendMessage(Component.text("Compensation: 25 diamonds", NamedTextColor.GOLD));
        target.sendMessage(Component.text("════════════════════════", NamedTextColor.GREEN));

        // Enable TPA
        enableTPA(target);

        // Broadcast release
        broadcastRelease(scientist, target);
    }

    /**
     * Skips the permission and ownership checks of releaseDetainee and returns quietly when the
     * player is offline or not cached.
     */
    private void forceReleaseDetainee(Player scientist, UUID detaineeId, String reason) {
        Player target = Bukkit.getPlayer(detaineeId);
        if (target == null) return;

        DetaineeData detainee = detaineeCache.get(detaineeId);
        if (detainee == null) return;

        performRelease(scientist, target, detainee, reason);
    }

    /**
     * Removes every active effect, including any the player had before detainment, since effects
     * are not part of the snapshot.
     */
    private void removeDetainmentEffects(Player target) {
        // Remove all potion effects
        for (PotionEffect effect : target.getActivePotionEffects()) {
            target.removePotionEffect(effect.getType());
        }
    }

    /**
     * addItem returns whatever did not fit, keyed by slot index. Example: with one free spot
     * holding 60 diamonds and all else full, 4 fit and a stack of 21 is dropped at the player's
     * feet.
     */
    private void giveCompensation(Player target) {
        ItemStack diamonds = new ItemStack(COMPENSATION_ITEM, DIAMOND_COMPENSATION);

        // Try to add to inventory
        HashMap<Integer, ItemStack> leftover = target.getInventory().addItem(diamonds);

        // If inventory full, drop at feet
        if (!leftover.isEmpty()) {
            for (ItemStack item : leftover.values()) {
                target.getWorld().dropItem(target.getLocation(), item);
            }
            target.sendMessage(Component.text("Compensation dropped at your feet!", NamedTextColor.YELLOW));
        }

        // Sent whether or not anything was dropped.
        target.sendMessage(Component.text("Received 25 diamonds as compensation!", NamedTextColor.GOLD));
    }

    /**
     * Only sends the notice; it changes no state in this class.
     */
    private void enableTPA(Player player) {
        player.sendMessage(Component.text("Teleport requests are now enabled!", NamedTextColor.GREEN));
    }

    /**
     * Uses the same 100-block, same-world radius around the scientist as broadcastDetainment.
     */
    private void broadcastRelease(Player scientist, Player target) {
        String message = "✓ " + target.getName() + " has been released by " + scientist.getName() + "!";
        for (Player nearby : Bukkit.getOnlinePlayers()) {
            if (nearby.getWorld().equals(scientist.getWorld())
                    && nearby.getLocation().distance(scientist.getLocation()) < 100) {
                nearby.sendMessage(Component.text(message, NamedTextColor.GREEN));
            }
        }
    }

    // ========== DETAINEE MANAGEMENT ==========

    public void listDetainees(Player scientist) {
        if (!isAssignedScientist(scientist)) {
            scientist.sendMessage(Component.text("You don't have scientist permission!", NamedTextColor.RED));
            return;
        }

        // Shows only cached detainees, so detainees who have been offline since startup are not
        // listed.
        if (detaineeCache.isEmpty()) {
            scientist.sendMessage(Component.text("No detainees!", NamedTextColor.YELLOW));
            return;
        }

        scientist.sendMessage(Component.text("=== Current Detainees ===", NamedTextColor.GOLD));
        for (DetaineeData detainee : detaineeCache.values()) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(detainee.playerId);
            LabRoom room = labRooms.get(detainee.currentRoom.toLowerCase());
            String roomName = room != null ? room.name : "Unknown";

            // Whole minutes by integer division; 150,000 ms shows as 2m.
            long minutesDetained = (System.currentTimeMillis() - detainee.detainTime) / 60000;
            scientist.sendMessage(Component.text("- " + player.getName(), NamedTextColor.AQUA)
                    .append(Component.text(" in ", NamedTextColor.GRAY))
                    .append(Component.text(roomName, NamedTextColor.WHITE))
                    .append(Component.text(" (" + minutesDetained + "m)", NamedTextColor.GRAY)));
        }
    }

    public void detaineeInfo(Player scientist, String targetName) {
        if (!isAssignedScientist(scientist)) {
            scientist.sendMessage(Component.text("You don't have scientist permission!", NamedTextColor.RED));
            return;
        }

        // Like release, this works only for online players found by name.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            scientist.sendMessage(Component.text("Player not online!", NamedTextColor.RED));
            return;
        }

        DetaineeData detainee = detaineeCache.get(target.getUniqueId());
        if (detainee == null) {
            scientist.sendMessage(Component.text("Player is not detained!", NamedTextColor.RED));
            return;
        }

        LabRoom room = labRooms.get(detainee.currentRoom.toLowerCase());
        OfflinePlayer arrestingScientist = Bukkit.getOfflinePlayer(detainee.scientistId);
        // Counts whole minutes from the saved detain time, so the count goes on across restarts
        // because detainTime is persisted.
        long minutesDetained = (System.currentTimeMillis() - detainee.detainTime) / 60000;

        scientist.sendMessage(Component.text("=== Detainee Info: " + target.getName() + " ===", NamedTextColor.GOLD));
        scientist.sendMessage(Component.text("Room: " + (room != null ? room.name : "Unknown"), NamedTextColor.WHITE));
        scientist.sendMessage(Component.text("Detained by: " + arrestingScientist.getName(), NamedTextColor.GRAY));
        scientist.sendMessage(Component.text("Time detained: " + minutesDetained + " minutes", NamedTextColor.GRAY));
        // formatLocation prints "Unknown" when no original location was recorded.
        scientist.sendMessage(Component.text("Original location: " + formatLocation(detainee.originalLocation), NamedTextColor.GRAY));
        scientist.sendMessage(Component.text("Compensation due: 25 diamonds", NamedTextColor.GOLD));
    }

    // ========== DETAINEE MODIFICATION ==========

    public void modifyDetaineeEffects(Player scientist, String targetName, String effectAction,
                                      PotionEffectType effectType, int amplifier) {
        // Allowed for scientists or holders of the modify permission; the room ownership check
        // below still applies.
        if (!isAssignedScientist(scientist) && !scientist.hasPermission("pu.scientist.modify")) {
            scientist.sendMessage(Component.text("You don't have modify permission!", NamedTextColor.RED));
            return;
        }

        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            scientist.sendMessage(Component.text("Player not online!", NamedTextColor.RED));
            return;
        }

        DetaineeData detainee = detaineeCache.get(target.getUniqueId());
        if (detainee == null) {
            scientist.sendMessage(Component.text("Player is not detained!", NamedTextColor.RED));
            return;
        }

        // Check if scientist owns the room
        LabRoom room = labRooms.get(detainee.currentRoom.toLowerCase());
        if (room != null && (room.owner.equals(scientist.getUniqueId()) || scientist.hasPermission("pu.scientist.admin"))) {
            // The action is matched case-insensitively; any other word gets the usage message.
            if (effectAction.equalsIgnoreCase("add")) {
                // Added with unlimited duration and the given amplifier (0 is level I);
                // removeDetainmentEffects strips it on release along with everything else.
                target.addPotionEffect(new PotionEffect(effectType, Integer.MAX_VALUE, amplifier, false, false));
                scientist.sendMessage(Component.text("Added effect " + effectType.getName() + " to " + target.getName(), NamedTextColor.GREEN));
                target.sendMessage(Component.text("Scientist applied " + effectType.getName() + " effect", NamedTextColor.GRAY));
            } else if (effectAction.equalsIgnoreCase("remove")) {
                target.removePotionEffect(effectType);
                scientist.sendMessage(Component.text("Removed effect " + effectType.getName() + " from " + target.getName(), NamedTextColor.GREEN));
                target.sendMessage(Component.text("Scientist removed " + effectType.getName() + " effect", NamedTextColor.GRAY));
            } else {
                scientist.sendMessage(Component.text("Invalid action! Use 'add' or 'remove'", NamedTextColor.RED));
            }
        } else {
            scientist.sendMessage(Component.text("You don't own this detainee's room!", NamedTextColor.RED));
        }
    }

    /**
     * Anything given here exists only in the live inventory; restoreInventory clears the inventory
     * on release, so the items do not stay with the player afterward.
     */
    public void giveDetaineeItem(Player scientist, String targetName, Material item, int amount) {
        if (!isAssignedScientist(scientist) && !scientist.hasPermission("pu.scientist.give")) {
            scientist.sendMessage(Component.text("You don't have give permission!", NamedTextColor.RED));
            return;
        }

        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            scientist.sendMessage(Component.text("Player not online!", NamedTextColor.RED));
            return;
        }

        DetaineeData detainee = detaineeCache.get(target.getUniqueId());
        if (detainee == null) {
            scientist.sendMessage(Component.text("Player is not detained!", NamedTextColor.RED));
            return;
        }

        // Check if scientist owns the room
        LabRoom room = labRooms.get(detainee.currentRoom.toLowerCase());
        if (room != null && (room.owner.equals(scientist.getUniqueId()) || scientist.hasPermission("pu.scientist.admin"))) {
            // The amount is passed through unchecked; addItem may split it across several stacks.
            ItemStack itemStack = new ItemStack(item, amount);
            HashMap<Integer, ItemStack> leftover = target.getInventory().addItem(itemStack);

            // Any leftover is not dropped, unlike in giveCompensation; only the full-inventory
            // message is sent, and the part that fit stays.
            if (leftover.isEmpty()) {
                scientist.sendMessage(Component.text("Gave " + amount + " " + item.name() + " to " + target.getName(), NamedTextColor.GREEN));
                target.sendMessage(Component.text("Received " + amount + " " + item.name() + " from scientist", NamedTextColor.GRAY));
            } else {
                scientist.sendMessage(Component.text(target.getName() + "'s inventory is full!", NamedTextColor.YELLOW));
            }
        } else {
            scientist.sendMessage(Component.text("You don't own this detainee's room!", NamedTextColor.RED));
        }
    }

    // ========== INVENTORY MANAGEMENT ==========

    private void saveInventory(DetaineeData detainee, Player player) {
        // Captures main storage, armor, extra slots and the held slot separately so
        // restoreInventory can write each back to the same place.
        detainee.inventoryContents = player.getInventory().getStorageContents();
        detainee.armorContents = player.getInventory().getArmorContents();
        detainee.extraContents = player.getInventory().getExtraContents();
        detainee.selectedSlot = player.getInventory().getHeldItemSlot();

        // Save ender chest contents
        if (player.getEnderChest() != null && player.getEnderChest().getSize() > 0) {
            detainee.enderChestContents = player.getEnderChest().getContents();
        }

        // Experience is three linked values: progress within the current level, the level, and the
        // total; all three are saved.
        detainee.experience = player.getExp();
        detainee.level = player.getLevel();
        detainee.totalExperience = player.getTotalExperience();
    }

    /**
     * Clearing first removes room items and anything given during detention before the snapshot is
     * written back.
     */
    private void restoreInventory(Player player, DetaineeData detainee) {
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        player.getInventory().setExtraContents(null);

        if (detainee.inventoryContents != null) {
            player.getInventory().setStorageContents(detainee.inventoryContents);
        }
        if (detainee.armorContents != null) {
            player.getInventory().setArmorContents(detainee.armorContents);
        }
        if (detainee.extraContents != null) {
            player.getInventory().setExtraContents(detainee.extraContents);
        }
        // -1, set by the DetaineeData constructor, means no slot was recorded and leaves the held
        // slot unchanged.
        if (detainee.selectedSlot >= 0) {
            player.getInventory().setHeldItemSlot(detainee.selectedSlot);
        }

        // Restore ender chest
        if (detainee.enderChestContents != null) {
            // Overwritten only when a snapshot exists; otherwise the current ender chest is left
            // as is.
            player.getEnderChest().setContents(detainee.enderChestContents);
        }

        // Restores progress, then level, then total, in the same three parts saveInventory read.
        player.setExp(detainee.experience);
        player.setLevel(detainee.level);
        player.setTotalExperience(detainee.totalExperience);
    }

    // ========== UTILITY METHODS ==========

    public boolean isDetained(Player player) {
        // True only for cached detainees; a record that exists only in the file is not counted.
        return detaineeCache.containsKey(player.getUniqueId());
    }

    public boolean isScientist(Player player) {
        return isAssignedScientist(player);
    }

    /**
     * Creates a ScientistData on first use, so callers never receive null.
     */
    private ScientistData getScientistData(Player player) {
        return scientistCache.computeIfAbsent(player.getUniqueId(),
                uuid -> new ScientistData(uuid));
    }

    /**
     * Returns "Unknown" for a null location; block coordinates are floored, so x = -0.5 prints as
     * -1.
     */
    private String formatLocation(Location loc) {
        if (loc == null) return "Unknown";
        return String.format("(%d, %d, %d) in %s",
                loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(),
                loc.getWorld().getName());
    }

    // ========== DATA PERSISTENCE ==========

    private void loadScientistData() {
        // The file lives in the plugin's data folder; a failed create is only logged, and loading
        // goes on.
        scientistFile = new File(plugin.getDataFolder(), "scientist.yml");
        if (!scientistFile.exists()) {
            try {
                scientistFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create scientist.yml: " + e.getMessage());
            }
        }

        scientistConfig = YamlConfiguration.loadConfiguration(scientistFile);

        // Load rooms
        if (scientistConfig.contains("rooms")) {
            // Each top-level key under rooms is a room key; rooms that fail to load are left out
            // of the map.
            for (String roomName : scientistConfig.getConfigurationSection("rooms").getKeys(false)) {
                LabRoom room = loadRoom(roomName);
                if (room != null) {
                    labRooms.put(roomName.toLowerCase(), room);
                }
            }
        }

        // Load active detainees
        if (scientistConfig.contains("detainees")) {
            for (String uuidStr : scientistConfig.getConfigurationSection("detainees").getKeys(false)) {
                try {
                    UUID detaineeId = UUID.fromString(uuidStr);
                    // Any IllegalArgumentException from loadDetaineeData, such as an unknown game
                    // mode name, is caught here too and logged with the same message.
                    DetaineeData detainee = loadDetaineeData(detaineeId);
                    Player player = Bukkit.getPlayer(detaineeId);
                    // Online detainees (a reload) are cached; offline ones stay in the file until
                    // onPlayerJoin reads them.
                    if (player != null) {
                        detaineeCache.put(detaineeId, detainee);
                    }
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID in detainee data: " + uuidStr);
                }
            }
        }
    }

    /**
     * Any failure, such as a missing owner or an unknown type name, is logged and gives null, so
     * that room is skipped without stopping the rest.
     */
    private LabRoom loadRoom(String roomName) {
        String path = "rooms." + roomName;
        try {
            // Falls back to the key itself when no display name is stored.
            String name = scientistConfig.getString(path + ".name", roomName);
            UUID owner = UUID.fromString(scientistConfig.getString(path + ".owner"));
            Location location = scientistConfig.getLocation(path + ".location");
            // Missing types default to STANDARD; the stored value must match an enum constant
            // exactly.
            LabRoomType type = LabRoomType.valueOf(scientistConfig.getString(path + ".type", "STANDARD"));
            // An absent occupant key means the room is free.
            UUID currentOccupant = scientistConfig.getString(path + ".currentOccupant") != null ?
                    UUID.fromString(scientistConfig.getString(path + ".currentOccupant")) : null;

            LabRoom room = new LabRoom(name, owner, location, type);
            room.currentOccupant = currentOccupant;
            return room;

        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load room " + roomName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Unlike loadRoom this has no catch, so malformed fields throw to the caller. It is called
     * both at load and in onPlayerJoin.
     */
    private DetaineeData loadDetaineeData(UUID detaineeId) {
        String path = "detainees." + detaineeId;
        DetaineeData detainee = new DetaineeData(detaineeId);

        detainee.scientistId = UUID.fromString(scientistConfig.getString(path + ".scientistId"));
        detainee.detainTime = scientistConfig.getLong(path + ".detainTime");
        detainee.originalLocation = scientistConfig.getLocation(path + ".originalLocation");
        detainee.originalGameMode = GameMode.valueOf(scientistConfig.getString(path + ".originalGameMode"));
        detainee.currentRoom = scientistConfig.getString(path + ".currentRoom");
        // getInt gives 0 when the key is absent, so a loaded record always has a slot of 0 or more
        // rather than -1.
        detainee.selectedSlot = scientistConfig.getInt(path + ".selectedSlot");

        // Load inventory items
        detainee.inventoryContents = loadItemArray(path + ".inventory");
        detainee.armorContents = loadItemArray(path + ".armor");
        detainee.extraContents = loadItemArray(path + ".extra");
        detainee.enderChestContents = loadItemArray(path + ".enderChest");

        // Load experience
        detainee.experience = (float) scientistConfig.getDouble(path + ".experience");
        detainee.level = scientistConfig.getInt(path + ".level");
        detainee.totalExperience = scientistConfig.getInt(path + ".totalExperience");

        return detainee;
    }

    /**
     * Returns null when the path is absent, which makes restoreInventory skip that part. Entries
     * that are not ItemStacks, such as YAML nulls for empty slots, stay null, so slot positions
     * are kept: a stored [sword, null, apple] gives an array of length 3 with index 1 empty.
     */
    private ItemStack[] loadItemArray(String path) {
        if (!scientistConfig.contains(path)) return null;

        List<?> list = scientistConfig.getList(path);
        if (list == null) return null;

        ItemStack[] items = new ItemStack[list.size()];
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);
            if (obj instanceof ItemStack) {
                items[i] = (ItemStack) obj;
            }
        }

        return items;
    }

    private void saveRoom(LabRoom room) {
        // Uses the lower-cased name so the file key matches the map key and the path deleteLabRoom
        // clears.
        String path = "rooms." + room.name.toLowerCase();
        scientistConfig.set(path + ".name", room.name);
        scientistConfig.set(path + ".owner", room.owner.toString());
        scientistConfig.set(path + ".location", room.location);
        scientistConfig.set(path + ".type", room.type.name());
        // Writing null removes the key, which loadRoom reads as an unoccupied room.
        scientistConfig.set(path + ".currentOccupant", room.currentOccupant != null ?
                room.currentOccupant.toString() : null);

        // Each room save rewrites the whole file.
        saveScientistData();
    }

    /**
     * Expects scientistId and originalGameMode to be non-null; startDetainment and
     * loadDetaineeData always set them.
     */
    private void saveDetaineeData(DetaineeData detainee) {
        String path = "detainees." + detainee.playerId;

        scientistConfig.set(path + ".scientistId", detainee.scientistId.toString());
        scientistConfig.set(path + ".detainTime", detainee.detainTime);
        scientistConfig.set(path + ".originalLocation", detainee.originalLocation);
        scientistConfig.set(path + ".originalGameMode", detainee.originalGameMode.name());
        scientistConfig.set(path + ".currentRoom", detainee.currentRoom);
        scientistConfig.set(path + ".selectedSlot", detainee.selectedSlot);

        // Save inventory items
        saveItemArray(path + ".inventory", detainee.inventoryContents);
        saveItemArray(path + ".armor", detainee.armorContents);
        saveItemArray(path + ".extra", detainee.extraContents);
        saveItemArray(path + ".enderChest", detainee.enderChestContents);

        // Save experience
        scientistConfig.set(path + ".experience", detainee.experience);
        scientistConfig.set(path + ".level", detainee.level);
        scientistConfig.set(path + ".totalExperience", detainee.totalExperience);

        // Flushes the whole file once per detainee saved.
        saveScientistData();
    }

    /**
     * A null array removes the key so loadItemArray returns null; otherwise the list keeps null
     * entries in place so slot indices survive the round trip.
     */
    private void saveItemArray(String path, ItemStack[] items) {
        if (items == null) {
            scientistConfig.set(path, null);
            return;
        }

        List<ItemStack> list = new ArrayList<>(Arrays.asList(items));
        scientistConfig.set(path, list);
    }

    /**
     * Failures are logged, not thrown, so memory and the file can drift apart until the next
     * successful save.
     */
    private void saveScientistData() {
        try {
            scientistConfig.save(scientistFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save scientist.yml: " + e.getMessage());
        }
    }

    /**
     * 6000 ticks is 5 minutes at 20 ticks per second; the first run comes after one full period.
     * Only cached detainees are re-saved, since rooms and assignments are already saved when they
     * change.
     */
    private void startAutoSaveTask() {
        // Auto-save every 5 minutes
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (DetaineeData detainee : detaineeCache.values()) {
                // Each call writes the file, so N cached detainees mean N full writes per run.
                saveDetaineeData(detainee);
            }
            plugin.getLogger().info("Scientist data auto-saved");
        }, 6000L, 6000L);
    }

    /**
     * Also runs when every stored room failed to load, because the map is then empty as well; the
     * defaults are then written next to the unreadable entries.
     */
    private void initializeDefaultRooms() {
        // Only create default rooms if none exist
        if (labRooms.isEmpty()) {
            // Runs only when no room was loaded from the file. The default rooms use the first
            // loaded world and the first entry of the offline player list as owner, or the nil
            // UUID while no player has ever joined.
            World world = Bukkit.getWorlds().get(0);
            OfflinePlayer[] players = Bukkit.getOfflinePlayers();
            // The nil UUID matches no real player, so only admin-permission holders can delete or
            // act on these rooms until the owner is changed.
            UUID owner = players.length > 0 ? players[0].getUniqueId() : new UUID(0L, 0L);

            // Create observation room
            Location obsLocation = new Location(world, 100, 64, 100);
            // The defaults are OBSERVATION and TESTING; CONTAINMENT rooms can come only from the
            // file.
            LabRoom observation = new LabRoom("Observation", owner,
                    obsLocation, LabRoomType.OBSERVATION);
            // The keys are already lower-case, as getRoom and every other lookup expect.
            labRooms.put("observation", observation);
            saveRoom(observation);

            // Create testing room
            Location testLocation = new Location(world, 120, 64, 100);
            LabRoom testing = new LabRoom("Testing", owner,
                    testLocation, LabRoomType.TESTING);
            labRooms.put("testing", testing);
            saveRoom(testing);

            plugin.getLogger().info("Created default scientist rooms");
        }
    }

    // ========== EVENT HANDLERS ==========

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Restores detention from the file record, not the cache, so a rejoin after a quit always
        // uses the saved snapshot.
        Player player = event.getPlayer();

        // Check if player was detained before disconnect
        if (scientistConfig.contains("detainees." + player.getUniqueId())) {
            // Replaces any stale cache entry left from before the quit.
            DetaineeData detainee = loadDetaineeData(player.getUniqueId());
            LabRoom room = labRooms.get(detainee.currentRoom.toLowerCase());

            // When the room exists, the player is re-cached, marked as occupant, sent back and
            // given fresh effects.
            if (room != null) {
                detaineeCache.put(player.getUniqueId(), detainee);
                room.currentOccupant = player.getUniqueId();

                // Teleport back to room
                player.teleport(room.location);
                // Clears the live inventory once more; the stored snapshot remains the restore
                // source.
                applyDetainmentEffects(player, room.type);

                player.sendMessage(Component.text("You are still detained in " + room.name + "!", NamedTextColor.RED));
                // Saves the occupancy change; the detainee record itself is not rewritten.
                saveRoom(room);
            } else {
                // Room no longer exists, release player
                detaineeCache.remove(player.getUniqueId());
                // Undo the detainment from the stored snapshot before the record is removed.
                removeDetainmentEffects(player);
                // Restores directly from the snapshot, since completeRelease needs a scientist to
                // attribute the release to.
                restoreInventory(player, detainee);
                // Safe to call without a null check, because loadDetaineeData would already have
                // thrown on a missing game mode.
                player.setGameMode(detainee.originalGameMode);
                if (detainee.originalLocation != null && detainee.originalLocation.getWorld() != null) {
                    player.teleport(detainee.originalLocation);
                }
                // Removing the file record stops this branch from running again at the next join.
                scientistConfig.set("detainees." + player.getUniqueId(), null);
                saveScientistData();
                player.sendMessage(Component.text("Your detainment room was deleted. You are free!", NamedTextColor.GREEN));
                // Paid after the inventory restore so the diamonds land in the restored inventory.
                giveCompensation(player);
            }
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        // Save detainee data if detained
        DetaineeData detainee = detaineeCache.get(player.getUniqueId());
        // Saves the latest snapshot but keeps the cache entry, so the player still counts as
        // detained until rejoin or restart.
        if (detainee != null) {
            saveDetaineeData(detainee);
        }
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();

        // Respawn detainees in their room
        DetaineeData detainee = detaineeCache.get(player.getUniqueId());
        if (detainee != null) {
            LabRoom room = labRooms.get(detainee.currentRoom.toLowerCase());
            if (room != null) {
                // Sends a detainee who died back into their room; the snapshot is untouched
                // because it lives in DetaineeData, not in the dropped inventory.
                event.setRespawnLocation(room.location);
                // Reapplies room items and effects, which the death removed.
                applyDetainmentEffects(player, room.type);
                player.sendMessage(Component.text("Respawned in detainment room!", NamedTextColor.RED));
            }
        }
    }

    // ========== CLASSES ==========

    public static class LabRoom {
        /**
         * Keeps the casing as typed; the map and file key is its lower-cased form.
         */
        public String name;
        public UUID owner;
        public Location location;
        public LabRoomType type;
        /**
         * Null means available; holds the single detainee's UUID while occupied.
         */
        public UUID currentOccupant;

        /**
         * Every room starts unoccupied; loadRoom and onPlayerJoin set the occupant afterward.
         */
        public LabRoom(String name, UUID owner, Location location, LabRoomType type) {
            this.name = name;
            this.owner = owner;
            this.location = location;
            this.type = type;
            this.currentOccupant = null;
        }
    }

    /**
     * The snapshot needed to undo a detention, plus who detained the player, when and where; it is
     * stored under detainees.<uuid> in the file.
     */
    public static class DetaineeData {
        public UUID playerId;
        public UUID scientistId;
        public long detainTime;
        public Location originalLocation;
        public GameMode originalGameMode;
        /**
         * Holds the room's display name; callers lower-case it before looking up the room map.
         */
        public String currentRoom;
        public ItemStack[] inventoryContents;
        public ItemStack[] armorContents;
        public ItemStack[] extraContents;
        public ItemStack[] enderChestContents;
        /**
         * -1 means unset, which restoreInventory treats as leaving the held slot unchanged.
         */
        public int selectedSlot;
        /**
         * Progress toward the next level, as returned by Player.getExp.
         */
        public float experience;
        public int level;
        public int totalExperience;

        public DetaineeData(UUID playerId) {
            this.playerId = playerId;
            this.selectedSlot = -1;
        }
    }

    public static class ScientistData {
        public UUID playerId;
        /**
         * Epoch milliseconds of the last successful detain start; 0 means never, which always
         * passes the cooldown.
         */
        public long lastDetainTime;

        public ScientistData(UUID playerId) {
            this.playerId = playerId;
            this.lastDetainTime = 0;
        }
    }

    /**
     * The type picks the effect set in applyDetainmentEffects. Its name() is what the file stores
     * and valueOf parses, so renaming a constant makes stored rooms of that type fail in loadRoom
     * and be skipped.
     */
    public enum LabRoomType {
        OBSERVATION("Observation Room", "For observing detainee behavior"),
        TESTING("Testing Room", "For scientific experiments"),
        CONTAINMENT("Containment Room", "For high-risk detainees"),
        STANDARD("Standard Room", "Basic detainment");

        private final String displayName;
        private final String description;

        LabRoomType(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }

        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }

    // ========== GETTERS ==========

    public LabRoom getRoom(String roomName) {
        // Case-insensitive, like every room lookup in this class.
        return labRooms.get(roomName.toLowerCase());
    }

    public DetaineeData getDetainee(UUID playerId) {
        return detaineeCache.get(playerId);
    }

    public Collection<LabRoom> getAllRooms() {
        // Returns the map's live values view, not a copy.
        return labRooms.values();
    }

    public Collection<DetaineeData> getAllDetainees() {
        // A live, weakly consistent view of the concurrent map.
        return detaineeCache.values();
    }

    public Set<UUID> getAssignedScientists() {
        // A copy, so callers cannot change the assignments without going through assign and
        // unassign.
        return new HashSet<>(assignedScientists);
    }

    public int getDiamondCompensation() {
        return DIAMOND_COMPENSATION;
    }
}
