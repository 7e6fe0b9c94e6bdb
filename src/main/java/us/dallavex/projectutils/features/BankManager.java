/*
 * Keeps personal and team diamond balances in bank.yml, loading it once at construction and
 * writing it back after every balance change. Deposits count and remove diamonds from the
 * inventory before crediting a balance. Withdrawals debit a balance and then pay out items through
 * giveCurrency. Transfers move personal balance between two players without touching items.
 * promptCustomAmount records a pending action per player, and onChat consumes that player's next
 * chat line as the amount and runs the action on the player's scheduler.
 */
package us.dallavex.projectutils.features;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

import us.dallavex.projectutils.ProjectUtils;
import us.dallavex.projectutils.system.ConfigManager;

public class BankManager implements Listener {

    private final ProjectUtils plugin;
    private final ConfigManager configManager;
    private final TeamManager teamManager;

    private File file;
    /**
     * In-memory copy of bank.yml. Integer balances live under "players.<uuid>" and "teams.<team
     * name>", and a missing key reads as 0.
     */
    private YamlConfiguration bankConfig;

    /**
     * The only item that is counted, removed and paid out. Messages use its enum name, so they
     * read "DIAMONDs".
     */
    private final Material BANK_ITEM = Material.DIAMOND;
    // Filled on the game thread, read and emptied by onChat on the async chat threads
    private final Map<UUID, String> awaitingInput = new ConcurrentHashMap<>();

