/*
 * Assigns each player one origin (stored as a trait name) and one profession, keeps both in
 * traits.yml in the plugin's data folder, and turns them into attributes, potion effects and
 * event-driven bonuses. Selections live in maps keyed by player UUID. loadTraits fills them once
 * during construction, and saveTraits rewrites the file's sections after each change. Two
 * repeating tasks read the same maps: one every 20 ticks for timed origin effects, one every 10
 * ticks for redstone particles. Most event handlers read them too and return early while the
 * traits feature is off. The flag comes from the feature manager at construction and is refreshed
 * by updateFeatureState, while menus open only after setGuiManager has supplied a GUI manager.
 */
package us.dallavex.projectutils.features;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Bee;
import org.bukkit.entity.EnderDragon;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerExpChangeEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Merchant;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

import us.dallavex.projectutils.ProjectUtils;
import us.dallavex.projectutils.system.ConfigManager;
import us.dallavex.projectutils.system.GuiManager;

/**
 * Two handlers take BlockBreakEvent (onBlockBreak and onMine) and two take EntityDamageEvent
 * (onEntityDamage and onEntityDamageOriginal). Bukkit calls each one separately, so their changes
 * to the same event combine; damage multipliers multiply whatever order they run in.
 */
public class TraitManager implements Listener {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private GuiManager guiManager;
    private ProjectUtils projectUtils;
    /**
     * Gate read by nearly every method. It is true until the constructor asks the feature manager,
     * and stays true when the plugin is not a ProjectUtils, because projectUtils is then null and
     * the flag is never re-read.
     */
    private boolean traitsEnabled = true;

    /**
     * Origin name per player UUID. loadTraits stores whatever the file holds, so a player entry
     * without a trait key maps to a null value, and hasSelectedTrait still counts it because it
     * checks only the key.
     */
    private final Map<UUID, String> playerTraits = new HashMap<>();
    /**
     * Profession name per player UUID, present only after setProfession or when the file has a
     * profession key; setProfession refuses to overwrite an existing entry.
     */
    private final Map<UUID, String> playerProfessions = new HashMap<>();
    /**
     * Fixed in the constructor before loadTraits runs, because loadTraits and saveTraits both read
     * it.
     */
    private final File traitsFile;
    /**
     * Set by loadTraits; saveTraits does nothing while it is still null.
     */
    private FileConfiguration traitsConfig;

    /**
     * Catalogue filled by setupProfessions. Its keys are the only names setProfession accepts, and
     * getAvailableProfessions returns them in HashMap order, which is not the order they were put
     * in.
     */
    private final Map<String, ProfessionData> professions = new HashMap<>();

    /**
     * Players who have an origin but no profession yet: setTrait adds them when an origin is
     * picked and setProfession removes them.
     */
    private final Set<UUID> needsProfessionSelection = new HashSet<>();
    /**
     * Invisible-origin players who switched invisibility off. It is saved under the toggles
     * section so the choice survives restarts, and applyEffects reads it to decide whether to
     * grant invisibility.
     */
    private final Set<UUID> invisibilityToggledOff = new HashSet<>();
    private final Set<UUID> xKeyPressed = new HashSet<>();
    /**
     * Epoch milliseconds of each thief's last pickpocket attempt, for the 30-second cooldown. A
     * missing entry reads as 0, so a thief's first attempt is never held back by the cooldown.
     */
    private final Map<UUID, Long> lastPickpocketTimes = new HashMap<>();
    /**
     * Epoch milliseconds when the redstone power readout was last shown to a player; onPlayerMove
     * uses it to show at most one readout per second.
     */
    private final Map<UUID, Long> lastRedstoneReadings = new HashMap<>();
    /**
     * The recipes a merchant had before a Merchant's window rewrote them, by that player.
     */
    private final Map<UUID, List<MerchantRecipe>> merchantTrades = new HashMap<>();
    /**
     * Tracks players holding the Redstone Master profession; loadTraits, setProfession and both
     * reset paths keep it in step with playerProfessions.
     */
    private final Set<UUID> redstoneMasters = new HashSet<>();
    /**
     * Tracks players with the DragonBorn origin; loadTraits, setTrait and adminResetTrait keep it
     * in step with playerTraits.
     */
    private final Set<UUID> dragonbornPlayers = new HashSet<>();

    /**
     * Order matters here: traitsFile is set before loadTraits reads it, and both timers are
     * scheduled during construction. traitsEnabled is read only after the passive task is
     * scheduled, but that task's first run waits 20 ticks, by which time the flag is set.
     */
    public TraitManager(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        // Without a ProjectUtils plugin projectUtils stays null, so the feature flag is never
        // consulted and updateFeatureState does nothing.
        if (plugin instanceof ProjectUtils) {
            this.projectUtils = (ProjectUtils) plugin;
        }
        this.traitsFile = new File(plugin.getDataFolder(), "traits.yml");
        loadTraits();
        setupProfessions();
        startPassiveEffects();
        if (projectUtils != null) {
            traitsEnabled = projectUtils.getFeatureManager().isFeatureEnabled("traits");
        }

        startRedstoneHighlighting();
    }

    /**
     * The descriptions are display text sent by setProfession; the bonuses actually granted come
     * from the event handlers, which compare against these same key strings. Each entry's name
     * equals the key it is stored under.
     */
    private void setupProfessions() {
        professions.put("Merchant", new ProfessionData("Merchant",
                "Never run out of stock and get cheapest prices when trading with villagers",
                Material.EMERALD, NamedTextColor.GREEN));

        professions.put("Lumberjack", new ProfessionData("Lumberjack",
                "Get 50% more wood and plant saplings automatically",
                Material.IRON_AXE, NamedTextColor.DARK_GREEN));

        professions.put("Miner", new ProfessionData("Miner",
                "25% chance to double ores, immune to fall damage in mines",
                Material.IRON_PICKAXE, NamedTextColor.GRAY));

        professions.put("Farmer", new ProfessionData("Farmer",
                "Crops grow 2x faster, harvest yields 50% more",
                Material.WHEAT, NamedTextColor.YELLOW));

        professions.put("Hunter", new ProfessionData("Hunter",
                "Deal 25% more damage to animals, get rare drops more often",
                Material.BOW, NamedTextColor.DARK_RED));

        professions.put("Fisherman", new ProfessionData("Fisherman",
                "Fish faster, 10% chance for treasure, never catch junk",
                Material.FISHING_ROD, NamedTextColor.AQUA));

        professions.put("Blacksmith", new ProfessionData("Blacksmith",
                "Repair items for 50% less XP, tools last 30% longer",
                Material.ANVIL, NamedTextColor.DARK_GRAY));

        professions.put("Alchemist", new ProfessionData("Alchemist",
                "Brew potions 2x faster, get extra potions 25% of the time",
                Material.BREWING_STAND, NamedTextColor.LIGHT_PURPLE));

        professions.put("Enchanter", new ProfessionData("Enchanter",
                "Enchanting costs 30% less XP, higher chance for rare enchants",
                Material.ENCHANTING_TABLE, NamedTextColor.BLUE));

        professions.put("Builder", new ProfessionData("Builder",
                "Place blocks 50% faster, use 10% less materials",
                Material.BRICKS, NamedTextColor.GOLD));

        professions.put("Explorer", new ProfessionData("Explorer",
                "Move 20% faster, find hidden structures more easily",
                Material.COMPASS, NamedTextColor.WHITE));

        professions.put("Guardian", new ProfessionData("Guardian",
                "Take 20% less damage, deal extra damage to hostile mobs",
                Material.SHIELD, NamedTextColor.DARK_BLUE));

        professions.put("Chef", new ProfessionData("Chef",
                "Food saturates 50% more, cooking is instant",
                Material.COOKED_BEEF, NamedTextColor.RED));

        // This key contains a space, and every hasProfession check and stored profession must use
        // exactly this spelling to match.
        professions.put("Redstone Master", new ProfessionData("Redstone Master",
                "See redstone signals glow, immune to redstone traps",
                Material.REDSTONE_TORCH, NamedTextColor.DARK_RED));

        professions.put("Archer", new ProfessionData("Archer",
                "Deal +20% Bow Damage, 50% chance to retain arrows",
                Material.ARROW, NamedTextColor.DARK_GREEN));

        professions.put("Beekeeper", new ProfessionData("Beekeeper",
                "Bees are passive, harvest honey without angering them",
                Material.HONEYCOMB, NamedTextColor.GOLD));

        professions.put("Necromancer", new ProfessionData("Necromancer",
                "Undead mobs are neutral to you, get bonus XP from undead kills",
                Material.WITHER_SKELETON_SKULL, NamedTextColor.DARK_GRAY));

        professions.put("Thief", new ProfessionData("Thief",
                "Pickpocket players, move silently, see player inventories",
                Material.LEATHER_BOOTS, NamedTextColor.DARK_GRAY));

        professions.put("Dragon Priest", new ProfessionData("Dragon Priest",
                "Resistant to dragon breath, can tame dragons",
                Material.DRAGON_HEAD, NamedTextColor.DARK_PURPLE));
        professions.put("Elementalist", new ProfessionData("Elementalist",
                "Control fire, water, earth, and air elements", Material.BLAZE_POWDER,
                NamedTextColor.LIGHT_PURPLE));
    }

