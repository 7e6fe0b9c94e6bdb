/*
 * Lets a player holding the pu.endersee.use permission open another player's ender chest by name,
 * either as a standalone command through onCommand or from a main command handler through
 * executeCommand. Both entry points run the same checks in the same order: permission, argument
 * count, whether the name belongs to a known player, and that the target is not the sender. Then
 * an online target's ender chest is opened, while an offline target is handed to
 * loadOfflinePlayerEnderChest. Both completion methods suggest online players other than the
 * sender, filtered by the typed prefix and sorted.
 */
package us.dallavex.projectutils.features;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EnderSee implements CommandExecutor, TabCompleter {

    /**
     * Used only to write failures to the plugin's logger.
     */
    private final JavaPlugin plugin;

    public EnderSee(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        // Console and command-block senders have no inventory to open a view in, so they are
        // turned away before the cast to Player.
        if (!(sender instanceof Player)) {
            sender.sendMessage(Component.text("Only players can use this command.", NamedTextColor.RED));
            return true;
        }

        Player admin = (Player) sender;

        // Check permission
        if (!admin.hasPermission("pu.endersee.use")) {
            admin.sendMessage(Component.text("You do not have permission to use this command.", NamedTextColor.RED));
            return true;
        }

        // Check arguments
        if (args.length != 1) {
            // Exactly one argument is required, so both "/endersee" and "/endersee a b" get this
            // usage line, which is built from the alias actually typed.
            admin.sendMessage(Component.text("Usage: /" + label + " <player>", NamedTextColor.RED));
            return true;
        }

        // Get target player
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        // getOfflinePlayer by name returns an object even for a name that has never joined, so
        // this test is what rejects unknown names; a player who is online but has no saved data
        // still passes.
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            admin.sendMessage(Component.text("Player '" + args[0] + "' has never played on this server.", NamedTextColor.RED));
            return true;
        }

        // Check if trying to view own ender chest
        if (target.getUniqueId().equals(admin.getUniqueId())) {
            admin.sendMessage(Component.text("You cannot view your own ender chest with this command.", NamedTextColor.RED));
            return true;
        }

        // The try covers both branches, so an exception while opening is shown to the admin and
        // logged instead of reaching the command dispatcher.
        try {
            if (target.isOnline()) {
                // Player is online, open their ender chest
                Player onlineTarget = (Player) target;
                admin.openInventory(onlineTarget.getEnderChest());
                // Sent after openInventory, so this line appears only if opening did not throw.
                admin.sendMessage(Component.text("Opening Ender Chest of " + target.getName() + " (Online)", NamedTextColor.GREEN));
            } else {
                // Player is offline, try to load their ender chest
                loadOfflinePlayerEnderChest(admin, target);
            }
        } catch (Exception e) {
            admin.sendMessage(Component.text("Error opening ender chest: " + e.getMessage(), NamedTextColor.RED));
            plugin.getLogger().warning("Error opening ender chest for " + target.getName() + ": " + e.getMessage());
        }

        // Returning true on every path stops Bukkit from also printing the command's registered
        // usage text.
        return true;
    }

    /**
     * Both callers reach this only for a target that is offline and has played before; it opens no
     * inventory and only sends chat messages to the admin.
     */
    private void loadOfflinePlayerEnderChest(Player admin, OfflinePlayer target) {
        admin.sendMessage(Component.text("Opening Ender Chest of " + target.getName() + " (Offline)", NamedTextColor.GREEN));
        admin.sendMessage(Component.text("Note: Offline player ender chest viewing requires additional setup.", NamedTextColor.YELLOW));
        
        // For now, we'll just inform the admin that offline viewing is not implemented
        
        try {
            admin.sendMessage(Component.text("Attempting to load offline player data...", NamedTextColor.YELLOW));
            
            if (!target.hasPlayedBefore()) {
                admin.sendMessage(Component.text("Player data not found.", NamedTextColor.RED));
                return;
            }
            
            admin.sendMessage(Component.text("Offline player ender chest viewing is not fully implemented.", NamedTextColor.RED));
            admin.sendMessage(Component.text("Please ensure the player is online to view their ender chest.", NamedTextColor.YELLOW));
            
        } catch (Exception e) {
            admin.sendMessage(Component.text("Failed to load offline player data: " + e.getMessage(), NamedTextColor.RED));
        }
    }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, String[] args) {
        // Returning null lets Bukkit fall back to its default completion, which lists online
        // player names, for any argument other than the first.
        if (args.length != 1) return null;
        if (!(sender instanceof Player)) return null;
        
        Player admin = (Player) sender;
        // Players without the permission also get null, so they see Bukkit's default name list
        // rather than an empty one.
        if (!admin.hasPermission("pu.endersee.use")) return null;

        final List<String> playerNames = new ArrayList<>();
        final List<String> completions = new ArrayList<>();
        
        // Add online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.equals(admin)) { // Don't show admin's own name
                playerNames.add(player.getName());
            }
        }
        
        // Keeps only the names that start with args[0], ignoring case, so "st" keeps both "Steve"
        // and "stone".
        StringUtil.copyPartialMatches(args[0], playerNames, completions);
        // Natural String order is case-sensitive, so "Zed" sorts before "alex".
        Collections.sort(completions);

        return completions;
    }

    /**
     * Method to be called from the main command handler
     * @param admin The admin player
     * @param args The command arguments
     * @return always true
     */
    public boolean executeCommand(Player admin, String[] args) {
        // The caller passes a Player that is already cast, so there is no sender-type check here.
        // Only args.length < 1 is rejected, so any arguments after the name are ignored, unlike in
        // onCommand.
        if (!admin.hasPermission("pu.endersee.use")) {
            admin.sendMessage(Component.text("You do not have permission to use this command.", NamedTextColor.RED));
            return true;
        }

        if (args.length < 1) {
            // The usage text is fixed to the /pu subcommand form rather than built from an alias.
            admin.sendMessage(Component.text("Usage: /pu endersee <player>", NamedTextColor.RED));
            return true;
        }

        // Get target player
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[0]);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            admin.sendMessage(Component.text("Player '" + args[0] + "' has never played on this server.", NamedTextColor.RED));
            return true;
        }

        // Check if trying to view own ender chest
        if (target.getUniqueId().equals(admin.getUniqueId())) {
            admin.sendMessage(Component.text("You cannot view your own ender chest with this command.", NamedTextColor.RED));
            return true;
        }

        try {
            if (target.isOnline()) {
                // Player is online, open their ender chest
                Player onlineTarget = (Player) target;
                admin.openInventory(onlineTarget.getEnderChest());
                admin.sendMessage(Component.text("Opening Ender Chest of " + target.getName() + " (Online)", NamedTextColor.GREEN));
            } else {
                // Player is offline, try to load their ender chest
                loadOfflinePlayerEnderChest(admin, target);
            }
        } catch (Exception e) {
            admin.sendMessage(Component.text("Error opening ender chest: " + e.getMessage(), NamedTextColor.RED));
            plugin.getLogger().warning("Error opening ender chest for " + target.getName() + ": " + e.getMessage());
        }

        return true;
    }

    /**
     * Method to be called from the main command handler for tab completion
     * @param admin The admin player
     * @param partial The partial input
     * @return List of tab completion suggestions
     */
    public @NotNull List<String> getTabCompletion(Player admin, String partial) {
        final List<String> completions = new ArrayList<>();
        
        // Returns an empty list rather than null, to keep the @NotNull contract, so an
        // unauthorized caller gets no suggestions at all.
        if (!admin.hasPermission("pu.endersee.use")) return completions;

        // Add online players
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.equals(admin)) { // Don't show admin's own name
                completions.add(player.getName());
            }
        }
        
        // Filter based on partial input
        completions.removeIf(name -> !name.toLowerCase().startsWith(partial.toLowerCase()));
        // Uses the same case-sensitive ordering as onTabComplete, so uppercase names come first.
        Collections.sort(completions);

        return completions;
    }
}
