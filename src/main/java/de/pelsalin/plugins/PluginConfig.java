/*
 * Reads and writes one settings file that all plugins share, through static section and key calls.
 * SetValue saves the whole file after every change, while SetWhenMissing saves only when the
 * ConfFile call returns true.
 */
package de.pelsalin.plugins;

import de.pelsalin.filesystem.ConfFile;

public class PluginConfig
{
    private static ConfFile pluginConf = new ConfFile("plugins/plugin_settings.conf");

    public static String GetValue(String section, String key)
    {
        return pluginConf.GetValue(section, key);
    }
    public static void SetValue(String section, String key, String value)
    {
        pluginConf.SetValue(section, key, value);
        pluginConf.save("plugins/plugin_settings.conf");
    }
    public static void SetWhenMissing(String section, String key, String value)
    {
        if (pluginConf.SetWhenMissing(section, key, value))
            pluginConf.save("plugins/plugin_settings.conf");
    }
}
