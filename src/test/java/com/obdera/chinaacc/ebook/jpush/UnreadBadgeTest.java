/*
 * Follows the unread-message badges on already-open screens: the settings count, and the two
 * markers on the main screen. All three are hidden with no messages. They show after one push,
 * with the settings count reading "1". They all hide again once that message is opened from the
 * centre, reached through the settings row. The screens are never resumed in between, so the
 * badges must update from the change itself.
 */
package com.obdera.chinaacc.ebook.jpush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;
import com.obdera.chinaacc.ebook.shelf.ui.NewSettingAct;
import com.obdera.chinaacc.ebook.testing.Screens;
import com.obdera.chinaacc.ebook.testing.StandIn;

import org.junit.After;
import org.junit.Before;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnreadBadgeTest {

    @Before
    public void setUp() throws Exception {
        // Started only because MainActivity and NewSettingAct are built in this test; the push
        // itself does not use the server.
        StandIn.start();
    }

    @After
    public void tearDown() {
        StandIn.stop();
    }

    @Test
    public void badgesFollowPushedAndReadMessages() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View shelfBadge = main.findViewById(R.id.title_has_msg);
        View menuBadge = main.findViewById(R.id.setting_has_msg);
        NewSettingAct settings = Robolectric.buildActivity(NewSettingAct.class).setup().get();
        TextView badge = (TextView) settings.findViewById(R.id.msg_count);
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(View.GONE, shelfBadge.getVisibility());
        assertEquals(View.GONE, menuBadge.getVisibility());

        JPushInterface.deliver(RuntimeEnvironment.getApplication(), "新书上架", "会计实务电子书已上架", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, shelfBadge.getVisibility());
        assertEquals(View.VISIBLE, menuBadge.getVisibility());
        Screens.save(settings, "push-settings-badge");
        Screens.save(main, "push-shelf-badge");

        // msg_rl starts the centre; the test builds it from the started intent, as the system
        // would.
        settings.findViewById(R.id.msg_rl).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        MsgActivity centre = Robolectric.buildActivity(MsgActivity.class, open).setup().get();
        ListView list = (ListView) centre.findViewById(R.id.jpush_history_list);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // Opening the only message marks it read; after idling, the unread count is 0 and every
        // badge hides again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(View.GONE, shelfBadge.getVisibility());
        assertEquals(View.GONE, menuBadge.getVisibility());
    }
}
