/*
 * Builds the plugin's chest menus and sends clicks in them back to the feature managers. Each open
 * method creates an inventory with no holder and a fixed title, then places icons. onClick
 * recognises a menu only by the plain text of its title and cancels the click. It then picks the
 * action either from the clicked item's material or from a string stored in the item's persistent
 * data under guiKey. Menus chain from the hub to warps, homes, team, prison and bank, and from
 * bank select to the transaction menu to the amount selector, whose title carries the action key
 * that is parsed on click.
 */
package us.dallavex.projectutils.system;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

import us.dallavex.projectutils.ProjectUtils;
import us.dallavex.projectutils.features.AuctionManager;
import us.dallavex.projectutils.features.BankManager;
import us.dallavex.projectutils.features.HomeManager;
import us.dallavex.projectutils.features.PrisonManager;
import us.dallavex.projectutils.features.TeamManager;
import us.dallavex.projectutils.features.TraitManager;
import us.dallavex.projectutils.features.WarpManager;

/**
 * Registered as a listener for onClick. Its fields are only the managers and the key, so each
 * menu's context lives in its title or in its items' data.
 */
public class GuiManager implements Listener {

    private final JavaPlugin plugin;
    private final WarpManager warpManager;
    private final HomeManager homeManager;
    private final ConfigManager config;
    private final PrisonManager prisonManager;
    private final TeamManager teamManager;
    private final BankManager bankManager;

    /**
     * createItemWithData writes one string per icon under this key, such as a warp name, an origin
     * or "confirm", and getItemData and onClick read it back. The key is namespaced by the plugin,
     * so data written under other keys does not match.
     */
    private final NamespacedKey guiKey;

    public GuiManager(JavaPlugin plugin, WarpManager warpManager, HomeManager homeManager, ConfigManager config, PrisonManager prisonManager, TeamManager teamManager, BankManager bankManager) {
        this.plugin = plugin;
        this.warpManager = warpManager;
        this.homeManager = homeManager;
        this.config = config;
        this.prisonManager = prisonManager;
        this.teamManager = teamManager;
        this.bankManager = bankManager;
        this.guiKey = new NamespacedKey(plugin, "pu_gui_data");
    }

    public void openMainMenu(Player p) {
        // 27 slots make three rows; slots 10, 12, 14 and 16 space the four icons across the middle
        // row.
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("ProjectUtils Hub"));
        inv.setItem(10, createItem(Material.ENDER_PEARL, "Warps", "Click to view warps"));
        inv.setItem(12, createItem(Material.RED_BED, "Homes", "Click to view homes"));
        inv.setItem(14, createItem(Material.IRON_SWORD, "Teams", "Manage your team"));
        inv.setItem(16, createItem(Material.DIAMOND, "Bank", "Access Bank Vaults"));
        
