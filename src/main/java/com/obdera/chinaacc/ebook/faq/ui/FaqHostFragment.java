/*
 * Shows the FAQ list fragment inside this fragment's own layout and passes the list's back button
 * on to the host activity. On each activity creation it reuses a list already held by the field or
 * by the child fragment manager, or adds a new one for all books, and then reattaches itself as
 * the back listener.
 */
package com.obdera.chinaacc.ebook.faq.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.shelf.ui.MainActivity;

public class FaqHostFragment extends Fragment implements FaqListFragment.BackListener {

    /**
     * Holds the child list between setups, so one instance is shown again instead of a second one
     * being added.
     */
    FaqListFragment listFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.act_faqs_list, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // After recreation the field starts null, but the child manager may already hold the
        // restored list in the container, so it is looked up before a new one is made.
        if (listFragment == null) {
            listFragment = (FaqListFragment) getChildFragmentManager().findFragmentById(R.id.faqs_content_layout);
        }
        if (listFragment == null) {
            // A null book id makes the list load FAQs for all books rather than one.
            listFragment = new FaqListFragment(null);
            transaction.add(R.id.faqs_content_layout, listFragment);
        } else {
            transaction.show(listFragment);
        }
        // Set each time the host is set up so back always reaches this host.
        listFragment.setBackListener(this);
        transaction.commit();
    }

    /**
     * Casts the host activity to MainActivity, so it throws ClassCastException if this fragment
     * sits in any other activity.
     */
    @Override
    public void onBack() {
        ((MainActivity) getActivity()).onFaqBack();
    }
}
