package app.backup;

import android.content.SharedPreferences;
import android.graphics.Color;

import app.gl.launcher.LauncherStore;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Backs up and restores the app drawer's grid, sizes and colours as
 * "[APP-DRAWER]->rowNo=5,clmnNo=4,... <-[END]->". Each backup key stands for one preference.
 */
public final class DrawerSettings {
    private final DeviceInfo deviceInfo;
    private final String separator = ",";
    private final String keyValueSeparator = "=";
    // Backup key -> preference key; the booleans are the two visibility flags.
    private final Map<String, String> intKeys = new LinkedHashMap<>();
    private final Map<String, String> booleanKeys = new LinkedHashMap<>();

    public DrawerSettings(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        intKeys.put("rowNo", "ROWNO");
        intKeys.put("clmnNo", "COLUMNNO");
        intKeys.put("imgHeight", "IMGHEIGHT");
        intKeys.put("imgHeightCurrent", "IMGHEIGHTCURRENT");
        intKeys.put("txtHeight", "TXTHEIGHT");
        intKeys.put("textSize", "TXTSIZE");
        intKeys.put("textSizeCurrent", "TXTSIZECURRENT");
        intKeys.put("cellWidth", "TXTWIDTH");
        intKeys.put("textClr", "TXTCLR");
        intKeys.put("bkClr", "DRAWERCLR");
        intKeys.put("viewStyle", "VIEWSTYLE");
        booleanKeys.put("imgVisibility", "IMGVISIBLE");
        booleanKeys.put("txtVisibility", "TXTVISIBLE");
    }

    public String getPrefix() {
        return "[APP-DRAWER]->";
    }

    // The defaults are the ones the drawer reads with.
    private int defaultOf(String prefKey, SharedPreferences prefs) {
        switch (prefKey) {
            case "ROWNO": return 5;
            case "COLUMNNO": return 4;
            case "IMGHEIGHT": return 50;
            case "IMGHEIGHTCURRENT": return prefs.getInt("IMGHEIGHT", 50);
            case "TXTHEIGHT": return 20;
            case "TXTSIZE": return 10;
            case "TXTSIZECURRENT": return prefs.getInt("TXTSIZE", 10);
            case "TXTWIDTH": return 70;
            case "TXTCLR": return Color.BLACK;
            case "DRAWERCLR": return 16777215;
            default: return 0;
        }
    }

    public String serialize() {
        SharedPreferences prefs = LauncherStore.INSTANCE.getPrefs();
        StringBuilder sb = new StringBuilder(getPrefix());
        for (Map.Entry<String, String> e : intKeys.entrySet()) {
            sb.append(e.getKey()).append(keyValueSeparator).append(prefs.getInt(e.getValue(), defaultOf(e.getValue(), prefs))).append(separator);
        }
        for (Map.Entry<String, String> e : booleanKeys.entrySet()) {
            sb.append(e.getKey()).append(keyValueSeparator).append(prefs.getBoolean(e.getValue(), true)).append(separator);
        }
        sb.setLength(sb.length() - separator.length());
        return sb.append(" <-[END]->").toString();
    }

    /**
     * str must start with the prefix. Unknown keys are ignored and absent keys keep their stored
     * value; a non-numeric value throws before anything is saved.
     */
    public void deserialize(String str) {
        SharedPreferences.Editor edit = LauncherStore.INSTANCE.getPrefs().edit();
        for (String item : str.substring(getPrefix().length()).split(separator)) {
            int at = item.indexOf(keyValueSeparator);
            if (at < 0) {
                continue;
            }
            String key = item.substring(0, at);
            String value = item.substring(at + keyValueSeparator.length());
            if (intKeys.containsKey(key)) {
                edit.putInt(intKeys.get(key), Integer.parseInt(value));
            } else if (booleanKeys.containsKey(key)) {
                edit.putBoolean(booleanKeys.get(key), Boolean.parseBoolean(value));
            }
        }
        edit.apply();
    }
}
