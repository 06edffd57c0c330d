// Stand-in for the game server's containers seen as one, slot after slot.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/**
 * Slots run through the parts in order, so slot 20 over parts of 18 and 9 slots lands on slot 2 of
 * the second part.
 */
public class CombinedItemContainer extends ItemContainer {
    private final ItemContainer[] parts;

    public CombinedItemContainer(ItemContainer... parts) { this.parts = parts; }

    @Override
    public short getCapacity() { int n = 0; for (ItemContainer p : parts) n += p.getCapacity(); return (short) n; }

    @Override
    public ItemStack getItemStack(short slot) {
        for (ItemContainer p : parts) { if (slot < p.getCapacity()) return p.getItemStack(slot); slot -= p.getCapacity(); }
        throw new IndexOutOfBoundsException();
    }

    @Override
    public void setItemStackForSlot(short slot, ItemStack stack) {
        for (ItemContainer p : parts) { if (slot < p.getCapacity()) { p.setItemStackForSlot(slot, stack); return; } slot -= p.getCapacity(); }
        throw new IndexOutOfBoundsException();
    }
}
