package app.player;

import br.com.teltania.iptv.R;

/** The app's layout resources under the names the code reads them by. */
public final class LayoutIds {
    public static final int container_menu = R.layout.container_menu;
    public static final int container_parental_control = R.layout.container_parental_control;
    public static final int container_recording_list = R.layout.container_recording_list;
    public static final int container_synopsis = R.layout.container_synopsis;
    public static final int fragment_video = R.layout.fragment_video;
    public static final int item_channel = R.layout.item_channel;
    public static final int item_channel_category = R.layout.item_channel_category;
    public static final int item_channel_watching = R.layout.item_channel_watching;
    public static final int item_message = R.layout.item_message;
    public static final int item_my_devices = R.layout.item_my_devices;
    public static final int item_recording = R.layout.item_recording;
    public static final int item_recording_channel = R.layout.item_recording_channel;
}
