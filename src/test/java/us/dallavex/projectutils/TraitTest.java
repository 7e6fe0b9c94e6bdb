package us.dallavex.projectutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Item;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.MerchantRecipe;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

import standin.StandInEntity;

/** Origins and professions: the menus on join, effects, perks and the feature flag. */
class TraitTest extends PluginTest {

    /** traits.yml holding each "Name:Origin:Profession". */
    private void chosen(String... choices) throws Exception {
        // For "Alice:Tank:Miner" this builds players, then Alice's offline UUID, then trait: Tank
        // and profession: Miner, each level two spaces deeper. Each test calls it before start, so
        // the file already exists when the server comes up.
        StringBuilder yaml = new StringBuilder("players:\n");
        for (String c : choices) {
            String[] f = c.split(":");
            yaml.append("  ").append(Server.offlineUuid(f[0])).append(":\n    trait: ").append(f[1]).append("\n    profession: ").append(f[2]).append('\n');
        }
        writeData("traits.yml", yaml.toString());
    }

    private double maxHealth(String name) { return p(name).getAttribute(Attribute.MAX_HEALTH).getValue(); }

    @Test
    void newPlayerMustPickAnOriginThenAProfessionAndKeepsThem() throws Exception {
        start(true);
        // The origin menu is due 40 ticks after joining. At tick 39 only the player's own crafting
        // view is open, and one more tick opens the menu.
        run("join Alice", "tick 39");
        assertEquals("Crafting", title("Alice"));
        run("tick 1");
        assertEquals("Select Your Origin", title("Alice"));
        // Closing the menu without choosing must not skip the step: the menu is back within 5
        // ticks.
        run("Alice close", "tick 5");
        assertEquals("Select Your Origin", title("Alice"));
        run("Alice click " + slotOf("Alice", "Tank"), "tick 5");
        // Picking Tank applies at once (max health 40) and shuts the menu. The profession menu
        // follows 20 ticks later (5 + 15).
        assertEquals(40, maxHealth("Alice"));
        assertEquals("Crafting", title("Alice"));
        run("tick 15");
        assertEquals("Select Your Profession", title("Alice"));
        run("Alice click " + slotOf("Alice", "Lumberjack"));
        assertGot("Alice", "You selected the profession: Lumberjack");
        // The choice must survive a restart. After a fresh join and the same 40-tick wait, no menu
        // opens and the origin's health bonus is applied again.
        restart();
        assertEquals("Lumberjack", data("traits.yml").getString("players." + Server.offlineUuid("Alice") + ".profession"));
        run("join Alice", "tick 40");
        assertEquals(40, maxHealth("Alice"));
        assertEquals("Crafting", title("Alice"));
    }

    @Test
    void theTraitsFlagTurnsItAllOff() throws Exception {
        // Choices are saved, yet with the flag off nothing opens within 60 ticks and max health
        // stays at the default 20.
        chosen("Alice:Tank:Miner");
        start(false);
        run("join Alice", "tick 60");
        assertEquals("Crafting", title("Alice"));
        assertEquals(20, maxHealth("Alice"));
    }

    @Test
    void professionPerksActOnTheirEvents() throws Exception {
        // Everyone shares the Snowman origin, so only the profession differs. Frank has no saved
        // traits.
        chosen("Alice:Snowman:Lumberjack", "Bob:Snowman:Miner", "Carol:Snowman:Guardian", "Dave:Snowman:Chef", "Eve:Snowman:Thief", "Gina:Snowman:Farmer");
        start(true);
        run("join Alice", "join Bob", "join Carol", "join Dave", "join Eve", "join Frank", "join Gina");
        // Each log is placed at its own x, so there must be 20 drop entities. A total amount above
        // 20 shows that at least one break gave extra logs.
        for (int x = 0; x < 20; x++) run("block " + x + " 70 9 OAK_LOG", "Alice break " + x + " 70 9");
        // getDroppedItems returns the world's live list, so the wheat check below also sees drops
        // added after this line.
        List<Item> drops = p("Alice").getWorld().getDroppedItems();
        assertEquals(20, drops.size());
        assertTrue(drops.stream().allMatch(d -> d.getItemStack().getType() == Material.OAK_LOG));
        assertTrue(drops.stream().mapToInt(d -> d.getItemStack().getAmount()).sum() > 20);
        run("block 0 64 5 WHEAT", "Gina break 0 64 5");
        // A plain break drops a single item here (Block.getDrops), so a total of 2 is the Farmer's
        // extra.
        assertEquals(2, drops.stream().filter(d -> d.getItemStack().getType() == Material.WHEAT).mapToInt(d -> d.getItemStack().getAmount()).sum());
        // The Miner's fall protection depends on height. At y 50 a 5-point fall costs nothing,
        // while at y 64 it costs the full 5.
        run("Bob move 0.5 50 0.5", "Bob hurt FALL 5");
        assertEquals(20, p("Bob").getHealth());
        run("Bob move 0.5 64 0.5", "Bob hurt FALL 5");
        assertEquals(15, p("Bob").getHealth());
        // The Guardian takes only 8 of the 10 lava damage, leaving 12.
        run("Carol hurt LAVA 10");
        assertEquals(12, p("Carol").getHealth());
        // Eating bread as a Chef gives Saturation, which has worn off within 200 ticks.
        run("Dave give BREAD", "Dave eat BREAD");
        assertTrue(p("Dave").hasPotionEffect(PotionEffectType.SATURATION));
        run("tick 200");
        assertFalse(p("Dave").hasPotionEffect(PotionEffectType.SATURATION));
        // The others stand at spawn (0.5, 64, 0.5) facing +Z. At x -0.5 Eve is beside them and
        // gets no message. At z -0.5 she is behind them, and sneaking again there runs into the
        // pickpocket cooldown.
        run("Eve move -0.5 64 0.5", "Eve sneak", "Eve sneak");
        assertEquals(List.of(), p("Eve").received(), "beside players facing +Z is not behind them");
        run("Eve move 0.5 64 -0.5", "Eve sneak", "Eve sneak", "Eve sneak");
        assertGot("Eve", "You need to wait before pickpocketing again!");
    }