    /**
     * Runs every 10 ticks, half a second at 20 ticks per second, starting at once. It only skips
     * its work while traits are disabled, so re-enabling resumes the highlighting without
     * rescheduling.
     */
    private void startRedstoneHighlighting() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!traitsEnabled) return;

                for (Player player : Bukkit.getOnlinePlayers()) {
                    // hasProfession is false for everyone while traits are off; the early return
                    // above already covers that case.
                    if (hasProfession(player, "Redstone Master")) {
                        highlightRedstone(player);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 10L);
    }

    /**
     * Scans a 21×21×21 cube of offsets, -10 to 10 on each axis, around the player: 9261 block
     * lookups per call. It spawns one red dust particle, seen only by this player, at the centre
     * of each redstone component whose power is above 0.
     */
    private void highlightRedstone(Player player) {
        Location loc = player.getLocation();
        int radius = 10;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    // The location is cloned for each offset because Location.add changes the
                    // instance it is called on; without the clone the offsets would pile up.
                    Block block = loc.clone().add(x, y, z).getBlock();
                    Material type = block.getType();
                    if (isRedstoneComponent(type)) {
                        if (block.getBlockPower() > 0) {
                            player.spawnParticle(Particle.DUST,
                                    block.getLocation().add(0.5, 0.5, 0.5), 1, 0.3, 0.3, 0.3, 0,
                                    new Particle.DustOptions(Color.RED, 1.0f));
                        }
                    }
                }
            }
        }
    }

    /**
     * Must be called before any menu can open. Until then openProfessionSelection reports an error
     * and the scheduled menu openings elsewhere do nothing.
     */
    public void setGuiManager(GuiManager guiManager) {
        this.guiManager = guiManager;
    }

    /**
     * Flips the player's entry in invisibilityToggledOff and adds or removes the endless
     * invisibility effect to match. It returns silently when traits are off or the player lacks
     * the Invisible origin.
     */
    public void toggleInvisibility(Player player) {
        if (!traitsEnabled || !hasTrait(player, "Invisible")) return;

        UUID uuid = player.getUniqueId();

        if (invisibilityToggledOff.contains(uuid)) {
            invisibilityToggledOff.remove(uuid);
            // Duration -1 gives an effect with no time limit, and the two false flags make it
            // non-ambient with no particles. Both branches then add weakness and hunger again, so
            // those downsides stay whether invisibility is on or off.
            player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, -1, 0, false, false));
            player.sendMessage(Component.text("Invisibility toggled ON", NamedTextColor.GREEN));
            player.playSound(player.getLocation(), Sound.BLOCK_LEVER_CLICK, 0.5f, 1.5f);
            player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, -1, 0, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, -1, 0, false, false));
        } else {
            invisibilityToggledOff.add(uuid);
            player.removePotionEffect(PotionEffectType.INVISIBILITY);
            player.sendMessage(Component.text("Invisibility toggled OFF", NamedTextColor.YELLOW));
            player.playSound(player.getLocation(), Sound.BLOCK_LEVER_CLICK, 0.5f, 0.8f);
            player.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, -1, 0, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, -1, 0, false, false));
        }

        // Saved at once so the toggle is kept in the toggles section across restarts.
        saveTraits();
    }

    /**
     * Sneaking while pressing drop is the in-game shortcut for the toggle. For Invisible-origin
     * players the drop is cancelled, so the item stays in the inventory; everyone else drops items
     * normally.
     */
    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent e) {
        if (!traitsEnabled) return;
        Player player = e.getPlayer();
        if (player.isSneaking()) {
            if (hasTrait(player, "Invisible")) {
                e.setCancelled(true);
                toggleInvisibility(player);
            }
        }
    }

    /**
     * Command entry point. While traits are disabled hasTrait returns false, so the player is told
     * they lack the trait rather than that the feature is off.
     */
    public void handleToggleCommand(Player player) {
        if (hasTrait(player, "Invisible")) {
            toggleInvisibility(player);
        } else {
            player.sendMessage(Component.text("You don't have the Invisible trait!", NamedTextColor.RED));
        }
    }

    /**
     * Re-reads the feature flag. Switching off strips effects from every online player, while
     * switching on from off reapplies them. A call that leaves the flag on changes nothing, and
     * offline players are handled by onJoin when they next join.
     */
    public void updateFeatureState() {
        if (projectUtils != null) {
            boolean wasEnabled = traitsEnabled;
            traitsEnabled = projectUtils.getFeatureManager().isFeatureEnabled("traits");
            if (!traitsEnabled) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    removeEffects(player);
                }
            } else if (!wasEnabled) {
                // Enabling gives online players their effects back, in the order onJoin uses.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Players without an origin are skipped even if they hold a profession.
                    if (getPlayerTrait(player) == null) continue;
                    applyEffects(player, getPlayerTrait(player));
                    // Profession effects come after origin effects because applyEffects resets
                    // movement speed to 0.1, which the Explorer profession then raises to 0.12.
                    applyProfessionEffects(player, getPlayerProfession(player));
                }
            }
        }
    }

    /**
     * Reads the map directly and ignores traitsEnabled, unlike hasTrait; returns null when no
     * origin is stored.
     */
    public String getPlayerTrait(Player player) {
        return playerTraits.get(player.getUniqueId());
    }

    /**
     * Reads the map directly and ignores traitsEnabled; returns null when no profession is stored.
     */
    public String getPlayerProfession(Player player) {
        return playerProfessions.get(player.getUniqueId());
    }

    /**
     * False for everyone while traits are disabled, since both checks return false then.
     */
    public boolean hasCompleteSelection(Player player) {
        return hasSelectedTrait(player) && hasSelectedProfession(player);
    }

    public void openProfessionSelection(Player player) {
        if (guiManager != null) {
            guiManager.openProfessionMenu(player);
        } else {
            player.sendMessage(Component.text("GUI Manager not available. Please report this.", NamedTextColor.RED));
        }
    }

    /**
     * Either permission is enough. While traits are disabled every target is refused, because
     * hasSelectedTrait returns false then. On success it clears the target's origin, profession
     * and the per-player sets, saves, and reopens the origin menu 20 ticks later.
     */
    public void adminResetTrait(Player admin, Player target) {
        if (!admin.hasPermission("pu.admin") && !admin.hasPermission("pu.traits.reset")) {
            admin.sendMessage(Component.text("You don't have permission to reset traits.", NamedTextColor.RED));
            return;
        }

        if (!hasSelectedTrait(target)) {
            admin.sendMessage(Component.text(target.getName() + " doesn't have a trait selected.", NamedTextColor.RED));
            return;
        }

        String oldTrait = playerTraits.get(target.getUniqueId());
        String oldProfession = playerProfessions.get(target.getUniqueId());

        // Effects are stripped before the maps are cleared; removeEffects resets attributes and
        // potions without reading the stored origin.
        removeEffects(target);
        playerTraits.remove(target.getUniqueId());
        playerProfessions.remove(target.getUniqueId());
        invisibilityToggledOff.remove(target.getUniqueId());
        redstoneMasters.remove(target.getUniqueId());
        dragonbornPlayers.remove(target.getUniqueId());
        saveTraits();

        admin.sendMessage(Component.text()
                .append(Component.text("Reset ", NamedTextColor.GREEN))
                .append(Component.text(target.getName() + "'s ", NamedTextColor.YELLOW))
                .append(Component.text("trait and profession.", NamedTextColor.GREEN))
                .build());

        target.sendMessage(Component.text()
                .append(Component.text("Your trait and profession have been reset by an admin.", NamedTextColor.GOLD))
                .append(Component.newline())
                .append(Component.text("You can now select new ones.", NamedTextColor.YELLOW))
                .build());

        // The 20-tick delay lets the reset messages arrive first. The manager and flag are checked
        // when the task fires, so no menu opens if the feature was switched off in between.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (guiManager != null && traitsEnabled) {
                guiManager.openTraitsMenu(target);
            }
        }, 20L);
    }

    /**
     * Builds one message: a header, an origin line with the invisibility state for the Invisible
     * origin, and a profession line, each only when present. If both are missing the whole message
     * is replaced by a single notice. The maps are read directly, so stored choices are shown even
     * while traits are disabled.
     */
    public void adminCheckTrait(Player admin, Player target) {
        if (!admin.hasPermission("pu.admin") && !admin.hasPermission("pu.traits.view")) {
            admin.sendMessage(Component.text("You don't have permission to view traits.", NamedTextColor.RED));
            return;
        }

        String trait = playerTraits.get(target.getUniqueId());
        String profession = playerProfessions.get(target.getUniqueId());

        Component message = Component.text()
                .append(Component.text(target.getName() + "'s traits: ", NamedTextColor.GREEN))
                .build();

        if (trait != null) {
            message = message.append(Component.text("\n• Origin: ", NamedTextColor.GRAY))
                    .append(Component.text(trait, NamedTextColor.AQUA));
            if (trait.equals("Invisible")) {
                boolean isToggledOff = invisibilityToggledOff.contains(target.getUniqueId());
                message = message.append(Component.text("\n  Invisibility: ", NamedTextColor.GRAY))
                        .append(Component.text(isToggledOff ? "OFF" : "ON",
                                isToggledOff ? NamedTextColor.RED : NamedTextColor.GREEN));
            }
        }

        if (profession != null) {
            message = message.append(Component.text("\n• Profession: ", NamedTextColor.GRAY))
                    .append(Component.text(profession, NamedTextColor.YELLOW));
        }

        if (trait == null && profession == null) {
            message = Component.text(target.getName() + " doesn't have any traits selected.", NamedTextColor.YELLOW);
        }

        admin.sendMessage(message);
    }

    /**
     * Returns a new list each call, so callers may change it freely; its order follows the
     * HashMap, not setupProfessions.
     */
    public List<String> getAvailableProfessions() {
        return new ArrayList<>(professions.keySet());
    }

    /**
     * Returns null for a name that is not in the catalogue.
     */
    public ProfessionData getProfessionData(String profession) {
        return professions.get(profession);
    }

    /**
     * Checks, in order, that the feature is on, the name is known and no profession is set yet;
     * only then does it store, save, announce and apply. Nothing here changes an existing
     * profession: only setTrait(null) and adminResetTrait clear one.
     */
    public void setProfession(Player player, String profession) {
        if (!traitsEnabled) {
            player.sendMessage(Component.text("Traits feature is currently disabled.", NamedTextColor.RED));
            return;
        }

        if (!professions.containsKey(profession)) {
            player.sendMessage(Component.text("Unknown profession: " + profession, NamedTextColor.RED));
            return;
        }

        if (playerProfessions.containsKey(player.getUniqueId())) {
            player.sendMessage(Component.text("You already have a profession! You can only have one.", NamedTextColor.RED));
            return;
        }

        playerProfessions.put(player.getUniqueId(), profession);

        // Keeps redstoneMasters in step with the stored profession.
        if (profession.equals("Redstone Master")) {
            redstoneMasters.add(player.getUniqueId());
        } else {
            redstoneMasters.remove(player.getUniqueId());
        }

        saveTraits();
        needsProfessionSelection.remove(player.getUniqueId());

        // Cannot be null here, because the name was checked against the catalogue above.
        ProfessionData data = professions.get(profession);
        player.sendMessage(Component.text()
                .append(Component.text("You selected the profession: ", NamedTextColor.GREEN))
                .append(Component.text(profession, data.getColor()))
                .append(Component.text("\n" + data.getDescription(), NamedTextColor.GRAY))
                .build());

        applyProfessionEffects(player, profession);
    }

    /**
     * A non-null trait is accepted only while the player has no origin. Null is the cleanse path,
     * which onPlayerDeath uses after a dragon kill and which clears origin and profession
     * together. The name is stored as given; a name without a case in applyEffects gets only the
     * default attribute values.
     */
    public void setTrait(Player player, String trait) {
        if (!traitsEnabled) {
            player.sendMessage(Component.text("Traits feature is currently disabled.", NamedTextColor.RED));
            return;
        }

        // The trait != null test lets the cleanse path through even though the player already has
        // an origin.
        if (hasSelectedTrait(player) && trait != null) {
            player.sendMessage(Component.text("You cannot change your origin! It is bound to your soul.", NamedTextColor.DARK_RED));
            player.sendMessage(Component.text("Only the death of an Ender Dragon can cleanse you.", NamedTextColor.GRAY));
            player.sendMessage(Component.text("Admins can reset your origin with /pu traits reset <player>", NamedTextColor.GRAY));
            return;
        }

        // Effects are stripped first in both branches so the previous origin's attributes and
        // potions do not carry over.
        removeEffects(player);

        if (trait == null) {
            playerTraits.remove(player.getUniqueId());
            playerProfessions.remove(player.getUniqueId());
            invisibilityToggledOff.remove(player.getUniqueId());
            redstoneMasters.remove(player.getUniqueId());
            dragonbornPlayers.remove(player.getUniqueId());
            player.sendMessage(Component.text("Your origin and profession have been cleansed.", NamedTextColor.YELLOW));
        } else {
            playerTraits.put(player.getUniqueId(), trait);
            applyEffects(player, trait);
            player.sendMessage(Component.text("You selected the origin: " + trait, NamedTextColor.GREEN));
            player.sendMessage(Component.text("Warning: This is permanent until you slay a Dragon.", NamedTextColor.RED));
            player.sendMessage(Component.text("Admins can reset origins with /pu traits reset <player>", NamedTextColor.GRAY));

            if (trait.equals("Invisible")) {
                player.sendMessage(Component.text("Use /pu traits toggle to turn invisibility on/off", NamedTextColor.GOLD));
                player.sendMessage(Component.text("Or press Shift + Drop Key (X by default) while sneaking", NamedTextColor.GRAY));
            }

            // Keeps dragonbornPlayers in step with the stored origin.
            if (trait.equals("DragonBorn")) {
                dragonbornPlayers.add(player.getUniqueId());
            } else {
                dragonbornPlayers.remove(player.getUniqueId());
            }

            // The profession menu opens 20 ticks later so the origin messages arrive first; the
            // manager and flag are checked when it fires.
            needsProfessionSelection.add(player.getUniqueId());
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (guiManager != null && traitsEnabled) {
                    player.sendMessage(Component.text("Now choose your profession!", NamedTextColor.GOLD));
                    guiManager.openProfessionMenu(player);
                }
            }, 20L);
        }
        // One save covers both the cleanse and the selection branch.
        saveTraits();
    }

    /**
     * Creates an empty traits.yml when it is missing, then reads players.<uuid>.trait and
     * .profession into the maps and toggles.<uuid>.invisibilityOff into the toggle set. Each
     * section key goes through UUID.fromString, which throws IllegalArgumentException for a key
     * that is not a UUID, and that exception propagates out of the constructor.
     */
    private void loadTraits() {
        if (!traitsFile.exists()) {
            try {
                // createNewFile throws IOException when the parent folder is missing. The error is
                // only printed and loading carries on, which yields an empty configuration.
                traitsFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        traitsConfig = YamlConfiguration.loadConfiguration(traitsFile);
        if (traitsConfig.contains("players")) {
            for (String key : traitsConfig.getConfigurationSection("players").getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                // Stored even when the trait key is absent, in which case getString gives null.
                playerTraits.put(uuid, traitsConfig.getString("players." + key + ".trait"));
                if (traitsConfig.contains("players." + key + ".profession")) {
                    playerProfessions.put(uuid, traitsConfig.getString("players." + key + ".profession"));
                }
            }
        }
        if (traitsConfig.contains("toggles")) {
            for (String key : traitsConfig.getConfigurationSection("toggles").getKeys(false)) {
                UUID uuid = UUID.fromString(key);
                // Only true values are loaded; a false or missing value leaves the player with
                // invisibility on.
                if (traitsConfig.getBoolean("toggles." + key + ".invisibilityOff")) {
                    invisibilityToggledOff.add(uuid);
                }
            }
        }
        // Rebuilds the two derived sets from the loaded maps, since they are not saved themselves.
        for (UUID uuid : playerTraits.keySet()) {
            String trait = playerTraits.get(uuid);
            String profession = playerProfessions.get(uuid);
            if (trait != null && trait.equals("DragonBorn")) {
                dragonbornPlayers.add(uuid);
            }
            if (profession != null && profession.equals("Redstone Master")) {
                redstoneMasters.add(uuid);
            }
        }
    }

    /**
     * Rebuilds the players and toggles sections from memory each time, so entries removed from the
     * maps vanish from the file. Setting a path to null deletes it, so a null trait leaves no
     * trait key. A write error is printed and memory keeps its state.
     */
    private void saveTraits() {
        if (traitsConfig == null) return;

        traitsConfig.set("players", null);
        for (UUID uuid : playerTraits.keySet()) {
            String path = "players." + uuid.toString();
            traitsConfig.set(path + ".trait", playerTraits.get(uuid));
            if (playerProfessions.containsKey(uuid)) {
                traitsConfig.set(path + ".profession", playerProfessions.get(uuid));
            }
        }
        traitsConfig.set("toggles", null);
        for (UUID uuid : invisibilityToggledOff) {
            // Only players who switched invisibility off get an entry; having no entry means
            // invisibility is on.
            traitsConfig.set("toggles." + uuid + ".invisibilityOff", true);
        }
        try {
            traitsConfig.save(traitsFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * False for everyone while traits are disabled, which switches off every origin bonus in the
     * handlers at once. The argument must not be null because equals is called on it, while the
     * stored value may be null.
     */
    public boolean hasTrait(Player p, String trait) {
        if (!traitsEnabled) return false;
        return trait.equals(playerTraits.get(p.getUniqueId()));
    }

    /**
     * Same rule as hasTrait for professions: false while disabled, and the argument must not be
     * null.
     */
    public boolean hasProfession(Player p, String profession) {
        if (!traitsEnabled) return false;
        return profession.equals(playerProfessions.get(p.getUniqueId()));
    }

    /**
     * Checks only the key, so a stored null value still counts as a selected origin.
     */
    public boolean hasSelectedTrait(Player p) {
        if (!traitsEnabled) return false;
        return playerTraits.containsKey(p.getUniqueId());
    }

    public boolean hasSelectedProfession(Player p) {
        if (!traitsEnabled) return false;
        return playerProfessions.containsKey(p.getUniqueId());
    }

    /**
     * Resets the four attributes, then the switch overrides some of them and adds endless,
     * particle-free effects. Potion effects from an earlier origin are not removed here; setTrait
     * calls removeEffects first. With traits disabled it strips effects instead, and a null trait
     * does nothing.
     */
    public void applyEffects(Player p, String trait) {
        if (trait == null) return;
        if (!traitsEnabled) {
            removeEffects(p);
            return;
        }

        // The defaults are 20 max health, 0.1 movement speed, 1 attack damage and scale 1, the
        // same values removeEffects restores.
        setAttribute(p, Attribute.MAX_HEALTH, 20.0);
        setAttribute(p, Attribute.MOVEMENT_SPEED, 0.1);
        setAttribute(p, Attribute.ATTACK_DAMAGE, 1.0);
        setAttribute(p, Attribute.SCALE, 1.0);

        UUID uuid = p.getUniqueId();
        // Read before the switch so the Invisible case can leave invisibility off for a player who
        // switched it off.
        boolean isInvisibilityToggledOff = invisibilityToggledOff.contains(uuid);

        switch (trait) {
            // SpeedyRunt ends with speed 0.14, 40% above the 0.1 default, at half size with 10
            // health.
            case "SpeedyRunt":
                setAttribute(p, Attribute.MOVEMENT_SPEED, 0.14);
                setAttribute(p, Attribute.SCALE, 0.5);
                setAttribute(p, Attribute.MAX_HEALTH, 10.0);
                break;
            // This sets the same speed as the default, so the origin changes no attribute here;
            // its effect lives in onMine.
            case "InefficientSmelter":
                setAttribute(p, Attribute.MOVEMENT_SPEED, 0.1);
                break;
            case "GlassCannon":
                setAttribute(p, Attribute.ATTACK_DAMAGE, 10.0);
                setAttribute(p, Attribute.MAX_HEALTH, 6.0);
                break;
            // ChickenMan is also spared all fall damage in onEntityDamage, and its clucks and eggs
            // come from the passive task.
            case "ChickenMan":
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, -1, 0, false, false));
                break;
            case "Tank":
                setAttribute(p, Attribute.MAX_HEALTH, 40.0);
                setAttribute(p, Attribute.SCALE, 1.3);
                setAttribute(p, Attribute.MOVEMENT_SPEED, 0.07);
                break;
            case "Vampire":
                p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, -1, 0, false, false));
                break;
            case "Warden":
                p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, -1, 0, false, false));
                // Amplifier 1 is level II, so Warden gets Resistance II on top of permanent
                // blindness.
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, -1, 1, false, false));
                setAttribute(p, Attribute.ATTACK_DAMAGE, 4.0);
                setAttribute(p, Attribute.MAX_HEALTH, 30.0);
                break;
            case "Slime":
                p.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, -1, 2, false, false));
                setAttribute(p, Attribute.SCALE, 0.75);
                break;
            case "Bee":
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, -1, 0, false, false));
                setAttribute(p, Attribute.SCALE, 0.6);
                setAttribute(p, Attribute.MAX_HEALTH, 6.0);
                break;
            case "Snowman":
                p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, -1, 0, false, false));
                break;
            case "GlowSquid":
                p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, -1, 0, false, false));
                p.addPotionEffect(new PotionEffect(PotionEffectType.CONDUIT_POWER, -1, 0, false, false));
                p.addPotionEffect(new PotionEffect(PotionEffectType.WATER_BREATHING, -1, 0, false, false));
                break;
            // DragonBorn gets Fire Resistance II and Resistance II here; its damage modifiers are
            // in the two damage handlers.
            case "DragonBorn":
                p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, -1, 1, false, false));
                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, -1, 1, false, false));
                setAttribute(p, Attribute.ATTACK_DAMAGE, 2.0);
                break;
            case "Invisible":
                // The flag was read above, so a player who switched invisibility off keeps
                // weakness and hunger without invisibility.
                if (!isInvisibilityToggledOff) {
                    p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, -1, 0, false, false));
                }
                p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, -1, 0, false, false));
                p.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, -1, 0, false, false));
                break;
            case "Phantom":
                p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, -1, 1, false, false));
                setAttribute(p, Attribute.SCALE, 0.8);
                break;
            case "Elemental":
                p.addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, -1, 1, false, false));
                p.addPotionEffect(new PotionEffect(PotionEffectType.WATER_BREATHING, -1, 0, false, false));
                p.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, -1, 0, false, false));
                break;
        }
    }

    /**
     * Only Explorer changes anything here, setting movement speed to 0.12, 20% above 0.1. Because
     * it sets the base value outright, it must run after applyEffects, and it replaces an origin's
     * own speed: SpeedyRunt's 0.14 or Tank's 0.07 both become 0.12. The other cases do nothing;
     * their bonuses live in the event handlers.
     */
    public void applyProfessionEffects(Player p, String profession) {
        if (profession == null) return;
        if (!traitsEnabled) return;

        switch (profession) {
            case "Explorer":
                setAttribute(p, Attribute.MOVEMENT_SPEED, 0.12);
                break;
            case "Redstone Master":
                break;
            case "Archer":
                break;
            case "Chef":
                break;
        }
    }

    /**
     * Restores the four attributes to the values applyEffects starts from, and removes every
     * potion type that an origin or bonus here adds, including Vampire's night strength and the
     * Chef's saturation. It reads neither the stored origin nor the maps. It also removes those
     * effects when they came from elsewhere, such as a potion the player drank.
     */
    public void removeEffects(Player p) {
        setAttribute(p, Attribute.MOVEMENT_SPEED, 0.1);
        setAttribute(p, Attribute.SCALE, 1.0);
        setAttribute(p, Attribute.MAX_HEALTH, 20.0);
        setAttribute(p, Attribute.ATTACK_DAMAGE, 1.0);
        p.removePotionEffect(PotionEffectType.SLOW_FALLING);
        p.removePotionEffect(PotionEffectType.NIGHT_VISION);
        p.removePotionEffect(PotionEffectType.STRENGTH);
        p.removePotionEffect(PotionEffectType.INVISIBILITY);
        p.removePotionEffect(PotionEffectType.WEAKNESS);
        p.removePotionEffect(PotionEffectType.HUNGER);
        p.removePotionEffect(PotionEffectType.JUMP_BOOST);
        p.removePotionEffect(PotionEffectType.BLINDNESS);
        p.removePotionEffect(PotionEffectType.RESISTANCE);
        p.removePotionEffect(PotionEffectType.SPEED);
        p.removePotionEffect(PotionEffectType.CONDUIT_POWER);
        p.removePotionEffect(PotionEffectType.WATER_BREATHING);
        p.removePotionEffect(PotionEffectType.SATURATION);
        p.removePotionEffect(PotionEffectType.FIRE_RESISTANCE);
        p.removePotionEffect(PotionEffectType.GLOWING);
        p.removePotionEffect(PotionEffectType.RESISTANCE);
    }

    /**
     * Sets the base value, so modifiers from armour or other sources still apply on top; a player
     * without the attribute is skipped.
     */
    private void setAttribute(Player p, Attribute attr, double value) {
        AttributeInstance instance = p.getAttribute(attr);
        if (instance != null) instance.setBaseValue(value);
    }

    /**
     * Every 20 ticks, after an initial 20-tick delay, walks the stored origins and applies their
     * timed parts to players who are online and alive. Short effects lasting 40 to 220 ticks are
     * renewed each run, so they fade soon after their condition stops holding. Random chances are
     * rolled once per run, so a 0.02 chance fires about once in 50 runs, roughly every 50 seconds.
     */
    private void startPassiveEffects() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!traitsEnabled) return;

                for (UUID uuid : playerTraits.keySet()) {
                    // Stored origins include offline players, for whom getPlayer returns null and
                    // the entry is skipped.
                    Player p = Bukkit.getPlayer(uuid);
                    if (p == null || !p.isOnline() || p.isDead()) continue;
                    String trait = playerTraits.get(uuid);

                    // Math.random() > 0.8 holds about one run in five, so a sneaking Invisible
                    // player gives off a bat sound about every 5 seconds.
                    if (trait.equals("Invisible") && p.isSneaking() && Math.random() > 0.8)
                        p.getWorld().playSound(p.getLocation(), Sound.ENTITY_BAT_HURT, 1f, 1.5f);

                    if (trait.equals("Vampire")) {
                        long time = p.getWorld().getTime();
                        // World time between 13000 and 23000 counts as night here.
                        boolean isNight = time > 13000 && time < 23000;

                        if (isNight) {
                            // Strength lasts 40 ticks while runs come every 20, so it does not
                            // lapse between runs at night.
                            p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 40, 0, false, false));
                        } else {
                            Block b = p.getLocation().getBlock();
                            // Daytime burning needs full sky light of 15, the overworld and no
                            // storm; 60 fire ticks are set again each second, so burning continues
                            // while the player stays exposed.
                            if (b.getLightFromSky() == 15 && p.getWorld().getEnvironment() == World.Environment.NORMAL && !p.getLocation().getWorld().hasStorm())
                                p.setFireTicks(60);
                        }
                    }

                    // Hydrophobe has no case in applyEffects and works only through this check.
                    // Being in water, or under open sky in a storm, costs 1 health per run.
                    if (trait.equals("Hydrophobe") && (p.isInWater() || (p.getWorld().hasStorm() && p.getLocation().getBlock().getLightFromSky() == 15))) {
                        p.damage(1.0);
                        p.playSound(p.getLocation(), Sound.ENTITY_ENDERMAN_HURT, 1f, 1f);
                        // About one run in five while exposed, the player is moved to a random
                        // spot up to 5 blocks away on X and Z: random*10-5 spans -5 to 5. The spot
                        // is placed one block above the highest block there.
                        if (Math.random() > 0.8) {
                            Location loc = p.getLocation().add(Math.random() * 10 - 5, 0, Math.random() * 10 - 5);
                            loc.setY(p.getWorld().getHighestBlockYAt(loc) + 1);
                            p.teleport(loc);
                            p.sendMessage(Component.text("Water burns!", NamedTextColor.AQUA));
                        }
                    }

                    if (trait.equals("ChickenMan")) {
                        // The 0.98 and 0.998 thresholds give a cluck about once in 50 runs and an
                        // egg about once in 500, roughly every 8 minutes.
                        if (Math.random() > 0.98) p.playSound(p.getLocation(), Sound.ENTITY_CHICKEN_AMBIENT, 1f, 1f);
                        if (Math.random() > 0.998) {
                            p.getWorld().dropItemNaturally(p.getLocation(), new ItemStack(Material.EGG));
                            p.playSound(p.getLocation(), Sound.ENTITY_CHICKEN_EGG, 1f, 1f);
                        }
                    }

                    if (trait.equals("Snowman")) {
                        double temp = p.getWorld().getTemperature(p.getLocation().getBlockX(), p.getLocation().getBlockY(), p.getLocation().getBlockZ());
                        // A biome temperature above 0.95 at the player's block costs 1 health per
                        // run, so 1 health per second.
                        if (temp > 0.95) {
                            p.damage(1.0);
                            p.playSound(p.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 0.5f, 1f);
                        }
                        // About one run in ten, a snow layer is placed in the player's own block,
                        // but only if that block is air and the block below is solid and not
                        // already snow.
                        if (Math.random() < 0.1) {
                            Block under = p.getLocation().getBlock().getRelative(BlockFace.DOWN);
                            if (under.getType().isSolid() && under.getType() != Material.SNOW) {
                                Block snowBlock = p.getLocation().getBlock();
                                if (snowBlock.getType() == Material.AIR) snowBlock.setType(Material.SNOW);
                            }
                        }
                    }

                    if (trait.equals("GlowSquid")) {
                        if (!p.isInWaterOrRainOrBubbleColumn()) {
                            // Out of water and rain the blindness is renewed for 40 ticks; in
                            // water or rain, glowing for 60 ticks is renewed instead.
                            p.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0, false, false));
                            // This check runs once every 20 ticks, so the tick count grows by 20
                            // between runs and the damage lands every fifth run (5 s).
                            if (p.getTicksLived() / 20 % 5 == 0) {
                                p.damage(1.0);
                                p.playSound(p.getLocation(), Sound.ENTITY_SQUID_HURT, 0.5f, 1f);
                            }
                        } else {
                            p.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 60, 0, false, false));
                        }
                    }

                    if (trait.equals("Bee")) {
                        if (Math.random() < 0.02) p.playSound(p.getLocation(), Sound.ENTITY_BEE_LOOP_AGGRESSIVE, 0.3f, 1.5f);
                    }

                    if (trait.equals("Slime")) {
                        if (p.getVelocity().getY() > 0.5 && Math.random() < 0.3) p.playSound(p.getLocation(), Sound.BLOCK_SLIME_BLOCK_STEP, 0.5f, 1.5f);
                    }

                    if (trait.equals("DragonBorn")) {
                        for (Entity entity : p.getNearbyEntities(20, 20, 20)) {
                            if (entity instanceof EnderDragon) {
                                p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 100, 0, false, false));
                                break;
                            }
                        }
                    }
                    
                    if (trait.equals("Phantom")) {
                        long time = p.getWorld().getTime();
                        boolean isNight = time > 13000 && time < 23000;

                        if (isNight) {
                            // The 220-tick effects are renewed every second, so after dusk or dawn
                            // the new effect starts within a second, while the previous one can
                            // linger up to 11 seconds.
                            p.addPotionEffect(new PotionEffect(PotionEffectType.NIGHT_VISION, 220, 0, false, false));
                        } else {
                            p.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 220, 0, false, false));
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * A Thief who starts sneaking within 2 blocks of another player's back makes one attempt, on
     * the first such player found; releasing sneak does nothing.
     */
    @EventHandler
    public void onPlayerSneak(PlayerToggleSneakEvent event) {
        if (!traitsEnabled) return;
        Player player = event.getPlayer();
        if (!hasProfession(player, "Thief")) return;

        if (event.isSneaking()) {
            for (Entity nearby : player.getNearbyEntities(2, 2, 2)) {
                if (nearby instanceof Player) {
                    Player target = (Player) nearby;
                    if (target.equals(player)) continue;
                    if (isBehindPlayer(player, target)) {
                        attemptPickpocket(player, target);
                        break;
                    }
                }
            }
        }
    }

    // Compares the direction from target to thief with the target's facing yaw
    private boolean isBehindPlayer(Player thief, Player target) {
        // Yaw 0 faces +Z, which atan2 gives as 90, so the yaw is turned by 90. Both angles are
        // normalised to 0..360 first: Bukkit yaw can be negative and atan2 returns -180..180. For
        // example, yaw -90 (facing +X) becomes 0 and an atan2 result of -45 becomes 315.
        Location thiefLoc = thief.getLocation();
        Location targetLoc = target.getLocation();
        float targetYaw = targetLoc.getYaw();
        double dx = thiefLoc.getX() - targetLoc.getX();
        double dz = thiefLoc.getZ() - targetLoc.getZ();
        double angleToThief = Math.atan2(dz, dx) * 180 / Math.PI;
        angleToThief = (angleToThief + 360) % 360;
        float facingAngle = (targetYaw + 90 + 360) % 360;
        // Folding takes the shorter way round the circle: angles 350 and 10 differ by 340, which
        // folds to 20.
        double angleDiff = Math.abs(angleToThief - facingAngle);
        if (angleDiff > 180) angleDiff = 360 - angleDiff;
        // After folding angleDiff is at most 180, so the < 270 test always holds and the result is
        // angleDiff > 90. Example: target yaw 0 gives facing 90; a thief one block toward -Z gives
        // atan2(-1, 0) = -90, normalised to 270, a difference of 180, so the thief counts as
        // behind.
        return angleDiff > 90 && angleDiff < 270;
    }

    /**
     * Enforces a 30,000 ms cooldown, then rolls detection (0.2) before the steal roll. Success is
     * 0.3, halved to 0.15 if the target sprints or blocks, so an undetected attempt on a walking
     * target succeeds with overall chance 0.8 × 0.3 = 0.24. Every attempt that gets past the
     * cooldown restarts it, whatever its outcome.
     */
    private void attemptPickpocket(Player thief, Player target) {
        if (System.currentTimeMillis() - getLastPickpocketTime(thief) < 30000) {
            thief.sendMessage(Component.text("You need to wait before pickpocketing again!", NamedTextColor.RED));
            return;
        }
        double successChance = 0.3;
        if (target.isSprinting() || target.isBlocking()) successChance *= 0.5;
        double detectionChance = 0.2;
        // Detection ends the attempt before any steal roll; the thief glows for 200 ticks, 10
        // seconds.
        if (Math.random() < detectionChance) {
            target.sendMessage(Component.text("You feel someone trying to pickpocket you!", NamedTextColor.RED));
            thief.sendMessage(Component.text(target.getName() + " noticed you!", NamedTextColor.RED));
            thief.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 200, 0, false, false));
            setLastPickpocketTime(thief, System.currentTimeMillis());
            return;
        }
        if (Math.random() < successChance) {
            ItemStack stolenItem = stealRandomItem(target);
            if (stolenItem != null) {
                // addItem returns the stacks that did not fit; they are dropped at the thief's
                // feet so nothing is lost.
                HashMap<Integer, ItemStack> leftover = thief.getInventory().addItem(stolenItem);
                if (!leftover.isEmpty()) {
                    for (ItemStack item : leftover.values()) thief.getWorld().dropItem(thief.getLocation(), item);
                }
                thief.sendMessage(Component.text("Successfully pickpocketed " + stolenItem.getAmount() + " " + stolenItem.getType().name() + " from " + target.getName() + "!", NamedTextColor.GREEN));
                givePickpocketExperience(thief);
                thief.playSound(thief.getLocation(), Sound.ENTITY_FOX_SNIFF, 0.5f, 1.5f);
                target.playSound(target.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.3f, 2f);
            } else {
                thief.sendMessage(Component.text("Target has nothing valuable to steal!", NamedTextColor.YELLOW));
            }
        } else {
            thief.sendMessage(Component.text("Failed to pickpocket " + target.getName() + "!", NamedTextColor.RED));
            // A failure also has a 0.3 chance of naming the thief to the target and making the
            // thief glow for 400 ticks.
            if (Math.random() < 0.3) {
                target.sendMessage(Component.text(thief.getName() + " tried to pickpocket you!", NamedTextColor.RED));
                thief.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 400, 0, false, false));
            }
        }
        setLastPickpocketTime(thief, System.currentTimeMillis());
    }

    /**
     * Picks uniformly among slots 0 to 35, the main inventory and hotbar, that hold a valuable
     * item, so armour and offhand are never chosen. It takes 1 to 3 items, capped at the stack
     * size, and returns null when no slot qualifies.
     */
    private ItemStack stealRandomItem(Player target) {
        PlayerInventory inventory = target.getInventory();
        List<Integer> valuableSlots = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null && !item.getType().isAir() && isValuableItem(item)) valuableSlots.add(i);
        }
        if (valuableSlots.isEmpty()) return null;
        int slot = valuableSlots.get((int) (Math.random() * valuableSlots.size()));
        ItemStack original = inventory.getItem(slot);
        // (int)(random*3)+1 gives 1, 2 or 3; for a stack of 2 and a roll of 3, Math.min limits the
        // steal to 2.
        int stealAmount = Math.min(original.getAmount(), (int) (Math.random() * 3) + 1);
        // The clone keeps the item's meta; only its amount is changed.
        ItemStack stolen = original.clone();
        stolen.setAmount(stealAmount);
        // A fully taken stack leaves the slot empty; otherwise the reduced original is written
        // back into the same slot.
        if (original.getAmount() == stealAmount) {
            inventory.setItem(slot, new ItemStack(Material.AIR));
        } else {
            original.setAmount(original.getAmount() - stealAmount);
            inventory.setItem(slot, original);
        }
        return stolen;
    }

    /**
     * Only these exact material types can be pickpocketed; everything else is ignored by
     * stealRandomItem.
     */
    private boolean isValuableItem(ItemStack item) {
        Material type = item.getType();
        return type == Material.DIAMOND || type == Material.EMERALD || type == Material.GOLD_INGOT || type == Material.IRON_INGOT || type == Material.NETHERITE_INGOT || type == Material.NETHERITE_SCRAP || type == Material.ENDER_PEARL || type == Material.BLAZE_ROD || type == Material.GHAST_TEAR || type == Material.SHULKER_SHELL || type == Material.HEART_OF_THE_SEA || type == Material.NAUTILUS_SHELL || type == Material.TOTEM_OF_UNDYING || type == Material.ENCHANTED_GOLDEN_APPLE || type == Material.EXPERIENCE_BOTTLE || type == Material.ENDER_EYE;
    }

    private long getLastPickpocketTime(Player player) {
        return lastPickpocketTimes.getOrDefault(player.getUniqueId(), 0L);
    }

    private void setLastPickpocketTime(Player player, long time) {
        lastPickpocketTimes.put(player.getUniqueId(), time);
    }

    private void givePickpocketExperience(Player player) {
        // giveExp adds 5 experience points, not levels.
        player.giveExp(5);
    }

    /**
     * Adds profession bonuses to block breaks that are not already cancelled. The Lumberjack
     * branch returns early after a log; the others only add drops. A player holds at most one
     * profession, so at most one branch applies.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent e) {
        if (!traitsEnabled) return;
        if (e.isCancelled()) return;
        Player p = e.getPlayer();
        Material type = e.getBlock().getType();
        Location loc = e.getBlock().getLocation();

        // Matching by name takes in any material whose name contains LOG or WOOD, stripped logs
        // included.
        if (hasProfession(p, "Lumberjack") && (type.name().contains("LOG") || type.name().contains("WOOD"))) {
            int baseAmount = 1;
            if (Math.random() < 0.5) baseAmount = 2;
            // The normal drops are cancelled and replaced by one log, or two with chance 0.5, so
            // 1.5 logs on average. The drop uses the block's own type, so a stripped log yields
            // stripped logs.
            e.setDropItems(false);
            loc.getWorld().dropItemNaturally(loc, new ItemStack(type, baseAmount));
            // With chance 0.3 a sapling is set in the block above, only if that block is air;
            // getSaplingFromLog returns null for unmapped types, which plants nothing.
            if (Math.random() < 0.3) {
                Material sapling = getSaplingFromLog(type);
                if (sapling != null) {
                    Block above = loc.getBlock().getRelative(BlockFace.UP);
                    if (above.getType() == Material.AIR) {
                        above.setType(sapling);
                        p.playSound(loc, Sound.BLOCK_GRASS_PLACE, 1f, 1f);
                    }
                }
            }
            return;
        }

        if (hasProfession(p, "Miner")) {
            // With chance 0.25, one extra item of the ore's drop comes on top of the normal drops;
            // for iron, gold and copper ore the extra is an ingot.
            if (isOre(type) && Math.random() < 0.25) {
                Material drop = getOreDrop(type);
                if (drop != null) {
                    loc.getWorld().dropItemNaturally(loc, new ItemStack(drop));
                    p.playSound(loc, Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 1f, 1f);
                }
            }
        }

        if (hasProfession(p, "Farmer")) {
            if (isCrop(type)) {
                // The bonus is half the crop items the block drops, rounded up: 3 carrots give 2
                // extra, and a crop that drops none of its produce gives none.
                int extraAmount = 0;
                for (ItemStack item : e.getBlock().getDrops()) if (item.getType() == getCropDrop(type)) extraAmount += item.getAmount();
                extraAmount = (int) Math.ceil(extraAmount * 0.5);
                if (extraAmount > 0) {
                    Material drop = getCropDrop(type);
                    if (drop != null) loc.getWorld().dropItemNaturally(loc, new ItemStack(drop, extraAmount));
                }
            }
        }

        if (hasProfession(p, "Beekeeper")) {
            // Only bee nests give the extra honeycomb, half the time; a beehive passes this test
            // but gets nothing.
            if (type == Material.BEE_NEST || type == Material.BEEHIVE) {
                if (type == Material.BEE_NEST && Math.random() < 0.5) loc.getWorld().dropItemNaturally(loc, new ItemStack(Material.HONEYCOMB));
            }
        }

        if (hasProfession(p, "Redstone Master")) {
            // A broken redstone component has a 0.1 chance of dropping one extra redstone dust.
            if (isRedstoneComponent(type) && Math.random() < 0.1) loc.getWorld().dropItemNaturally(loc, new ItemStack(Material.REDSTONE));
        }
    }

    /**
     * Only kills credited to a player are handled; other deaths return at once.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent e) {
        if (!traitsEnabled) return;
        Player killer = e.getEntity().getKiller();
        if (killer == null) return;

        if (hasProfession(killer, "Hunter")) {
            EntityType type = e.getEntityType();
            if (isAnimal(type)) {
                // Each original drop is kept and, with chance 0.15, duplicated as a separate
                // stack.
                List<ItemStack> newDrops = new ArrayList<>();
                for (ItemStack drop : e.getDrops()) {
                    newDrops.add(drop);
                    if (Math.random() < 0.15) newDrops.add(drop.clone());
                }
                // The drop list is rebuilt after the loop because adding to it while iterating
                // would throw ConcurrentModificationException.
                e.getDrops().clear();
                e.getDrops().addAll(newDrops);
                // Experience is scaled by 1.25 and truncated: 3 XP becomes 3, 4 becomes 5.
                e.setDroppedExp((int) (e.getDroppedExp() * 1.25));
            }
        }

        if (hasProfession(killer, "Necromancer")) {
            EntityType type = e.getEntityType();
            if (isUndeadMob(type)) {
                // Undead kills by a Necromancer give double experience and a 0.2 chance of one
                // extra rotten flesh.
                e.setDroppedExp(e.getDroppedExp() * 2);
                if (Math.random() < 0.2) e.getDrops().add(new ItemStack(Material.ROTTEN_FLESH));
            }
        }

        if (hasProfession(killer, "Archer")) {
            if (e.getEntityType() == EntityType.SKELETON && Math.random() < 0.25) e.getDrops().add(new ItemStack(Material.ARROW, 2));
        }

        if (hasProfession(killer, "Dragon Priest")) {
            if (e.getEntityType() == EntityType.ENDER_DRAGON) {
                // A Dragon Priest's dragon kill triples the experience and adds a dragon egg to
                // the drops.
                e.setDroppedExp(e.getDroppedExp() * 3);
                e.getDrops().add(new ItemStack(Material.DRAGON_EGG));
            }
        }

        if (hasTrait(killer, "DragonBorn") && e.getEntityType() == EntityType.ENDER_DRAGON) {
            killer.sendMessage(Component.text("Your draconic heritage gives you strength!", NamedTextColor.GOLD));
            // Strength II for 600 ticks, 30 seconds, after a dragon kill.
            killer.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 600, 1, false, false));
        }
    }

    /**
     * Acts only on a successful catch of an item entity. Junk is turned into a random fish while
     * keeping the stack size, and a 0.1 chance also drops one random treasure at the player's
     * feet.
     */
    @EventHandler
    public void onPlayerFish(PlayerFishEvent e) {
        if (!traitsEnabled) return;
        if (e.getState() == PlayerFishEvent.State.CAUGHT_FISH) {
            Player p = e.getPlayer();
            if (hasProfession(p, "Fisherman")) {
                if (e.getCaught() instanceof Item) {
                    Item item = (Item) e.getCaught();
                    ItemStack caught = item.getItemStack();
                    if (isJunkItem(caught.getType())) {
                        caught.setType(getRandomFish());
                        // The changed stack is written back to the item entity so the new type is
                        // what the player receives.
                        item.setItemStack(caught);
                    }
                    if (Math.random() < 0.1) {
                        ItemStack treasure = getRandomTreasure();
                        p.getWorld().dropItemNaturally(p.getLocation(), treasure);
                        p.sendMessage(Component.text("You found treasure while fishing!", NamedTextColor.GOLD));
                        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1f);
                    }
                }
            }
        }
    }

    /**
     * Two Merchant and Chef paths share this handler; both defer their work by one tick through
     * the scheduler.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent e) {
        if (!traitsEnabled) return;
        if (e.getWhoClicked() instanceof Player) {
            Player p = (Player) e.getWhoClicked();
            if (hasProfession(p, "Merchant")) {
                if (e.getInventory().getType() == InventoryType.MERCHANT) {
                    Merchant merchant = (Merchant) e.getInventory().getHolder();
                    if (merchant != null) {
                        // Deferred one tick so the click is processed first. The window is checked
                        // again in case the player closed it, or opened another, during that tick.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (p.getOpenInventory().getTopInventory().getHolder() == merchant && !merchantTrades.containsKey(p.getUniqueId())) {
                                // Copies of the recipes are edited and handed to the merchant
                                // through setRecipes. Its own recipes are kept and given back when
                                // the window closes (onInventoryClose), so the rewrite holds only
                                // for this player and runs once per window, not on every click.
                                List<MerchantRecipe> recipes = new ArrayList<>(merchant.getRecipes());
                                merchantTrades.put(p.getUniqueId(), new ArrayList<>(recipes));
                                recipes.replaceAll(MerchantRecipe::new);
                                for (MerchantRecipe recipe : recipes) {
                                    // Max uses is raised to Integer.MAX_VALUE so the trade does
                                    // not lock from use while this window is open.
                                    recipe.setMaxUses(Integer.MAX_VALUE);
                                    List<ItemStack> ingredients = recipe.getIngredients();
                                    if (!ingredients.isEmpty()) {
                                        ItemStack ingredient = ingredients.get(0);
                                        if (ingredient != null && !ingredient.getType().isAir()) {
                                            // Amounts 1 to 3 become 1. Above 3, integer division
                                            // by 3 applies, so 10 becomes 3 and 64 becomes 21. An
                                            // emerald ingredient above 1 is then forced to 1, so a
                                            // 20-emerald price becomes 1.
                                            int newAmount = 1;
                                            if (ingredient.getAmount() > 3) {
                                                newAmount = Math.max(1, ingredient.getAmount() / 3);
                                            }
                                            if (ingredient.getType() == Material.EMERALD && ingredient.getAmount() > 1) {
                                                newAmount = 1;
                                            }
                                            ingredient.setAmount(newAmount);
                                            // The whole list is handed back, so a second
                                            // ingredient stays as it was.
                                            recipe.setIngredients(ingredients);
                                        }
                                    }
                                }
                                merchant.setRecipes(recipes);
                                // Metadata marks the bonus notice as shown, so it appears only
                                // once while that metadata stays set on the player.
                                if (!p.hasMetadata("merchant_bonus_shown")) {
                                    p.sendMessage(Component.text("§aMerchant Bonus: Unlimited trades and cheapest prices!", NamedTextColor.GREEN));
                                    p.setMetadata("merchant_bonus_shown", new FixedMetadataValue(plugin, true));
                                }
                            }
                        }, 1L);
                    }
                }
            }
            if (hasProfession(p, "Chef")) {
                if (e.getInventory().getType() == InventoryType.FURNACE) {
                    if (e.getSlotType() == InventoryType.SlotType.FUEL) {
                        // Runs one tick later so the fuel click has landed. Slot 0 is the furnace
                        // input and slot 2 the result; the cooked items join what the result slot
                        // holds, and nothing is cooked when they don't fit there.
                        Bukkit.getScheduler().runTaskLater(plugin, () -> {
                            if (e.getInventory().getItem(0) != null) {
                                Material raw = e.getInventory().getItem(0).getType();
                                Material cooked = getCookedItem(raw);
                                ItemStack result = e.getInventory().getItem(2);
                                // Example: 5 raw beef with 3 cooked beef already in the result
                                // gives 8, within the stack size of 64, so the result becomes 8
                                // cooked beef and the input slot empties. The fuel slot is not
                                // touched.
                                int amount = e.getInventory().getItem(0).getAmount() + (result == null ? 0 : result.getAmount());
                                // The result slot must be empty or hold the same cooked type, and
                                // the total must fit one stack; otherwise the furnace is left as
                                // it was.
                                if (cooked != null && (result == null || result.getType() == cooked) && amount <= cooked.getMaxStackSize()) {
                                    e.getInventory().setItem(2, new ItemStack(cooked, amount));
                                    e.getInventory().setItem(0, new ItemStack(Material.AIR));
                                }
                            }
                        }, 1L);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent e) {
        if (!traitsEnabled) return;
        if (e.isCancelled()) return;
        Player p = e.getPlayer();
        if (hasProfession(p, "Builder")) {
            if (Math.random() < 0.1) {
                // A stack of one is skipped. Otherwise one item is added back, 10% of the time,
                // to the hand that placed the block.
                ItemStack item = e.getItemInHand();
                if (item.getAmount() > 1) {
                    item.setAmount(item.getAmount() + 1);
                    // Written back to the slot of the hand that placed the block, main hand or off
                    // hand.
                    p.getInventory().setItem(e.getHand(), item);
                }
            }
        }

        if (hasProfession(p, "Redstone Master")) {
            // Placing a redstone component only plays a sound; there is no other placement bonus
            // for this profession.
            if (isRedstoneComponent(e.getBlock().getType())) p.playSound(e.getBlock().getLocation(), Sound.BLOCK_STONE_PLACE, 0.5f, 1.5f);
        }
    }

    /**
     * Victim-side damage changes; onEntityDamageOriginal acts on the same event, so the
     * multipliers stack. A Guardian with the Tank origin falling takes 0.8 × 0.5 = 0.4 of the fall
     * damage.
     */
    @EventHandler
    public void onEntityDamage(EntityDamageEvent e) {
        if (!traitsEnabled) return;
        if (e.getEntity() instanceof Player) {
            Player p = (Player) e.getEntity();
            // Every damage cause is cut to 80% for a Guardian: 10 becomes 8.
            if (hasProfession(p, "Guardian")) e.setDamage(e.getDamage() * 0.8);
        }

        if (e.getEntity() instanceof Player && e.getCause() == EntityDamageEvent.DamageCause.FALL) {
            Player p = (Player) e.getEntity();
            if (hasProfession(p, "Miner")) {
                // Fall damage is cancelled below Y 60 in any world, since the world is not
                // checked.
                if (p.getLocation().getY() < 60) {
                    e.setCancelled(true);
                    p.playSound(p.getLocation(), Sound.BLOCK_METAL_PLACE, 0.5f, 1f);
                }
            }
        }

        if (e.getEntity() instanceof Player && e.getCause() == EntityDamageEvent.DamageCause.FALL) {
            Player p = (Player) e.getEntity();
            String trait = playerTraits.get(p.getUniqueId());
            if (trait != null) {
                // These three origins ignore all fall damage; only Slime and Bee play a sound.
                if (trait.equals("Slime") || trait.equals("ChickenMan") || trait.equals("Bee")) {
                    e.setCancelled(true);
                    if (trait.equals("Slime")) p.playSound(p.getLocation(), Sound.BLOCK_SLIME_BLOCK_FALL, 0.5f, 1f);
                    else if (trait.equals("Bee")) p.playSound(p.getLocation(), Sound.ENTITY_BEE_LOOP, 0.3f, 1f);
                }
            }
        }

        if (e.getEntity() instanceof Player) {
            Player p = (Player) e.getEntity();
            if (hasProfession(p, "Redstone Master")) {
                if (e.getCause() == EntityDamageEvent.DamageCause.BLOCK_EXPLOSION) {
                    // Block explosions deal 20% to a Redstone Master: 10 becomes 2.
                    e.setDamage(e.getDamage() * 0.2);
                    p.playSound(p.getLocation(), Sound.BLOCK_REDSTONE_TORCH_BURNOUT, 0.5f, 1f);
                }
            }
        }

        if (e.getEntity() instanceof Player) {
            Player p = (Player) e.getEntity();
            // Contact damage, such as from a cactus, is cut to 10% for a Beekeeper.
            if (hasProfession(p, "Beekeeper") && e.getCause() == EntityDamageEvent.DamageCause.CONTACT) e.setDamage(e.getDamage() * 0.1);
        }

        if (e.getEntity() instanceof Player) {
            Player p = (Player) e.getEntity();
            if (hasTrait(p, "DragonBorn")) {
                if (e.getCause() == EntityDamageEvent.DamageCause.DRAGON_BREATH ||
                        e.getCause() == EntityDamageEvent.DamageCause.FIRE ||
                        e.getCause() == EntityDamageEvent.DamageCause.FIRE_TICK ||
                        e.getCause() == EntityDamageEvent.DamageCause.LAVA) {
                    // Dragon breath, fire, burning and lava deal half damage to DragonBorn
                    // players.
                    e.setDamage(e.getDamage() * 0.5);
                }
            }
        }
    }

    /**
     * Mostly attacker-side multipliers, plus the Beekeeper's cut on bee stings. An origin bonus
     * and a profession bonus can both apply to one hit: an Elemental Necromancer hitting a zombie
     * with flint and steel deals 1.3 × 1.25 = 1.625 times the damage.
     */
    @EventHandler
    public void onEntityDamageByEntity(EntityDamageByEntityEvent e) {
        if (!traitsEnabled) return;
        if (e.getDamager() instanceof Player) {
            Player p = (Player) e.getDamager();
            if (hasProfession(p, "Guardian")) {
                if (isHostileMob(e.getEntityType())) {
                    // A Guardian hitting a listed hostile mob deals 1.3 times the damage.
                    e.setDamage(e.getDamage() * 1.3);
                    p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 1f, 1f);
                }
            }
        }

        if (e.getDamager() instanceof Player) {
            Player p = (Player) e.getDamager();
            // A Hunter hitting a listed animal deals 1.25 times the damage.
            if (hasProfession(p, "Hunter")) if (isAnimal(e.getEntityType())) e.setDamage(e.getDamage() * 1.25);
        }

        // Only arrows shot by a player count. Each hit deals 1.2 times the damage and has a 0.5
        // chance of returning one arrow, so about half the arrows that hit come back; misses never
        // reach this event.
        if (e.getDamager() instanceof Arrow) {
            Arrow arrow = (Arrow) e.getDamager();
            if (arrow.getShooter() instanceof Player) {
                Player p = (Player) arrow.getShooter();
                if (hasProfession(p, "Archer")) {
                    e.setDamage(e.getDamage() * 1.2);
                    if (Math.random() < 0.5) {
                        // When the inventory is full the arrow returned by addItem is not dropped,
                        // so it is not received.
                        p.getInventory().addItem(new ItemStack(Material.ARROW));
                        p.playSound(p.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.3f, 1.5f);
                    }
                }
            }
        }

        if (e.getDamager() instanceof Player && isUndeadMob(e.getEntity().getType())) {
            Player p = (Player) e.getDamager();
            if (hasProfession(p, "Necromancer")) {
                e.setDamage(e.getDamage() * 1.25);
                if (Math.random() < 0.1) p.sendMessage(Component.text("The undead sense your power...", NamedTextColor.DARK_PURPLE));
            }
        }

        if (e.getDamager() instanceof Bee) {
            if (e.getEntity() instanceof Player) {
                Player p = (Player) e.getEntity();
                if (hasProfession(p, "Beekeeper")) e.setDamage(e.getDamage() * 0.1);
            }
        }

        if (e.getDamager() instanceof Player && e.getEntity() instanceof EnderDragon) {
            Player p = (Player) e.getDamager();
            if (hasTrait(p, "DragonBorn")) {
                // DragonBorn players deal 1.5 times the damage to the Ender Dragon.
                e.setDamage(e.getDamage() * 1.5);
                if (Math.random() < 0.2) p.sendMessage(Component.text("Your draconic rage fuels your attacks!", NamedTextColor.RED));
            }
        }

        if (e.getDamager() instanceof Player) {
            Player p = (Player) e.getDamager();
            if (hasTrait(p, "Elemental")) {
                ItemStack weapon = p.getInventory().getItemInMainHand();
                Material weaponType = weapon.getType();
                // Only melee hits count, because the damager must be the player. Fire items deal
                // 1.3 times the damage and set the target alight for 100 ticks; a trident deals
                // 1.5 times only while the attacker is in water, rain or a bubble column.
                if (weaponType == Material.FLINT_AND_STEEL || weaponType == Material.FIRE_CHARGE) {
                    e.setDamage(e.getDamage() * 1.3);
                    e.getEntity().setFireTicks(100);
                } else if (weaponType == Material.TRIDENT) {
                    if (p.isInWaterOrRainOrBubbleColumn()) {
                        e.setDamage(e.getDamage() * 1.5);
                    }
                }
            }
        }
    }

    /**
     * Scans a 7×7×7 cube, 343 blocks, around the player on every XP gain, and each profession
     * scales the gain when its block is nearby. Results are truncated: Enchanter's 1.3 turns 3 XP
     * into 3 and 10 into 13, Blacksmith's 1.5 turns 1 into 1 and 4 into 6, and Alchemist doubles.
     */
    @EventHandler
    public void onPlayerExpChange(PlayerExpChangeEvent e) {
        if (!traitsEnabled) return;
        Player p = e.getPlayer();
        boolean nearEnchanting = false;
        boolean nearAnvil = false;
        boolean nearBrewing = false;
        Location loc = p.getLocation();

        for (int x = -3; x <= 3; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -3; z <= 3; z++) {
                    Block block = loc.clone().add(x, y, z).getBlock();
                    Material type = block.getType();
                    if (type == Material.ENCHANTING_TABLE) nearEnchanting = true;
                    if (type == Material.ANVIL || type == Material.CHIPPED_ANVIL || type == Material.DAMAGED_ANVIL) nearAnvil = true;
                    if (type == Material.BREWING_STAND) nearBrewing = true;
                }
            }
        }

        if (hasProfession(p, "Enchanter") && nearEnchanting) e.setAmount((int) (e.getAmount() * 1.3));
        if (hasProfession(p, "Blacksmith") && nearAnvil) e.setAmount((int) (e.getAmount() * 1.5));
        if (hasProfession(p, "Alchemist") && nearBrewing) e.setAmount(e.getAmount() * 2);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent e) {
        if (!traitsEnabled) return;
        // Returns early unless the player entered a different block, which skips head turns and
        // moves within one block.
        if (e.getFrom().getBlock().equals(e.getTo().getBlock())) return;
        Player p = e.getPlayer();
        if (hasProfession(p, "Redstone Master")) {
            Block block = e.getTo().getBlock();
            if (block.getBlockPower() > 0) {
                // The check runs per qualifying move, not on a timer. The action bar shows on the
                // first such move at least one second after it last showed.
                if (System.currentTimeMillis() - lastRedstoneReadings.getOrDefault(p.getUniqueId(), 0L) >= 1000) {
                    lastRedstoneReadings.put(p.getUniqueId(), System.currentTimeMillis());
                    p.sendActionBar(Component.text("§cRedstone Power: " + block.getBlockPower(), NamedTextColor.RED));
                }
            }
        }
    }

    @EventHandler
    public void onPlayerItemConsume(PlayerItemConsumeEvent e) {
        if (!traitsEnabled) return;
        Player p = e.getPlayer();
        if (hasProfession(p, "Chef")) {
            ItemStack item = e.getItem();
            if (item.getType().isEdible()) {
                p.addPotionEffect(new PotionEffect(PotionEffectType.SATURATION, 200, 0, false, false));
                p.playSound(p.getLocation(), Sound.ENTITY_GENERIC_EAT, 1f, 1.5f);
                if (Math.random() < 0.2) {
                    ItemStack newItem = item.clone();
                    newItem.setAmount(1);
                    p.getInventory().addItem(newItem);
                    p.sendMessage(Component.text("That was so delicious you want more!", NamedTextColor.GOLD));
                }
            }
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent e) {
        if (!traitsEnabled) return;
        Player p = e.getEntity();

        // CreeperSoul death explosion: power 3, no fire and no block damage.
        if (hasTrait(p, "CreeperSoul")) p.getWorld().createExplosion(p.getLocation(), 3f, false, false);

        // A death whose last damage came directly from an Ender Dragon clears origin and
        // profession through setTrait(null), then announces the release.
        if (hasSelectedTrait(p) && p.getLastDamageCause() instanceof EntityDamageByEntityEvent) {
            EntityDamageByEntityEvent dmg = (EntityDamageByEntityEvent) p.getLastDamageCause();
            if (dmg.getDamager() instanceof EnderDragon) {
                setTrait(p, null);
                p.sendMessage(Component.text("The Dragon's fire has cleansed your soul. You are free.", NamedTextColor.GOLD));
                p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);
            }
        }
    }

    /**
     * Second EntityDamageEvent handler, for origin sounds and the Tank fall rule. Its changes
     * combine with onEntityDamage on the same event. Tank takes half fall damage, so 8 becomes 4.
     */
    @EventHandler
    public void onEntityDamageOriginal(EntityDamageEvent e) {
        if (!traitsEnabled) return;
        if (!(e.getEntity() instanceof Player)) return;
        Player p = (Player) e.getEntity();
        if (!hasSelectedTrait(p)) return;
        String trait = playerTraits.get(p.getUniqueId());

        if (trait.equals("GlassCannon")) p.playSound(p.getLocation(), Sound.BLOCK_GLASS_BREAK, 1f, 1f);
        if (trait.equals("Tank") && e.getCause() == EntityDamageEvent.DamageCause.FALL) {
            e.setDamage(e.getDamage() * 0.5);
            p.playSound(p.getLocation(), Sound.BLOCK_ANVIL_LAND, 1f, 0.5f);
        }
        // CreeperSoul plays a hurt sound for every cause except falling.
        if (trait.equals("CreeperSoul") && e.getCause() != EntityDamageEvent.DamageCause.FALL) p.playSound(p.getLocation(), Sound.ENTITY_CREEPER_HURT, 1f, 1f);
    }

    /**
     * With traits disabled, joining players are reset to defaults. Otherwise stored effects are
     * reapplied, origin first, so the Explorer speed survives the reset in applyEffects.
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        if (!traitsEnabled) {
            removeEffects(e.getPlayer());
            return;
        }
        Player p = e.getPlayer();
        String trait = playerTraits.get(p.getUniqueId());
        String profession = playerProfessions.get(p.getUniqueId());
        if (trait != null) {
            applyEffects(p, trait);
            if (profession != null) applyProfessionEffects(p, profession);
        }

        // Players missing a choice get a menu 40 ticks, 2 seconds, after joining: the origin menu
        // first, and the profession menu only once an origin exists.
        if (!hasCompleteSelection(p)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (guiManager != null && traitsEnabled) {
                    if (!hasSelectedTrait(p)) {
                        p.sendMessage(Component.text("⚠ You MUST select an origin to play! Choose wisely, it is permanent. ⚠", NamedTextColor.RED));
                        guiManager.openTraitsMenu(p);
                    } else if (!hasSelectedProfession(p)) {
                        p.sendMessage(Component.text("⚠ Now choose your profession! This will determine your skills. ⚠", NamedTextColor.GOLD));
                        guiManager.openProfessionMenu(p);
                    }
                }
            }, 40L);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent e) {
        // A Merchant's trade window gives the merchant its own recipes back.
        List<MerchantRecipe> trades = merchantTrades.remove(e.getPlayer().getUniqueId());
        // Restored before the traitsEnabled check, so the merchant gets its recipes back even if
        // the feature was turned off while the window was open. An entry exists only when
        // onInventoryClick stored it for a merchant window.
        if (trades != null) ((Merchant) e.getInventory().getHolder()).setRecipes(trades);
        if (!traitsEnabled) return;
        Player p = (Player) e.getPlayer();

        // Menus are recognised by view title alone. Closing the origin menu without choosing
        // reopens it 5 ticks later, so the player is returned to it until they pick.
        if (e.getView().getTitle().equals("Select Your Origin")) {
            if (!hasSelectedTrait(p)) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (guiManager != null && traitsEnabled) {
                        guiManager.openTraitsMenu(p);
                        p.sendMessage(Component.text("You must select an origin before you can play!", NamedTextColor.RED));
                    }
                }, 5L);
            }
        }

        if (e.getView().getTitle().equals("Select Your Profession")) {
            // A profession menu closed before an origin exists is not reopened; onJoin and
            // setTrait lead to it once an origin is chosen.
            if (hasSelectedTrait(p) && !hasSelectedProfession(p)) {
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    if (guiManager != null && traitsEnabled) {
                        guiManager.openProfessionMenu(p);
                        p.sendMessage(Component.text("You must select a profession before you can play!", NamedTextColor.RED));
                    }
                }, 5L);
            }
        }
    }

    /**
     * Potion effects are lost on death, so stored effects are reapplied 5 ticks after respawn. The
     * choices are captured when the event fires, while applyEffects checks the flag again when it
     * runs.
     */
    @EventHandler
    public void onRespawn(PlayerRespawnEvent e) {
        if (!traitsEnabled) return;
        String trait = playerTraits.get(e.getPlayer().getUniqueId());
        String profession = playerProfessions.get(e.getPlayer().getUniqueId());
        if (trait != null) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                applyEffects(e.getPlayer(), trait);
                if (profession != null) applyProfessionEffects(e.getPlayer(), profession);
            }, 5L);
        }
    }

    /**
     * InefficientSmelter replaces the drops of iron, gold and copper ore, normal and deepslate,
     * and of ancient debris. It drops one smelted item with chance 0.7 and nothing otherwise;
     * other ores drop as usual. onBlockBreak also handles this event, so a Miner with this origin
     * can still get its extra ore drop there.
     */
    @EventHandler
    public void onMine(BlockBreakEvent e) {
        if (!traitsEnabled) return;
        if (e.isCancelled()) return;
        Player p = e.getPlayer();
        if (!hasTrait(p, "InefficientSmelter")) return;
        Material type = e.getBlock().getType();
        Material result = null;
        if (type == Material.IRON_ORE || type == Material.DEEPSLATE_IRON_ORE) result = Material.IRON_INGOT;
        else if (type == Material.GOLD_ORE || type == Material.DEEPSLATE_GOLD_ORE) result = Material.GOLD_INGOT;
        else if (type == Material.COPPER_ORE || type == Material.DEEPSLATE_COPPER_ORE) result = Material.COPPER_INGOT;
        else if (type == Material.ANCIENT_DEBRIS) result = Material.NETHERITE_SCRAP;
        if (result != null) {
            e.setDropItems(false);
            if (Math.random() > 0.3) e.getBlock().getWorld().dropItemNaturally(e.getBlock().getLocation(), new ItemStack(result));
        }
    }

    /**
     * Only these six wood types have saplings here; any other log or wood, stripped ones included,
     * returns null and nothing is planted.
     */
    private Material getSaplingFromLog(Material log) {
        switch (log) {
            case OAK_LOG:
            case OAK_WOOD:
                return Material.OAK_SAPLING;
            case SPRUCE_LOG:
            case SPRUCE_WOOD:
                return Material.SPRUCE_SAPLING;
            case BIRCH_LOG:
            case BIRCH_WOOD:
                return Material.BIRCH_SAPLING;
            case JUNGLE_LOG:
            case JUNGLE_WOOD:
                return Material.JUNGLE_SAPLING;
            case ACACIA_LOG:
            case ACACIA_WOOD:
                return Material.ACACIA_SAPLING;
            case DARK_OAK_LOG:
            case DARK_OAK_WOOD:
                return Material.DARK_OAK_SAPLING;
            default:
                return null;
        }
    }

    /**
     * Decides which broken blocks can give the Miner's extra drop.
     */
    private boolean isOre(Material material) {
        return material == Material.COAL_ORE || material == Material.IRON_ORE ||
                material == Material.GOLD_ORE || material == Material.DIAMOND_ORE ||
                material == Material.EMERALD_ORE || material == Material.REDSTONE_ORE ||
                material == Material.LAPIS_ORE || material == Material.COPPER_ORE ||
                material == Material.DEEPSLATE_COAL_ORE || material == Material.DEEPSLATE_IRON_ORE ||
                material == Material.DEEPSLATE_GOLD_ORE || material == Material.DEEPSLATE_DIAMOND_ORE ||
                material == Material.DEEPSLATE_EMERALD_ORE || material == Material.DEEPSLATE_REDSTONE_ORE ||
                material == Material.DEEPSLATE_LAPIS_ORE || material == Material.DEEPSLATE_COPPER_ORE ||
                material == Material.NETHER_QUARTZ_ORE || material == Material.NETHER_GOLD_ORE ||
                material == Material.ANCIENT_DEBRIS;
    }

    /**
     * One item per ore type: iron, gold and copper give ingots and nether gold ore a single
     * nugget; anything else returns null.
     */
    private Material getOreDrop(Material ore) {
        switch (ore) {
            case COAL_ORE:
            case DEEPSLATE_COAL_ORE:
                return Material.COAL;
            case IRON_ORE:
            case DEEPSLATE_IRON_ORE:
                return Material.IRON_INGOT;
            case GOLD_ORE:
            case DEEPSLATE_GOLD_ORE:
                return Material.GOLD_INGOT;
            case DIAMOND_ORE:
            case DEEPSLATE_DIAMOND_ORE:
                return Material.DIAMOND;
            case EMERALD_ORE:
            case DEEPSLATE_EMERALD_ORE:
                return Material.EMERALD;
            case REDSTONE_ORE:
            case DEEPSLATE_REDSTONE_ORE:
                return Material.REDSTONE;
            case LAPIS_ORE:
            case DEEPSLATE_LAPIS_ORE:
                return Material.LAPIS_LAZULI;
            case COPPER_ORE:
            case DEEPSLATE_COPPER_ORE:
                return Material.COPPER_INGOT;
            case NETHER_QUARTZ_ORE:
                return Material.QUARTZ;
            case NETHER_GOLD_ORE:
                return Material.GOLD_NUGGET;
            case ANCIENT_DEBRIS:
                return Material.NETHERITE_SCRAP;
            default:
                return null;
        }
    }

    /**
     * Matches block types, and the whole-block plants such as melon, pumpkin, cactus and bamboo
     * count as crops when broken too.
     */
    private boolean isCrop(Material material) {
        return material == Material.WHEAT || material == Material.CARROTS ||
                material == Material.POTATOES || material == Material.BEETROOTS ||
                material == Material.MELON || material == Material.PUMPKIN ||
                material == Material.SUGAR_CANE || material == Material.CACTUS ||
                material == Material.BAMBOO || material == Material.KELP ||
                material == Material.SWEET_BERRY_BUSH || material == Material.COCOA;
    }

    /**
     * Maps a crop block to the produce item counted in the Farmer bonus; where block and item
     * share a name, the same type is returned.
     */
    private Material getCropDrop(Material crop) {
        switch (crop) {
            case WHEAT:
                return Material.WHEAT;
            case CARROTS:
                return Material.CARROT;
            case POTATOES:
                return Material.POTATO;
            case BEETROOTS:
                return Material.BEETROOT;
            case MELON:
                return Material.MELON_SLICE;
            case PUMPKIN:
                return Material.PUMPKIN;
            case SUGAR_CANE:
                return Material.SUGAR_CANE;
            case CACTUS:
                return Material.CACTUS;
            case BAMBOO:
                return Material.BAMBOO;
            case KELP:
                return Material.KELP;
            case COCOA:
                return Material.COCOA_BEANS;
            case SWEET_BERRY_BUSH:
                return Material.SWEET_BERRIES;
            default:
                return null;
        }
    }

    /**
     * Animals for the Hunter's damage and drop bonuses.
     */
    private boolean isAnimal(EntityType type) {
        return type == EntityType.COW || type == EntityType.PIG || type == EntityType.SHEEP ||
                type == EntityType.CHICKEN || type == EntityType.RABBIT || type == EntityType.FOX ||
                type == EntityType.PANDA || type == EntityType.BEE || type == EntityType.DOLPHIN ||
                type == EntityType.LLAMA || type == EntityType.TRADER_LLAMA || type == EntityType.HORSE ||
                type == EntityType.DONKEY || type == EntityType.MULE || type == EntityType.CAT ||
                type == EntityType.WOLF || type == EntityType.PARROT || type == EntityType.OCELOT ||
                type == EntityType.POLAR_BEAR || type == EntityType.TURTLE ||
                type == EntityType.PANDA;
    }

    /**
     * Hostile types for the Guardian's 1.3 damage multiplier.
     */
    private boolean isHostileMob(EntityType type) {
        return type == EntityType.ZOMBIE || type == EntityType.SKELETON || type == EntityType.SPIDER ||
                type == EntityType.CREEPER || type == EntityType.ENDERMAN || type == EntityType.WITCH ||
                type == EntityType.BLAZE || type == EntityType.GHAST || type == EntityType.MAGMA_CUBE ||
                type == EntityType.SLIME || type == EntityType.PHANTOM || type == EntityType.DROWNED ||
                type == EntityType.HUSK || type == EntityType.STRAY || type == EntityType.VEX ||
                type == EntityType.VINDICATOR || type == EntityType.EVOKER || type == EntityType.ILLUSIONER ||
                type == EntityType.RAVAGER || type == EntityType.PILLAGER || type == EntityType.GUARDIAN ||
                type == EntityType.ELDER_GUARDIAN || type == EntityType.SHULKER || type == EntityType.ENDERMITE ||
                type == EntityType.SILVERFISH || type == EntityType.CAVE_SPIDER || type == EntityType.PIGLIN ||
                type == EntityType.PIGLIN_BRUTE || type == EntityType.HOGLIN || type == EntityType.ZOGLIN ||
                type == EntityType.ZOMBIFIED_PIGLIN || type == EntityType.WITHER_SKELETON;
    }

    /**
     * Undead types for the Necromancer's damage and experience bonuses.
     */
    private boolean isUndeadMob(EntityType type) {
        return type == EntityType.ZOMBIE || type == EntityType.SKELETON ||
                type == EntityType.WITHER_SKELETON || type == EntityType.ZOMBIFIED_PIGLIN ||
                type == EntityType.DROWNED || type == EntityType.HUSK || type == EntityType.STRAY || type == EntityType.PHANTOM || type == EntityType.WITHER ||
                type == EntityType.ZOMBIE_VILLAGER;
    }

    /**
     * Blocks counted as redstone components by the highlighting, the extra redstone drop and the
     * placement sound.
     */
    private boolean isRedstoneComponent(Material material) {
        return material == Material.REDSTONE_WIRE || material == Material.REDSTONE_TORCH ||
                material == Material.REDSTONE_WALL_TORCH || material == Material.REPEATER ||
                material == Material.COMPARATOR || material == Material.LEVER ||
                material == Material.STONE_BUTTON || material == Material.OAK_BUTTON ||
                material == Material.TRIPWIRE_HOOK || material == Material.POLISHED_BLACKSTONE_BUTTON ||
                material == Material.POLISHED_BLACKSTONE_PRESSURE_PLATE ||
                material == Material.HEAVY_WEIGHTED_PRESSURE_PLATE ||
                material == Material.LIGHT_WEIGHTED_PRESSURE_PLATE ||
                material == Material.STONE_PRESSURE_PLATE || material == Material.OAK_PRESSURE_PLATE ||
                material == Material.DAYLIGHT_DETECTOR || material == Material.OBSERVER ||
                material == Material.TARGET || material == Material.TNT ||
                material == Material.REDSTONE_LAMP || material == Material.REDSTONE_BLOCK;
    }

    /**
     * Fisherman catches of these types are turned into a random fish.
     */
    private boolean isJunkItem(Material material) {
        return material == Material.ROTTEN_FLESH || material == Material.BOWL ||
                material == Material.STRING || material == Material.BONE ||
                material == Material.INK_SAC || material == Material.TRIPWIRE_HOOK ||
                material == Material.LEATHER_BOOTS || material == Material.LEATHER;
    }

    /**
     * Each of the four fish has a 25% chance.
     */
    private Material getRandomFish() {
        Material[] fish = {Material.COD, Material.SALMON, Material.TROPICAL_FISH, Material.PUFFERFISH};
        return fish[(int) (Math.random() * fish.length)];
    }

    /**
     * Each of the five treasures has a 20% chance, always as a single item.
     */
    private ItemStack getRandomTreasure() {
        Material[] treasures = {Material.ENCHANTED_BOOK, Material.NAME_TAG, Material.SADDLE,
                Material.NAUTILUS_SHELL, Material.HEART_OF_THE_SEA};
        Material treasure = treasures[(int) (Math.random() * treasures.length)];
        return new ItemStack(treasure);
    }

    /**
     * Returns null for anything not listed, which makes the Chef branch leave the furnace alone.
     */
    private Material getCookedItem(Material raw) {
        switch (raw) {
            case KELP:
                return Material.DRIED_KELP;
            case BEEF:
                return Material.COOKED_BEEF;
            case PORKCHOP:
                return Material.COOKED_PORKCHOP;
            case CHICKEN:
                return Material.COOKED_CHICKEN;
            case MUTTON:
                return Material.COOKED_MUTTON;
            case RABBIT:
                return Material.COOKED_RABBIT;
            case COD:
                return Material.COOKED_COD;
            case SALMON:
                return Material.COOKED_SALMON;
            case POTATO:
                return Material.BAKED_POTATO;
            default:
                return null;
        }
    }

    /**
     * Immutable display record for one profession; setProfession reads its colour and description
     * to build the selection message.
     */
    public static class ProfessionData {
        private final String name;
        private final String description;
        private final Material icon;
        private final NamedTextColor color;

        public ProfessionData(String name, String description, Material icon, NamedTextColor color) {
            this.name = name;
            this.description = description;
            this.icon = icon;
            this.color = color;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public Material getIcon() {
            return icon;
        }

        public NamedTextColor getColor() {
            return color;
        }
    }
}
