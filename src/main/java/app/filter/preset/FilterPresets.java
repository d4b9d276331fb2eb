/*
 * Builds the photo filter for a GPUFilterType. Blend types and single-map presets return one
 * filter from GPUFilterFactory; the remaining types collect several filters into a list that
 * becomes a FilterGroup. Texture filters load their map images by asset path, vignettes take a
 * PointF center plus four numbers, and adjustments take one number. Each call builds new filter
 * objects.
 */
package app.filter.preset;

import android.content.Context;
import android.graphics.PointF;

import java.util.LinkedList;
import java.util.List;

import org.photoart.lib.filter.gpu.GPUFilterFactory;
import org.photoart.lib.filter.gpu.GPUFilterType;
import org.photoart.lib.filter.gpu.adjust.BrightnessFilter;
import org.photoart.lib.filter.gpu.adjust.ContrastFilter;
import org.photoart.lib.filter.gpu.adjust.SaturationFilter;
import org.photoart.lib.filter.gpu.core.MatrixUtils;
import org.photoart.lib.filter.gpu.blend.MultiplyBlendFilter;
import org.photoart.lib.filter.gpu.blend.OverlayBlendFilter;
import org.photoart.lib.filter.gpu.blend.ScreenBlendFilter;
import org.photoart.lib.filter.gpu.blend.SoftLightBlendFilter;
import org.photoart.lib.filter.gpu.blend.TextureBlendFilter;
import org.photoart.lib.filter.gpu.tone.ToneMapFilter;
import org.photoart.lib.filter.gpu.vignette.VignetteFilter;
import org.photoart.lib.filter.gpu.vignette.VignetteMapFilter;
import org.photoart.lib.filter.gpu.vignette.VignetteOverlayFilter;
import org.photoart.lib.filter.gpu.core.FilterGroup;

public class FilterPresets {

