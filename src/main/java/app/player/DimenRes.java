package app.player;

import br.com.teltania.iptv.R;

/** The app's dimen resources under the names the code reads them by. */
public final class DimenRes {
    public static final int epgChannelLogoPadding = R.dimen.epgChannelLogoPadding;
    public static final int epgChannelNameSize = R.dimen.epgChannelNameSize;
    public static final int epgChannelNumberSize = R.dimen.epgChannelNumberSize;
    public static final int epgChannelPanePadding = R.dimen.epgChannelPanePadding;
    public static final int epgChannelTimeHeight = R.dimen.epgChannelTimeHeight;
    public static final int epgChannelTimeSize = R.dimen.epgChannelTimeSize;
    public static final int epgChannelWidth = R.dimen.epgChannelWidth;
    public static final int epgProgramAgeSize = R.dimen.epgProgramAgeSize;
    public static final int epgProgramIndicatorMargin = R.dimen.epgProgramIndicatorMargin;
    public static final int epgProgramTitleSize = R.dimen.epgProgramTitleSize;
}
