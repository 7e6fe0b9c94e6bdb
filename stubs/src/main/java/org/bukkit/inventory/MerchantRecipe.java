// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.List;

public class MerchantRecipe {
    private List<ItemStack> ingredients = new ArrayList<>();

    public void setMaxUses(int maxUses) {}
    public List<ItemStack> getIngredients() { return new ArrayList<>(ingredients); }
    public void setIngredients(List<ItemStack> ingredients) { this.ingredients = new ArrayList<>(ingredients); }
}
