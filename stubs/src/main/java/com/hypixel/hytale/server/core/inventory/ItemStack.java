// Stand-in for the game server's stack of items.
package com.hypixel.hytale.server.core.inventory;

/**
 * Immutable id and count; a count below one is empty, and metadata is dropped.
 */
public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack("Empty", 0);

    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) { this(itemId, quantity, null); }

    public ItemStack(String itemId, int quantity, Object metadata) { this.itemId = itemId; this.quantity = quantity; }

    public String getItemId() { return itemId; }
    public int getQuantity() { return quantity; }
    public boolean isEmpty() { return quantity <= 0 || "Empty".equals(itemId); }

    public ItemStack withQuantity(int quantity) { return quantity <= 0 ? EMPTY : new ItemStack(itemId, quantity); }

    @Override public String toString() { return isEmpty() ? "empty" : itemId + " x" + quantity; }
}
