package com.vellario.dreamtree.app;

import android.content.Intent;

/**
 * Pick multiple images from some images.
 */
public class MultiplePickIntent extends Intent {
  /**
   * Intent extra keys for the multi-image picker.
   */
  public static final String SELECTED_IMAGES = "selected_images";
  public static final String MAX_SELECTABLE_COUNT =
          "max_selectable_image_count";
}
