/*
 * Keeps player teams in teams.yml under the plugin data folder and mirrors each one onto the
 * server's main scoreboard as a team named "pu_" plus the team name, so colors, name prefixes and
 * friendly fire follow the stored settings. Each command first resolves the caller's team with
 * getTeam and changes teamConfig in memory. It then writes the file with saveTeams and hands
 * scoreboard work to plugin.runGlobal. Pending invites, the team-chat toggle and players asked for
 * a new tag live only in memory and are empty after a restart. A tag prompt is answered through
 * the chat listener, which swallows the player's next message and applies it on that player's own
 * scheduler.
 */
package us.dallavex.projectutils.features;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

import us.dallavex.projectutils.ProjectUtils;
import us.dallavex.projectutils.system.ConfigManager;

public class TeamManager implements Listener {
    private final ProjectUtils plugin;
    private final ConfigManager config;
    private File file;
    private YamlConfiguration teamConfig;

    /**
     * Maps an invited player's UUID to the inviting team's name, one invite per player, so a newer
     * invite replaces an older one; acceptInvite removes the entry whether or not the join
     * succeeds.
     */
    private final Map<UUID, String> invites = new HashMap<>();
    // Both sets are read from the async chat thread, so they are concurrent.
    private final Set<UUID> teamChatToggled = ConcurrentHashMap.newKeySet();
    /**
     * Players whose next chat line is taken as a team tag; onChatInput removes the entry as soon
     * as that line arrives, whether it is a tag or 'cancel'.
     */
    private final Set<UUID> awaitingTagInput = ConcurrentHashMap.newKeySet();

    public TeamManager(ProjectUtils plugin, ConfigManager config) {
        this.plugin = plugin;
        this.config = config;
        // The file is loaded before the listener is registered, so teamConfig is set by the time
        // any chat event reaches onChatInput.
        loadTeams();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Rebuilds the scoreboard from the file, because the stored teams need their "pu_" teams,
        // colors, prefixes and entries back after a restart.
        plugin.runGlobal(this::refreshScoreboard);
    }

    // --- TAGS ---
    public void promptSetTag(Player p) {
        String team = getTeam(p);
        // Only the leader gets the prompt; otherwise no chat line is captured.
        if (team == null || !isOwner(p, team)) {
            p.sendMessage(Component.text("You must be the team leader to change the tag.", NamedTextColor.RED));
            return;
        }
        p.closeInventory();
        awaitingTagInput.add(p.getUniqueId());
        p.sendMessage(Component.text("Enter new Team Tag (Max 5 letters) in chat:", NamedTextColor.AQUA));
        p.sendMessage(Component.text("Type 'cancel' to abort.", NamedTextColor.GRAY));
    }

    public void setTeamTag(Player p, String rawTag) {
        String teamName = getTeam(p);
        // Leadership is checked again because it can change between the prompt and the reply.
        if (teamName == null || !isOwner(p, teamName)) return;

        // Counts characters of the plain text, so "ABCDEF" (6) is rejected. The player is not
        // asked again, because onChatInput already removed them from awaitingTagInput.
        if (rawTag.length() > 5) {
            p.sendMessage(Component.text("Tag is too long! Max 5 characters.", NamedTextColor.RED));
            return;
        }

        teamConfig.set("teams." + teamName + ".tag", rawTag);
        saveTeams();
        // refreshScoreboard rebuilds every team's prefix, which picks up the new tag.
        plugin.runGlobal(this::refreshScoreboard);
        p.sendMessage(Component.text("Team tag set to: " + rawTag, NamedTextColor.GREEN));
    }

    public String getTeamTag(String teamName) {
        // Without a stored tag, falls back to the first five characters of the name: "Dragons"
        // gives "Drago", and "Ox" stays "Ox".
        return teamConfig.getString("teams." + teamName + ".tag", teamName.substring(0, Math.min(5, teamName.length())));
    }

    public NamedTextColor getTeamColor(String teamName) {
        String colorName = teamConfig.getString("teams." + teamName + ".color", "WHITE");
        // Colors are stored in upper case, such as "DARK_AQUA", and lowercased to match the NAMES
        // keys. A name that matches nothing falls back to white.
        NamedTextColor color = NamedTextColor.NAMES.value(colorName.toLowerCase());
        return color != null ? color : NamedTextColor.WHITE;
    }

