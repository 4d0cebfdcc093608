/*
 * Checks the push message centre. JPushInterface.deliver stores a message in the history content
 * provider, unread with state 0 and tagged with the app's package. JPushStatusHelper counts the
 * unread ones. MsgActivity lists them, shows a message pushed while it is open, even after being
 * recreated, and deletes one from its long-press menu. Tapping a message with a link opens
 * WebActivity on that link. The main looper is idled after each push or click, so the posted work
 * runs before anything is checked.
 */
package com.obdera.chinaacc.ebook.jpush;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.jpush.util.JPushStatusHelper;
import com.obdera.chinaacc.ebook.testing.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MsgCentreTest {

    /**
     * Each test gets its own instance and application, so the history starts empty in every test
     * and the counts begin at zero.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static final String LINK = "http://127.0.0.1:1/news.html";

    @Test
    public void pushedMessageIsStoredUnread() {
        JPushInterface.deliver(app, "新书上架", "会计实务电子书已上架", LINK);
        // Delivery finishes on the main looper, so it is idled before the provider is queried.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = app.getContentResolver().query(JPushHistoryContentProvider.historyUri,
                new String[] { "title", "content", "url", "state", "package" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("新书上架", c.getString(0));
        assertEquals("会计实务电子书已上架", c.getString(1));
        assertEquals(LINK, c.getString(2));
        assertEquals(0, c.getInt(3));
        assertEquals(app.getPackageName(), c.getString(4));
        c.close();
        assertEquals(1, JPushStatusHelper.getUnreadCount(app));
    }

    @Test
    public void messageCentreListsAndDeletesFromTheContextMenu() throws Exception {
        JPushInterface.deliver(app, "旧消息", "第一条", null);
        ActivityController<MsgActivity> controller = Robolectric.buildActivity(MsgActivity.class).setup();
        MsgActivity activity = controller.get();
        ListView list = (ListView) activity.findViewById(R.id.jpush_history_list);
        // The list is filled while the activity is set up, so the message delivered before it
        // opened is there without idling.
        assertEquals(1, list.getCount());

        // a message pushed while the centre is open shows at once (observer, message 12357001)
        JPushInterface.deliver(app, "新书上架", "会计实务电子书已上架", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        assertEquals(2, JPushStatusHelper.getUnreadCount(app));
        Screens.save(activity, "push-message-centre");

        // long press: the context menu, "delete" on the older one
        list.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("删除", ((MenuItem) items.getAdapter().getItem(1)).getTitle().toString());
        items.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        // The deleted message was unread, so the unread count drops from 2 to 1 together with the
        // row.
        assertEquals(1, JPushStatusHelper.getUnreadCount(app));
        controller.pause().stop().destroy();
    }

    @Test
    public void turnedCentreStillShowsNewMessages() throws Exception {
        JPushInterface.deliver(app, "旧消息", "第一条", null);
        ActivityController<MsgActivity> controller = Robolectric.buildActivity(MsgActivity.class).setup();
        // After recreation the new instance must register for changes again: the push below only
        // shows if it did.
        controller.recreate();
        ListView list = (ListView) controller.get().findViewById(R.id.jpush_history_list);
        assertEquals(1, list.getCount());

        JPushInterface.deliver(app, "新书上架", "会计实务电子书已上架", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void tapOnMessageWithLinkOpensIt() throws Exception {
        JPushInterface.deliver(app, "考试通知", "报名已开始", LINK);
        MsgActivity activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.jpush_history_list);
        // The item id comes from the list, so the click handler gets the row's real id and not a
        // position.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, opened).setup().get();
        assertEquals("考试通知", ((TextView) web.findViewById(R.id.head_title)).getText().toString());
        // The message title becomes the page title and its url is what the WebView loads.
        assertEquals(LINK, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        Screens.save(web, "push-link");
    }
}
