/*
 * Handles player-to-player teleport requests, returns to a stored location, and delayed teleports
 * with a safety check of the destination. Each request is keyed by its target: sendRequest stores
 * the sender and whether it is a normal or "here" request, acceptRequest or denyRequest removes
 * both entries, and a one-minute timer clears an unanswered one. Accepting and going back both
 * pass through teleportWithWarmup, which loads the destination chunk asynchronously, adjusts and
 * checks the spot, then teleports at once or after a warmup held in warmupTasks. The last-location
 * map is written on death, on accept and before every performed teleport, and teleportBack reads
 * it.
 */
package us.dallavex.projectutils.features;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import us.dallavex.projectutils.system.ConfigManager;

public class TpaManager {
    private final JavaPlugin plugin;
    private final ConfigManager config;
    private final TeamManager teamManager;

    /**
     * Maps a target's id to the id of the player whose request to it is pending; a new request
     * replaces any older one.
     */
    private final Map<UUID, UUID> tpaRequests = new ConcurrentHashMap<>();
    /**
     * Type of the pending request per target: "here" moves the target to the sender, "normal"
     * moves the sender to the target.
     */
    private final Map<UUID, String> requestType = new ConcurrentHashMap<>();
    /**
     * Location per player that teleportBack returns to; setLastLocation stores only locations that
     * have a world.
     */
    private final Map<UUID, Location> lastLocations = new ConcurrentHashMap<>();
    /**
     * Pending warmup task per teleporting player; its presence is what isWarmingUp reports.
     */
    private final Map<UUID, ScheduledTask> warmupTasks = new ConcurrentHashMap<>();
    /**
     * The expiry timer of each target's latest request.
     */
    private final Map<UUID, ScheduledTask> expiryTasks = new ConcurrentHashMap<>();

    public TpaManager(JavaPlugin plugin, ConfigManager config, TeamManager teamManager) {
        this.plugin = plugin;
        this.config = config;
        this.teamManager = teamManager;
    }

    /**
     * A null location or one without a world is ignored, and the entry already stored stays as it
     * was.
     */
    public void setLastLocation(Player p, Location loc) {
        if (loc != null && loc.getWorld() != null) lastLocations.put(p.getUniqueId(), loc);
    }

    /**
     * Uses the same chunk loading and safety checks as a tpa, but the type "back" makes the warmup
     * zero.
     */
    public void teleportBack(Player p) {
        if (!lastLocations.containsKey(p.getUniqueId()) || lastLocations.get(p.getUniqueId()) == null) {
            p.sendMessage(Component.text("No location to go back to.", NamedTextColor.RED));
            return;
        }

        Location loc = lastLocations.get(p.getUniqueId());
        if (loc.getWorld() == null) {
            p.sendMessage(Component.text("That world is no longer loaded.", NamedTextColor.RED));
            return;
        }
        
        teleportWithWarmup(p, loc, "back");
    }

    /**
     * Bukkit.getPlayer finds only online players. The sender gets a message and nothing is stored
     * if the target is absent or is the sender, or if the target accepts only allies and the
     * sender is neither an ally nor a holder of pu.admin.
     */
    public void sendRequest(Player sender, String targetName, boolean isHere) {
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) { config.sendMessage(sender, "player-not-found"); return; }
        if (sender.equals(target)) { config.sendMessage(sender, "cant-tpa-self"); return; }

        if (teamManager.isTeamOnlyTpa(target)) {
            if (!sender.hasPermission("pu.admin") && !teamManager.areAllies(sender, target)) {
                sender.sendMessage(Component.text("This player only accepts TPA from team members.", NamedTextColor.RED));
                return;
            }
        }

        // Overwrites any request already pending for this target, whether from this sender or
        // another one.
        tpaRequests.put(target.getUniqueId(), sender.getUniqueId());
        requestType.put(target.getUniqueId(), isHere ? "here" : "normal");
        config.sendMessage(sender, "tpa-sent", "target", target.getName());

        // The buttons run the accept and deny commands, which act on whatever request is pending
        // when clicked, not necessarily this one.
        Component accept = config.getComponent("buttons.accept")
            .clickEvent(ClickEvent.runCommand("/pu tpaccept"))
            .hoverEvent(HoverEvent.showText(Component.text("Click to Accept", NamedTextColor.GREEN)));
        
