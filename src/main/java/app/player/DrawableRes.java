package app.player;

import br.com.teltania.iptv.R;

/** The app's drawable resources under the names the code reads them by. */
public final class DrawableRes {
    public static final int age_empty = R.drawable.age_empty;
    public static final int epg_channel_logo = R.drawable.epg_channel_logo;
    public static final int icon_channel = R.drawable.icon_channel;
    public static final int icon_channel_grid = R.drawable.icon_channel_grid;
    public static final int icon_channel_radio = R.drawable.icon_channel_radio;
    public static final int icon_delete = R.drawable.icon_delete;
    public static final int icon_favorites = R.drawable.icon_favorites;
    public static final int icon_insert = R.drawable.icon_insert;
    public static final int icon_player_pause = R.drawable.icon_player_pause;
    public static final int icon_player_play = R.drawable.icon_player_play;
    public static final int icon_radio = R.drawable.icon_radio;
    public static final int program_container_background = R.drawable.program_container_background;
    public static final int radio_bars = R.drawable.radio_bars;
    public static final int selector_program_container_clickable = R.drawable.selector_program_container_clickable;
    public static final int selector_program_container_focusable = R.drawable.selector_program_container_focusable;
}
