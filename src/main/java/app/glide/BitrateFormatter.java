/*
 * Formats a bit rate as a two-decimal string with a binary prefix from K to E in the default
 * locale, and holds shared date formatters.
 */
package app.glide;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class BitrateFormatter {
    public static String formatBitrate(long bps) {
        // Zero and negative rates print 0.00 bit/s, which also keeps the logarithm below away from
        // non-positive input.
        if (bps <= 0) return String.format(Locale.getDefault(), "%.2f %s", 0.0f, "bit/s");
        // Rounding the base-1024 log changes the prefix near the midpoint. Examples: 40000 gives
        // about 1.53, which rounds to 2 and prints 0.04 Mbit/s; 20000 gives about 1.43, which
        // rounds to 1 and prints 19.53 Kbit/s; 1 gives 0 and prints 1.00 bit/s.
        int powOf1024 = (int) Math.round(Math.log(bps) / Math.log(1024));
        return powOf1024 == 0
                ? String.format(Locale.getDefault(), "%.2f %s", (float) bps, "bit/s")
                : String.format(
                Locale.getDefault(),
                "%.2f %s%s",
                (float) bps / Math.pow(1024, Math.min(powOf1024, 6)),
                "KMGTPE".charAt(Math.min(powOf1024, 6) - 1),
                "bit/s");
    }

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    public static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("EEEE, d 'de' MMMM", Locale.getDefault());
    public static final SimpleDateFormat fullDateFormat = new SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy.", Locale.getDefault());
}