        Component deny = config.getComponent("buttons.deny")
            .clickEvent(ClickEvent.runCommand("/pu tpdeny"))
            .hoverEvent(HoverEvent.showText(Component.text("Click to Deny", NamedTextColor.RED)));

        target.sendMessage(Component.text("--------------------------------", NamedTextColor.GRAY));
        target.sendMessage(Component.text(sender.getName() + (isHere ? " wants you to teleport to them." : " wants to teleport to you."), NamedTextColor.AQUA));
        target.sendMessage(accept.append(Component.text("  ")).append(deny));
        target.sendMessage(Component.text("--------------------------------", NamedTextColor.GRAY));

        // Expires after 20 ticks × 60 = 1200 ticks (one minute); it clears only if the same sender
        // is still stored, so another sender's newer request survives. The timer of an earlier
        // request to this target is cancelled, so it cannot clear this one early.
        ScheduledTask earlier = expiryTasks.put(target.getUniqueId(), target.getScheduler().runDelayed(plugin, task -> {
            if (tpaRequests.get(target.getUniqueId()) != null && tpaRequests.get(target.getUniqueId()).equals(sender.getUniqueId())) {
                tpaRequests.remove(target.getUniqueId());
                requestType.remove(target.getUniqueId());
                if (sender.isOnline()) config.sendMessage(sender, "tpa-expired");
                if (target.isOnline()) config.sendMessage(target, "tpa-expired");
            }
        }, null, 20L * 60L));
        if (earlier != null) earlier.cancel();
    }

    /**
     * The request is removed before any checks, so it is used up even when the sender has gone
     * offline.
     */
    public void acceptRequest(Player player) {
        UUID senderId = tpaRequests.remove(player.getUniqueId());
        String type = requestType.remove(player.getUniqueId());

        if (senderId == null) { config.sendMessage(player, "no-pending-requests"); return; }
        Player sender = Bukkit.getPlayer(senderId);
        if (sender == null) { config.sendMessage(player, "player-offline"); return; }

        config.sendMessage(player, "tpa-accepted");
        config.sendMessage(sender, "tpa-accepted-sender");

        // Both players' current spots are saved; performTp saves the mover's spot again at the
        // moment of teleport, so this matters most for the one who stays.
        setLastLocation(player, player.getLocation());
        setLastLocation(sender, sender.getLocation());

        // The destination is read now, so if the player who stays moves during the warmup, the
        // mover still goes to the earlier spot.
        if (type.equals("here")) {
            teleportWithWarmup(player, sender.getLocation(), "tpa");
        } else {
            teleportWithWarmup(sender, player.getLocation(), "tpa");
        }
    }

    /**
     * Clears this target's pending request; the sender is told only if still online.
     */
    public void denyRequest(Player player) {
        UUID senderId = tpaRequests.remove(player.getUniqueId());
        requestType.remove(player.getUniqueId());
        if (senderId != null) {
            Player sender = Bukkit.getPlayer(senderId);
            config.sendMessage(player, "tpa-denied");
            if(sender != null) config.sendMessage(sender, "tpa-denied-sender");
        } else {
            config.sendMessage(player, "no-pending-requests");
        }
    }

    /**
     * Returns before any async work is done, so a later failure reaches the player only as a
     * message or reaches the log.
     */
    public void teleportWithWarmup(Player player, Location rawTarget, String type) {
        if (rawTarget == null || rawTarget.getWorld() == null) {
            player.sendMessage(Component.text("Invalid destination.", NamedTextColor.RED));
            return;
        }

        final Location startLoc = player.getLocation();

        // Load chunk asynchronously
        rawTarget.getWorld().getChunkAtAsync(rawTarget).thenAccept(chunk -> {
            if (!player.isOnline()) return;

            // Check if player moved while chunk was loading
            if (player.getLocation().distanceSquared(startLoc) > 0.02) {
                config.sendMessage(player, "moved");
                return;
            }

            // SAFETY LOGIC START
            Location tempLoc = rawTarget.clone();
            Material feet = tempLoc.getBlock().getType();

            // Check if stuck in occluding block, fence or wall
            if (feet.isOccluding() || feet.name().contains("FENCE") || feet.name().contains("WALL")) {
                // Recalculate as center of block to avoid clipping
                // We assume rawTarget is Block(x,y,z) where y is the feet level (for back cmd) or clipped feet level
                tempLoc = rawTarget.toCenterLocation();
                // Keeps the original height and facing, so only x and z snap to the block centre;
                // for example, x 10.9 becomes 10.5.
                tempLoc.setY(rawTarget.getY());
                tempLoc.setPitch(rawTarget.getPitch());
                tempLoc.setYaw(rawTarget.getYaw());

                // If STILL occluding (e.g. inside a full block), move up one block
                if (tempLoc.getBlock().getType().isOccluding()) {
                    // Only one step up is made.
                    tempLoc.add(0, 1, 0);
                }
            }
            final Location finalLoc = tempLoc;

            // Void & Lava Check
            if (isDangerous(finalLoc)) {
                player.sendMessage(Component.text("Teleport cancelled: Destination is dangerous (Lava/Void).", NamedTextColor.RED));
                return;
            }

            // Bypasses
            int calculatedWarmup = config.getInt("warmup-seconds");
            // Holders of pu.bypass and every back teleport go at once; otherwise warmup-seconds 5,
            // for example, waits 100 ticks.
            if (player.hasPermission("pu.bypass") || "back".equals(type)) calculatedWarmup = 0;
            final int warmup = calculatedWarmup; // Final for lambda

            // A configured value of zero or less also teleports at once.
            if (warmup <= 0) {
                performTp(player, finalLoc);
                return;
            }

            config.sendMessage(player, "teleporting-warmup", "time", String.valueOf(warmup));

            // Stored so cancelWarmup can stop it and isWarmingUp sees it; it removes itself when
            // it fires. A warmup still pending is cancelled, so only the newest one teleports.
            ScheduledTask pending = warmupTasks.put(player.getUniqueId(), player.getScheduler().runDelayed(plugin, task -> {
                warmupTasks.remove(player.getUniqueId());
                
                // Ensure chunk is still loaded after warmup
                finalLoc.getWorld().getChunkAtAsync(finalLoc).thenAccept(c -> {
                    if (!player.isOnline()) return;
                    if (isDangerous(finalLoc)) {
                        player.sendMessage(Component.text("Teleport cancelled: Destination became dangerous.", NamedTextColor.RED));
                        return;
                    }
                    performTp(player, finalLoc);
                });

            }, null, 20L * warmup));
            if (pending != null) pending.cancel();

        }).exceptionally(e -> {
            plugin.getLogger().warning("Error loading chunk for teleport: " + e.getMessage());
            return null;
        });
    }

    /**
     * Saves the spot being left before moving, so back returns there; the particles and sound play
     * at the new position only if the teleport succeeded.
     */
    private void performTp(Player p, Location loc) {
        setLastLocation(p, p.getLocation());
        p.teleportAsync(loc).thenAccept(success -> {
            if (success) {
                p.getWorld().spawnParticle(Particle.PORTAL, p.getLocation(), 30, 0.5, 1, 0.5);
                p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1f, 1f);
            } else {
                p.sendMessage(Component.text("Teleport failed (Obstruction or Event Cancelled).", NamedTextColor.RED));
            }
        });
    }

    /**
     * A missing world or a y below the world's minimum height counts as dangerous; after that,
     * only the block at the feet is checked, not the block below or the blocks around it.
     */
    private boolean isDangerous(Location loc) {
        if (loc.getWorld() == null) return true;
        if (loc.getY() < loc.getWorld().getMinHeight()) return true;
        
        Material feet = loc.getBlock().getType();
        // Simple check; complex checks (cactus) require looking at neighbors
        return feet == Material.LAVA || feet == Material.FIRE || feet == Material.MAGMA_BLOCK || feet == Material.SWEET_BERRY_BUSH;
    }

    /**
     * Stops a pending warmup and sends the moved message; does nothing if no warmup is pending.
     */
    public void cancelWarmup(Player player) {
        ScheduledTask task = warmupTasks.remove(player.getUniqueId());
        if (task != null) {
            task.cancel();
            config.sendMessage(player, "moved");
        }
    }

    /**
     * True from the moment a warmup is scheduled until it fires or is cancelled.
     */
    public boolean isWarmingUp(Player p) { return warmupTasks.containsKey(p.getUniqueId()); }
}
