// Stand-in for Minecraft's item: an item that places no block.
package net.minecraft.world.item;

public class Item {
}
