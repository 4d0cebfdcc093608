package com.obdera.chinaacc.ebook.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.view.LoadErrLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadErrLayoutTest {

    /** The empty-list placeholder as the store's "selected books" screen sets it up. */
    @Test
    public void placeholderShowsItsMessageAndImageAndHidesTheRest() {
        LoadErrLayout layout = new LoadErrLayout(RuntimeEnvironment.getApplication());
        assertEquals(3, layout.getChildCount());
        layout.setMessages("暂无数据", "");
        layout.setFindVisible(false);
        layout.setLoadImage(R.drawable.shop_no_order);

        TextView main = (TextView) layout.getChildAt(0);
        assertEquals("暂无数据", main.getText().toString());
        assertNotNull(main.getCompoundDrawables()[1]);
        assertEquals(View.GONE, layout.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, layout.getFindView().getVisibility());

        layout.setMessages("加载失败", "请检查网络");
        layout.setFindText("重新加载");
        assertEquals(View.VISIBLE, layout.getChildAt(1).getVisibility());
        assertEquals("重新加载", ((Button) layout.getFindView()).getText().toString());
    }
}