    @EventHandler
    public void onChatInput(AsyncChatEvent e) {
        // Runs on the async chat thread, which is why the sets it reads are concurrent. Chat from
        // players who were not prompted passes through untouched.
        if (!awaitingTagInput.contains(e.getPlayer().getUniqueId())) return;
        // Cancelling keeps the typed tag out of public chat.
        e.setCancelled(true);
        awaitingTagInput.remove(e.getPlayer().getUniqueId());

        // Serializing to plain text drops any formatting, so only the typed characters count
        // toward the five-character limit.
        String msg = PlainTextComponentSerializer.plainText().serialize(e.message());

        if (msg.equalsIgnoreCase("cancel")) {
            e.getPlayer().sendMessage(Component.text("Cancelled.", NamedTextColor.YELLOW));
            return;
        }

        // The tag is applied on the player's own scheduler rather than on the async chat thread.
        plugin.runOnEntity(e.getPlayer(), () -> setTeamTag(e.getPlayer(), msg));
    }

    // --- TEAM CORE ---

    public void createTeam(Player owner, String teamName) {
        // A player may belong to only one team, whether as owner or as member.
        if (getTeam(owner) != null) { owner.sendMessage(Component.text("You are already in a team.", NamedTextColor.RED)); return; }
        if (teamConfig.contains("teams." + teamName)) { owner.sendMessage(Component.text("Team name taken.", NamedTextColor.RED)); return; }

        // Each team section holds an owner UUID and a members list that leaves out the owner. It
        // also holds both settings off, color WHITE and a tag cut from the name.
        String path = "teams." + teamName;
        teamConfig.set(path + ".owner", owner.getUniqueId().toString());
        teamConfig.set(path + ".members", new ArrayList<String>());
        teamConfig.set(path + ".settings.team-only-tpa", false);
        teamConfig.set(path + ".settings.friendly-fire", false);
        teamConfig.set(path + ".color", "WHITE");
        teamConfig.set(path + ".tag", teamName.substring(0, Math.min(5, teamName.length())));
        saveTeams();

        // createBukkitTeam runs first in the same task, so the "pu_" team exists before the
        // owner's name is added to it.
        plugin.runGlobal(() -> {
            createBukkitTeam(teamName, NamedTextColor.WHITE);
            addPlayerToBukkitTeam(owner, teamName);
        });

        owner.sendMessage(Component.text("Team " + teamName + " created!", NamedTextColor.GREEN));
    }

    public void invitePlayer(Player owner, Player target) {
        String teamName = getTeam(owner);
        if (teamName == null || !isOwner(owner, teamName)) {
            owner.sendMessage(Component.text("You must own a team to invite.", NamedTextColor.RED)); return;
        }
        if (getTeam(target) != null) { owner.sendMessage(Component.text(target.getName() + " is already in a team.", NamedTextColor.RED)); return; }

        // Only the target's UUID is stored; the team name is checked again when the invite is
        // accepted.
        invites.put(target.getUniqueId(), teamName);
        config.sendMessage(owner, "team-invite-sent", "target", target.getName());
        target.sendMessage(Component.text("You have been invited to join " + teamName + ". Type /pu team accept to join.", NamedTextColor.GOLD));
    }

    public void acceptInvite(Player p) {
        if (!invites.containsKey(p.getUniqueId())) { p.sendMessage(Component.text("No pending invites.", NamedTextColor.RED)); return; }

        // The invite is used up here, so any refusal below needs a fresh invite.
        String teamName = invites.remove(p.getUniqueId());
        // The player may have joined or made a team since, or the inviting team been disbanded.
        if (getTeam(p) != null) { p.sendMessage(Component.text("You are already in a team.", NamedTextColor.RED)); return; }
        if (!teamConfig.contains("teams." + teamName)) { p.sendMessage(Component.text("Team " + teamName + " no longer exists.", NamedTextColor.RED)); return; }
        // The UUID is appended to the list from the file and written back whole.
        List<String> members = teamConfig.getStringList("teams." + teamName + ".members");
        members.add(p.getUniqueId().toString());
        teamConfig.set("teams." + teamName + ".members", members);
        saveTeams();

        plugin.runGlobal(() -> addPlayerToBukkitTeam(p, teamName));
        config.sendMessage(p, "team-joined", "name", teamName);
    }

