/*
 * Backs up and restores the launcher's look-and-feel settings as one line of text. serialize first
 * calls load to copy the stored preferences into the fields. It then writes them as comma-joined
 * key=value items behind the [LOOK-FEEL]-> prefix and closes the line with an end marker. restore
 * parses such a line back into the fields, runs checkTheme and then save, which writes every field
 * back to the launcher preferences. The fields are the state these steps share, so save writes
 * whatever load, the constructor or an earlier step left in any field that the restored line does
 * not name.
 */
package app.backup;

import android.content.SharedPreferences;
import android.graphics.Color;

import app.gl.launcher.LauncherStore;
import g.app.gl.al.ThemeHelper;

import kotlin.text.StringsKt;

import java.util.List;

public final class LookFeelPrefs {
    private final DeviceInfo deviceInfo;

    /**
     * Item and key/value separators; serialize and restore both reach them through the getters, so
     * the writing and reading sides of the format always use the same characters.
     */
    private final String itemSeparator;
    private final String keyValueSeparator;
    /**
     * Working copies of the preferences. The constructor gives only some of them a start value;
     * color fields without one begin at 0 and keep that value unless load or a restored item sets
     * them.
     */
    private boolean animation;
    private int theme;
    private int titleColor;
    private int textColor;
    private int buttonColor;
    private int backgroundColor;
    private int iconColor;
    private boolean adaptive;
    private boolean customDialog;
    private boolean showStatus;
    private boolean invisibleStatus;
    private boolean invisibleNav;
    private boolean blackDecorNav;
    private boolean blackDecorStatus;
    private int statusBarColor;
    private int navBarColor;
    private int defaultLockerBgColor;

    /**
     * Item names used in the backup text, separate from the upper-case preference keys used in
     * load and save; a backup line can be read back only while these names match the ones used
     * when it was written.
     */
    private final String animationKey ;
    private final String themeKey ;
    private final String titleColorKey ;
    private final String textColorKey ;
    private final String buttonColorKey ;
    private final String backgroundColorKey ;
    private final String iconColorKey ;
    private final String customThemeKey ;
    private final String adaptiveLockerKey ;
    private final String defaultLockerKey ;
    private final String showNotificationKey ;
    private final String transparentNotificationKey ;
    private final String transparentNavigationKey ;
    private final String darkDecorNavKey ;
    private final String darkDecorKey ;
    private final String darkDecorStatusKey ;
    private final String notificationColorKey ;
    private final String navigationColorKey ;

