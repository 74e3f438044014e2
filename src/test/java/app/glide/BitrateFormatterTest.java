package app.glide;

import static org.junit.Assert.assertEquals;

import java.util.Locale;
import org.junit.Test;

public class BitrateFormatterTest {
    @Test
    public void labelsUseTheNearestPowerOf1024() {
        // Fixes the decimal point. Under pt-BR the labels would use a comma.
        Locale.setDefault(Locale.US);
        assertEquals("0.00 bit/s", BitrateFormatter.formatBitrate(0));
        assertEquals("30.00 bit/s", BitrateFormatter.formatBitrate(30));
        // 500 / 1024 = 0.488, rounded to 0.49.
        assertEquals("0.49 Kbit/s", BitrateFormatter.formatBitrate(500));
        assertEquals("0.98 Kbit/s", BitrateFormatter.formatBitrate(1000));
        // 1,500,000 / 1024² = 1.4305, shown as 1.43.
        assertEquals("1.43 Mbit/s", BitrateFormatter.formatBitrate(1_500_000));
    }
}