    public void leaveTeam(Player p) {
        String teamName = getTeam(p);
        if (teamName == null) return;

        // When the owner leaves, the whole team is disbanded. The task deletes the config section,
        // unregisters the "pu_" team, and saves again once the section is gone.
        if (isOwner(p, teamName)) {
            plugin.runGlobal(() -> { disbandTeam(teamName); saveTeams(); });
            p.sendMessage(Component.text("Team disbanded.", NamedTextColor.RED));
        } else {
            // A member is removed from the list. removePlayerFromBukkitTeam then finds the
            // scoreboard team by the player's current name.
            List<String> members = teamConfig.getStringList("teams." + teamName + ".members");
            members.remove(p.getUniqueId().toString());
            teamConfig.set("teams." + teamName + ".members", members);

            plugin.runGlobal(() -> removePlayerFromBukkitTeam(p));
            p.sendMessage(Component.text("You left the team.", NamedTextColor.YELLOW));
        }
        saveTeams();
    }

    public void transferOwnership(Player owner, Player newLeader) {
        String teamName = getTeam(owner);
        if (teamName == null || !isOwner(owner, teamName)) { owner.sendMessage(Component.text("You are not the leader.", NamedTextColor.RED)); return; }
        String newLeaderTeam = getTeam(newLeader);
        if (newLeaderTeam == null || !newLeaderTeam.equals(teamName)) { owner.sendMessage(Component.text("That player is not in your team.", NamedTextColor.RED)); return; }

        // Swaps roles. The new leader leaves the members list and the old owner joins it, so each
        // UUID appears once and the owner stays outside members. The scoreboard team needs no
        // change, since both names are already entries.
        List<String> members = teamConfig.getStringList("teams." + teamName + ".members");
        members.remove(newLeader.getUniqueId().toString());
        members.add(owner.getUniqueId().toString());

        teamConfig.set("teams." + teamName + ".owner", newLeader.getUniqueId().toString());
        teamConfig.set("teams." + teamName + ".members", members);
        saveTeams();

        config.sendMessage(owner, "team-transferred", "target", newLeader.getName());
        config.sendMessage(newLeader, "team-now-leader", "name", teamName);
    }

    public void setTeamColor(Player owner, String colorName) {
        String teamName = getTeam(owner);
        if (teamName == null || !isOwner(owner, teamName)) { owner.sendMessage(Component.text("You are not the leader.", NamedTextColor.RED)); return; }

        // The input is checked against NAMES before anything is stored. "Gold" passes as "gold"
        // and is saved as "GOLD".
        NamedTextColor color = NamedTextColor.NAMES.value(colorName.toLowerCase());
        if (color == null) { owner.sendMessage(Component.text("Invalid color.", NamedTextColor.RED)); return; }

        teamConfig.set("teams." + teamName + ".color", colorName.toUpperCase());
        saveTeams();
        plugin.runGlobal(() -> updateBukkitTeamColor(teamName, color));
        owner.sendMessage(Component.text("Team color updated to " + colorName, color));
    }

    public void toggleFriendlyFire(Player p) {
        String teamName = getTeam(p);
        if (teamName == null || !isOwner(p, teamName)) { p.sendMessage(Component.text("You must be team leader.", NamedTextColor.RED)); return; }

        // The flipped value is computed once, so the file and the scheduled scoreboard change get
        // the same setting.
        boolean current = teamConfig.getBoolean("teams." + teamName + ".settings.friendly-fire", false);
        teamConfig.set("teams." + teamName + ".settings.friendly-fire", !current);
        saveTeams();

        plugin.runGlobal(() -> {
            Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
            Team team = sb.getTeam("pu_" + teamName);
            if (team != null) team.setAllowFriendlyFire(!current);
        });
        p.sendMessage(Component.text("Friendly Fire set to: " + !current, NamedTextColor.AQUA));
    }

