/*
 * Jails players. imprisonPlayer stores the return point, release time, respawn point and full
 * inventory in prison.yml, then clears the inventory, gives a prison pickaxe, teleports the player
 * to the prison location and applies potion effects. unprisonPlayer undoes this and keeps any
 * ore-type items found in the inventory as loot on top of the stored items. A player counts as
 * imprisoned exactly while "prisoners.<uuid>" exists, and release-time holds epoch milliseconds or
 * -1 for no end. tick and clearContraband do no scheduling of their own; they hand each player's
 * work to ProjectUtils.runOnEntity.
 */
package us.dallavex.projectutils.features;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import us.dallavex.projectutils.ProjectUtils;
import us.dallavex.projectutils.system.ConfigManager;

public class PrisonManager {

    /**
     * tick and clearContraband cast this to ProjectUtils, so the plugin passed in must be that
     * class.
     */
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private File file;
    private YamlConfiguration prisonConfig;

    // --- Logic Lists ---
    private final Set<Material> ALLOWED_ORES = Set.of(
            Material.DIAMOND, Material.DIAMOND_ORE, Material.DEEPSLATE_DIAMOND_ORE,
            Material.RAW_IRON, Material.IRON_ORE, Material.DEEPSLATE_IRON_ORE,
            Material.RAW_GOLD, Material.GOLD_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.RAW_COPPER, Material.COPPER_ORE, Material.DEEPSLATE_COPPER_ORE,
            Material.COAL, Material.COAL_ORE, Material.DEEPSLATE_COAL_ORE,
            Material.LAPIS_LAZULI, Material.LAPIS_ORE, Material.DEEPSLATE_LAPIS_ORE,
            Material.REDSTONE, Material.REDSTONE_ORE, Material.DEEPSLATE_REDSTONE_ORE,
            Material.EMERALD, Material.EMERALD_ORE, Material.DEEPSLATE_EMERALD_ORE,
            Material.NETHER_QUARTZ_ORE, Material.QUARTZ,
            Material.ANCIENT_DEBRIS, Material.NETHERITE_SCRAP,
            Material.AMETHYST_SHARD
    );

    /**
     * clearContraband removes stacks of these types from imprisoned players. The ore set above
     * decides which items survive release as loot.
     */
    private final Set<Material> CONTRABAND = Set.of(
            Material.STONE, Material.COBBLESTONE, Material.DEEPSLATE, Material.COBBLED_DEEPSLATE,
            Material.GRANITE, Material.DIORITE, Material.ANDESITE
    );

