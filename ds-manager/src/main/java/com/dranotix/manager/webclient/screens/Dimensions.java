/*
 * Fixed pixel sizes for property dialogs and wizard dialogs. The property sizes are width and
 * height pairs, with standard, wider, wide and tall variants. The wizard sizes break the default
 * height into content, padding, border and button parts.
 */
package com.dranotix.manager.webclient.screens;

public class Dimensions {
  // Property defaults
  public static final int PROPERTIES_FULL_WIDTH = 1020;
  public static final int PROPERTIES_FULL_HEIGHT = 710;
  public static final int PROPERTIES_STANDARD_WIDTH = 460;
  public static final int PROPERTIES_STANDARD_HEIGHT = 540;
  public static final int PROPERTIES_WIDER_WIDTH = 800;
  public static final int PROPERTIES_WIDER_HEIGHT = 540;
  public static final int PROPERTIES_WIDE_WIDTH = 700;
  public static final int PROPERTIES_WIDE_HEIGHT = 540;
  public static final int PROPERTIES_TALL_WIDTH = 460;
  /**
   * Tall dialogs keep the standard width of 460 but use the full height of 710.
   */
  public static final int PROPERTIES_TALL_HEIGHT = 710;
  
  // Wizard defaults
  public static final int WIZARD_WIDTH = 750;
  public static final int WIZARD_WIDTH_WIDE = 900;
  public static final int WIZARD_CONTENT_HEIGHT = 420;
  public static final int WIZARD_CONTENT_VERTICAL_PADDING = 20;
  public static final int WIZARD_CONTENT_VERTICAL_BORDER = 0;
  public static final int WIZARD_BUTTONS_HEIGHT = 24;
  public static final int WIZARD_BUTTONS_VERTICAL_PADDING = 20;
  public static final int WIZARD_BUTTONS_VERTICAL_BORDER = 1;
  /**
   * Equals the sum of the parts above: 420+20+0+24+20+1=485. DemoModeWizardBean repeats 485 as its
   * own literal.
   */
  public static final int WIZARD_HEIGHT = 485;
  /**
   * A smaller wizard size, 474 by 340, that stands apart from the height breakdown above.
   */
  public static final int WIZARD_WIDTH_CUSTOM = 474;
  public static final int WIZARD_HEIGHT_CUSTOM = 340;
}