    public BankManager(ProjectUtils plugin, ConfigManager configManager, TeamManager teamManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.teamManager = teamManager;
        // loadBank must come first, because every balance method and the chat handler dereference
        // bankConfig.
        loadBank();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    // --- Data Logic ---
    public int getBalance(OfflinePlayer p) { return bankConfig.getInt("players." + p.getUniqueId(), 0); }
    /**
     * Writes the whole file synchronously on each call, so transfer saves twice.
     */
    public void setBalance(OfflinePlayer p, int amount) {
        bankConfig.set("players." + p.getUniqueId(), amount);
        saveBank();
    }
    public int getTeamBalance(String teamName) { return bankConfig.getInt("teams." + teamName, 0); }
    public void setTeamBalance(String teamName, int amount) {
        bankConfig.set("teams." + teamName, amount);
        saveBank();
    }

    // --- Actions ---
    public void deposit(Player p, int amount, boolean isTeam) {
        // A team deposit by a player without a team returns here, silently, before any items are
        // counted or taken.
        if (isTeam && teamManager.getTeam(p) == null) return;
        // First pass only totals the diamonds, so nothing is removed unless the full amount
        // exists. With stacks of 40 and 30 and amount 50, count is 70 and the deposit goes ahead.
        int count = 0;
        for (ItemStack is : p.getInventory().getContents()) {
            if (is != null && is.getType() == BANK_ITEM) count += is.getAmount();
        }
        if (count < amount) {
            p.sendMessage(Component.text("You do not have enough " + BANK_ITEM.name() + "s.", NamedTextColor.RED));
            return;
        }
        int remainingToRemove = amount;
        // Second pass empties whole stacks until the remainder fits inside one stack, then trims
        // that stack. With 40, 30 and amount 50, the first stack goes to 0, 10 remain, and the
        // second stack drops to 20.
        for (ItemStack is : p.getInventory().getContents()) {
            if (is != null && is.getType() == BANK_ITEM) {
                if (is.getAmount() <= remainingToRemove) {
                    remainingToRemove -= is.getAmount();
                    is.setAmount(0);
                } else {
                    is.setAmount(is.getAmount() - remainingToRemove);
                    remainingToRemove = 0;
                }
                // Stops at zero so later stacks are left untouched.
                if (remainingToRemove <= 0) break;
            }
        }
        if (isTeam) {
            // The team is looked up again, and the credit is added to the balance as read at this
            // point.
            String team = teamManager.getTeam(p);
            if (team == null) return;
            setTeamBalance(team, getTeamBalance(team) + amount);
            p.sendMessage(Component.text("Deposited " + amount + " into Team Vault.", NamedTextColor.GREEN));
        } else {
            setBalance(p, getBalance(p) + amount);
            p.sendMessage(Component.text("Deposited " + amount + " into Personal Bank.", NamedTextColor.GREEN));
        }
    }

    /**
     * Team withdrawals require teamManager.isOwner for the player's team. The balance is checked,
     * the debit is saved, and only then are items handed out.
     */
    public void withdraw(Player p, int amount, boolean isTeam) {
        int balance;
        if (isTeam) {
            String team = teamManager.getTeam(p);
            if (team == null) return;
            if (!teamManager.isOwner(p, team)) {
                p.sendMessage(Component.text("Only the Team Leader can withdraw funds.", NamedTextColor.RED));
                return;
            }
            balance = getTeamBalance(team);
        } else {
            balance = getBalance(p);
        }
        if (balance < amount) {
            p.sendMessage(Component.text("Insufficient funds.", NamedTextColor.RED));
            return;
        }
        // The team name is fetched from teamManager again rather than reused from the check above.
        if (isTeam) setTeamBalance(teamManager.getTeam(p), balance - amount);
        else setBalance(p, balance - amount);

        // Runs after the debit has been written, so an overflowing inventory drops the items
        // instead of refunding the balance.
        giveCurrency(p, amount);
        p.sendMessage(Component.text("Withdrew " + amount + ".", NamedTextColor.GREEN));
    }

    /**
     * Only personal balances move. If sender and target are the same player, the debit to bal -
     * amount is read back and the amount added again, so the balance ends where it started.
     */
    public void transfer(Player sender, Player target, int amount) {
        int bal = getBalance(sender);
        if (bal < amount) {
            sender.sendMessage(Component.text("Insufficient funds.", NamedTextColor.RED));
            return;
        }
        setBalance(sender, bal - amount);
        setBalance(target, getBalance(target) + amount);
        sender.sendMessage(Component.text("Transferred " + amount + " to " + target.getName(), NamedTextColor.GREEN));
        target.sendMessage(Component.text("Received " + amount + " from " + sender.getName(), NamedTextColor.GREEN));
    }

    private void giveCurrency(Player p, int amount) {
        // Hand out in stacks; anything that does not fit is dropped at the player's feet
        int remaining = amount;
        // Pays out in chunks of at most the diamond stack size of 64. For example, 150 becomes 64,
        // 64 and 22. Each chunk that does not fully fit drops its remainder and sends its own
        // warning.
        while (remaining > 0) {
            int stackSize = Math.min(remaining, BANK_ITEM.getMaxStackSize());
            ItemStack stack = new ItemStack(BANK_ITEM, stackSize);
            HashMap<Integer, ItemStack> left = p.getInventory().addItem(stack);
            if (!left.isEmpty()) {
                for (ItemStack drop : left.values()) p.getWorld().dropItem(p.getLocation(), drop);
                p.sendMessage(Component.text("Inventory full! Items dropped at feet.", NamedTextColor.YELLOW));
            }
            remaining -= stackSize;
        }
    }

    // --- CHAT INPUT ---
    public void promptCustomAmount(Player p, String action) {
        // Closing the inventory lets the player reach the chat box.
        p.closeInventory();
        // A second prompt before replying replaces the earlier pending action.
        awaitingInput.put(p.getUniqueId(), action);
        p.sendMessage(Component.text("Type the amount in chat (or type 'cancel'):", NamedTextColor.AQUA));
    }

    @EventHandler
    public void onChat(AsyncChatEvent e) {
        // Players with no pending action chat normally; their event is not cancelled.
        if (!awaitingInput.containsKey(e.getPlayer().getUniqueId())) return;
        // Cancelling keeps the typed amount out of public chat.
        e.setCancelled(true);
        Player p = e.getPlayer();

        // Assumes the message component is a TextComponent, and content() gives only its top-level
        // text.
        String msg = ((TextComponent) e.message()).content();
        // The entry is removed before parsing, so any reply, valid or not, ends the prompt; trying
        // again needs a new prompt.
        String action = awaitingInput.remove(p.getUniqueId());

        if (msg.equalsIgnoreCase("cancel")) {
            p.sendMessage(Component.text("Cancelled.", NamedTextColor.YELLOW));
            return;
        }

        try {
            int amount = Integer.parseInt(msg);
            // Zero and negative numbers such as "0" or "-5" take the same path as non-numeric
            // text.
            if (amount <= 0) throw new NumberFormatException();

            // Inventory changes must run on the player's own scheduler
            plugin.runOnEntity(p, () -> {
                // An action string matching none of these cases does nothing.
                switch (action) {
                    case "DEPOSIT_PERSONAL": deposit(p, amount, false); break;
                    case "DEPOSIT_TEAM": deposit(p, amount, true); break;
                    case "WITHDRAW_PERSONAL": withdraw(p, amount, false); break;
                    case "WITHDRAW_TEAM": withdraw(p, amount, true); break;
                }
            });

        } catch (NumberFormatException ex) {
            p.sendMessage(Component.text("Invalid number. Cancelled.", NamedTextColor.RED));
        }
    }

    // --- Persistence ---
    public void loadBank() {
        file = new File(plugin.getDataFolder(), "bank.yml");
        // If the file cannot be created, the error is printed and loading continues, giving an
        // empty configuration.
        if (!file.exists()) { try { file.createNewFile(); } catch (IOException e) { e.printStackTrace(); } }
        bankConfig = YamlConfiguration.loadConfiguration(file);
    }

    public void saveBank() {
        // A failed save is only printed; callers are not told, and the in-memory balance stays
        // changed.
        try { bankConfig.save(file); } catch (IOException e) { e.printStackTrace(); }
    }
}
