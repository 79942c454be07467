package g.app.gl.al.activity

/** The settings as the main menu opens them: the whole list. */
class SettingsActivity : GLsettings()
