/*
 * Keeps marriages, pending marriage proposals and text contracts between players, and sends the
 * chat messages for each step. Marriages and contracts live in maps that the constructor fills
 * from relations.yml in the plugin's data folder, and each method that changes them calls
 * saveRelations, which rewrites both sections of that file from the maps. Proposals are kept only
 * in memory: sendMarriageRequest records one per target and starts a five-minute timer, and
 * acceptRequest, declineRequest or that timer removes it. As a Listener it also tells spouses when
 * a partner joins or leaves, and reminds a joining player of a pending proposal.
 */
package us.dallavex.projectutils.features;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

import us.dallavex.projectutils.system.ConfigManager;

public class RelationManager implements Listener {
    
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final File relationFile;
    /**
     * YAML view of relations.yml, assigned by loadRelations; saveRelations overwrites its
     * marriages and contracts sections from the maps before each write.
     */
    private FileConfiguration relationConfig;
    
    // In-memory storage
    private final Map<UUID, UUID> marriageRequests = new HashMap<>();
    /**
     * The expiry timer of each target's latest proposal.
     */
    private final Map<UUID, BukkitTask> requestExpiry = new HashMap<>();
    /**
     * Holds each marriage twice, once under each partner, so a lookup by either UUID finds the
     * other; acceptRequest adds both entries and divorce removes both.
     */
    private final Map<UUID, UUID> marriages = new HashMap<>();
    /**
     * Maps a player's UUID to the contract lines they take part in; createContract appends the
     * same line to both parties' lists, so a contract between two players appears once in each
     * list.
     */
    private final Map<UUID, List<String>> contracts = new HashMap<>();
    
