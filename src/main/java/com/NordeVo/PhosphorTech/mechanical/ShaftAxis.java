package com.NordeVo.PhosphorTech.mechanical;

/** Axis of a mechanical shaft or gear. */
public enum ShaftAxis { X, Y, Z }
