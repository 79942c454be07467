/*
 * Helpers shared by the lock and password tests. firstRunDatabases reopens both databases and
 * seeds the rows the screens read, and rows flattens a table into a string for assertions. The
 * click, choose, draw and type helpers act on views and then idle the main looper once, so posted
 * work runs before the next assertion. Each keypad array maps digit d to the button at index d.
 */
package g.app.gl.al.activity;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.gl.launcher.LauncherStore;
import app.gl.launcher.R;
import app.setup.DatabaseManager;

/** What the lock tests share: the databases as the first run leaves them, taps and patterns. */
public final class LockTestSupport {
    private LockTestSupport() { }

    /**
     * Fresh handles on this test's files, with the rows the first run (DbUpgrader) inserts, and
     * the preferences of this test.
     */
    public static void firstRunDatabases() {
        // The static handles are cleared first so the open calls below replace the ones left by an
        // earlier test.
        DatabaseManager.lockDb = null;
        DatabaseManager.passwordDb = null;
        DatabaseManager.instance.openLockDb(RuntimeEnvironment.getApplication());
        DatabaseManager.instance.openPasswordDb(RuntimeEnvironment.getApplication());
        DatabaseManager.lockDb.execSQL("INSERT INTO locked VALUES(0)");
        DatabaseManager.lockDb.execSQL("INSERT INTO owner VALUES(0)");
        DatabaseManager.passwordDb.execSQL("INSERT INTO passwordpattern VALUES(0,0)");
        DatabaseManager.passwordDb.execSQL("INSERT INTO theme VALUES(1,0,0)");
        DatabaseManager.passwordDb.execSQL("INSERT INTO augutils VALUES('finger','false')");
    }

    /** The table's rows as "a,b;c,d". */
    public static String rows(SQLiteDatabase db, String table) {
        // Columns join with commas and rows with semicolons, so rows (0,1234) and (1,1235) give
        // 0,1234;1,1235; an empty table gives an empty string, which the tests compare against.
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery("SELECT * FROM " + table, null)) {
            while (c.moveToNext()) {
                if (sb.length() > 0) sb.append(';');
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "," : "").append(c.getString(i));
            }
        }
        return sb.toString();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(View root, int... ids) {
        for (int id : ids) root.findViewById(id).performClick();
        // idle(0) runs only the tasks already due, which flushes what the clicks posted.
        idle(0);
    }

    /** Taps row index of the ChoiceDialog showing. */
    public static void choose(int index) {
        ListView list = dialog().findViewById(R.id.list);
        // Both position and id are passed as the row index.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle(0);
    }

    /** Draws the cells (digits 1-9, row by row) on a pattern view with one finger. */
    public static void draw(View view, String cells) {
        // A view that was never laid out has zero width, so it is measured and laid out at 300x300
        // to give the cells real coordinates.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 300, 300);
        }
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length(); i++) {
            // Cell n, counted from 0, sits at the centre of its third: x = width*(2*(n%3)+1)/6. On
            // 300 px, cell 5 (n=4) is at (150,150) and cell 9 (n=8) at (250,250).
            int n = cells.charAt(i) - '1';
            float x = view.getWidth() * (n % 3 * 2 + 1) / 6f, y = view.getHeight() * (n / 3 * 2 + 1) / 6f;
            // The first cell presses, later cells move, and the last one also lifts, so the whole
            // string is one stroke at a single timestamp.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
            if (i == cells.length() - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle(0);
    }

    /** Types the digits on a PIN keypad whose buttons are ids[0..9]. */
    public static void type(View root, int[] ids, String digits) {
        // Digit character d picks ids[d - '0'], so only the characters 0 to 9 are valid.
        for (char d : digits.toCharArray()) root.findViewById(ids[d - '0']).performClick();
        idle(0);
    }

    public static final int[] KEYPAD = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
            R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
    public static final int[] DIALOG_KEYPAD = {R.id.pin_code_button0, R.id.pin_code_button1, R.id.pin_code_button2,
            R.id.pin_code_button3, R.id.pin_code_button4, R.id.pin_code_button5, R.id.pin_code_button6,
            R.id.pin_code_button7, R.id.pin_code_button8, R.id.pin_code_button9};
}
