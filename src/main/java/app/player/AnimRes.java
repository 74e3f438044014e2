package app.player;

import br.com.teltania.iptv.R;

/** The app's anim resources under the names the code reads them by. */
public final class AnimRes {
    public static final int scale_in_recording = R.anim.scale_in_recording;
    public static final int scale_out_recording = R.anim.scale_out_recording;
    public static final int slide_in_bottom = R.anim.slide_in_bottom;
    public static final int slide_in_left = R.anim.slide_in_left;
    public static final int slide_out_bottom = R.anim.slide_out_bottom;
    public static final int slide_out_left = R.anim.slide_out_left;
    public static final int slide_out_up = R.anim.slide_out_up;
}
