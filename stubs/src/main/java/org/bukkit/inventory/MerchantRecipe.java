// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

/** A trade: ingredients for a result, up to a number of uses. Ingredients read out are copies. */
public class MerchantRecipe {
    private final ItemStack result;
    private int maxUses;
    private List<ItemStack> ingredients = new ArrayList<>();

    public MerchantRecipe(ItemStack result, int maxUses) { this.result = result.clone(); this.maxUses = maxUses; }

    public MerchantRecipe(MerchantRecipe recipe) { this(recipe.result, recipe.maxUses); setIngredients(recipe.getIngredients()); }

    public int getMaxUses() { return maxUses; }
    public void setMaxUses(int maxUses) { this.maxUses = maxUses; }

    public List<ItemStack> getIngredients() {
        List<ItemStack> copy = new ArrayList<>();
        for (ItemStack s : ingredients) copy.add(s.clone());
        return copy;
    }

    public void setIngredients(List<ItemStack> ingredients) { this.ingredients = new ArrayList<>(ingredients); }
}
