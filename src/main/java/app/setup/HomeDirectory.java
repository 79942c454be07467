package app.setup;

import java.io.File;

/**
 * Singleton-like object for home directory path
 */
public final class HomeDirectory {

    private HomeDirectory() { }

    public static final HomeDirectory INSTANCE = new HomeDirectory();
    public static final HomeDirectory instance = INSTANCE;

    /**
     * Always the file separator followed by "geshome". Nothing here changes it.
     */
    private String path = File.separator + "geshome";

    /**
     * Returns the home directory path
     */
    public String getPath() {
        return this.path;
    }
}
