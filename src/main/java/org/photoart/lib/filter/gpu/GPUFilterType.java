package org.photoart.lib.filter.gpu;

/**
 * The preset filters (see app.filter.preset.FilterPresets); NOFILTER leaves the image as it is.
 */
public enum GPUFilterType {
    NOFILTER,
    BLEND_OVERLAY, BLEND_SOFT_LIGHT, BLEND_SCREEN, BLEND_MULTIPLY,
    KELVIN, BRANNAN, MAYFAIR, WALDEN, HEFE, NASHVILLE, AMARO, RISE, HUDSON, VALENCIA, SIERRA, TOASTER, ASHBY
}