    // --- CHAT ---
    public void toggleTeamChat(Player p) {
        // Only players in a team can turn team chat on. Turning it off needs the same check, so a
        // player who leaves a team stays in teamChatToggled.
        if (getTeam(p) == null) { p.sendMessage(Component.text("You are not in a team.", NamedTextColor.RED)); return; }
        if (teamChatToggled.contains(p.getUniqueId())) {
            teamChatToggled.remove(p.getUniqueId());
            p.sendMessage(Component.text("Team Chat Disabled.", NamedTextColor.YELLOW));
        } else {
            teamChatToggled.add(p.getUniqueId());
            p.sendMessage(Component.text("Team Chat Enabled.", NamedTextColor.GREEN));
        }
    }

    /**
     * Reads only the toggle, not whether the player is still in a team.
     */
    public boolean isInTeamChat(Player p) { return teamChatToggled.contains(p.getUniqueId()); }

    public void sendTeamChatMessage(Player sender, String message) {
        String teamName = getTeam(sender);
        if (teamName == null) { sender.sendMessage("No team."); return; }

        NamedTextColor color = getTeamColor(teamName);

        // Builds one message for everyone: the tag in the team color, then the sender's name in
        // gray, then the text in white.
        Component formatted = Component.text("[" + getTeamTag(teamName) + "] ", color)
                .append(Component.text(sender.getName(), NamedTextColor.GRAY))
                .append(Component.text(": ", NamedTextColor.DARK_GRAY))
                .append(Component.text(message, NamedTextColor.WHITE));

        List<String> members = teamConfig.getStringList("teams." + teamName + ".members");
        String ownerStr = teamConfig.getString("teams." + teamName + ".owner");
        // The owner gets the message first. The loop skips the owner's UUID, so the owner does not
        // get it twice if it also appears in members.
        Player owner = Bukkit.getPlayer(UUID.fromString(ownerStr));
        if (owner != null && owner.isOnline()) owner.sendMessage(formatted);

        for (String uuidStr : members) {
            Player mem = Bukkit.getPlayer(UUID.fromString(uuidStr));
            if (mem != null && mem.isOnline() && !mem.getUniqueId().toString().equals(ownerStr)) mem.sendMessage(formatted);
        }
    }

    // --- SCOREBOARD ---
    private void refreshScoreboard() {
        // Walks every stored team and creates or updates its "pu_" team. Entries are only added
        // here, never removed.
        Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        ConfigurationSection sec = teamConfig.getConfigurationSection("teams");
        if (sec == null) return;

        for (String teamName : sec.getKeys(false)) {
            String colorName = teamConfig.getString("teams." + teamName + ".color", "WHITE");
            boolean ff = teamConfig.getBoolean("teams." + teamName + ".settings.friendly-fire", false);
            String tag = teamConfig.getString("teams." + teamName + ".tag", teamName.substring(0, Math.min(5, teamName.length())));

            NamedTextColor color = NamedTextColor.NAMES.value(colorName.toLowerCase());
            if (color == null) color = NamedTextColor.WHITE;

            Team team = sb.getTeam("pu_" + teamName);
            if (team == null) team = sb.registerNewTeam("pu_" + teamName);

            team.color(color);
            team.prefix(Component.text("[" + tag + "] ", color));

            // Allow allies to see invisible teammates
            team.setAllowFriendlyFire(ff);
            team.setCanSeeFriendlyInvisibles(true);

            // Ensure members are added
            String ownerUUID = teamConfig.getString("teams." + teamName + ".owner");
            if (ownerUUID != null) {
                // Scoreboard entries are player names, so each UUID is turned into the last known
                // name. UUIDs the server has never seen have no name and are skipped.
                OfflinePlayer op = Bukkit.getOfflinePlayer(UUID.fromString(ownerUUID));
                if (op.getName() != null && !team.hasEntry(op.getName())) team.addEntry(op.getName());
            }
            List<String> members = teamConfig.getStringList("teams." + teamName + ".members");
            for (String uuid : members) {
                OfflinePlayer op = Bukkit.getOfflinePlayer(UUID.fromString(uuid));
                if (op.getName() != null && !team.hasEntry(op.getName())) team.addEntry(op.getName());
            }
        }
    }

    /**
     * The prefix is built from the name, not the stored tag. At creation both are the same
     * five-character cut, because createTeam has just stored that tag.
     */
    private Team createBukkitTeam(String name, NamedTextColor color) {
        Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = sb.getTeam("pu_" + name);
        if (team == null) team = sb.registerNewTeam("pu_" + name);

        String tag = name.substring(0, Math.min(5, name.length()));
        team.color(color);
        team.prefix(Component.text("[" + tag + "] ", color));

        return team;
    }

