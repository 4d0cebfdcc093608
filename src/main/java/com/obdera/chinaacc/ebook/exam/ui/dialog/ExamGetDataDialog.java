/*
 * Dialog-styled activity that splits bookNum questions into numbered blocks of 50 and lets the
 * user pick one. The header row returns result code 1002 with examBookId to the caller. A block
 * row passes its range to MemberQuesTask, whose callback opens ExamExerciseAct for the returned
 * book and closes this screen. Each row carries its block index in its view tag, and the range is
 * recomputed from that index on click.
 */
package com.obdera.chinaacc.ebook.exam.ui.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.exam.model.ExamEbook;
import com.obdera.chinaacc.ebook.exam.net.MemberQuesTask;
import com.obdera.chinaacc.ebook.exam.net.QuesListLoader;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExamGetDataDialog extends Activity implements View.OnClickListener {

    private LinearLayout listContainer, headerLayout;
    /**
     * itemView, numberText and the range fields are reused by the build loop and by getDataToAct,
     * so they hold whatever was written last.
     */
    private View itemView;
    private TextView numberText;
    private int bookNum, blockCount, rangeStart, rangeEnd;
    private String examBookId;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exam_dialog_layout);
        setFinishOnTouchOutside(false); // 触控屏幕不能关闭对话框
        Intent intent = getIntent();
        examBookId = intent.getStringExtra("examBookId");
        bookNum = intent.getIntExtra("bookNum", 0);
        blockCount = countBlocks(bookNum);
        listContainer = (LinearLayout) this.findViewById(R.id.ll_exam_dialog);
        itemView = LayoutInflater.from(this).inflate(
                R.layout.exam_dialog_header, null);
        headerLayout = (LinearLayout) itemView
                .findViewById(R.id.ll_dialog_header);
        headerLayout.setOnClickListener(this);
        listContainer.addView(itemView);
        // Block i covers 1+50i to 50(i+1), capped at bookNum. With bookNum 120, the rows read
        // 1--50, 51--100 and 101--120.
        for (int i = 0; i < blockCount; i++) {
            itemView = LayoutInflater.from(this).inflate(
                    R.layout.exam_dialog_item, null);
            numberText = (TextView) itemView.findViewById(R.id.tv_book_num);
            rangeStart = 1 + 50 * i;
            rangeEnd = 50 * (i + 1);
            if (rangeEnd > bookNum)
                rangeEnd = bookNum;
            numberText.setText(rangeStart + "--" + rangeEnd + "道题");
            // The tag holds the block index i, which getDataToAct reads back.
            numberText.setTag(i);
            numberText.setOnClickListener(this);
            listContainer.addView(itemView);
        }
    }

    /**
     * Rounds bookNum/50 up: 100 gives 2, and 120 gives 120/50 + 1 = 3. A count of 0 gives 0, which
     * leaves only the header. A negative count has a remainder of zero or less, so it takes the
     * first branch and yields no positive block count.
     */
    public int countBlocks(int bookNum) {
        int ret = 0;
        if (bookNum % 50 <= 0) { // 余数为0,说明刚好分完
            ret = bookNum / 50;
        } else { // 余数大于0,需要多分一组
            ret = bookNum / 50 + 1;
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_dialog_header:
                Intent intent = new Intent();
                intent.putExtra("examBookId", examBookId);
                setResult(1002, intent);
                this.finish();
                break;
            case R.id.tv_book_num:
                getDataToAct(v);
                break;
            default:
                break;
        }
    }

    public void getDataToAct(View v) {
        // The tag is unboxed as Integer; onClick routes only tv_book_num rows here, and the
        // recomputed range matches the label shown on that row.
        int viewTag = (Integer) v.getTag();
        rangeStart = 1 + 50 * viewTag;
        rangeEnd = 50 * (viewTag + 1);
        if (rangeEnd > bookNum)
            rangeEnd = bookNum;
        // 获取试题，并且在回调方法里通过startActivity启动试题界面
        new MemberQuesTask(this, rangeStart, rangeEnd,
                new MemberQuesTask.ResultCallback() {

                    // The exercise screen loads by the book id of the returned ExamEbook, and
                    // finishing here removes this dialog from the back stack.
                    @Override
                    public void onResult(ExamEbook book) {
                        Intent intent = new Intent(ExamGetDataDialog.this,
                                ExamExerciseAct.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("loadType", QuesListLoader.QueryType.BOOK_ID);
                        bundle.putString("loadID", book.getEbookID());
                        bundle.putInt("source_type", 14);
                        bundle.putSerializable("showType", ExamExerciseAct.ExamShowType.DO_MEMBER_QUES);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        ExamGetDataDialog.this.finish();
                    }
                }).execute();
    }

}
