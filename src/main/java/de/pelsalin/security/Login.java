/*
 * Authenticates a device by name and password against DeviceList.devices and returns a session key
 * from Core.sessionManager, or "none" when no device has that name or the password differs. A
 * successful login also writes a localized log line, stamps lastLogin and saves the device list.
 */
package de.pelsalin.security;

import de.pelsalin.data.user.Device;
import de.pelsalin.data.user.DeviceList;
import de.pelsalin.lng.LngLoader;
import de.pelsalin.main.Core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Login {
	
	public static String DoLogin(String DeviceName, String Password, String HostIP) {
		SimpleDateFormat sdf = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss");
		String timestamp = sdf.format(Calendar.getInstance().getTime());
		String requestKey = "none";
		for (Device d : DeviceList.devices) {
			if(!d.deviceName.equals(DeviceName)) continue;
			if(Password != null && MessageDigest.isEqual(d.password.getBytes(StandardCharsets.UTF_8), Password.getBytes(StandardCharsets.UTF_8))) {
				requestKey = Core.sessionManager.CreateSession(DeviceName);
				// Session token is masked so it does not end up in the log
				System.out.println(String.format(LngLoader.GetTranslation("USER_LOGIN"), timestamp, DeviceName, HostIP, "****"));
				d.lastLogin = new Date();
				DeviceList.Save();
			}
			// Only the first device whose name matches is checked, and its result is returned even
			// when the password did not match.
			return requestKey;
		}
		return requestKey;
	}

}