    public LookFeelPrefs(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
        this.itemSeparator = ",";
        this.keyValueSeparator = "=";
        this.animation = true;
        this.theme = 0;
        this.adaptive = true;
        this.showStatus = true;
        this.invisibleStatus = true;
        this.invisibleNav = true;
        this.blackDecorNav = true;
        this.blackDecorStatus = true;
        this.statusBarColor = 0;
        this.navBarColor = 0;
        this.animationKey = "animation";
        this.themeKey = "theme";
        this.titleColorKey = "titleClr";
        this.textColorKey = "txtClr";
        this.buttonColorKey = "btnClr";
        this.backgroundColorKey = "bkClr";
        this.iconColorKey = "icClr";
        this.customThemeKey = "customTheme";
        this.adaptiveLockerKey = "adaptiveBkLocker";
        this.defaultLockerKey = "defaultBkLocker";
        this.showNotificationKey = "showNotification";
        this.transparentNotificationKey = "transparentNotification";
        this.transparentNavigationKey = "transparentNavigation";
        this.darkDecorNavKey = "darkDecorNav";
        // darkDecor is a prefix of both darkDecorNav and darkDecorStatus, which fixes where its
        // branch has to sit in restore.
        this.darkDecorKey = "darkDecor";
        this.darkDecorStatusKey = "darkDecorStatus";
        this.notificationColorKey = "clrNotification";
        this.navigationColorKey = "clrNavigation";
    }

/**
 * Runs from restore after all items are parsed and before save, and looks only at a theme value of
 * 2.
 */
public void checkTheme() {
        if (theme == 2) {
            LauncherStore.INSTANCE.getPrefs().getBoolean("ISPRO", false);
            if (1 == 0) {
                theme = 0;
            }
        }
    }

/**
 * Calls load first, so the text reflects the stored preferences and not fields changed by an
 * earlier restore. With animation on and a stored theme of 1, the line begins
 * [LOOK-FEEL]->animation=true,theme=1,titleClr= followed by the title color as a signed decimal
 * int.
 */
public String serialize() {
        load();

        final StringBuilder itemPref = new StringBuilder();
        // Booleans append as true or false and ints as signed decimals, the forms that
        // Boolean.parseBoolean and Integer.parseInt read back in restore; opaque ARGB colors come
        // out negative, for example Color.BLACK as -16777216.
        itemPref.append(getPrefix())
                .append(animationKey).append(getKeyValueSeparator()).append(animation)
                .append(getSeparator()).append(themeKey).append(getKeyValueSeparator()).append(theme)
                .append(getSeparator()).append(titleColorKey).append(getKeyValueSeparator()).append(titleColor)
                .append(getSeparator()).append(textColorKey).append(getKeyValueSeparator()).append(textColor)
                .append(getSeparator()).append(buttonColorKey).append(getKeyValueSeparator()).append(buttonColor)
                .append(getSeparator()).append(backgroundColorKey).append(getKeyValueSeparator()).append(backgroundColor)
                .append(getSeparator()).append(iconColorKey).append(getKeyValueSeparator()).append(iconColor)
                .append(getSeparator()).append(defaultLockerKey).append(getKeyValueSeparator()).append(defaultLockerBgColor)
                .append(getSeparator()).append(customThemeKey).append(getKeyValueSeparator()).append(customDialog)
                .append(getSeparator()).append(showNotificationKey).append(getKeyValueSeparator()).append(showStatus)
                .append(getSeparator()).append(transparentNotificationKey).append(getKeyValueSeparator()).append(invisibleStatus)
                .append(getSeparator()).append(transparentNavigationKey).append(getKeyValueSeparator()).append(invisibleNav)
                .append(getSeparator()).append(darkDecorNavKey).append(getKeyValueSeparator()).append(blackDecorNav)
                .append(getSeparator()).append(darkDecorStatusKey).append(getKeyValueSeparator()).append(blackDecorStatus)
                .append(getSeparator()).append(notificationColorKey).append(getKeyValueSeparator()).append(statusBarColor)
                .append(getSeparator()).append(navigationColorKey).append(getKeyValueSeparator()).append(navBarColor)
                .append(getSeparator()).append(adaptiveLockerKey).append(getKeyValueSeparator()).append(adaptive)
                .append(" <-[END]->");

        return itemPref.toString();
    }

public String getSeparator() {
        return this.itemSeparator;
    }

  public String getKeyValueSeparator() {
        return this.keyValueSeparator;
    }