    private void addPlayerToBukkitTeam(Player p, String teamName) {
        Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = sb.getTeam("pu_" + teamName);
        // Does nothing if the "pu_" team is not registered.
        if (team != null) team.addEntry(p.getName());
    }

    private void removePlayerFromBukkitTeam(Player p) {
        Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        // Looks the team up by the player's name alone, so it removes the player from whatever
        // scoreboard team holds that name.
        Team team = sb.getEntryTeam(p.getName());
        if (team != null) team.removeEntry(p.getName());
    }

    /**
     * Clears the section in memory only; the caller saves afterwards.
     */
    private void disbandTeam(String teamName) {
        teamConfig.set("teams." + teamName, null);
        Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = sb.getTeam("pu_" + teamName);
        if (team != null) team.unregister();
    }

    private void updateBukkitTeamColor(String teamName, NamedTextColor color) {
        Scoreboard sb = Bukkit.getScoreboardManager().getMainScoreboard();
        Team team = sb.getTeam("pu_" + teamName);
        // The prefix is rebuilt with the stored tag so the tag takes on the new color too.
        if (team != null) { team.color(color);
            String tag = getTeamTag(teamName);
            team.prefix(Component.text("[" + tag + "] ", color)); } }

    /**
     * Both players need a team, so someone without a team is no one's ally, not even their own.
     */
    public boolean areAllies(Player p1, Player p2) { String t1 = getTeam(p1); String t2 = getTeam(p2); return t1 != null && t2 != null && t1.equals(t2); }
    public boolean isTeamOnlyTpa(Player p) { String team = getTeam(p); if (team == null) return false; return teamConfig.getBoolean("teams." + team + ".settings.team-only-tpa", false); }
    /**
     * Non-leaders get no message. A missing setting reads as false, so the first toggle turns
     * team-only TPA on.
     */
    public void toggleTeamTpa(Player p) { String team = getTeam(p); if (team == null || !isOwner(p, team)) return; boolean current = teamConfig.getBoolean("teams." + team + ".settings.team-only-tpa"); teamConfig.set("teams." + team + ".settings.team-only-tpa", !current); saveTeams(); p.sendMessage(Component.text("Team Only TPA set to: " + !current, NamedTextColor.AQUA)); }

    /**
     * Scans every team, checking the owner before the members, and returns the first match. Most
     * commands call this, so the cost grows with the number of teams.
     */
    public String getTeam(Player p) {
        String uuid = p.getUniqueId().toString();
        ConfigurationSection sec = teamConfig.getConfigurationSection("teams");
        if (sec == null) return null;
        for (String key : sec.getKeys(false)) {
            String owner = teamConfig.getString("teams." + key + ".owner");
            List<String> members = teamConfig.getStringList("teams." + key + ".members");
            if ((owner != null && owner.equals(uuid)) || (members != null && members.contains(uuid))) return key;
        }
        return null;
    }

    /**
     * Compares UUID strings; a missing team has no owner and gives false.
     */
    public boolean isOwner(Player p, String teamName) {
        String owner = teamConfig.getString("teams." + teamName + ".owner");
        return owner != null && owner.equals(p.getUniqueId().toString());
    }

    /**
     * Called when a player joins. The player is added again under their current name, because
     * entries are names and a renamed player would otherwise lose the team.
     */
    public void onJoin(Player p) { String team = getTeam(p); if (team != null) plugin.runGlobal(() -> addPlayerToBukkitTeam(p, team)); }
    /**
     * On first run an empty file is created. Loading it gives no "teams" section, so getTeam
     * returns null for everyone.
     */
    private void loadTeams() { file = new File(plugin.getDataFolder(), "teams.yml"); if (!file.exists()) { try { file.createNewFile(); } catch (IOException e) { e.printStackTrace(); } } teamConfig = YamlConfiguration.loadConfiguration(file); }
    /**
     * A failed write is only printed; the change stays in memory until restart.
     */
    private void saveTeams() { try { teamConfig.save(file); } catch (IOException e) { e.printStackTrace(); } }
}
