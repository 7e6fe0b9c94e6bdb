// Stand-in for the game server's API (not the real server), written from this project's calls.
package org.bukkit.attribute;

public class AttributeInstance {
    private double base;

    public AttributeInstance(Attribute attribute) { this.base = attribute.getDefaultValue(); }

    public void setBaseValue(double value) { this.base = value; }
    public double getValue() { return base; }
}
