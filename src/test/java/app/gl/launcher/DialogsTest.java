/*
 * Drives the launcher's dialogs in a bare Robolectric activity and checks what each shows and what
 * its callback receives, collecting callback results as strings in got. Each test reads the dialog
 * through ShadowDialog.getLatestDialog, so it sees the last one opened; several constructors show
 * their dialog themselves. The main looper is idled where results or timers arrive as posted work.
 */
package app.gl.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private Activity activity;
    /**
     * JUnit makes a new instance per test, so each test sees only its own callbacks.
     */
    private final List<String> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is initialized before any dialog is built, and ConfirmDialog below takes its
        // preferences.
        LauncherStore.initialize(activity);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void choiceDialogReportsThePickedRow() {
        ChoiceDialog.ChoiceDialogListener listener = new ChoiceDialog.ChoiceDialogListener() {
            @Override public void onItemChosen(ChoiceDialog dialog, int index, String which) { got.add(index + which); }
            @Override public void onActionRequested(ChoiceDialog dialog) { got.add("ok"); }
        };
        new ChoiceDialog(activity, listener, "Pick one", true, 0, new String[]{"A", "B"},
                new int[]{R.drawable.ic_defaulticon, R.drawable.ic_defaulticon}, "menu").showDialog();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Pick one", text(d, R.id.title));
        ListView list = d.findViewById(R.id.list);
        assertEquals("B", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).getText().toString());
        // Clicking row 1 reports index 1 with which equal to "menu", the last constructor argument
        // rather than the row text "B", and closes the dialog.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(List.of("1menu"), got);
        assertFalse(d.isShowing());
    }

    @Test
    public void inputDialogKeepsOpenOnARefusedNameAndClosesOnAGoodOne() {
        // A one-element array lets the lambda reach the dialog it is passed to, which exists only
        // after the constructor returns.
        InputDialog[] holder = new InputDialog[1];
        holder[0] = new InputDialog(activity, text -> {
            got.add(text);
            // The text arrives trimmed, so "   " comes in empty and " Tools " as "Tools".
            // Returning false keeps the dialog open with this error shown on the field.
            if (text.isEmpty()) holder[0].setErrorMessage("Empty name");
            return !text.isEmpty();
        }, "Old", "Rename", "New name", "Name");
        holder[0].show();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Rename", text(d, R.id.input_dialog_title));
        assertEquals("New name", text(d, R.id.input_dialog_msg));
        EditText edit = d.findViewById(R.id.input_dialog_edit_text);
        assertEquals("Old", edit.getText().toString());
        assertEquals("Name", edit.getHint().toString());

        edit.setText("   ");
        d.findViewById(R.id.input_dialog_done).performClick();
        assertTrue(d.isShowing());
        assertEquals("Empty name", edit.getError().toString());
        edit.setText(" Tools ");
        d.findViewById(R.id.input_dialog_done).performClick();
        assertEquals(List.of("", "Tools"), got);
        assertFalse(d.isShowing());
    }

    @Test
    public void confirmDialogReportsYesAndNoWithItsTag() {
        ConfirmDialog.ConfirmDialogCallback cb = (dialog, confirmed, tag) -> got.add(confirmed + tag);
        new ConfirmDialog(activity, cb, "Delete?", "Delete the page", "page", LauncherStore.getPrefs()).show();
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Delete the page", text(d, android.R.id.message));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second dialog with null preferences; its negative button reports false with the same
        // tag.
        new ConfirmDialog(activity, cb, "Delete?", "Delete the page", "page", null).show();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Both results are checked only after the queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("truepage", "falsepage"), got);
    }

    @Test
    public void timedAlertCountsDownAndPressesItsButton() {
        TimedAlertDialog.ActionListener listener = index -> got.add(activity.getString(index));
        // The constructor shows the dialog, and the last argument is the countdown in seconds.
        new TimedAlertDialog(activity, R.drawable.ic_defaulticon, R.string.gesture_options, R.string.ok, listener, "More", 3);
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("More", text(d, android.R.id.message));
        Button button = d.getButton(DialogInterface.BUTTON_NEUTRAL);
        // The neutral button's label shows the seconds left, one fewer per idled second.
        assertEquals("OK (3)", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("OK (2)", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("OK (1)", button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // At zero, the listener gets the string resource id, resolved here to "Options", and the
        // dialog closes.
        assertEquals(List.of("Options"), got);
        assertFalse(d.isShowing());
    }

    @Test
    public void gridSizeDialogWithoutARowPickerReportsTheRowsItWasGiven() {
        // Also shown by its constructor; the callback records old columns x rows > new columns x
        // rows, followed by the type.
        new GridSizeDialog(activity, "dock", 1, 5, (oldCols, oldRows, cols, rows, type) -> got.add(oldCols + "x" + oldRows + ">" + cols + "x" + rows + type));
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel reports the old and new sizes as the same 5 columns by 1 row.
        assertEquals(List.of("5x1>5x1dock"), got);
    }

    @Test
    public void appPickerWithNoShortcutsShowsAnEmptyGrid() {
        new AppPickerDialog2(activity, (app, type) -> got.add(type), "widget");
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // With no shortcuts stored, the grid has zero items but the dialog stays open.
        assertEquals(0, ((GridView) d.findViewById(R.id.app_picker_grid)).getCount());
    }
}
