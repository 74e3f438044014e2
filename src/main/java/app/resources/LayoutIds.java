/*
 * Holds int identifiers for layout resources as compile-time constants in ascending order, all
 * with the upper half 0x7f0a. That prefix differs from the 0x7f06 of DrawableIds, so no layout id
 * equals any drawable id there.
 */
package app.resources;

/**
 * As in DrawableIds, each value is copied into its callers at compile time, so editing a number
 * needs those callers rebuilt.
 */
public final class LayoutIds {


  /**
   * The abc_ run starts at 0x7f0a0000 and rises by one per entry to 0x001b for abc_tooltip, 28
   * values.
   */
  public static final int abc_action_bar_title_item = 0x7f0a0000;

  public static final int abc_action_bar_up_container = 0x7f0a0001;

  public static final int abc_action_menu_item_layout = 0x7f0a0002;

  public static final int abc_action_menu_layout = 0x7f0a0003;

  public static final int abc_action_mode_bar = 0x7f0a0004;

  public static final int abc_action_mode_close_item_material = 0x7f0a0005;

  public static final int abc_activity_chooser_view = 0x7f0a0006;

  public static final int abc_activity_chooser_view_list_item = 0x7f0a0007;

  public static final int abc_alert_dialog_button_bar_material = 0x7f0a0008;

  public static final int abc_alert_dialog_material = 0x7f0a0009;

  public static final int abc_alert_dialog_title_material = 0x7f0a000a;

  public static final int abc_cascading_menu_item_layout = 0x7f0a000b;

  public static final int abc_dialog_title_material = 0x7f0a000c;

  public static final int abc_expanded_menu_layout = 0x7f0a000d;

  public static final int abc_list_menu_item_checkbox = 0x7f0a000e;

  public static final int abc_list_menu_item_icon = 0x7f0a000f;

  public static final int abc_list_menu_item_layout = 0x7f0a0010;

  public static final int abc_list_menu_item_radio = 0x7f0a0011;

  public static final int abc_popup_menu_header_item_layout = 0x7f0a0012;

  public static final int abc_popup_menu_item_layout = 0x7f0a0013;

  public static final int abc_screen_content_include = 0x7f0a0014;

  public static final int abc_screen_simple = 0x7f0a0015;

  public static final int abc_screen_simple_overlay_action_mode = 0x7f0a0016;

  public static final int abc_screen_toolbar = 0x7f0a0017;

  public static final int abc_search_dropdown_item_icons_2line = 0x7f0a0018;

  public static final int abc_search_view = 0x7f0a0019;

  public static final int abc_select_dialog_material = 0x7f0a001a;

  public static final int abc_tooltip = 0x7f0a001b;

  /**
   * After the abc_ run the lower half skips ahead: 0x001b to 0x0022 here, then 0x0033, 0x003b,
   * 0x0040 and 0x0049. Layout ids therefore cannot be computed from their neighbours and must be
   * referenced by name.
   */
  public static final int custom_dialog = 0x7f0a0022;

  public static final int notification_action = 0x7f0a0033;

  public static final int notification_action_tombstone = 0x7f0a0034;

  public static final int notification_template_custom_big = 0x7f0a003b;

  public static final int notification_template_icon_group = 0x7f0a003c;

  public static final int notification_template_part_chronometer = 0x7f0a0040;

  public static final int notification_template_part_time = 0x7f0a0041;

  /**
   * The last four entries are consecutive, 0x0049 to 0x004c, the largest value in this class.
   */
  public static final int select_dialog_item_material = 0x7f0a0049;

  public static final int select_dialog_multichoice_material = 0x7f0a004a;

  public static final int select_dialog_singlechoice_material = 0x7f0a004b;

  public static final int support_simple_spinner_dropdown_item = 0x7f0a004c;
}