        // The prison icon is placed, in the last slot (26), only for players with pu.prison.admin.
        if(p.hasPermission("pu.prison.admin")) {
            inv.setItem(26, createItem(Material.IRON_BARS, "Prison Control", "Admin Only"));
        }
        p.openInventory(inv);
    }

    public void openWarpGUI(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, Component.text("Warps"));
        Set<String> warps = warpManager.getWarpNames();
        
        if (warps.isEmpty()) {
            // The barrier has no hidden data, so clicking it does nothing in onClick.
            inv.setItem(22, createItem(Material.BARRIER, "No Warps Set"));
        } else {
            // addItem fills free slots from 0 in the set's iteration order; names beyond the 54
            // slots cannot be placed and do not appear.
            for (String warpName : warps) {
                 // The warp name is both the label and the hidden data that onClick passes to
                 // teleportWarp.
                 inv.addItem(createItemWithData(Material.ENDER_EYE, warpName, warpName, "Click to teleport"));
            }
        }
        p.openInventory(inv);
    }

    public void openHomeGUI(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, Component.text("Homes"));
        Set<String> homes = homeManager.getHomeNames(p);

        if (homes.isEmpty()) {
            inv.setItem(22, createItem(Material.BARRIER, "No Homes Set", "Use /sethome <name>"));
        } else {
            for (String homeName : homes) {
                // As with warps, the home name is the hidden data that onClick hands to
                // teleportHome.
                inv.addItem(createItemWithData(Material.RED_BED, homeName, homeName, "Click to teleport"));
            }
        }
        p.openInventory(inv);
    }
    
    public void openPrisonControlPanel(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, Component.text("Prison Control"));
        int slot = 0;
        for (String uuidStr : prisonManager.getPrisonerUUIDs()) {
             // Stops once all 54 slots are filled, because the next setItem index would be out of
             // range; later prisoners are not shown.
             if (slot == inv.getSize()) break;
             // Stored entries must be UUID strings, since UUID.fromString throws on a malformed
             // one.
             Player online = Bukkit.getPlayer(UUID.fromString(uuidStr));
             // An offline prisoner is labelled with the first eight characters of the UUID, e.g.
             // "Offline (1a2b3c4d)". That label is also the hidden data, so a later left-click
             // finds no player by that exact name and reports that the player must be online.
             String name = (online != null) ? online.getName() : "Offline (" + uuidStr.substring(0,8) + ")";
             inv.setItem(slot++, createItemWithData(Material.PLAYER_HEAD, name, name, "\u00a77Left-Click: \u00a7aRelease", "\u00a77Right-Click: \u00a7eManage Sentence"));
        }
        p.openInventory(inv);
    }
    
    public void openSentenceGUI(Player p, String targetName) {
        // The target name goes after "Manage: " in the title because onClick reads it back from
        // there by cutting the first eight characters.
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Manage: " + targetName));
        inv.setItem(10, createItem(Material.LIME_DYE, "Reduce 10m", "Click to reduce sentence"));
        inv.setItem(11, createItem(Material.GREEN_DYE, "Reduce 1h", "Click to reduce sentence"));
        // The head only shows the target; onClick maps the four dye colours, not this icon, to
        // sentence changes.
        inv.setItem(13, createItem(Material.PLAYER_HEAD, targetName, "Target Prisoner"));
        inv.setItem(15, createItem(Material.ORANGE_DYE, "Extend 10m", "Click to extend sentence"));
        inv.setItem(16, createItem(Material.RED_DYE, "Extend 1h", "Click to extend sentence"));
        p.openInventory(inv);
    }
    
    public void openTeamControlPanel(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Team Control"));
        String team = teamManager.getTeam(p);
        
        // A null team means the player has no team; the create hint shown then has no click
        // action.
        if (team == null) {
            inv.setItem(13, createItem(Material.PAPER, "Create Team", "Usage: /pu team create <name>"));
        } else {
            inv.setItem(11, createItem(Material.BARRIER, "Leave/Disband", "Click to leave or disband"));
            inv.setItem(13, createItem(Material.NAME_TAG, "Set Tag", "Click to change team tag"));
            
            boolean teamOnly = teamManager.isTeamOnlyTpa(p);
            // The dye is lime when TPA is limited to teammates and grey when it is open to
            // everyone; onClick toggles on either colour and then rebuilds this panel.
            Material iconTpa = teamOnly ? Material.LIME_DYE : Material.GRAY_DYE;
            inv.setItem(15, createItem(iconTpa, "Toggle Team TPA", "Current: " + (teamOnly ? "Team Only" : "Everyone")));
        }
        p.openInventory(inv);
    }
    
    public void openBankMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Bank Select"));
        int pBal = bankManager.getBalance(p);
        inv.setItem(11, createItem(Material.PLAYER_HEAD, "Personal Bank", "Balance: " + pBal));
        
        String team = teamManager.getTeam(p);
        // The vault icon is placed only when the player has a team; otherwise a barrier fills slot
        // 15, and Bank Select ignores barrier clicks.
        if (team != null) {
            int tBal = bankManager.getTeamBalance(team);
            inv.setItem(15, createItem(Material.BLUE_SHULKER_BOX, "Team Vault", "Balance: " + tBal));
        } else {
            inv.setItem(15, createItem(Material.BARRIER, "No Team", "Create a team to access vault"));
        }
        p.openInventory(inv);
    }
    
    public void openTransactionMenu(Player p, boolean isTeam) {
        // The title doubles as the mode, because onClick tells team from personal by these exact
        // strings.
        String title = isTeam ? "Team Vault" : "Personal Bank";
        Inventory inv = Bukkit.createInventory(null, 27, Component.text(title));
        // Within this class, isTeam is true only when the menu is opened from the vault icon,
        // which is placed only when the player has a team.
        int bal = isTeam ? bankManager.getTeamBalance(teamManager.getTeam(p)) : bankManager.getBalance(p);
        
        // The balance paper has no click action and only shows the current value.
        ItemStack info = createItem(Material.PAPER, "Balance: " + bal, "Physical Currency: Diamond");
        inv.setItem(4, info);
        
        inv.setItem(11, createItem(Material.HOPPER, "Deposit", "Click to deposit items"));
        inv.setItem(15, createItem(Material.DISPENSER, "Withdraw", "Click to withdraw items"));
        
        p.openInventory(inv);
    }
    
    public void openAmountSelector(Player p, String type, boolean isTeam) {
        // Type: DEPOSIT or WITHDRAW
        // Pass data in title for ease: "Amount: DEPOSIT_TEAM"
        String actionKey = type + "_" + (isTeam ? "TEAM" : "PERSONAL");
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Amount: " + actionKey));
        
        // Each diamond stack's size is the amount offered; onClick reads it with getAmount(), so
        // these icons need no hidden data.
        inv.setItem(10, createItemAmount(Material.DIAMOND, 1, "Select 1"));
        inv.setItem(11, createItemAmount(Material.DIAMOND, 2, "Select 2"));
        inv.setItem(12, createItemAmount(Material.DIAMOND, 4, "Select 4"));
        inv.setItem(13, createItemAmount(Material.DIAMOND, 8, "Select 8"));
        inv.setItem(14, createItemAmount(Material.DIAMOND, 16, "Select 16"));
        inv.setItem(15, createItemAmount(Material.DIAMOND, 32, "Select 32"));
        inv.setItem(16, createItemAmount(Material.DIAMOND, 64, "Select 64"));
        // The name tag hands the raw action key to the bank manager so the amount can be typed in
        // chat.
        inv.setItem(22, createItem(Material.NAME_TAG, "Custom Amount", "Click to type in chat"));
        
        p.openInventory(inv);
    }
    
    public void openTraitsMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Select Your Origin"));
        // One item per origin that TraitManager applies; the origin name is stored as item data.
        inv.addItem(createItemWithData(Material.FEATHER, "SpeedyRunt", "SpeedyRunt", "Fast and small, but only 10 health"));
        inv.addItem(createItemWithData(Material.RAW_IRON, "InefficientSmelter", "InefficientSmelter", "Mined ores drop smelted, but 30% are lost"));
        inv.addItem(createItemWithData(Material.GLASS, "GlassCannon", "GlassCannon", "10 attack damage, only 6 health"));
        inv.addItem(createItemWithData(Material.EGG, "ChickenMan", "ChickenMan", "Slow falling, no fall damage, lays eggs"));
        inv.addItem(createItemWithData(Material.SHIELD, "Tank", "Tank", "40 health and bigger, but slow"));
        inv.addItem(createItemWithData(Material.REDSTONE, "Vampire", "Vampire", "Night vision, strong at night, burns by day"));
        inv.addItem(createItemWithData(Material.ECHO_SHARD, "Warden", "Warden", "Blind, but 30 health, resistance and 4 attack"));
        inv.addItem(createItemWithData(Material.SLIME_BALL, "Slime", "Slime", "Jump boost, no fall damage, smaller"));
        inv.addItem(createItemWithData(Material.HONEYCOMB, "Bee", "Bee", "Slow falling, no fall damage, tiny with 6 health"));
        inv.addItem(createItemWithData(Material.SNOWBALL, "Snowman", "Snowman", "Speed and snow trails; heat hurts"));
        inv.addItem(createItemWithData(Material.GLOW_INK_SAC, "GlowSquid", "GlowSquid", "At home in water; blind and hurt on land"));
        inv.addItem(createItemWithData(Material.DRAGON_HEAD, "DragonBorn", "DragonBorn", "Fire resistance and resistance, strong against dragons"));
        inv.addItem(createItemWithData(Material.GLASS_BOTTLE, "Invisible", "Invisible", "Invisible (sneak and drop to toggle), weak and hungry"));
        inv.addItem(createItemWithData(Material.PHANTOM_MEMBRANE, "Phantom", "Phantom", "Speed, smaller; night vision at night, weak by day"));
        inv.addItem(createItemWithData(Material.BLAZE_POWDER, "Elemental", "Elemental", "Fire resistance, water breathing, slow falling"));
        inv.addItem(createItemWithData(Material.ENDER_PEARL, "Hydrophobe", "Hydrophobe", "Water and rain hurt and scatter you"));
        inv.addItem(createItemWithData(Material.GUNPOWDER, "CreeperSoul", "CreeperSoul", "Explodes on death"));
        // The 17 origin icons fill slots 0 to 16, leaving slot 17 and the bottom row empty.
        p.openInventory(inv);
    }

    public void openProfessionMenu(Player p) {
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Select Your Profession"));
        // Casting to ProjectUtils to reach the trait manager requires the plugin to be that main
        // class.
        TraitManager traitManager = ((ProjectUtils) plugin).getTraitManager();
        for (String profession : traitManager.getAvailableProfessions()) {
            TraitManager.ProfessionData data = traitManager.getProfessionData(profession);
            // The profession key, not the display name, is stored as data, so setProfession later
            // gets the same string that getAvailableProfessions returned.
            inv.addItem(createItemWithData(data.getIcon(), data.getName(), profession, data.getDescription()));
        }
        p.openInventory(inv);
    }

    public void openAuctionConfirm(Player p) {
        AuctionManager.AuctionBuilder builder = ((ProjectUtils) plugin).getAuctionManager().getBuilder(p);
        // Without a builder, no auction is being created, so no menu opens.
        if (builder == null) return;
        Inventory inv = Bukkit.createInventory(null, 27, Component.text("Confirm Auction"));
        String kind = builder.isRequest ? "Request: " : "Sell: ";
        inv.setItem(13, createItem(builder.item.getType(), kind + builder.item.getType().name(),
                "Amount: " + builder.amount, "Price per item: " + builder.pricePerItem, "Total: " + (builder.pricePerItem * builder.amount)));
        // Confirm and Cancel carry "confirm" and "cancel" as hidden data; onClick matches those
        // strings, not the wool colours.
        inv.setItem(11, createItemWithData(Material.LIME_WOOL, "Confirm", "confirm", "Click to list this auction"));
        inv.setItem(15, createItemWithData(Material.RED_WOOL, "Cancel", "cancel", "Click to cancel"));
        p.openInventory(inv);
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        
        // Menus of this plugin are created without a holder; block and entity containers are not ours
        Inventory top = e.getView().getTopInventory();
        if (top.getHolder() != null) return;
        
        // Title check via PlainText
        Component titleComp = e.getView().title();
        // Titles are compared as plain text, so colours or decorations in a title do not affect
        // matching.
        String title = PlainTextComponentSerializer.plainText().serialize(titleComp);
        // If the title component serializes to nothing, the legacy string title is used instead.
        if (title.isEmpty()) title = e.getView().getTitle(); // Fallback

        if (title.equals("ProjectUtils Hub")) {
            // The click is cancelled before anything else, so icons cannot be taken out even when
            // the click triggers no action.
            e.setCancelled(true);
            // Clicks in the player's own inventory stay cancelled but are ignored, since the
            // player may carry the same materials there.
            if (e.getCurrentItem() == null || e.getClickedInventory() != top) return;
            Material type = e.getCurrentItem().getType();
            // The branches go by material and must match the icons that openMainMenu places.
            if (type == Material.ENDER_PEARL) openWarpGUI(p);
            else if (type == Material.RED_BED) openHomeGUI(p);
            else if (type == Material.IRON_SWORD) openTeamControlPanel(p);
            else if (type == Material.IRON_BARS) openPrisonControlPanel(p);
            else if (type == Material.DIAMOND) openBankMenu(p);
            return;
        }
        
        if (title.equals("Warps")) {
            e.setCancelled(true);
            ItemStack item = e.getCurrentItem();
            // Here the hidden data decides, not the slot, so an item without guiKey data does
            // nothing.
            if (item != null && item.hasItemMeta()) {
                String warpName = item.getItemMeta().getPersistentDataContainer().get(guiKey, PersistentDataType.STRING);
                if (warpName != null) {
                    p.closeInventory();
                    warpManager.teleportWarp(p, warpName);
                }
            }
            return;
        }
        
        if (title.equals("Homes")) {
            e.setCancelled(true);
            ItemStack item = e.getCurrentItem();
            if (item != null && item.hasItemMeta()) {
                String homeName = item.getItemMeta().getPersistentDataContainer().get(guiKey, PersistentDataType.STRING);
                if (homeName != null) {
                    p.closeInventory();
                    homeManager.teleportHome(p, homeName);
                }
            }
            return;
        }
        
        if (title.equals("Team Control")) {
            e.setCancelled(true);
            if (e.getCurrentItem() == null || e.getClickedInventory() != top) return;
            // A single leaveTeam call serves the "Leave/Disband" icon; which of the two happens is
            // left to the team manager.
            if (e.getCurrentItem().getType() == Material.BARRIER) {
                teamManager.leaveTeam(p);
                p.closeInventory();
            }
            else if (e.getCurrentItem().getType() == Material.LIME_DYE || e.getCurrentItem().getType() == Material.GRAY_DYE) {
                teamManager.toggleTeamTpa(p);
                // Reopening rebuilds the panel so the dye colour and label show the toggled state.
                openTeamControlPanel(p);
            }
            else if (e.getCurrentItem().getType() == Material.NAME_TAG) {
                // The tag itself is typed in chat, which TeamManager reads.
                teamManager.promptSetTag(p);
            }
            return;
        }
        
        if (title.equals("Prison Control")) {
             e.setCancelled(true);
             ItemStack item = e.getCurrentItem();
             if (item != null && item.hasItemMeta()) {
                 String targetName = item.getItemMeta().getPersistentDataContainer().get(guiKey, PersistentDataType.STRING);
                 if (targetName != null) {
                     if (e.isLeftClick()) {
                         // The lookup is by exact name, which for an offline entry is the UUID
                         // label, so only online prisoners can be released here.
                         Player target = Bukkit.getPlayerExact(targetName);
                         if (target != null) {
                             prisonManager.unprisonPlayer(p, target);
                             p.closeInventory();
                         } else {
                             p.sendMessage(Component.text("Player must be online to release safely via GUI.", NamedTextColor.RED));
                         }
                     } else if (e.isRightClick()) {
                         // Right-click passes the same name on through the sentence menu's title.
                         openSentenceGUI(p, targetName);
                     }
                 }
             }
             return;
        }
        
        if (title.startsWith("Manage: ")) {
            e.setCancelled(true);
            // Cutting the eight characters of "Manage: " recovers the name, e.g. "Manage: Steve"
            // gives "Steve".
            String targetName = title.substring(8);
            Player target = Bukkit.getPlayerExact(targetName);
            if (e.getCurrentItem() == null || e.getClickedInventory() != top) return;
            
            Material mat = e.getCurrentItem().getType();
            long mod = 0;
            // Changes are in milliseconds: 10 * 60 * 1000 = 600000 for ten minutes and 3600000 for
            // an hour. Negative values shorten the sentence, and the L suffix makes each product a
            // long.
            if (mat == Material.LIME_DYE) mod = -10 * 60 * 1000L;
            else if (mat == Material.GREEN_DYE) mod = -60 * 60 * 1000L;
            else if (mat == Material.ORANGE_DYE) mod = 10 * 60 * 1000L;
            else if (mat == Material.RED_DYE) mod = 60 * 60 * 1000L;
            
            // The target's head gives mod 0, and an offline target is null; in both cases nothing
            // changes and the menu stays open.
            if (mod != 0 && target != null) {
                prisonManager.modifySentence(p, target, mod);
                p.closeInventory();
            }
            return;
        }
        
        if (title.equals("Select Your Origin")) {
            e.setCancelled(true);
            // getItemData returns null for empty slots and unmarked items, so those clicks only
            // cancel.
            String trait = getItemData(e.getCurrentItem());
            if (trait != null) {
                // setTrait comes first: TraitManager reopens this menu when it closes without an origin.
                ((ProjectUtils) plugin).getTraitManager().setTrait(p, trait);
                p.closeInventory();
            }
            return;
        }

        if (title.equals("Select Your Profession")) {
            e.setCancelled(true);
            String profession = getItemData(e.getCurrentItem());
            if (profession != null) {
                ((ProjectUtils) plugin).getTraitManager().setProfession(p, profession);
                p.closeInventory();
            }
            return;
        }

        if (title.equals("Confirm Auction")) {
            e.setCancelled(true);
            // A null action matches neither string, so such clicks only cancel.
            String action = getItemData(e.getCurrentItem());
            AuctionManager auctionManager = ((ProjectUtils) plugin).getAuctionManager();
            if ("confirm".equals(action)) {
                p.closeInventory();
                auctionManager.confirmAuction(p);
            } else if ("cancel".equals(action)) {
                p.closeInventory();
                auctionManager.cancelCreation(p);
            }
            return;
        }

        // --- BANKING GUI LOGIC ---
        
        // 1. Bank Select
        if (title.equals("Bank Select")) {
            e.setCancelled(true);
            if (e.getCurrentItem() == null || e.getClickedInventory() != top) return;
            // The barrier shown when the player has no team matches neither branch.
            if (e.getCurrentItem().getType() == Material.PLAYER_HEAD) openTransactionMenu(p, false);
            else if (e.getCurrentItem().getType() == Material.BLUE_SHULKER_BOX) openTransactionMenu(p, true);
            return;
        }
        
        // 2. Transaction Menu
        if (title.equals("Personal Bank") || title.equals("Team Vault")) {
            e.setCancelled(true);
            if (e.getCurrentItem() == null || e.getClickedInventory() != top) return;
            // The title alone tells the two transaction menus apart, as set by
            // openTransactionMenu.
            boolean isTeam = title.equals("Team Vault");
            Material type = e.getCurrentItem().getType();
            if (type == Material.HOPPER) openAmountSelector(p, "DEPOSIT", isTeam);
            else if (type == Material.DISPENSER) openAmountSelector(p, "WITHDRAW", isTeam);
            return;
        }
        
        // 3. Amount Selector
        if (title.startsWith("Amount: ")) {
            e.setCancelled(true);
            if (e.getCurrentItem() == null || e.getClickedInventory() != top) return;
            // Extract action key (e.g. DEPOSIT_TEAM / DEPOSIT_PERSONAL)
            String rawAction = title.substring(8);
            // For "DEPOSIT_PERSONAL", parts is ["DEPOSIT", "PERSONAL"], giving type DEPOSIT and
            // isTeam false.
            String[] parts = rawAction.split("_");
            String type = parts[0]; // DEPOSIT or WITHDRAW
            boolean isTeam = parts[1].equals("TEAM");
            
            ItemStack item = e.getCurrentItem();
            int amount = 0;
            // The stack size is the amount, so clicking the stack of 16 moves 16.
            if (item.getType() == Material.DIAMOND) amount = item.getAmount();
            else if (item.getType() == Material.NAME_TAG) {
                // Custom amount - prompt chat
                bankManager.promptCustomAmount(p, rawAction);
                // The selector stays open after the prompt; only preset amounts close it.
                return;
            }
            
            if (amount > 0) {
                p.closeInventory();
                // Any type other than DEPOSIT is treated as a withdrawal.
                if (type.equals("DEPOSIT")) bankManager.deposit(p, amount, isTeam);
                else bankManager.withdraw(p, amount, isTeam);
            }
            return;
        }
    }

    /**
     * Builds an icon with a yellow name and grey lore, with italics turned off because Minecraft
     * renders custom names and lore in italics by default.
     */
    private ItemStack createItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.YELLOW).decoration(TextDecoration.ITALIC, false));
        // Lore is set only when lines are given, so an icon without lore lines has none.
        if (lore.length > 0) {
            List<Component> loreList = new ArrayList<>();
            for (String s : lore) loreList.add(Component.text(s, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
            meta.lore(loreList);
        }
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createItemWithData(Material mat, String name, String hiddenData, String... lore) {
        // Builds on createItem and adds the hidden string; the meta is written back with
        // setItemMeta so the data reaches the item.
        ItemStack item = createItem(mat, name, lore);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(guiKey, PersistentDataType.STRING, hiddenData);
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Returns null for a null item, an item without meta, or an item with no string under guiKey;
     * every click branch treats null as no action.
     */
    private String getItemData(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(guiKey, PersistentDataType.STRING);
    }

    /**
     * The stack size carries the amount offered, and no hidden data is set, so onClick reads
     * getAmount instead.
     */
    private ItemStack createItemAmount(Material mat, int amount, String name) {
        ItemStack item = new ItemStack(mat, amount);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(name, NamedTextColor.AQUA).decoration(TextDecoration.ITALIC, false));
        item.setItemMeta(meta);
        return item;
    }
}
