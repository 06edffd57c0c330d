package com.NordeVo.PhosphorTech.mechanical;

/**
 * Optional interface implemented by mechanical components (shaft, coupling) to
 * advertise their shaft axis.
 */
public interface ShaftConnectable {
    /**
     * Axis along which this component's shaft runs.
     */
    ShaftAxis getShaftAxis();
}
