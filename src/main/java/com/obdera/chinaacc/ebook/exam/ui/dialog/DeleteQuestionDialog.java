/*
 * Bottom-anchored dialog fragment offering actions on one saved question, with its layout chosen
 * by showType. Deleting only marks the local row isDelete=1 and starts CommitService. Recycling
 * and restoring send a KillQuesRequest to the member API with operateType 1 or 2, and on a handled
 * response they set the local isRecycle flag to 1 or 0. Each path finishes the host activity when
 * it completes. question and showType survive recreation through the saved-state bundle, and the
 * progress dialog depends on hostActivity, which only restoreQuestion sets.
 */
package com.obdera.chinaacc.ebook.exam.ui.dialog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.app.util.LoadingDialog;
import com.obdera.chinaacc.ebook.exam.data.ExamDao;
import com.obdera.chinaacc.ebook.exam.model.MemberQuesBean;
import com.obdera.chinaacc.ebook.exam.net.KillQuesRequest;
import com.obdera.chinaacc.ebook.exam.service.CommitService;
import com.obdera.chinaacc.ebook.exam.ui.ExamExerciseAct;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeleteQuestionDialog extends DialogFragment implements
        View.OnClickListener {

    /**
     * Created lazily by showProgress and then reused, so it keeps the message passed on the first
     * call.
     */
    protected LoadingDialog progressDialog;
    private MemberQuesBean question;
    /**
     * Set in onAttach; used to inflate layouts, show toasts and finish the screen after a delete
     * or recycle.
     */
    private Activity activity;
    private ExamExerciseAct.ExamShowType showType;
    /**
     * Set only by restoreQuestion from its context argument; while it is null, showProgress shows
     * nothing.
     */
    private Activity hostActivity;

    /**
     * The no-argument constructor lets the framework recreate the fragment; onCreate then takes
     * question and showType back from the saved state.
     */
    public DeleteQuestionDialog() {

    }

    /**
     * The question and showType given here are written to the bundle by onSaveInstanceState, so a
     * recreated instance gets them back in onCreate.
     */
    public DeleteQuestionDialog(MemberQuesBean question,
                                ExamExerciseAct.ExamShowType showType2) {
        this.question = question;
        showType = showType2;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null bundle means a first creation, where both fields already come from the
        // two-argument constructor.
        if (savedInstanceState != null) {
            question = (MemberQuesBean) savedInstanceState.getSerializable("question");
            showType = (ExamExerciseAct.ExamShowType) savedInstanceState.getSerializable("showType");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("question", question);
        outState.putSerializable("showType", showType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = null;
        // showType must be SHOW_MEMBER_QUES or SHOW_RECYCLE_QUES. Any other value leaves view
        // null, and the findViewById call below then throws NullPointerException.
        if (ExamExerciseAct.ExamShowType.SHOW_MEMBER_QUES == showType) {
            view = View.inflate(activity, R.layout.view_delete, null);
        } else if (ExamExerciseAct.ExamShowType.SHOW_RECYCLE_QUES == showType) {
            view = View.inflate(activity, R.layout.view_delete_recycle,
                    null);
        }
        TextView btn_exam_kill = (TextView) view.findViewById(R.id.exam_kill);

        // The kill button deletes immediately and finishes the activity, without the confirmation
        // that showDeleteConfirm would show.
        btn_exam_kill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteQuestion();
                activity.finish();
            }
        });
        TextView btn_recycle = (TextView) view
                .findViewById(R.id.exam_recycle);
        // The recycle button is looked up in whichever layout was inflated and is wired only if
        // that layout contains it.
        if (btn_recycle != null) {
            btn_recycle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    recycleQuestion();
                }
            });
        }
        TextView btn_exam_cancel = (TextView) view
                .findViewById(R.id.exam_cancel);
        // Only the cancel button is registered with this fragment's onClick. Its id matches
        // neither switch case, so that click only dismisses the dialog.
        btn_exam_cancel.setOnClickListener(this);
        // The takePhotoDialog style and BOTTOM gravity anchor the dialog's window at the bottom of
        // the screen.
        Dialog dialog = new Dialog(activity,
                R.style.takePhotoDialog);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        return dialog;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.exam_kill:
                showDeleteConfirm();
                break;
            case R.id.exam_recycle:
                recycleQuestion();
                break;
        }
        // dismiss runs after whichever branch ran, so this dialog closes even when a confirmation
        // or request has just been started.
        dismiss();
    }

    /**
     * context must be an Activity. It is kept as hostActivity so showProgress can build its
     * dialog. Sends operateType "2". A response with code "1" sets isRecycle to 0 locally and
     * finishes the activity; any other code reaches the error listener.
     */
    private void restoreQuestion(final Context context,
                                 final MemberQuesBean question2) {
        hostActivity = (Activity) context;
        if (NetworkUtil.isNetworkAvailable(context)) {
            final String CUid = PageExtra.getUserId();
            final String time = DateUtils.currentDateTime();
            final String ques_id = question2.getQuestionID();
            // pkey is the HashUtil hash of the user id, question id, timestamp and personal key,
            // concatenated in that order. The same time string is also put into the time parameter
            // below.
            final String pkey = HashUtil
                    .hash(CUid + ques_id + time + AppConfig.getPersonalKey());
            String api = AppConfig.getMemberApi() + AppConstants.KILL_QUESTION_URL;

            KillQuesRequest killQuesRequest = new KillQuesRequest(api,
                    new Response.Listener<Map<String, Object>>() {
                        // A new ExamDao is created for each listener instance and used only when a
                        // response arrives.
                        ExamDao dao = new ExamDao();

                        @Override
                        public void onResponse(Map<String, Object> arg0) {
                            // This listener reads nothing from arg0, so any delivered response
                            // clears isRecycle. A one-entry list of key/value maps sets isRecycle
                            // to 0 in QZ_MEMBER_FAV_QUES when the question is a favourite, or in
                            // QZ_MEMBER_MIS_QUES otherwise.
                            dismissProgress();
                            String mtable = question2.isFav() ? "QZ_MEMBER_FAV_QUES"
                                    : "QZ_MEMBER_MIS_QUES";
                            List<Map<String, String>> values = new ArrayList<Map<String, String>>();
                            Map<String, String> map = new HashMap<String, String>();
                            map.put("key", "isRecycle");
                            map.put("value", "0");
                            values.add(map);
                            dao.updateUserQuestion(mtable, CUid,
                                    question2.getQuestionID(), values);
                            Toast.makeText(context, "已还原", Toast.LENGTH_SHORT)
                                    .show();
                            ((Activity) context).finish();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    // On failure only the progress dialog and a toast change; local data and the
                    // activity stay as they are.
                    dismissProgress();
                    Toast.makeText(context, "还原失败", Toast.LENGTH_SHORT)
                            .show();
                }
            });
            Map<String, String> param = null;
            try {
                // The request fields go into the map returned by getHeaders. If that call throws,
                // the error is printed, param stays null, and the request is still queued.
                param = killQuesRequest.getHeaders();
                param.put("time", time);
                param.put("uid", CUid);
                param.put("questionID", question2.getQuestionID());
                param.put("ebookID", question2.getEbookID());
                // operateType 2 is what separates this call from recycleQuestion, which sends 1 to
                // the same URL.
                param.put("operateType","2" );
                param.put("pkey", pkey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.debug("killQues", "MyQuesSubmitRequest url = "
                    + StringUtil.buildUrl(api, param));
            BaseApplication application = BaseApplication.getInstance();
            // The request is queued on the application-wide Volley queue before the progress
            // dialog is shown. Volley delivers responses on the main thread, so the dialog is
            // already up when a listener dismisses it.
            application.getRequestQueue().add(killQuesRequest);
            showProgress("正在回收");
        } else {
            Toast.makeText(context, R.string.please_online_fault,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showRestoreConfirm(final Context context,
                                   final MemberQuesBean question) {
        // The confirmation is shown on the host FragmentActivity's manager, not this fragment's,
        // so context must be a FragmentActivity. The left button restores the question, and the
        // other buttons do nothing.
        ConfirmDialogFragment efd = new ConfirmDialogFragment();
        efd.setTitle("温馨提示", 0);
        efd.setContent("是否还原,加入到练习中?", 0);
        efd.setLeftButton("确定", 0);
        efd.setRightButton("取消", 0);
        efd.setListener(new ConfirmDialogFragment.ConfirmListener() {

            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                restoreQuestion(context, question);
            }

            @Override
            public void onCancel() {

            }
        });
        efd.show(((FragmentActivity)context).getSupportFragmentManager(), "exitExamDialog");
    }

    /**
     * Sends operateType 1 for question, using the same signing scheme as restoreQuestion. Only a
     * response whose code equals "1" updates the local row and finishes the activity; any other
     * code changes nothing here.
     */
    private void recycleQuestion() {
        if (NetworkUtil.isNetworkAvailable(activity)) {
            final String CUid = PageExtra.getUserId();
            final String time = DateUtils.currentDateTime();
            final String ques_id = question.getQuestionID();
            final String pkey = HashUtil
                    .hash(CUid + ques_id + time + AppConfig.getPersonalKey());
            String api = AppConfig.getMemberApi() + AppConstants.KILL_QUESTION_URL;

            KillQuesRequest killQuesRequest = new KillQuesRequest(api,
                    new Response.Listener<Map<String, Object>>() {
                        ExamDao dao = new ExamDao();

                        @Override
                        public void onResponse(Map<String, Object> arg0) {
                            // code is cast to String, so the response map must hold a String, or
                            // nothing, under that key.
                            String code = (String) arg0.get("code");
                            if ("1".equals(code)) {
                                String mtable = question.isFav() ? "QZ_MEMBER_FAV_QUES"
                                        : "QZ_MEMBER_MIS_QUES";
                                List<Map<String, String>> values = new ArrayList<Map<String, String>>();
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("key", "isRecycle");
                                map.put("value", "1");
                                values.add(map);
                                // The row is keyed by the current user id from PageExtra, whereas
                                // deleteQuestion uses question.getUid().
                                dao.updateUserQuestion(mtable, CUid,
                                        question.getQuestionID(), values);
                                dismissProgress();
                                Toast.makeText(activity.getApplicationContext(),
                                        "回收成功",
                                        Toast.LENGTH_SHORT)
                                        .show();
                                activity.finish();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    dismissProgress();
                    Toast.makeText(activity, "回收失败", Toast.LENGTH_SHORT)
                            .show();
                }
            });
            Map<String, String> param = null;
            try {
                param = killQuesRequest.getHeaders();
                param.put("time", time);
                param.put("uid", CUid);
                param.put("questionID", question.getQuestionID());
                param.put("ebookID", question.getEbookID());
                param.put("operateType", "1");
                param.put("pkey", pkey);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logger.log("killQues", "MyQuesSubmitRequest url = "
                    + StringUtil.buildUrl(api, param));
            BaseApplication application = BaseApplication.getInstance();
            application.getRequestQueue().add(killQuesRequest);
            // The progress dialog appears only if an earlier restoreQuestion call on this instance
            // set hostActivity; otherwise nothing is shown.
            showProgress("正在回收");
        } else {
            Toast.makeText(activity, "网络不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The confirmation lives in this fragment's child fragment manager. Confirming deletes the
     * question locally and finishes the activity.
     */
    private void showDeleteConfirm() {
        ConfirmDialogFragment efd = new ConfirmDialogFragment();
        efd.setTitle("温馨提示", 0);
        efd.setContent("是否确定删除题目？", 0);
        efd.setLeftButton("确定", 0);
        efd.setRightButton("取消", 0);
        efd.setListener(new ConfirmDialogFragment.ConfirmListener() {

            @Override
            public void onRightClick() {

            }

            @Override
            public void onLeftClick() {
                deleteQuestion();
                activity.finish();
            }

            @Override
            public void onCancel() {

            }
        });
        efd.show(getChildFragmentManager(), "showComfirmKillDialog");
    }

    /**
     * Marks the question deleted only in the local table: isDelete is set to 1 for the question's
     * own uid, in the favourite or mistake table picked by isFav. It then starts CommitService. A
     * failure to start the service is printed and swallowed, so callers still go on to finish the
     * activity.
     */
    private void deleteQuestion() {
        ExamDao pointDao = new ExamDao();
        String tableName = question.isFav() ? "QZ_MEMBER_FAV_QUES"
                : "QZ_MEMBER_MIS_QUES";
        List<Map<String, String>> values = new ArrayList<Map<String, String>>();
        Map<String, String> map = new HashMap<String, String>();
        map.put("key", "isDelete");
        map.put("value", "1");
        values.add(map);
        pointDao.updateUserQuestion(tableName, question.getUid(),
                question.getQuestionID(), values);
        try {
            Intent UploadPointIntent = new Intent(getContext(),
                    CommitService.class);
            activity.startService(UploadPointIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while hostActivity is null. The dialog is non-cancelable, so it stays until
     * dismissProgress runs, and a call made while it is already showing does not show it twice.
     */
    public void showProgress(String msg) {
        if (hostActivity != null) {
            if (progressDialog == null) {
                progressDialog = new LoadingDialog(hostActivity, msg,
                        android.R.style.Theme_Translucent_NoTitleBar);
                progressDialog.setCancelable(false);
            }
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    /**
     * Does nothing when no dialog was ever created or when it is already hidden.
     */
    public void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

    }

}