  /**
   * Fixed section tag; restore skips exactly this many characters without checking them, so
   * callers must pass it a line that belongs to this section.
   */
  public String getPrefix() {
        return "[LOOK-FEEL]->";
    }

/**
 * Each read falls back to a default when the key is absent. Some of these defaults differ from the
 * constructor's start values, for example blackDecorNav and blackDecorStatus, which default to
 * false here but start true in the constructor.
 */
public void load() {
        animation = LauncherStore.INSTANCE.getPrefs().getBoolean("ANIMATION", true);
        theme = LauncherStore.INSTANCE.getPrefs().getInt("THEME", 0);
        // Defaults are packed ARGB ints; Color.BLACK is -16777216 and Color.WHITE is -1.
        titleColor = LauncherStore.INSTANCE.getPrefs().getInt("ALERTTITLECLR", -32768);
        textColor = LauncherStore.INSTANCE.getPrefs().getInt("ALERTTXTCLR", Color.BLACK);
        buttonColor = LauncherStore.INSTANCE.getPrefs().getInt("ALERTBTNCLR", -15623962);
        backgroundColor = LauncherStore.INSTANCE.getPrefs().getInt("ALERTBKCLR", Color.WHITE);
        iconColor = LauncherStore.INSTANCE.getPrefs().getInt("ALERTICCLR", Color.BLACK);
        customDialog = LauncherStore.INSTANCE.getPrefs().getBoolean("CUSTOMDIA", false);
        adaptive = LauncherStore.INSTANCE.getPrefs().getBoolean("ADAPTIVE", true);
        showStatus = LauncherStore.INSTANCE.getPrefs().getBoolean("SHOWSTATUS", true);
        invisibleNav = LauncherStore.INSTANCE.getPrefs().getBoolean("ISINVISNAV", true);
        invisibleStatus = LauncherStore.INSTANCE.getPrefs().getBoolean("ISINVISSTATUS", true);
        blackDecorNav = LauncherStore.INSTANCE.getPrefs().getBoolean("BLACKSYSTEMDECORNAV", false);
        blackDecorStatus = LauncherStore.INSTANCE.getPrefs().getBoolean("BLACKSYSTEMDECORSTATUS", false);
        statusBarColor = LauncherStore.INSTANCE.getPrefs().getInt("STATUSBARCLR", Color.BLACK);
        navBarColor = LauncherStore.INSTANCE.getPrefs().getInt("NAVBARCLR", Color.BLACK);
        defaultLockerBgColor = LauncherStore.INSTANCE.getPrefs().getInt("DEF_LOCKERBKCLR", -32768);
    }

/**
 * Drops the prefix by length, splits the rest on commas and matches each item by key prefix, then
 * takes the text after the key and the one-character separator. For example, theme=2 gives
 * substring(5 + 1), which is 2. Unknown items are ignored, and absent keys leave their field
 * unchanged. A non-numeric value in an int item throws NumberFormatException before checkTheme and
 * save run, so nothing is written.
 */
public void restore(String str) {
        final String data = str.substring(getPrefix().length());
        // A limit of 0 puts no cap on the number of parts, and ignoreCase false makes the
        // separator match exactly.
        final List<String> items = StringsKt.split(data, new String[]{getSeparator()}, false, 0);

        for (String item : items) {
            // The branches are tested in order and the first match wins, so a key that is a prefix
            // of another key must be tested after the longer one.
            if (item.startsWith(animationKey)) {
                String animationString = item.substring(animationKey.length() + getKeyValueSeparator().length());
                // Boolean.parseBoolean yields true only for the text true, in any letter case; any
                // other value yields false.
                animation = Boolean.parseBoolean(animationString);
            }
            else if (item.startsWith(themeKey)) {
                String themeString = item.substring(themeKey.length() + getKeyValueSeparator().length());
                theme = Integer.parseInt(themeString);
            }
            else if (item.startsWith(titleColorKey)) {
                String titleColorString = item.substring(titleColorKey.length() + getKeyValueSeparator().length());
                titleColor = Integer.parseInt(titleColorString);
            }
            else if (item.startsWith(textColorKey)) {
                String textColorString = item.substring(textColorKey.length() + getKeyValueSeparator().length());
                textColor = Integer.parseInt(textColorString);
            }
            else if (item.startsWith(buttonColorKey)) {
                String buttonColorString = item.substring(buttonColorKey.length() + getKeyValueSeparator().length());
                buttonColor = Integer.parseInt(buttonColorString);
            }
            else if (item.startsWith(backgroundColorKey)) {
                String backgroundColorString = item.substring(backgroundColorKey.length() + getKeyValueSeparator().length());
                backgroundColor = Integer.parseInt( backgroundColorString);
            }
            else if (item.startsWith(iconColorKey)) {
                String iconColorString = item.substring(iconColorKey.length() + getKeyValueSeparator().length());
                iconColor = Integer.parseInt(iconColorString);
            }
            else if (item.startsWith(defaultLockerKey)) {
                String bgc = item.substring(defaultLockerKey.length() + getKeyValueSeparator().length());
                defaultLockerBgColor = Integer.parseInt(bgc);
            }
            else if (item.startsWith(customThemeKey)) {
                String customDialogString = item.substring(customThemeKey.length() + getKeyValueSeparator().length());
                customDialog = Boolean.parseBoolean(customDialogString);
            }
            else if (item.startsWith(adaptiveLockerKey)) {
                String adaptiveString = item.substring(adaptiveLockerKey.length() + getKeyValueSeparator().length());
                adaptive = Boolean.parseBoolean(adaptiveString);
            }
            else if (item.startsWith(showNotificationKey)) {
                String showStatusString = item.substring(showNotificationKey.length() + getKeyValueSeparator().length());
                showStatus = Boolean.parseBoolean(showStatusString);
            }
            else if (item.startsWith(transparentNotificationKey)) {
                String invisibleStatusString = item.substring(transparentNotificationKey.length() + getKeyValueSeparator().length());
                invisibleStatus = Boolean.parseBoolean(invisibleStatusString);
                // Below backup version 42 the navigation flag copies the notification flag. serialize writes
                // transparentNavigation after transparentNotification, so in its own output the
                // later nav item still overrides this copy.
                if (VersionInfo.Companion.getBackupVersion() < 42) invisibleNav = invisibleStatus;
            }
            else if (item.startsWith(transparentNavigationKey)) {
                String invisibleNavString = item.substring(transparentNavigationKey.length() + getKeyValueSeparator().length());
                invisibleNav = Boolean.parseBoolean(invisibleNavString);
            }
            else if (item.startsWith(darkDecorNavKey)) {
                String blackDecorNavString = item.substring(darkDecorNavKey.length() + getKeyValueSeparator().length());
                blackDecorNav = Boolean.parseBoolean(blackDecorNavString);
            }
            else if (item.startsWith(darkDecorStatusKey)) {
                String blackDecorStatusString = item.substring(darkDecorStatusKey.length() + getKeyValueSeparator().length());
                blackDecorStatus = Boolean.parseBoolean(blackDecorStatusString);
            }
            else if (item.startsWith(darkDecorKey)) {
                String blackDecorString = item.substring(darkDecorKey.length() + getKeyValueSeparator().length());
                blackDecorNav = Boolean.parseBoolean(blackDecorString);
                blackDecorStatus = blackDecorNav;
            }
            else if (item.startsWith(notificationColorKey)) {
                String statusBarString = item.substring(notificationColorKey.length() + getKeyValueSeparator().length());
                statusBarColor = Integer.parseInt(statusBarString);
            }
            else if (item.startsWith(navigationColorKey)) {
                String navBarString = item.substring(navigationColorKey.length() + getKeyValueSeparator().length());
                navBarColor = Integer.parseInt(navBarString);
            }
        }

        // checkTheme runs after every item is parsed, so it sees the final theme, and before save
        // stores it.
        checkTheme();

        save();
    }

