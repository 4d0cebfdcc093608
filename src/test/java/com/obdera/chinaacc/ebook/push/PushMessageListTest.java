/*
 * Checks PushMessageActivity against the msg_push table. One message is saved through
 * PushMessageDao before the screen opens. The list then shows it, and after the screen is set up
 * its row has the message column equal to '1', which is what marks it read.
 */
package com.obdera.chinaacc.ebook.push;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.push.db.PushMessageDao;
import com.obdera.chinaacc.ebook.push.ui.PushMessageActivity;
import com.obdera.frame.db.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old system message list (table msg_push): nothing in the app starts it or saves to it. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageListTest {

    @Test
    public void listShowsSavedMessagesAndMarksThemRead() {
        new PushMessageDao(RuntimeEnvironment.getApplication()).saveMessage("系统维护通知");
        // The message is saved before the activity is built, so the screen reads it when it sets
        // up its list.
        PushMessageActivity activity = Robolectric.buildActivity(PushMessageActivity.class).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.msgListView);
        assertEquals(1, list.getAdapter().getCount());
        // The count goes straight to DBHelper's database, so it checks what the screen wrote, not
        // what its adapter holds.
        assertEquals(1, DatabaseUtils.longForQuery(DBHelper.getInstance().getDatabase(),
                "select count(*) from msg_push where message = '1'", null));
    }
}
