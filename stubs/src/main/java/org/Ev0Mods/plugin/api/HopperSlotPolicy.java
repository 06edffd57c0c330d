// Stand-in for the hopper plugin's API (no registry serves it): a block state that tells hoppers
// which of its slots they must not fill or empty.
package org.Ev0Mods.plugin.api;

public interface HopperSlotPolicy {
    int[] getHopperProtectedInputSlots();

    int[] getHopperProtectedOutputSlots();
}
