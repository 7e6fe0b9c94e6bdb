// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {
    private final ItemStack result;
    private int maxUses;
    private List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int maxUses) { this.result = result; this.maxUses = maxUses; }

    public void setMaxUses(int maxUses) { this.maxUses = maxUses; }
    public List<ItemStack> getIngredients() { return new ArrayList<>(ingredients); }
    public void setIngredients(List<ItemStack> ingredients) { this.ingredients = new ArrayList<>(ingredients); }
}