    /**
     * Writes every field in one editor. With customDialog set, the colors are also copied to the
     * D-prefixed keys, along with a dialog theme picked from the background. Otherwise
     * ThemeHelper.applyDialogTheme gets the field theme.
     */
    public void save() {
        // Every put goes into this one editor, and apply is called once in whichever branch runs
        // below.
        SharedPreferences.Editor prefsEditor = LauncherStore.INSTANCE.getPrefs().edit();
        prefsEditor.putBoolean("ANIMATION", animation);
        prefsEditor.putInt("THEME", theme);
        prefsEditor.putBoolean("ADAPTIVE", adaptive);
        prefsEditor.putBoolean("CUSTOMDIA", customDialog);
        prefsEditor.putInt("ALERTTITLECLR", titleColor);
        prefsEditor.putInt("ALERTTXTCLR", textColor);
        prefsEditor.putInt("ALERTBTNCLR", buttonColor);
        prefsEditor.putInt("ALERTBKCLR", backgroundColor);
        prefsEditor.putInt("ALERTICCLR", iconColor);
        prefsEditor.putBoolean("SHOWSTATUS", showStatus);
        prefsEditor.putBoolean("ISINVISNAV", invisibleNav);
        prefsEditor.putBoolean("ISINVISSTATUS", invisibleStatus);
        prefsEditor.putBoolean("BLACKSYSTEMDECORNAV", blackDecorNav);
        prefsEditor.putBoolean("BLACKSYSTEMDECORSTATUS", blackDecorStatus);

        prefsEditor.putInt("STATUSBARCLR", statusBarColor);
        prefsEditor.putInt("NAVBARCLR", navBarColor);

        prefsEditor.putInt("DEF_LOCKERBKCLR", defaultLockerBgColor);

        if (customDialog) {
            prefsEditor.putInt("DALERTTITLECLR", titleColor);
            prefsEditor.putInt("DALERTTXTCLR", textColor);
            prefsEditor.putInt("DALERTBTNCLR", buttonColor);

            // The dialog theme resource is chosen by the background brightness
            int brightness = Color.red(backgroundColor) + Color.green(backgroundColor) + Color.blue(backgroundColor);
            // The sum of the three channels runs from 0 to 765. Black gives 0 and picks the first
            // value, while white gives 765 and a mid grey of 128 per channel gives 384, and both
            // of those pick the second. This local theme shadows the field, so the THEME value put
            // above is not affected.
            int theme = brightness < 382 ? 2132017166 : 2132017168;

            prefsEditor.putInt("DALERTBKCLR", backgroundColor);
            prefsEditor.putInt("DALERTTHEME", theme);
            prefsEditor.putInt("DALERTICCLR", iconColor);
            prefsEditor.apply();
        }
        else {
            // Only this branch applies the dialog theme at once, passing the field theme that was
            // just put under THEME.
            prefsEditor.apply();
            ThemeHelper.INSTANCE.applyDialogTheme(theme);
        }
    }
}
