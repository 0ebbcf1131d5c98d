/*
 * Holds one device's name and password plus its last login time, which starts null.
 */
package de.pelsalin.data.user;

import java.util.Date;

public class Device {
    public Device(String deviceName, String password) {
        this.deviceName = deviceName;
        this.password = password;
    }

    public String deviceName = "";
    public String password = "";
    public Date lastLogin = null;
}
