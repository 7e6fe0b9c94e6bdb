/*
 * Plugin entry point that builds a set of feature managers, schedules their recurring work, and
 * routes the /projectutils command, its tab completion and several player events to them. onEnable
 * detects whether the server runs Folia, creates the managers in dependency order, registers the
 * command and listeners, and then starts the timers; the handlers and getters rely on those fields
 * already being set. Commands are split by their first argument into per-feature handlers that
 * check argument counts and permissions before delegating, and incomplete input usually falls back
 * to a GuiManager menu. The isFolia flag is set once at startup and decides which scheduler is
 * used here and in the public runOnEntity and runGlobal helpers.
 */
package us.dallavex.projectutils;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import us.dallavex.projectutils.features.AuctionManager;
import us.dallavex.projectutils.features.BankManager;
import us.dallavex.projectutils.features.FeatureManager;
import us.dallavex.projectutils.features.HomeManager;
import us.dallavex.projectutils.features.PrisonManager;
import us.dallavex.projectutils.features.TeamManager;
import us.dallavex.projectutils.features.TpaManager;
import us.dallavex.projectutils.features.TraitManager;
import us.dallavex.projectutils.features.WarpManager;
import us.dallavex.projectutils.system.ConfigManager;
import us.dallavex.projectutils.system.GuiManager;

/**
 * Acts as the command executor, tab completer and event listener for the plugin, so one instance
 * holds every manager and serves all three roles.
 */
public class ProjectUtils extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {

    /**
     * Manager references stay null until onEnable runs, so none of the getters or handlers below
     * may be used before the plugin is enabled.
     */
    private ConfigManager configManager;
    private TpaManager tpaManager;
    private HomeManager homeManager;
    private WarpManager warpManager;
    private PrisonManager prisonManager;
    private TeamManager teamManager;
    private BankManager bankManager;
    private GuiManager guiManager;
    private FeatureManager featureManager;
    private TraitManager traitManager;
    private AuctionManager auctionManager;
    /**
     * Starts as false and is changed only by the class probe in onEnable, so a non-Folia server
     * keeps the standard Bukkit scheduler.
     */
    private boolean isFolia = false;

    @Override
    public void onEnable() {
        // 1. Detect Folia
        try {
            // The probe only checks whether the Folia scheduler class can be loaded; on a plain
            // Paper or Bukkit server the lookup throws and the flag stays false.
            Class.forName("io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler");
            isFolia = true;
            getLogger().info("Folia detected! Using Region Schedulers.");
        } catch (ClassNotFoundException e) {
            isFolia = false;
        }

        // 2. Initialize Managers
        configManager = new ConfigManager(this);
        // TraitManager reads the feature flags while it is constructed.
        featureManager = new FeatureManager(this, configManager);
        // Constructor arguments set the order: TeamManager must exist before TpaManager and
        // BankManager, and TpaManager before HomeManager and WarpManager, because each receives
        // the earlier instance.
        teamManager = new TeamManager(this, configManager);
        tpaManager = new TpaManager(this, configManager, teamManager);
        homeManager = new HomeManager(this, configManager, tpaManager);
        warpManager = new WarpManager(this, configManager, tpaManager);

        prisonManager = new PrisonManager(this, configManager);
        bankManager = new BankManager(this, configManager, teamManager);
        // GuiManager takes six managers, so it can only be built after all of them exist.
        guiManager = new GuiManager(this, warpManager, homeManager, configManager, prisonManager, teamManager, bankManager);
        traitManager = new TraitManager(this, configManager);
        // TraitManager gets the GUI through a setter rather than its constructor, so this call
        // must follow the GuiManager construction above.
        traitManager.setGuiManager(guiManager);
        // AuctionManager registers its own listeners.
        auctionManager = new AuctionManager(this, configManager, bankManager);

        // 3. Register Stuff
        if (getCommand("projectutils") != null) {
            // getCommand returns null when the command is not declared in the plugin descriptor,
            // which is why both calls are guarded by the check above.
            getCommand("projectutils").setExecutor(this);
            getCommand("projectutils").setTabCompleter(this);
        }
        // TraitManager goes first: its join handler resets effects, which the prison's then restores.
        getServer().getPluginManager().registerEvents(traitManager, this);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(guiManager, this);
        getServer().getPluginManager().registerEvents(bankManager, this);
        getServer().getPluginManager().registerEvents(teamManager, this);

        // 4. Start Prison Tasks
        startTasks();
    }