    @Test
    void merchantChefAndBuilderPerksLeaveOthersTradesAndItems() throws Exception {
        chosen("Alice:Snowman:Merchant", "Dave:Snowman:Chef", "Hal:Snowman:Builder");
        start(true);
        run("join Alice", "join Dave", "join Hal");
        MerchantRecipe bread = new MerchantRecipe(new ItemStack(Material.BREAD), 12);
        bread.setIngredients(List.of(new ItemStack(Material.WHEAT, 12)));
        MerchantRecipe book = new MerchantRecipe(new ItemStack(Material.ENCHANTED_BOOK), 12);
        book.setIngredients(List.of(new ItemStack(Material.EMERALD, 20), new ItemStack(Material.BOOK)));
        StandInEntity.Villager villager = new StandInEntity.Villager(p("Alice").getLocation());
        villager.setRecipes(List.of(bread, book));
        // While a Merchant has the trade window open, both recipes show cut prices. Wheat drops
        // from 12 to 4 and emeralds from 20 to 1, while the book stays at 1.
        p("Alice").openInventory(villager.tradeWindow());
        run("Alice click 0", "tick 1", "Alice click 0", "tick 1");
        assertEquals("[WHEAT x4] [EMERALD x1, BOOK x1]", villager.getRecipes().get(0).getIngredients() + " " + villager.getRecipes().get(1).getIngredients());
        // Closing the window must restore the villager's own prices and keep max uses at 12, so
        // the discount never sticks for other players.
        run("Alice close");
        assertEquals("[WHEAT x12] [EMERALD x20, BOOK x1] 12", villager.getRecipes().get(0).getIngredients() + " " + villager.getRecipes().get(1).getIngredients() + " " + villager.getRecipes().get(0).getMaxUses());

        // Slot 0 is the furnace input and slot 2 its result. When a Chef clicks slot 1, the 5 beef
        // cook at once: the input empties and the result grows from 10 to 15.
        Inventory furnace = new Inventory(null, 3, Component.text("Furnace"), InventoryType.FURNACE);
        furnace.setItem(0, new ItemStack(Material.BEEF, 5));
        furnace.setItem(2, new ItemStack(Material.COOKED_BEEF, 10));
        p("Dave").openInventory(furnace);
        run("Dave click 1", "tick 1");
        assertEquals("[null, null, COOKED_BEEF x15]", Arrays.toString(furnace.getContents()));

        run("Hal give IRON_AXE");
        // The off hand is refilled with stone before each of the 100 placements. Afterwards the
        // Builder's main hand must still hold the iron axe.
        for (int x = 0; x < 100; x++) {
            p("Hal").getInventory().setItem(EquipmentSlot.OFF_HAND, new ItemStack(Material.STONE, 10));
            run("Hal place STONE " + x + " 64 5");
        }
        assertEquals(Material.IRON_AXE, p("Hal").getInventory().getItemInMainHand().getType());
    }

    @Test
    void effectsToggleReturnOnRespawnAndTheDragonCleansesTheOrigin() throws Exception {
        chosen("Alice:Invisible:Farmer", "Bob:DragonBorn:Miner", "Carol:Vampire:Farmer");
        start(true);
        // Time 14000 is night, when the Vampire has Strength. At time 1000 it loses Strength and
        // burns, so its health falls below 20.
        run("join Alice", "join Bob", "join Carol", "time 14000", "tick 20");
        assertTrue(p("Carol").hasPotionEffect(PotionEffectType.STRENGTH));
        run("time 1000", "tick 40");
        assertFalse(p("Carol").hasPotionEffect(PotionEffectType.STRENGTH));
        assertTrue(p("Carol").getHealth() < 20, "a Vampire burns by day");
        assertTrue(p("Alice").hasPotionEffect(PotionEffectType.INVISIBILITY));
        // Sneaking and then dropping toggles Invisibility off. The drop itself is cancelled, so
        // the dirt stays in the inventory.
        run("Alice give DIRT", "Alice sneak", "Alice drop");
        assertGot("Alice", "Invisibility toggled OFF");
        assertFalse(p("Alice").hasPotionEffect(PotionEffectType.INVISIBILITY));
        assertEquals(1, count("Alice", Material.DIRT));
        // After respawn the origin's Weakness returns but Invisibility does not, so the
        // toggled-off state outlives death.
        run("Alice die", "Alice respawn", "tick 5");
        assertTrue(p("Alice").hasPotionEffect(PotionEffectType.WEAKNESS));
        assertFalse(p("Alice").hasPotionEffect(PotionEffectType.INVISIBILITY));
        // Damage from the Ender Dragon wipes the DragonBorn's choices: the message arrives and the
        // player's entry is gone from traits.yml.
        run("Bob hurt ENDER_DRAGON 100");
        assertGot("Bob", "Your origin and profession have been cleansed.");
        assertFalse(data("traits.yml").contains("players." + Server.offlineUuid("Bob")));
    }
}