    /**
     * Loads saved relations right away, so the maps are filled before any command or event reaches
     * this object.
     */
    public RelationManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.relationFile = new File(plugin.getDataFolder(), "relations.yml");
        loadRelations();
    }
    
    /**
     * Reads relations.yml into the maps, or creates the file when it is absent. Marriage keys and
     * values, and contract keys, must be UUID strings, since UUID.fromString throws
     * IllegalArgumentException on any other text. getKeys(false) reads only direct children, so
     * each key is one player's UUID.
     */
    private void loadRelations() {
        if (!relationFile.exists()) {
            try {
                relationFile.createNewFile();
                relationConfig = YamlConfiguration.loadConfiguration(relationFile);
                
                // Initialize empty structures
                relationConfig.set("marriages", new HashMap<>());
                relationConfig.set("contracts", new HashMap<>());
                saveRelations();
            } catch (IOException e) {
                plugin.getLogger().severe("Failed to create relations.yml: " + e.getMessage());
            }
        } else {
            relationConfig = YamlConfiguration.loadConfiguration(relationFile);
            
            // Load marriages
            if (relationConfig.contains("marriages")) {
                for (String key : relationConfig.getConfigurationSection("marriages").getKeys(false)) {
                    UUID player1 = UUID.fromString(key);
                    // The value is read as a string and parsed, matching how saveRelations writes
                    // each spouse UUID as text.
                    UUID player2 = UUID.fromString(relationConfig.getString("marriages." + key));
                    marriages.put(player1, player2);
                }
            }
            
            // Load contracts
            if (relationConfig.contains("contracts")) {
                for (String key : relationConfig.getConfigurationSection("contracts").getKeys(false)) {
                    UUID player = UUID.fromString(key);
                    List<String> playerContracts = relationConfig.getStringList("contracts." + key);
                    contracts.put(player, playerContracts);
                }
            }
        }
    }
    
    /**
     * Writes both maps out in full on each call, so the file mirrors memory after every change; an
     * IOException is logged and the maps stay as they are.
     */
    private void saveRelations() {
        try {
            // Save marriages
            relationConfig.set("marriages", null); // Clear existing
            for (Map.Entry<UUID, UUID> entry : marriages.entrySet()) {
                // Each key becomes a child of marriages, so a married pair gives two lines:
                // marriages.<uuidA>: <uuidB> and marriages.<uuidB>: <uuidA>.
                relationConfig.set("marriages." + entry.getKey().toString(), entry.getValue().toString());
            }
            
            // Save contracts
            relationConfig.set("contracts", null); // Clear existing
            for (Map.Entry<UUID, List<String>> entry : contracts.entrySet()) {
                relationConfig.set("contracts." + entry.getKey().toString(), entry.getValue());
            }
            
            relationConfig.save(relationFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save relations.yml: " + e.getMessage());
        }
    }
    
    /**
     * Checks run in order: self, sender married, target married, pending proposal; the first that
     * fails sends a red message to the sender and stops. A target holds at most one pending
     * proposal, keyed by the target's UUID, so a second suitor is refused until the first is
     * answered or expires.
     */
    public void sendMarriageRequest(Player sender, Player target) {
        if (sender.equals(target)) {
            sender.sendMessage(Component.text("You cannot marry yourself!", NamedTextColor.RED));
            return;
        }
        
        // Check if sender is already married
        if (hasSpouse(sender)) {
            sender.sendMessage(Component.text("You are already married!", NamedTextColor.RED));
            return;
        }
        
        // Check if target is already married
        if (hasSpouse(target)) {
            sender.sendMessage(Component.text(target.getName() + " is already married!", NamedTextColor.RED));
            return;
        }
        
        // Check if there's already a pending request
        if (marriageRequests.containsKey(target.getUniqueId())) {
            sender.sendMessage(Component.text(target.getName() + " already has a pending marriage request.", NamedTextColor.RED));
            return;
        }
        
        // Send request
        marriageRequests.put(target.getUniqueId(), sender.getUniqueId());
        
        sender.sendMessage(Component.text("Marriage proposal sent to " + target.getName() + "!", NamedTextColor.GREEN));
        
        target.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GOLD));
        target.sendMessage(Component.text("💍 MARRIAGE PROPOSAL 💍", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
        target.sendMessage(Component.text(sender.getName() + " wants to marry you!", NamedTextColor.YELLOW));
        target.sendMessage(Component.text("Use /pu relation accept to accept", NamedTextColor.GREEN));
        target.sendMessage(Component.text("Use /pu relation decline to decline", NamedTextColor.RED));
        target.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GOLD));
        
        // Auto-expire after 5 minutes; the timer of an earlier proposal to this target is
        // cancelled, so it cannot remove this one early.
        BukkitTask earlier = requestExpiry.put(target.getUniqueId(), Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // remove(key, value) deletes the entry only if it still names this sender, so once the
            // proposal has been answered the timer does nothing and sends no message.
            if (marriageRequests.remove(target.getUniqueId(), sender.getUniqueId())) {
                sender.sendMessage(Component.text("Your marriage proposal to " + target.getName() + " has expired.", NamedTextColor.RED));
                if (target.isOnline()) {
                    target.sendMessage(Component.text("Marriage proposal from " + sender.getName() + " has expired.", NamedTextColor.GRAY));
                }
            }
        }, 5 * 60 * 20L)); // 5 minutes
        if (earlier != null) earlier.cancel();
    }
    
    /**
     * Removing the proposal up front consumes it on every path, so if the requester is offline or
     * either side is already married, the target has no proposal left and a new one must be sent.
     */
    public void acceptRequest(Player player) {
        UUID requesterId = marriageRequests.remove(player.getUniqueId());
        if (requesterId == null) {
            player.sendMessage(Component.text("You have no pending marriage requests.", NamedTextColor.RED));
            return;
        }
        
        Player requester = Bukkit.getPlayer(requesterId);
        if (requester == null || !requester.isOnline()) {
            player.sendMessage(Component.text("The player who sent the request is no longer online.", NamedTextColor.RED));
            return;
        }
        
        // Check if either player got married while request was pending
        if (hasSpouse(player) || hasSpouse(requester)) {
            player.sendMessage(Component.text("You or the other player is already married!", NamedTextColor.RED));
            return;
        }
        
        // Create marriage
        marriages.put(player.getUniqueId(), requesterId);
        marriages.put(requesterId, player.getUniqueId());
        
        saveRelations();
        
        // Send celebration messages
        player.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GREEN));
        player.sendMessage(Component.text("💍 YOU ARE NOW MARRIED! 💍", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
        player.sendMessage(Component.text("You married " + requester.getName() + "!", NamedTextColor.YELLOW));
        player.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GREEN));
        
        requester.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GREEN));
        requester.sendMessage(Component.text("💍 YOU ARE NOW MARRIED! 💍", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
        requester.sendMessage(Component.text("You married " + player.getName() + "!", NamedTextColor.YELLOW));
        requester.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GREEN));
        
        // Broadcast to server
        Bukkit.broadcast(Component.text("🎉 " + requester.getName() + " and " + player.getName() + " are now married! 🎉", NamedTextColor.LIGHT_PURPLE));
    }
    
    /**
     * Drops the proposal and tells the decliner; the requester is told only if online, as no
     * message is queued for later.
     */
    public void declineRequest(Player player) {
        UUID requesterId = marriageRequests.remove(player.getUniqueId());
        if (requesterId == null) {
            player.sendMessage(Component.text("You have no pending marriage requests.", NamedTextColor.RED));
            return;
        }
        
        Player requester = Bukkit.getPlayer(requesterId);
        
        player.sendMessage(Component.text("You declined the marriage request.", NamedTextColor.YELLOW));
        
        if (requester != null && requester.isOnline()) {
            requester.sendMessage(Component.text(player.getName() + " declined your marriage proposal.", NamedTextColor.RED));
        }
    }
    
    /**
     * Unlike marriage, needs no consent or pending step: the contract is stored for both players
     * at once. Terms only need some non-whitespace character and are kept as given, untrimmed.
     */
    public void createContract(Player sender, Player target, String terms) {
        if (sender.equals(target)) {
            sender.sendMessage(Component.text("You cannot create a contract with yourself!", NamedTextColor.RED));
            return;
        }
        
        if (terms == null || terms.trim().isEmpty()) {
            sender.sendMessage(Component.text("Contract terms cannot be empty!", NamedTextColor.RED));
            return;
        }
        
        // Generate contract ID
        String contractId = UUID.randomUUID().toString().substring(0, 8);
        // The stored line is the full display text, e.g. "[1f3a9c0e] Alice -> Bob: pay 5
        // diamonds"; names are captured now and do not follow later name changes.
        String contract = "[" + contractId + "] " + sender.getName() + " -> " + target.getName() + ": " + terms;
        
        // Add to both players
        List<String> senderContracts = contracts.getOrDefault(sender.getUniqueId(), new ArrayList<>());
        senderContracts.add(contract);
        contracts.put(sender.getUniqueId(), senderContracts);
        
        List<String> targetContracts = contracts.getOrDefault(target.getUniqueId(), new ArrayList<>());
        targetContracts.add(contract);
        contracts.put(target.getUniqueId(), targetContracts);
        
        saveRelations();
        
        sender.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GREEN));
        sender.sendMessage(Component.text("📝 CONTRACT CREATED 📝", NamedTextColor.GOLD, TextDecoration.BOLD));
        sender.sendMessage(Component.text("With: " + target.getName(), NamedTextColor.YELLOW));
        sender.sendMessage(Component.text("Terms: " + terms, NamedTextColor.GRAY));
        sender.sendMessage(Component.text("ID: " + contractId, NamedTextColor.DARK_GRAY));
        sender.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GREEN));
        
        target.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GOLD));
        target.sendMessage(Component.text("📝 NEW CONTRACT RECEIVED 📝", NamedTextColor.GOLD, TextDecoration.BOLD));
        target.sendMessage(Component.text("From: " + sender.getName(), NamedTextColor.YELLOW));
        target.sendMessage(Component.text("Terms: " + terms, NamedTextColor.GRAY));
        target.sendMessage(Component.text("ID: " + contractId, NamedTextColor.DARK_GRAY));
        target.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GOLD));
    }
    
    /**
     * Returns null when not married, the plain name when the spouse is online, otherwise the name
     * with " (Offline)" appended, falling back to "Unknown (Offline)" when the server has no name
     * for that UUID.
     */
    public String getSpouse(Player player) {
        UUID spouseId = marriages.get(player.getUniqueId());
        if (spouseId == null) {
            return null;
        }
        
        Player spouse = Bukkit.getPlayer(spouseId);
        if (spouse != null && spouse.isOnline()) {
            return spouse.getName();
        }
        
        // Check offline player
        OfflinePlayer offlineSpouse = Bukkit.getOfflinePlayer(spouseId);
        return (offlineSpouse.getName() != null ? offlineSpouse.getName() : "Unknown") + " (Offline)";
    }
    
    /**
     * Because marriages are stored under both partners, a key check is enough for either one.
     */
    public boolean hasSpouse(Player player) {
        return marriages.containsKey(player.getUniqueId());
    }
    
    /**
     * For a player with no contracts, returns a new empty list that is not stored in the map.
     */
    public List<String> getActiveContracts(Player player) {
        return contracts.getOrDefault(player.getUniqueId(), new ArrayList<>());
    }
    
    /**
     * Relies on getSpouse returning null to mean unmarried and on getActiveContracts returning a
     * list even when the player has no contracts.
     */
    public void showRelations(Player player) {
        player.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GOLD));
        player.sendMessage(Component.text("📋 YOUR RELATIONS 📋", NamedTextColor.GOLD, TextDecoration.BOLD));
        player.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GOLD));
        
        // Show spouse
        String spouse = getSpouse(player);
        if (spouse != null) {
            player.sendMessage(Component.text("💍 Spouse: " + spouse, NamedTextColor.LIGHT_PURPLE));
        } else {
            player.sendMessage(Component.text("💍 Spouse: None", NamedTextColor.GRAY));
        }
        
        player.sendMessage(Component.text(""));
        
        // Show contracts
        List<String> playerContracts = getActiveContracts(player);
        if (!playerContracts.isEmpty()) {
            player.sendMessage(Component.text("📝 Active Contracts (" + playerContracts.size() + "):", NamedTextColor.YELLOW));
            for (String contract : playerContracts) {
                player.sendMessage(Component.text("  • " + contract, NamedTextColor.GRAY));
            }
        } else {
            player.sendMessage(Component.text("📝 Active Contracts: None", NamedTextColor.GRAY));
        }
        
        player.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GOLD));
    }
    
    /**
     * A proposal can still be pending at join only if its five-minute timer has not yet run, since
     * proposals are not saved; the reminder does not restart that timer.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Check for pending marriage requests
        if (marriageRequests.containsKey(player.getUniqueId())) {
            UUID requesterId = marriageRequests.get(player.getUniqueId());
            Player requester = Bukkit.getPlayer(requesterId);
            
            // The requester may be offline, in which case getPlayer returns null and the name
            // comes from the offline-player lookup instead.
            String requesterName = requester != null ? requester.getName() : Bukkit.getOfflinePlayer(requesterId).getName();
            
            player.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GOLD));
            player.sendMessage(Component.text("💍 PENDING MARRIAGE REQUEST 💍", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
            player.sendMessage(Component.text(requesterName + " wants to marry you!", NamedTextColor.YELLOW));
            player.sendMessage(Component.text("Use /pu relation accept or /pu relation decline", NamedTextColor.GRAY));
            player.sendMessage(Component.text("════════════════════════════════════", NamedTextColor.GOLD));
        }
        
        // Notify spouse if online
        UUID spouseId = marriages.get(player.getUniqueId());
        if (spouseId != null) {
            Player spouse = Bukkit.getPlayer(spouseId);
            if (spouse != null && spouse.isOnline()) {
                spouse.sendMessage(Component.text("💑 Your spouse " + player.getName() + " has joined the game!", NamedTextColor.LIGHT_PURPLE));
            }
        }
    }
    
    /**
     * Only notifies the spouse; pending proposals and their timers stay in place, so a proposal to
     * a player who leaves can still be answered if they rejoin before it expires.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        // Notify spouse if online
        UUID spouseId = marriages.get(player.getUniqueId());
        if (spouseId != null) {
            Player spouse = Bukkit.getPlayer(spouseId);
            if (spouse != null && spouse.isOnline()) {
                spouse.sendMessage(Component.text("💑 Your spouse " + player.getName() + " has left the game.", NamedTextColor.LIGHT_PURPLE));
            }
        }
    }
    
    /**
     * Removes the caller's entry, then the spouse's mirror entry, and saves; either partner can
     * divorce alone, whether or not the other is online.
     */
    public void divorce(Player player) {
        UUID spouseId = marriages.remove(player.getUniqueId());
        if (spouseId == null) {
            player.sendMessage(Component.text("You are not married!", NamedTextColor.RED));
            return;
        }
        
        marriages.remove(spouseId);
        saveRelations();
        
        player.sendMessage(Component.text("You are now divorced.", NamedTextColor.YELLOW));
        
        Player spouse = Bukkit.getPlayer(spouseId);
        if (spouse != null && spouse.isOnline()) {
            spouse.sendMessage(Component.text("You have been divorced from " + player.getName() + ".", NamedTextColor.YELLOW));
        }
    }
}
