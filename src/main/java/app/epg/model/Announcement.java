package app.epg.model;

import java.util.Date;

public final class Announcement {

    public final String id;
    public final String brand;
    public final String model;
    public final Date activationDate;
    public final String macAddress;
    public final boolean hasHardwareAuthentication;

    /**
     * The MAC address feeds only the display label; the Date argument is stored as activation time.
     */
    public Announcement(String id, String brand, String model, String macAddress, Date activationDate, boolean hasHardwareAuthentication) {
        this.id = id;
        this.brand = brand;
        this.model = model;
        this.activationDate = activationDate;
        // A 12-character value is split into three dot-separated groups of four.
        this.macAddress = macAddress != null && macAddress.length() == 12 ? macAddress.substring(0, 4) + "." + macAddress.substring(4, 8) + "." + macAddress.substring(8, 12) : "";
        this.hasHardwareAuthentication = hasHardwareAuthentication;
    }
}
