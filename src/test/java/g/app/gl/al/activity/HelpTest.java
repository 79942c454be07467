/*
 * Checks the help screens. HelpHelper lists the topics, and clicking one starts Help with an
 * intent that is replayed to build Help itself. Help fills its list from a string array chosen by
 * the which extra, reports a video that fails to play with a toast, and its next button swaps in
 * the following set of texts. Rows are read by building them straight from the list adapter.
 */
package g.app.gl.al.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import app.gl.launcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * Builds the row fresh from the adapter with no recycled view and reads its R.id.text label,
     * so the row need not be on screen.
     */
    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text)).getText().toString();
    }

    /**
     * The which extra picks the topic Help shows.
     */
    private static Help open(int which) {
        return Robolectric.buildActivity(Help.class, new Intent(RuntimeEnvironment.getApplication(), Help.class)
                .putExtra("which", which)).setup().get();
    }

    @Test
    public void topicOpensHelpWithItsVideoAndTexts() {
        HelpHelper helper = Robolectric.buildActivity(HelpHelper.class).setup().get();
        ListView topics = helper.findViewById(R.id.help_topics);
        // There are eleven topics; clicking position 1 starts Help, and that intent is replayed
        // below to build the screen.
        assertEquals(11, topics.getCount());
        shadowOf(topics).performItemClick(1);
        Intent started = shadowOf(helper).getNextStartedActivity();
        assertEquals(Help.class.getName(), started.getComponent().getClassName());

        Help help = Robolectric.buildActivity(Help.class, started).setup().get();
        ListView list = help.findViewById(R.id.list);
        String[] folders = help.getResources().getStringArray(R.array.folders_help);
        // Topic 1 lists one row per folders_help string, in array order.
        assertEquals(folders.length, list.getCount());
        assertEquals(folders[0], row(list, 0));
        // The placeholder can't be played: the player's error shows video_error.
        VideoView video = help.findViewById(R.id.videoview);
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(help.getString(R.string.video_error), ShadowToast.getTextOfLatestToast());
        // Next moves on to the following video's texts.
        View next = help.findViewById(R.id.next);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // The list is looked up again after next, and its first row now comes from the more array.
        assertEquals(help.getResources().getStringArray(R.array.more)[0], row((ListView) help.findViewById(R.id.list), 0));
    }

    @Test
    public void topicsThreeAndFourOpenDifferentPages() {
        // Topic 3 lists help_screens; topic 4 lists help_pages and hides the next button.
        ListView screens = open(3).findViewById(R.id.list);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.help_screens)[0], row(screens, 0));
        Help icons = open(4);
        assertEquals(View.GONE, icons.findViewById(R.id.next).getVisibility());
        assertEquals(icons.getResources().getStringArray(R.array.help_pages)[0], row((ListView) icons.findViewById(R.id.list), 0));
    }
}
