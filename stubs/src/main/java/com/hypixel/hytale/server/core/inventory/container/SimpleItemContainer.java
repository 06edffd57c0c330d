// Stand-in for the game server's item container of a fixed number of slots.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A fixed array of slots that starts filled with EMPTY, and setting null stores EMPTY; the codec
 * writes only non-empty slots, and clone copies the array so both containers share the same
 * immutable stacks.
 */
public class SimpleItemContainer extends ItemContainer {
    /** Encodes as its capacity and a list of {Slot, Id, Quantity} for the filled slots. */
    @SuppressWarnings("unchecked")
    public static final Codec<SimpleItemContainer> CODEC = Codec.of(c -> {
        List<Object> items = new ArrayList<>();
        for (short i = 0; i < c.getCapacity(); i++) {
            ItemStack s = c.getItemStack(i);
            if (!s.isEmpty()) items.add(Map.of("Slot", (int) i, "Id", s.getItemId(), "Quantity", s.getQuantity()));
        }
        return Map.of("Capacity", (int) c.getCapacity(), "Items", items);
    }, d -> {
        Map<String, Object> m = (Map<String, Object>) d;
        SimpleItemContainer c = new SimpleItemContainer(((Number) m.get("Capacity")).shortValue());
        for (Object o : (List<Object>) m.get("Items")) {
            Map<String, Object> it = (Map<String, Object>) o;
            c.setItemStackForSlot(((Number) it.get("Slot")).shortValue(),
                    new ItemStack((String) it.get("Id"), ((Number) it.get("Quantity")).intValue()));
        }
        return c;
    });

    private final ItemStack[] slots;

    public SimpleItemContainer(short capacity) {
        slots = new ItemStack[capacity];
        java.util.Arrays.fill(slots, ItemStack.EMPTY);
    }

    @Override public short getCapacity() { return (short) slots.length; }

    @Override public ItemStack getItemStack(short slot) { return slots[slot]; }

    @Override public void setItemStackForSlot(short slot, ItemStack stack) { slots[slot] = stack == null ? ItemStack.EMPTY : stack; }

    @Override
    public SimpleItemContainer clone() {
        SimpleItemContainer c = new SimpleItemContainer(getCapacity());
        System.arraycopy(slots, 0, c.slots, 0, slots.length);
        return c;
    }
}