    public PrisonManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        loadPrisonData();
    }

    // --- Admin Helpers ---
    public Set<String> getPrisonerUUIDs() {
        // Keys are the UUID strings written by imprisonPlayer.
        if (prisonConfig.getConfigurationSection("prisoners") == null) return Collections.emptySet();
        return prisonConfig.getConfigurationSection("prisoners").getKeys(false);
    }

    public void getPrisonerInfo(CommandSender sender, Player target) {
        String uuid = target.getUniqueId().toString();
        if (!prisonConfig.contains("prisoners." + uuid)) {
            sender.sendMessage(Component.text("That player is not in prison.", NamedTextColor.GREEN));
            return;
        }
        long release = prisonConfig.getLong("prisoners." + uuid + ".release-time", -1);
        // Integer division truncates to whole minutes, so 150000 ms left shows as "2m remaining".
        String timeStr = (release == -1) ? "Indefinite" : ((release - System.currentTimeMillis()) / 60000) + "m remaining";
        sender.sendMessage(Component.text("Prisoner: " + target.getName() + " | Time: " + timeStr, NamedTextColor.GOLD));
    }

    public void modifySentence(CommandSender sender, Player target, long modificationMillis) {
        String uuid = target.getUniqueId().toString();
        if (!prisonConfig.contains("prisoners." + uuid)) {
            sender.sendMessage(Component.text("Player is not in prison.", NamedTextColor.RED));
            return;
        }
        long currentRelease = prisonConfig.getLong("prisoners." + uuid + ".release-time", -1);
        // Sentences with no end cannot be extended or shortened here.
        if (currentRelease == -1) {
            sender.sendMessage(Component.text("Player has an indefinite sentence.", NamedTextColor.RED));
            return;
        }
        long newRelease = currentRelease + modificationMillis;
        // A reduction past the present clamps to now, so the next tick releases the player. With 5
        // minutes left, a 10-minute cut sets release to now. Extensions are not clamped.
        if (modificationMillis < 0 && newRelease < System.currentTimeMillis()) newRelease = System.currentTimeMillis();

        prisonConfig.set("prisoners." + uuid + ".release-time", newRelease);
        savePrisonData();

        // Any value not above zero, including 0, is reported as "reduced".
        String action = modificationMillis > 0 ? "extended" : "reduced";
        sender.sendMessage(Component.text("Sentence " + action + ".", NamedTextColor.GREEN));
        target.sendMessage(Component.text("Your sentence has been " + action + ".", modificationMillis > 0 ? NamedTextColor.RED : NamedTextColor.GREEN));
    }

    /**
     * Only online prisoners are checked here. The time is read once per pass, and each release
     * check runs later on the player's scheduler against that captured value.
     */
    public void tick() {
        if (prisonConfig.getConfigurationSection("prisoners") == null) return;
        long now = System.currentTimeMillis();
        for (String uuidStr : prisonConfig.getConfigurationSection("prisoners").getKeys(false)) {
            long releaseTime = prisonConfig.getLong("prisoners." + uuidStr + ".release-time", -1);
            // Each key must parse as a UUID; otherwise UUID.fromString throws
            // IllegalArgumentException and ends the pass.
            Player p = Bukkit.getPlayer(UUID.fromString(uuidStr));
            if (p != null && p.isOnline()) {
                // SAFETY: Run on player thread
                ((ProjectUtils) plugin).runOnEntity(p, () -> {
                    // A null sender means no admin is told about the release.
                    if (releaseTime != -1 && now >= releaseTime) unprisonPlayer(null, p);
                });
            }
        }
    }

    public void clearContraband() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (isImprisoned(p)) {
                // SAFETY: Run on player thread
                ((ProjectUtils) plugin).runOnEntity(p, () -> {
                    boolean found = false;
                    for (ItemStack item : p.getInventory().getContents()) {
                        if (item != null && CONTRABAND.contains(item.getType())) {
                            // Inventory.remove(ItemStack) clears every slot holding a stack equal
                            // to this one.
                            p.getInventory().remove(item);
                            found = true;
                        }
                    }
                    if (found) p.sendMessage(Component.text("Contraband removed.", NamedTextColor.GRAY));
                });
            }
        }
    }

    /**
     * Runs the cheap checks first: the prison location is set, the player is not already
     * imprisoned, and the time is valid. A null sender skips every feedback message. The state
     * change itself waits for the prison chunk to load.
     */
    public void imprisonPlayer(Player sender, Player target, String timeString) {
        Location prisonLoc = getPrisonLocation();
        if (prisonLoc == null) { if (sender != null) configManager.sendMessage(sender, "prison-location-not-set"); return; }
        if (isImprisoned(target)) { if (sender != null) configManager.sendMessage(sender, "already-prisoned"); return; }
        // "forever" in any case means no release time; any other string must give a positive
        // parseTime result.
        if (!timeString.equalsIgnoreCase("forever") && parseTime(timeString) <= 0) { if (sender != null) sender.sendMessage(Component.text("Invalid time. Use 30s, 10m, 1h, 1d or forever.", NamedTextColor.RED)); return; }

        prisonLoc.getWorld().getChunkAtAsync(prisonLoc).thenAccept(chunk -> {
            // Re-checks online status and prison state, since either can change while the chunk
            // loads asynchronously.
            if (!target.isOnline()) return;
            if (isImprisoned(target)) { if (sender != null) configManager.sendMessage(sender, "already-prisoned"); return; }
            long releaseTimestamp = -1;
            if (!timeString.equalsIgnoreCase("forever")) {
                long durationMillis = parseTime(timeString);
                if (durationMillis > 0) releaseTimestamp = System.currentTimeMillis() + durationMillis;
            }
            String uuid = target.getUniqueId().toString();

            // Everything is written and saved before the inventory is cleared, so the stored copy
            // exists first.
            prisonConfig.set("prisoners." + uuid + ".return-location", target.getLocation());
            prisonConfig.set("prisoners." + uuid + ".release-time", releaseTimestamp);
            Location oldSpawn = target.getRespawnLocation();
            // old-spawn is written only when a respawn point exists; its absence later makes
            // release clear the respawn point.
            if (oldSpawn != null) prisonConfig.set("prisoners." + uuid + ".old-spawn", oldSpawn);
            // Storage, armor and extra slots are stored as three separate lists, and restoreItems
            // puts them back the same way.
            prisonConfig.set("prisoners." + uuid + ".inventory.main", Arrays.asList(target.getInventory().getStorageContents()));
            prisonConfig.set("prisoners." + uuid + ".inventory.armor", Arrays.asList(target.getInventory().getArmorContents()));
            prisonConfig.set("prisoners." + uuid + ".inventory.extra", Arrays.asList(target.getInventory().getExtraContents()));
            savePrisonData();

            target.getInventory().clear();
            target.getInventory().setArmorContents(null);
            target.getInventory().setExtraContents(null);
            // The pickaxe is the only item left after the clear.
            target.getInventory().addItem(getPrisonPickaxe());

            target.teleportAsync(prisonLoc).thenAccept(success -> {
                // Respawn point, effects and messages follow only a successful teleport. On
                // failure the prisoners entry and the cleared inventory stay as set above.
                if (success) {
                    // Passing true sets the respawn point even where no bed or anchor is present.
                    target.setRespawnLocation(prisonLoc, true);
                    applyPrisonEffects(target);
                    if (sender != null) configManager.sendMessage(sender, "prison-set", "target", target.getName());
                    configManager.sendMessage(target, "prison-active");
                }
            });
        });
    }

    public void unprisonPlayer(CommandSender sender, Player target) {
        String uuid = target.getUniqueId().toString();
        // Players without an entry are ignored silently.
        if (!prisonConfig.contains("prisoners." + uuid)) return;

        // The stored data is read before the entry is deleted below.
        List<ItemStack> main = (List<ItemStack>) prisonConfig.getList("prisoners." + uuid + ".inventory.main");
        List<ItemStack> armor = (List<ItemStack>) prisonConfig.getList("prisoners." + uuid + ".inventory.armor");
        List<ItemStack> extra = (List<ItemStack>) prisonConfig.getList("prisoners." + uuid + ".inventory.extra");
        Location returnLoc = prisonConfig.getLocation("prisoners." + uuid + ".return-location");
        Location oldSpawn = prisonConfig.getLocation("prisoners." + uuid + ".old-spawn");

        // Ore-type items earned in prison are collected before the clear. The pickaxe and
        // everything else are discarded with it.
        List<ItemStack> prisonLoot = new ArrayList<>();
        for (ItemStack item : target.getInventory().getContents()) {
            if (item != null && ALLOWED_ORES.contains(item.getType())) prisonLoot.add(item);
        }

        target.getInventory().clear();
        removePrisonEffects(target);

        if (oldSpawn != null) target.setRespawnLocation(oldSpawn, true);
        else target.setRespawnLocation(null, true);

        // From here isImprisoned is false, before the return teleport has happened.
        prisonConfig.set("prisoners." + uuid, null);
        savePrisonData();

        // With a usable return location, items are restored after the teleport finishes, whatever
        // its result. Otherwise they are restored where the player stands.
        if (returnLoc != null && returnLoc.getWorld() != null) {
            returnLoc.getWorld().getChunkAtAsync(returnLoc).thenAccept(c -> {
                target.teleportAsync(returnLoc).thenAccept(s -> {
                    restoreItems(target, main, armor, extra, prisonLoot);
                });
            });
        } else {
            restoreItems(target, main, armor, extra, prisonLoot);
        }

        // Sent at once, before the asynchronous teleport and restore complete.
        configManager.sendMessage(target, "prison-released");
        if (sender != null) sender.sendMessage(Component.text("Player released.", NamedTextColor.GREEN));
    }

    /**
     * Armor and extra slots are replaced outright. Main items (skipping AIR) and loot go in
     * through addItem, which fills free slots, and whatever does not fit is dropped at the
     * player's location.
     */
    private void restoreItems(Player p, List<ItemStack> main, List<ItemStack> armor, List<ItemStack> extra, List<ItemStack> loot) {
        if (armor != null) p.getInventory().setArmorContents(armor.toArray(new ItemStack[0]));
        if (extra != null) p.getInventory().setExtraContents(extra.toArray(new ItemStack[0]));
        if (main != null) for (ItemStack is : main) if(is!=null && is.getType()!=Material.AIR) p.getInventory().addItem(is).values().forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
        if (loot != null) for (ItemStack is : loot) if(is!=null) p.getInventory().addItem(is).values().forEach(left -> p.getWorld().dropItemNaturally(p.getLocation(), left));
    }

    /**
     * The last character is the unit and the rest is the number: "10m" gives 600000 and "1d" gives
     * 86400000. An unknown unit, a non-numeric prefix or an empty string (substring throws) all
     * yield 0.
     */
    private long parseTime(String input) {
        try {
            long val = Long.parseLong(input.substring(0, input.length() - 1));
            char unit = input.toLowerCase().charAt(input.length() - 1);
            switch (unit) {
                case 'd': return val * 24 * 60 * 60 * 1000;
                case 'h': return val * 60 * 60 * 1000;
                case 'm': return val * 60 * 1000;
                case 's': return val * 1000;
                default: return 0;
            }
        } catch (Exception e) { return 0; }
    }

    public void loadPrisonData() {
        file = new File(plugin.getDataFolder(), "prison.yml");
        if (!file.exists()) { try { file.createNewFile(); } catch (IOException e) { e.printStackTrace(); } }
        prisonConfig = YamlConfiguration.loadConfiguration(file);
    }

    public void savePrisonData() {
        try { prisonConfig.save(file); } catch (IOException e) { e.printStackTrace(); }
    }

    public void setPrisonLocation(Player p) {
        // Stores the admin's current location, including facing.
        prisonConfig.set("prison-location", p.getLocation());
        savePrisonData();
        configManager.sendMessage(p, "prison-location-set");
    }

    public Location getPrisonLocation() { return prisonConfig.getLocation("prison-location"); }

    public boolean isImprisoned(Player p) {
        return prisonConfig.contains("prisoners." + p.getUniqueId().toString());
    }

    private void applyPrisonEffects(Player p) {
        // A duration of -1 makes the effect infinite. Amplifiers count from 0, so these give
        // Saturation XI, Resistance V and Regeneration II, without ambient or particles.
        p.addPotionEffect(new PotionEffect(PotionEffectType.SATURATION, -1, 10, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, -1, 4, false, false));
        p.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, -1, 1, false, false));
    }

    private void removePrisonEffects(Player p) {
        // Removes these effect types whatever their source.
        p.removePotionEffect(PotionEffectType.SATURATION);
        p.removePotionEffect(PotionEffectType.RESISTANCE);
        p.removePotionEffect(PotionEffectType.REGENERATION);
    }

    private ItemStack getPrisonPickaxe() {
        ItemStack pick = new ItemStack(Material.DIAMOND_PICKAXE);
        ItemMeta meta = pick.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text("Prison Pickaxe", NamedTextColor.RED));
            // The true flag lets the enchantment ignore its normal level limit.
            meta.addEnchant(Enchantment.EFFICIENCY, 5, true);
            meta.addEnchant(Enchantment.UNBREAKING, 3, true);
            meta.setUnbreakable(true);
            pick.setItemMeta(meta);
        }
        return pick;
    }

    /**
     * Overdue sentences end at join, which covers time spent offline, since tick only sees online
     * players. Otherwise the prison effects are applied again. This check uses > while tick uses
     * >=.
     */
    public void onPlayerJoin(Player p) {
        if (isImprisoned(p)) {
            long releaseTime = prisonConfig.getLong("prisoners." + p.getUniqueId().toString() + ".release-time", -1);
            if (releaseTime != -1 && System.currentTimeMillis() > releaseTime) unprisonPlayer(null, p);
            else applyPrisonEffects(p);
        }
    }

    public void onRespawn(PlayerRespawnEvent event) {
        // Imprisoned players respawn at the prison when a prison location is set, overriding any
        // other respawn point.
        if (isImprisoned(event.getPlayer())) {
            Location loc = getPrisonLocation();
            if (loc != null) event.setRespawnLocation(loc);
        }
    }
}