  /**
   * The context goes to every GPUFilterFactory call; filters built with a constructor, such as
   * ContrastFilter or VignetteFilter, do not receive it.
   */
  public static MatrixUtils createFilter(final Context context, final GPUFilterType type) {
    // Shared default center at the image middle; cases that do not set their own, such as SIERRA
    // and TOASTER, use it.
    PointF center = new PointF();
    center.x = 0.5f;
    center.y = 0.5f;

    // Filled only by the group cases; the list order is the order handed to FilterGroup.
    final List<MatrixUtils> filters = new LinkedList<MatrixUtils>();

    switch (type) {
      // Blend
      case BLEND_OVERLAY:
        // Blend filters are built from their class alone, with no texture path.
        return GPUFilterFactory.createFilter(context, OverlayBlendFilter.class);
      case BLEND_SOFT_LIGHT:
        return GPUFilterFactory.createFilter(context, SoftLightBlendFilter.class);
      case BLEND_SCREEN:
        return GPUFilterFactory.createFilter(context, ScreenBlendFilter.class);
      case BLEND_MULTIPLY:
        return GPUFilterFactory.createFilter(context, MultiplyBlendFilter.class);
      case KELVIN:
        // Single tone-map presets return the texture filter directly instead of a one-item group.
        return GPUFilterFactory.createTextureFilter(context, "filter/Classic/Alone/map.png", ToneMapFilter.class);
      case BRANNAN:
        // Three tone-map textures are stacked before a saturation step with the value 0.6.
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Drama/luma_map.png", ToneMapFilter.class));
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Drama/blowout_map.png", ToneMapFilter.class));
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Drama/map.png", ToneMapFilter.class));
        filters.add(new SaturationFilter(0.6f));
        return new FilterGroup(filters);
      case MAYFAIR:
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Versa/colorGradient.png", ToneMapFilter.class));
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Versa/colorOverlay.png", TextureBlendFilter.class));
        // A fresh PointF for each vignette gives each of the three VignetteFilters its own center
        // object; changing the fields of one shared PointF would hand all three the same instance.
        center = new PointF();
        center.x = 0.3f;
        center.y = 0.48f;
        filters.add(new VignetteFilter(center, 0.08f, 0f, 0.1f, 0.25f));
        center = new PointF();
        center.x = 0.6f;
        center.y = 0.55f;
        filters.add(new VignetteFilter(center, 0.05f, 0f, 0.1f, 0.2f));
        center = new PointF();
        center.x = 0.53f;
        center.y = 0.99f;
        filters.add(new VignetteFilter(center, 0.1f, 0f, 0.1f, 0.25f));
        return new FilterGroup(filters);
      case WALDEN:
        return GPUFilterFactory.createTextureFilter(context, "filter/Classic/Pale/map.png", ToneMapFilter.class);
      case HEFE:
        return GPUFilterFactory.createTextureFilter(context, "filter/Classic/Passion/map.png", ToneMapFilter.class);
      case NASHVILLE:
        return GPUFilterFactory.createTextureFilter(context, "filter/Classic/Pizazz/map.png", ToneMapFilter.class);
      case AMARO:
        // The shared center is changed in place, and the same object goes to both vignette
        // textures and the VignetteFilter, so all three use (0.55, 0.45).
        center.x = 0.55f;
        center.y = 0.45f;
        filters.add(new ContrastFilter(1.1f));
        filters.add(GPUFilterFactory.createVignetteTextureFilter(context, "filter/Classic/Gloss/map.png", center, 0.2f, 0.75f, VignetteMapFilter.class));
        filters.add(new VignetteFilter(center, 0f, -0.2f, 0.3f, 0.75f));
        filters.add(GPUFilterFactory.createVignetteTextureFilter(context, "filter/Classic/Gloss/overlay_map.png", center, 0.3f, 0.75f,
                VignetteOverlayFilter.class));
        return new FilterGroup(filters);
      case RISE:
        center.x = 0.55f;
        center.y = 0.45f;
        filters.add(new ContrastFilter(1.1f));
        // Same center and contrast step as AMARO, but with one vignette texture and a
        // VignetteFilter with different values.
        filters.add(GPUFilterFactory.createVignetteTextureFilter(context, "filter/Classic/Listless/map.png", center, 0.2f, 0.75f, VignetteMapFilter.class));
        filters.add(new VignetteFilter(center, 0.05f, -0.27f, 0.3f, 0.75f));
        return new FilterGroup(filters);
      case HUDSON:
        center.x = 0.6f;
        center.y = 0.65f;
        filters.add(new ContrastFilter(1.1f));
        // A plain tone map between the contrast step and a vignette centered at (0.6, 0.65).
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Icy/map.png", ToneMapFilter.class));
        filters.add(new VignetteFilter(center, 0.09f, -0.2f, 0.3f, 0.8f));
        return new FilterGroup(filters);
      case VALENCIA:
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Fade/map.png", ToneMapFilter.class));
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Fade/gradient_map.png", TextureBlendFilter.class));
        // Two texture passes from the same asset folder, followed by a brightness step.
        filters.add(new BrightnessFilter(0.02f));
        return new FilterGroup(filters);
      case SIERRA:
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Mild/soft_light.png", TextureBlendFilter.class));
        // Keeps the center at (0.5, 0.5) and places the vignette between the blend texture and the
        // tone map.
        filters.add(new VignetteFilter(center, 0.1f, -0.25f, 0.3f, 0.75f));
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Mild/map.png", ToneMapFilter.class));
        return new FilterGroup(filters);
      case TOASTER:
        // Also uses the default center, for both the vignette texture and the VignetteFilter.
        filters.add(GPUFilterFactory.createVignetteTextureFilter(context, "filter/Classic/Vigour/map.png", center, 0.3f, 0.75f, VignetteMapFilter.class));
        filters.add(new VignetteFilter(center, 0.16f, -0.2f, 0.2f, 0.75f));
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/Classic/Vigour/color_shift_map.png", ToneMapFilter.class));
        return new FilterGroup(filters);
      case ASHBY:
        center.x = 0.35f;
        center.y = 0.35f;
        filters.add(new ContrastFilter(1.1f));
        filters.add(new VignetteFilter(center, 0.18f, -0.2f, 0.2f, 0.75f));
        // The saturation step with value 0 comes after the vignette and before the tone map; the
        // center for this preset is (0.35, 0.35).
        filters.add(new SaturationFilter(0));
        filters.add(GPUFilterFactory.createTextureFilter(context, "filter/BW/ashby/tonemap.png", ToneMapFilter.class));
        return new FilterGroup(filters);
      default:
        // Any type not listed above throws instead of returning null, so callers never receive a
        // null filter from this method.
        throw new IllegalStateException("No filter of that type!");
    }
  }
}
