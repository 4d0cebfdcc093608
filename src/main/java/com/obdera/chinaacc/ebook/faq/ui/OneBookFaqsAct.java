package com.obdera.chinaacc.ebook.faq.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.obdera.chinaacc.ebook.R;

/**
 * Faq 列表
 */
public class OneBookFaqsAct extends FragmentActivity implements FaqListFragment.BackListener {
    /**
     * Read from the launching intent on every start, but only passed to the list fragment the
     * first time it is built.
     */
    private String bookId;
    FaqListFragment faqListFragment;

    @Override
    public void onBack() {
        overridePendingTransition(R.anim.activity_anim, R.anim.activity_right_in);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_faqs_list);
    }

    @Override
    protected void onStart() {
        super.onStart();
        bookId = getIntent().getStringExtra("bookId");
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // onStart runs on every return to the foreground. The field keeps the first fragment so it
        // is added to the layout only once; later starts only show it again. A list restored after
        // recreation has lost its bookId, so it is replaced.
        if (faqListFragment == null) {
            faqListFragment = new FaqListFragment(bookId);
            transaction.replace(R.id.faqs_content_layout, faqListFragment);
        } else {
            transaction.show(faqListFragment);
        }
        // Set on every start so the list's back button always finishes this activity.
        faqListFragment.setBackListener(this);
        transaction.commit();
    }
}
