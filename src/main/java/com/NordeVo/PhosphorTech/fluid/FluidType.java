package com.NordeVo.PhosphorTech.fluid;

/** The mod's fluid kinds; {@link EngineFluids#toFluidType} maps Hytale fluid keys onto them. */
public enum FluidType { WATER, LAVA, TAR, SAP, CREOSOTE }
