package app.player;

import br.com.teltania.iptv.R;

/** The app's color resources under the names the code reads them by. */
public final class ColorRes {
    public static final int epg_channel_name = R.color.epg_channel_name;
    public static final int epg_channel_number = R.color.epg_channel_number;
    public static final int epg_time = R.color.epg_time;
    public static final int graph_column_paint = R.color.graph_column_paint;
    public static final int graph_dark_paint = R.color.graph_dark_paint;
    public static final int graph_light_paint = R.color.graph_light_paint;
    public static final int program_start = R.color.program_start;
    public static final int program_title = R.color.program_title;
}
