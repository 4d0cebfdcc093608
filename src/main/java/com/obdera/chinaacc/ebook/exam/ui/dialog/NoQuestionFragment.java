/*
 * Fragment that shows an empty-question message, with both text lines taken from its arguments
 * under tip1 and tip2.
 */
package com.obdera.chinaacc.ebook.exam.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.ui.base.ExamBaseFragment;

public class NoQuestionFragment extends ExamBaseFragment {
    private TextView tv_no_ques, tv_no_ques1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.frag_no_ques, container, false);
        tv_no_ques = (TextView) ret.findViewById(R.id.exam_tv_no_ques);
        tv_no_ques1 = (TextView) ret.findViewById(R.id.exam_tv_no_ques1);
        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // getArguments must not be null here, or this line throws NullPointerException. A missing
        // or empty tip leaves the text from frag_no_ques unchanged.
        String noQuesTip = args.getString("tip1");
        String checkTip = args.getString("tip2");
        if (!TextUtils.isEmpty(noQuesTip)) {
            tv_no_ques.setText(noQuesTip);
        }
        if (!TextUtils.isEmpty(checkTip)) {
            tv_no_ques1.setText(checkTip);
        }
    }
}
