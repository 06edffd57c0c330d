// Stand-in for the game server's item container: numbered slots of item stacks.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

public abstract class ItemContainer {
    public static final int MAX_STACK = 100;

    public abstract short getCapacity();

    public abstract ItemStack getItemStack(short slot);

    public abstract void setItemStackForSlot(short slot, ItemStack stack);

    /** Takes up to quantity items from the slot and returns what was taken. */
    public ItemStack removeItemStackFromSlot(short slot, int quantity, boolean allOrNothing, boolean filter) {
        ItemStack s = getItemStack(slot);
        if (s == null || s.isEmpty()) return ItemStack.EMPTY;
        if (allOrNothing && s.getQuantity() < quantity) return ItemStack.EMPTY;
        int taken = Math.min(quantity, s.getQuantity());
        setItemStackForSlot(slot, s.withQuantity(s.getQuantity() - taken));
        return s.withQuantity(taken);
    }

    /** Adds the stack to matching stacks first, then to empty slots; returns what did not fit. */
    public ItemStack addItemStack(ItemStack stack) {
        int left = stack.getQuantity();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (short i = 0; i < getCapacity() && left > 0; i++) {
                ItemStack s = getItemStack(i);
                boolean empty = s == null || s.isEmpty();
                if (pass == 0 ? empty || !s.getItemId().equals(stack.getItemId()) : !empty) continue;
                int have = empty ? 0 : s.getQuantity();
                int put = Math.min(left, MAX_STACK - have);
                if (put <= 0) continue;
                setItemStackForSlot(i, new ItemStack(stack.getItemId(), have + put));
                left -= put;
            }
        }
        return stack.withQuantity(left);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (short i = 0; i < getCapacity(); i++) sb.append(i == 0 ? "" : ", ").append(i).append(": ").append(getItemStack(i));
        return sb.append("]").toString();
    }
}