    /**
     * Starts three repeating tasks with the same timings on either scheduler. At 20 ticks per
     * second, the prison tick runs every second, contraband clearing every 10 seconds (200 ticks)
     * after a one-second delay, and auction expiry every minute (1200 ticks) after a one-minute
     * delay.
     */
    private void startTasks() {
        if (isFolia) {
            // Use Global Region Scheduler
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, (task) -> prisonManager.tick(), 20L, 20L);
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, (task) -> prisonManager.clearContraband(), 20L, 200L);
            Bukkit.getGlobalRegionScheduler().runAtFixedRate(this, (task) -> auctionManager.checkExpiry(), 1200L, 1200L);
        } else {
            // Use Standard Scheduler
            Bukkit.getScheduler().runTaskTimer(this, () -> prisonManager.tick(), 20L, 20L);
            Bukkit.getScheduler().runTaskTimer(this, () -> prisonManager.clearContraband(), 20L, 200L);
            Bukkit.getScheduler().runTaskTimer(this, () -> auctionManager.checkExpiry(), 1200L, 1200L);
        }
    }

    /**
     * On Folia the work is queued on the entity's own scheduler with no retired callback, so it
     * runs on the thread that owns the entity. On other servers it runs immediately on the calling
     * thread, so callers should not assume it is deferred.
     */
    public void runOnEntity(Entity entity, Runnable run) {
        if (isFolia) {
            entity.getScheduler().run(this, (task) -> run.run(), null);
        } else {
            run.run();
        }
    }

    /**
     * Unlike runOnEntity, this always defers the work: on Folia it goes to the global region
     * scheduler, and elsewhere it runs on the main thread on a later tick.
     */
    public void runGlobal(Runnable run) {
        if (isFolia) {
            Bukkit.getGlobalRegionScheduler().run(this, (task) -> run.run());
        } else {
            Bukkit.getScheduler().runTask(this, run);
        }
    }

    /**
     * Public accessors let other classes reach the shared manager instances through the plugin.
     */
    public TpaManager getTpaManager() { return tpaManager; }
    public PrisonManager getPrisonManager() { return prisonManager; }
    public TeamManager getTeamManager() { return teamManager; }
    public HomeManager getHomeManager() { return homeManager; }
    public WarpManager getWarpManager() { return warpManager; }
    public BankManager getBankManager() { return bankManager; }
    public ConfigManager getConfigManager() { return configManager; }
    public GuiManager getGuiManager() { return guiManager; }
    public FeatureManager getFeatureManager() { return featureManager; }
    public TraitManager getTraitManager() { return traitManager; }
    public AuctionManager getAuctionManager() { return auctionManager; }
    public boolean isFolia() { return isFolia; }

    // --- EVENT HANDLERS ---

    @EventHandler
    public void onChat(AsyncChatEvent e) {
        // Priority Check: If in Team Chat, cancel Local and go to Team
        if (teamManager.isInTeamChat(e.getPlayer())) {
            // Cancelling the event stops the normal broadcast, so a message from a player in
            // team-chat mode reaches only their team and never gets the tag formatting below.
            e.setCancelled(true);
            teamManager.sendTeamChatMessage(e.getPlayer(), ((TextComponent) e.message()).content());
            return;
        }

        // Inject Team Tag
        Player p = e.getPlayer();
        // Players without a team keep the server's default chat format, because the renderer is
        // replaced only when a team is found.
        String team = teamManager.getTeam(p);
        if (team != null) {
            String tag = teamManager.getTeamTag(team);
            NamedTextColor teamColor = teamManager.getTeamColor(team);

            // Create Tag Component: [TAG] in Team Color
            // Hover Event: Shows Full Team Name
            Component teamTag = Component.text("[" + tag + "] ", teamColor)
                    .hoverEvent(HoverEvent.showText(Component.text(team, teamColor)));

            // Reconstruct the message:
            e.renderer((source, sourceDisplayName, message, viewer) -> {
                // Tag + NameTag + ": " + Message
                return Component.empty()
                        .append(teamTag)
                        .append(sourceDisplayName)
                        .append(Component.text(": ", NamedTextColor.GRAY))
                        .append(message);
            });
        }
    }

    // --- COMMANDS ---

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Console and other non-player senders are rejected because every subcommand acts on a
        // Player.
        if (!(sender instanceof Player)) { sender.sendMessage("Players only."); return true; }
        Player p = (Player) sender;

        // A bare /projectutils opens the main menu, and any unknown first argument does the same
        // in the default branch below.
        if (args.length == 0) {
            guiManager.openMainMenu(p);
            return true;
        }

        // Wrap switch logic
        try {
            // Only the subcommand is lowercased; later arguments such as home or warp names are
            // passed on exactly as typed.
            String sub = args[0].toLowerCase();
            switch (sub) {
                case "tpa": case "tpahere": case "tpaccept": case "tpdeny": handleTpaCommand(p, sub, args); break;
                case "home": case "sethome": case "delhome": case "homes": handleHomeCommand(p, sub, args); break;
                case "warp": case "setwarp": case "delwarp": case "warps": handleWarpCommand(p, sub, args); break;
                case "prison": handlePrisonCommand(p, args); break;
                case "team": handleTeamCommand(p, args); break;
                case "bank": handleBankCommand(p, args); break;
                case "back": tpaManager.teleportBack(p); break;
                case "trash":
                    // A fresh 27-slot inventory is created for each call and this code keeps no
                    // reference to it, so nothing placed in it is stored anywhere here.
                    Inventory inv = Bukkit.createInventory(p, 27, Component.text("Trash Can"));
                    p.openInventory(inv);
                    break;
                default: guiManager.openMainMenu(p); break;
            }
        } catch (Exception e) {
            // Any exception from a manager is caught, so the player gets a red notice, the stack
            // trace goes to the server log, and the command still returns true.
            p.sendMessage(Component.text("An internal error occurred executing this command.", NamedTextColor.RED));
            p.sendMessage(Component.text("Please report this timestamp to an admin.", NamedTextColor.RED));
            e.printStackTrace();
        }
        // Returning true in every path means Bukkit never prints the command's usage text.
        return true;
    }

    private void handleTpaCommand(Player p, String sub, String[] args) {
        // tpa and tpahere need a target name; the boolean passed to sendRequest separates the two.
        // tpaccept and tpdeny ignore extra arguments, and anything else prints the usage line.
        if (sub.equals("tpa") && args.length > 1) tpaManager.sendRequest(p, args[1], false);
        else if (sub.equals("tpahere") && args.length > 1) tpaManager.sendRequest(p, args[1], true);
        else if (sub.equals("tpaccept")) tpaManager.acceptRequest(p);
        else if (sub.equals("tpdeny")) tpaManager.denyRequest(p);
        else p.sendMessage(Component.text("Usage: /pu tpa <player>", NamedTextColor.RED));
    }

    private void handleHomeCommand(Player p, String sub, String[] args) {
        // A set, delete or teleport without a name, and the "homes" subcommand, all open the home
        // GUI instead.
        if (sub.equals("sethome") && args.length > 1) homeManager.setHome(p, args[1]);
        else if (sub.equals("delhome") && args.length > 1) homeManager.deleteHome(p, args[1]);
        else if (sub.equals("home") && args.length > 1) homeManager.teleportHome(p, args[1]);
        else guiManager.openHomeGUI(p);
    }

    private void handleWarpCommand(Player p, String sub, String[] args) {
        // Without pu.admin, setwarp and delwarp drop through to the warp GUI with no permission
        // message, the same result as a missing name.
        if (sub.equals("setwarp") && args.length > 1 && p.hasPermission("pu.admin")) warpManager.setWarp(p, args[1]);
        else if (sub.equals("delwarp") && args.length > 1 && p.hasPermission("pu.admin")) warpManager.deleteWarp(p, args[1]);
        else if (sub.equals("warp") && args.length > 1) warpManager.teleportWarp(p, args[1]);
        else guiManager.openWarpGUI(p);
    }

    /**
     * "info" is available to everyone. Only holders of pu.prison.admin can name another player;
     * without that permission, or without a name, the sender sees their own record.
     */
    private void handlePrisonCommand(Player p, String[] args) {
        // Allow Public Info Access
        if (args.length >= 2 && args[1].equalsIgnoreCase("info")) {
            if (args.length >= 3 && p.hasPermission("pu.prison.admin")) {
                Player target = Bukkit.getPlayer(args[2]);
                if (target != null) prisonManager.getPrisonerInfo(p, target);
                else p.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
            } else {
                prisonManager.getPrisonerInfo(p, p);
            }
            return;
        }

        // Admin Actions
        if (!p.hasPermission("pu.prison.admin")) { p.sendMessage(Component.text("No permission.", NamedTextColor.RED)); return; }

        if (args.length >= 3 && args[1].equalsIgnoreCase("jail")) {
            Player target = Bukkit.getPlayer(args[2]);
            // If no duration is given, "forever" is used; the time text is passed to PrisonManager
            // as typed, for example "10m" in /pu prison jail Name 10m.
            String time = args.length > 3 ? args[3] : "forever";
            if (target != null) prisonManager.imprisonPlayer(p, target, time);
            else p.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
        }
        else if (args.length >= 3 && args[1].equalsIgnoreCase("release")) {
            Player target = Bukkit.getPlayer(args[2]);
            if (target != null) prisonManager.unprisonPlayer(p, target);
            else p.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
        }
        else if (args.length >= 2 && args[1].equalsIgnoreCase("setloc")) {
            // The prison location is taken from the admin's current position inside PrisonManager;
            // no coordinates are read from the arguments.
            prisonManager.setPrisonLocation(p);
        }
        else {
            guiManager.openPrisonControlPanel(p);
        }
    }

    /**
     * Each action needs a minimum argument count. Subcommands that take a name or value require
     * three arguments, and an unknown or incomplete action opens the team control panel.
     */
    private void handleTeamCommand(Player p, String[] args) {
        if (args.length >= 3 && args[1].equalsIgnoreCase("create")) {
            teamManager.createTeam(p, args[2]);
        } else if (args.length >= 3 && args[1].equalsIgnoreCase("invite")) {
            Player target = Bukkit.getPlayer(args[2]);
            if (target != null) teamManager.invitePlayer(p, target);
            else p.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
        } else if (args.length >= 2 && args[1].equalsIgnoreCase("accept")) {
            teamManager.acceptInvite(p);
        } else if (args.length >= 2 && args[1].equalsIgnoreCase("leave")) {
            teamManager.leaveTeam(p);
        } else if (args.length >= 3 && args[1].equalsIgnoreCase("color")) {
            teamManager.setTeamColor(p, args[2]);
        } else if (args.length >= 3 && args[1].equalsIgnoreCase("transfer")) {
            Player target = Bukkit.getPlayer(args[2]);
            if (target != null) teamManager.transferOwnership(p, target);
            else p.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
        } else if (args.length >= 3 && args[1].equalsIgnoreCase("tag")) {
            teamManager.setTeamTag(p, args[2]);
        } else if (args.length >= 2 && args[1].equalsIgnoreCase("chat")) {
            // With no further words, "chat" toggles team-chat mode. Otherwise the message is cut
            // from the joined arguments: "team chat hello all" drops its first 10 characters,
            // "team chat ", and leaves "hello all".
            if (args.length == 2) teamManager.toggleTeamChat(p);
            else teamManager.sendTeamChatMessage(p, String.join(" ", args).substring(10));
        } else {
            guiManager.openTeamControlPanel(p);
        }
    }

    /**
     * A bare "bank", an unknown action, or an action missing its amount opens the bank menu.
     */
    private void handleBankCommand(Player p, String[] args) {
        if (args.length == 1) {
            guiManager.openBankMenu(p);
            return;
        }

        String action = args[1].toLowerCase();

        if (action.equals("balance")) {
            // The team balance line appears only when the player belongs to a team.
            int bal = bankManager.getBalance(p);
            p.sendMessage(Component.text("Personal Balance: " + bal, NamedTextColor.GREEN));

            String team = teamManager.getTeam(p);
            if (team != null) {
                p.sendMessage(Component.text("Team Balance: " + bankManager.getTeamBalance(team), NamedTextColor.AQUA));
            }
        }
        else if (action.equals("deposit") && args.length >= 3) {
            // Integer.parseInt rejects non-numeric text and values outside the int range, and both
            // cases produce "Invalid number.".
            try { bankManager.deposit(p, Integer.parseInt(args[2]), false); }
            catch (NumberFormatException e) { p.sendMessage("Invalid number."); }
        }
        else if (action.equals("withdraw") && args.length >= 3) {
            try { bankManager.withdraw(p, Integer.parseInt(args[2]), false); }
            catch (NumberFormatException e) { p.sendMessage("Invalid number."); }
        }
        else if (action.equals("transfer") && args.length >= 4) {
            // The transfer target must be online, because Bukkit.getPlayer only finds connected
            // players, and the amount comes from the fourth argument.
            Player target = Bukkit.getPlayer(args[2]);
            if (target == null) { p.sendMessage("Player not found."); return; }
            try { bankManager.transfer(p, target, Integer.parseInt(args[3])); }
            catch (NumberFormatException e) { p.sendMessage("Invalid number."); }
        }
        else {
            guiManager.openBankMenu(p);
        }
    }

    /**
     * Builds candidates for the argument being typed, then keeps only those starting with the
     * typed text, ignoring case, through copyPartialMatches. Returning null lets the server fall
     * back to its default completion, which suggests online player names, for arguments that take
     * a player.
     */
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        List<String> suggestions = new ArrayList<>();
        if (args.length == 1) {
            suggestions.add("tpa"); suggestions.add("tpahere"); suggestions.add("tpaccept"); suggestions.add("tpdeny");
            suggestions.add("home"); suggestions.add("sethome"); suggestions.add("delhome"); suggestions.add("homes");
            suggestions.add("team");
            suggestions.add("warp"); suggestions.add("warps");
            suggestions.add("bank");
            suggestions.add("back");
            suggestions.add("trash");
            // Admin-only subcommands are suggested only to senders who hold the matching
            // permission. As a result, "prison" is hidden from players who can still use its info
            // action.
            if (sender.hasPermission("pu.admin")) { suggestions.add("setwarp"); suggestions.add("delwarp"); }
            if (sender.hasPermission("pu.prison.admin")) suggestions.add("prison");
            StringUtil.copyPartialMatches(args[0], suggestions, completions);
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("prison")) {
                suggestions.add("info");
                if (sender.hasPermission("pu.prison.admin")) {
                    suggestions.add("jail"); suggestions.add("release"); suggestions.add("setloc");
                }
            }
            else if (sub.equals("team")) {
                suggestions.add("create"); suggestions.add("invite"); suggestions.add("accept");
                suggestions.add("leave"); suggestions.add("color"); suggestions.add("transfer");
                suggestions.add("chat");
                suggestions.add("tag");
            }
            else if (sub.equals("bank")) {
                suggestions.add("balance"); suggestions.add("deposit"); suggestions.add("withdraw"); suggestions.add("transfer");
            }
            else if (sub.equals("home") || sub.equals("delhome")) { if (sender instanceof Player) suggestions.addAll(homeManager.getHomeNames((Player)sender)); }
            else if (sub.equals("warp") || sub.equals("delwarp")) suggestions.addAll(warpManager.getWarpNames());
            else if (sub.equals("tpa") || sub.equals("tpahere")) return null;
            StringUtil.copyPartialMatches(args[1], suggestions, completions);
        } else if (args.length == 3) {
            String sub = args[0].toLowerCase();
            String action = args[1].toLowerCase();
            if (sub.equals("team") && action.equals("color")) {
                // Only five colour names are offered here, although setTeamColor receives whatever
                // text the player types.
                suggestions.add("RED"); suggestions.add("BLUE"); suggestions.add("GREEN"); suggestions.add("GOLD"); suggestions.add("AQUA");
                StringUtil.copyPartialMatches(args[2], suggestions, completions);
            }
            if (sub.equals("prison") && (action.equals("jail") || action.equals("release"))) return null;
            if (sub.equals("team") && (action.equals("invite") || action.equals("transfer"))) return null;
            if (sub.equals("bank") && action.equals("transfer")) return null;
        } else if (args.length == 4) {
            String sub = args[0].toLowerCase();
            String action = args[1].toLowerCase();
            // The duration suggestions are examples of the formats "forever", seconds, minutes and
            // hours, passed through to imprisonPlayer.
            if (sub.equals("prison") && action.equals("jail")) { suggestions.add("forever"); suggestions.add("30s"); suggestions.add("10m"); suggestions.add("1h"); StringUtil.copyPartialMatches(args[3], suggestions, completions); }
        }
        // Sorting puts the filtered list in alphabetical order; it covers every branch that falls
        // through to here instead of returning null.
        Collections.sort(completions);
        return completions;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Runs the prison join handling before the team join handling for the same player.
        prisonManager.onPlayerJoin(event.getPlayer());
        teamManager.onJoin(event.getPlayer());
    }

    /**
     * The death location is saved as the last location, so /pu back can return the player to where
     * they died.
     */
    @EventHandler
    public void onDeath(PlayerDeathEvent event) { tpaManager.setLastLocation(event.getEntity(), event.getEntity().getLocation()); }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) { prisonManager.onRespawn(event); }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        // Imprisoned players can be teleported only with the PLUGIN or UNKNOWN causes. A command
        // or ender pearl teleport is cancelled with the "prison-active" message and records no
        // back location.
        if (prisonManager.isImprisoned(event.getPlayer()) && (event.getCause() != PlayerTeleportEvent.TeleportCause.PLUGIN && event.getCause() != PlayerTeleportEvent.TeleportCause.UNKNOWN)) {
            event.setCancelled(true); configManager.sendMessage(event.getPlayer(), "prison-active"); return;
        }
        // Only command and plugin teleports record the starting point for /pu back, so pearls,
        // portals and similar causes leave the saved location unchanged.
        if (event.getCause() == PlayerTeleportEvent.TeleportCause.COMMAND || event.getCause() == PlayerTeleportEvent.TeleportCause.PLUGIN) tpaManager.setLastLocation(event.getPlayer(), event.getFrom());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (tpaManager.isWarmingUp(event.getPlayer())) {
            // Compares block coordinates rather than exact positions, so turning the head or
            // moving within one block (x 10.2 to 10.8 both give block 10) keeps the warmup, while
            // crossing a block edge cancels it.
            if (event.getFrom().getBlockX() != event.getTo().getBlockX() || event.getFrom().getBlockY() != event.getTo().getBlockY() || event.getFrom().getBlockZ() != event.getTo().getBlockZ()) tpaManager.cancelWarmup(event.getPlayer());
        }
    }
}
