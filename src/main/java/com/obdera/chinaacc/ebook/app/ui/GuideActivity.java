/*
 * Shows the first-run guide as a ViewPager built in code, with one plain View per splash drawable.
 * From the last page the user goes to LeadMajorActivity either by tapping it or by swiping left.
 * The first-start preference is cleared as soon as the layout is built.
 */
package com.obdera.chinaacc.ebook.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.adapter.PagerViewAdapter;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class GuideActivity extends AppBaseSplashActivity {
    final int[] splashImages = new int[] {R.drawable.splash1, R.drawable.splash2};
    ViewPager pager;
    @Override
    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.activity_guide);
        // The pager is created here rather than inflated, and is added to the root_view layout
        // below.
        pager=new ViewPager(this);
        List<View> lstImages = new ArrayList<View>();
        for (int i=0; i<splashImages.length;i++){
        	View imageView = new View(this);
        	imageView.setBackgroundResource(splashImages[i]);;	       
            lstImages.add(imageView);
        }
        // Only the last page is clickable, so tapping any earlier page does nothing.
        lstImages.get(lstImages.size()-1).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        Intent intent = new Intent();
		        // 跳转到专业选择页面
		        intent.setClass(GuideActivity.this, LeadMajorActivity.class);
		        startActivity(intent);
		        finish();
			}
		});
        PagerViewAdapter adapter=new PagerViewAdapter(lstImages);
        pager.setAdapter(adapter);
        pager.clearAnimation();
        LinearLayout ll = (LinearLayout) findViewById(R.id.root_view);
        ll.addView(pager);
        // 保存状态
		AppPreferences.getInstance().setAppFirstStart(false);
    };
    
    /**
     * X position of the touch-down on the last page; 0 when no drag is being tracked.
     */
    int touchStartX;
    

    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// 在最后一页向左滑动时跳转
    	if(pager.getCurrentItem() == splashImages.length - 1){
    		// On a move, a leftward drag of more than 30 px starts the next screen and consumes
    		// the event. For example, a down at 400 and a move at 360 give 40 > 30. If the down
    		// happened on an earlier page, the start stays 0 and the difference is never positive.
    		if(ev.getAction() == MotionEvent.ACTION_DOWN){
    			touchStartX = (int) ev.getX();
    		}else if(ev.getAction() == MotionEvent.ACTION_MOVE){
    			int currX = (int) ev.getX();
    			if(touchStartX - currX > 30){
    		        Intent intent = new Intent();
    		        intent.setClass(GuideActivity.this, LeadMajorActivity.class);
    		        startActivity(intent);
    		        finish();
    		        touchStartX = 0;
    		        return true;
    			}
    		}else if(ev.getAction() == MotionEvent.ACTION_UP){
    			touchStartX = 0;
    		}
    	}else{
    		// Any touch on an earlier page clears the tracked start, so that drag cannot trigger
    		// the jump.
    		touchStartX = 0;
    	}
    	
    	return super.dispatchTouchEvent(ev);
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void initData() {
    	setStatusBarTranslucent(true);
    	super.initData();
    }
}
