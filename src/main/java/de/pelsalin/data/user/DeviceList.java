/*
 * Keeps one shared, static device list and stores it as JSON in the file at savePath: Save
 * serializes the whole list, and Load rebuilds it from that file.
 */
package de.pelsalin.data.user;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import de.pelsalin.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeviceList {
    public static List<Device> devices = new ArrayList<>();
    public static File savePath =  new File("data/devices.json");

    public static void Save() {
        FileUtils.WriteAllText(savePath.getPath(), new Gson().toJson(devices));
    }

    public static void Load() {
        if(savePath.exists()) {
            String data = FileUtils.ReadAllText(savePath.getPath());
            devices = new Gson().fromJson(data, new TypeToken<ArrayList<Device>>() {}.getType());
        }
        else
        {
            // Load replaces the list either way, so a missing file drops any devices that were
            // never saved.
            devices = new ArrayList<Device>();
        }
    }
}
