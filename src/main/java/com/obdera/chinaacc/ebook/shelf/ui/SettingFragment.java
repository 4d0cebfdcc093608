/*
 * Drives the side menu screen. After the host activity is created, it finds its views, makes this
 * fragment the click listener for the menu rows and dialog buttons, and watches the push-history
 * URI so an unread-message badge can be toggled. Menu taps either switch the page of the hosting
 * MainActivity or, when nobody is logged in, open the login screen with the page number as its
 * target. An avatar change goes from a dialog to the camera or gallery, then a crop screen, a
 * local save, an upload task that returns an image URL, and finally a signed request reporting
 * that URL. Each resume reloads the avatar after a delay and refreshes the FAQ answer count and
 * the message badge.
 */
package com.obdera.chinaacc.ebook.shelf.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.config.AppPreferences;
import com.obdera.chinaacc.ebook.app.util.AppUtils;
import com.obdera.chinaacc.ebook.app.util.BitmapManager;
import com.obdera.chinaacc.ebook.app.util.EventTracker;
import com.obdera.chinaacc.ebook.app.util.TakePhotoDialog;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.CropAct;
import com.obdera.chinaacc.ebook.app.ui.LoginActivity;
import com.obdera.chinaacc.ebook.app.ui.ModelApplication;
import com.obdera.chinaacc.ebook.faq.db.FaqFetcher;
import com.obdera.chinaacc.ebook.faq.prefs.FaqPrefs;
import com.obdera.chinaacc.ebook.jpush.JPushHistoryContentProvider;
import com.obdera.chinaacc.ebook.jpush.util.JPushStatusHelper;
import com.obdera.chinaacc.ebook.shelf.network.MemberApiTask;
import com.obdera.chinaacc.ebook.shelf.network.ResultCodeRequest;
import com.obdera.chinaacc.ebook.shopping.ui.BookCardValidateActivity;
import com.obdera.chinaacc.ebook.view.circle.CircleImageView;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.crypto.DigestUtil;
import com.obdera.frame.jpush.ui.PushContentObserver;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.DateUtil;
import com.obdera.frame.util.NetUtil;
import com.obdera.frame.widget.ToastHelper;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/***
 * 左侧设置页面 新版
 */
@SuppressLint("ValidFragment")
public class SettingFragment extends Fragment implements View.OnClickListener {
    LinearLayout rootLayout;
    /**
     * Set by the two-argument constructor, or in onActivityCreated from the application context
     * when the no-argument constructor was used; views, toasts and caches all read it.
     */
    private Context context;
    private TextView userInfoText;
    private CircleImageView userPhoto;
    private ImageView notLoginImage;
    private ImageView settingImage;
    private ImageView messageImage;
    private TextView myBookshelfText;
    private TextView myExamText;
    private RelativeLayout myFaqLayout;
    private TextView myFaqText;
    private TextView myBookText;
    private ImageView bookCardVerifyImage;
    private TextView recommendApp1Text;
    private TextView recommendApp2Text;
    private TextView recommendApp3Text;
    private RelativeLayout moreAppLayout;
    private RelativeLayout faqLayout;
    private TextView faqAnswerCountText;
    private View faqLine;

    /**
     * Receives every page switch; it is cast from the context or from getActivity(), so the host
     * must be a MainActivity or the cast throws ClassCastException.
     */
    private MainActivity mainActivity;
    private View contentView;
    /**
     * Built without an explicit looper, so it is bound to the thread that creates the fragment;
     * the delayed runnables in loadHeadImage and selectTab run there and may touch views.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 推送消息记录有变化
                case 12357001:
                    // Re-reads the unread count so the badge follows changes to the push history.
                    updateMessageVisibility();
                    break;
            }
        }

    };
    /**
     * Registered in onActivityCreated and unregistered in onDestroy; it is given the handler so
     * changes can reach handleMessage.
     */
    private PushContentObserver historyObserver;
    boolean pending = false;
    /**
     * Used as the log tag and also sent to the login screen as the "activityTag" extra.
     */
    String logTag = "BookShelfLeftFragment";
    /**
     * Bitmap from the last crop result; uploadListener shows it again once the server confirms the
     * new avatar URL.
     */
    private Bitmap pickedBitmap;
    private Bitmap headBitmap;// 头像
    private Bitmap notLoginBitmap;// 没有登录时候的默认头像

    /**
     * When the system recreates the fragment it uses this constructor, so context and mainActivity
     * stay null until onActivityCreated fills them.
     */
    public SettingFragment() {
    }

    /**
     * Keeps the host as both context and MainActivity so menu clicks can call switchPage directly.
     */
    public SettingFragment(Context context, ModelApplication application) {
        this.context = context;
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Menu rows and the three photo-dialog buttons all share this single listener, so it
        // dispatches on the view id.
        switch (v.getId()) {
            case R.id.setting_set:
                intent = new Intent(context, NewSettingAct.class);
                startActivity(intent);
                break;

            case R.id.user_photo:
            case R.id.setting_user_info:
                // A logged-in user gets the avatar dialog; anyone else goes to login with target
                // 1.
                if (PageExtra.isLoggedIn()) {
                    showTakePhotoDialog();
                } else {
                    startLoginActivity(1, logTag);
                }

                break;
            case R.id.setting_bookcard_verify:
                EventTracker.trackZccdTsk(context);
                intent = new Intent(context, BookCardValidateActivity.class);
                startActivity(intent);
                break;

            case R.id.setting_my_bookshelf:
                // The bookshelf is the only menu page here that opens without a login check.
                mainActivity.switchPage(1);
                break;

            case R.id.setting_my_exam:
                EventTracker.trackZccdWdxt(context);
                if (PageExtra.isLoggedIn()) {
                    // The same number given to switchPage is passed as the login target, so both
                    // paths name the same page.
                    mainActivity.switchPage(102);
                } else {
                    startLoginActivity(102, logTag);
                }
                break;

            case R.id.setting_my_faq_rl:
                EventTracker.trackZccdTw(context);
                if (PageExtra.isLoggedIn()) {
                    mainActivity.switchPage(3);
                } else {
                    startLoginActivity(3, logTag);
                }
                break;

            case R.id.setting_my_book:
                EventTracker.trackZccdYgts(context);
                if (PageExtra.isLoggedIn()) {
                    mainActivity.switchPage(4);
                } else {
                    startLoginActivity(4, logTag);
                }
                break;

            case R.id.setting_more_app_rl:
                EventTracker.trackZccdRmyy(context);
                mainActivity.switchPage(5);
                break;
            // These ids belong to TakePhotoDialog buttons, which showTakePhotoDialog wires to this
            // listener.
            case R.id.cancel:
                dismissTakePhotoDialog();
                break;
            case R.id.take_photo:
                takePhoto();
                break;
            case R.id.take_img:
                pickImage();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(logTag, "onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(logTag, "onStart");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logger.log(logTag, "onActivityCreated");
        // Covers the no-argument constructor path, where neither field has been set yet.
        if (context == null) {
            context = ModelApplication.getAppContext();
        }
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        // contentView comes from onCreateView, which runs before this callback; initViews must run
        // before setClickListeners because that method dereferences the fields it fills.
        initViews();
        setClickListeners();
        historyObserver = new PushContentObserver(handler);
        getActivity().getContentResolver().registerContentObserver(JPushHistoryContentProvider.historyUri, true,
                historyObserver);
    }

    private void updateMessageVisibility() {
        // Any positive count shows the badge; zero or a negative count hides it.
        if (JPushStatusHelper.getUnreadCount(context)>0){
            messageImage.setVisibility(View.VISIBLE);
        }else {
            messageImage.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(logTag, "onCreateView");
        contentView = inflater.inflate(R.layout.new_setting_layout, container, false);
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(logTag, "onResume");
        // Runs on every resume, so an avatar or name changed on another screen shows up when the
        // user returns.
        this.loadHeadImage();
        FaqFetcher.getInstance(context.getApplicationContext()).requestFaqAnswers();
        updateFaqCount();
        updateMessageVisibility();
    }

    public void setUserName(String username) {
        // Throws if called before initViews has found userInfoText.
        this.userInfoText.setText(username);
    }

    public void setClickListeners() {
        this.userInfoText.setOnClickListener(this);
        this.userPhoto.setOnClickListener(this);
        this.settingImage.setOnClickListener(this);
        this.bookCardVerifyImage.setOnClickListener(this);
        this.myBookText.setOnClickListener(this);
        this.myBookshelfText.setOnClickListener(this);
        this.myExamText.setOnClickListener(this);
        this.myFaqLayout.setOnClickListener(this);
        this.recommendApp1Text.setOnClickListener(this);
        this.recommendApp2Text.setOnClickListener(this);
        this.recommendApp3Text.setOnClickListener(this);
        this.moreAppLayout.setOnClickListener(this);
    }

    private void initViews() {
        rootLayout = (LinearLayout) contentView.findViewById(R.id.root_view);
        userInfoText = (TextView) contentView.findViewById(R.id.setting_user_info);
        userPhoto = (CircleImageView) contentView.findViewById(R.id.user_photo);
        notLoginImage = (ImageView) contentView.findViewById(R.id.notlogin);
        settingImage = (ImageView) contentView.findViewById(R.id.setting_set);
        messageImage = (ImageView) contentView.findViewById(R.id.setting_has_msg);
        myBookshelfText = (TextView) contentView.findViewById(R.id.setting_my_bookshelf);
        myExamText = (TextView) contentView.findViewById(R.id.setting_my_exam);
        myFaqLayout = (RelativeLayout) contentView.findViewById(R.id.setting_my_faq_rl);
        myBookText = (TextView) contentView.findViewById(R.id.setting_my_book);
        myFaqText = (TextView) contentView.findViewById(R.id.setting_my_faq);
        bookCardVerifyImage = (ImageView) contentView.findViewById(R.id.setting_bookcard_verify);
        recommendApp1Text = (TextView) contentView.findViewById(R.id.recommand_app_1);
        recommendApp2Text = (TextView) contentView.findViewById(R.id.recommand_app_2);
        recommendApp3Text = (TextView) contentView.findViewById(R.id.recommand_app_3);
        moreAppLayout = (RelativeLayout) contentView.findViewById(R.id.setting_more_app_rl);
        faqLayout = (RelativeLayout) contentView.findViewById(R.id.setting_my_faq_rl);
        faqAnswerCountText = (TextView) contentView.findViewById(R.id.faq_answer_count);
        faqLine = contentView.findViewById(R.id.setting_my_faq_line);
        // Decoded once; headBitmap starts as this default so the error and failure paths always
        // have a bitmap to show.
        notLoginBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.photo_notlogin);
        headBitmap = notLoginBitmap;

        // The FAQ row and its divider start hidden, and no other code in this class makes them
        // visible again.
        faqLayout.setVisibility(View.GONE);
        faqLine.setVisibility(View.GONE);
        // 隐藏书卡验证
        bookCardVerifyImage.setVisibility(View.GONE);

    }

    private void startLoginActivity(int target, String activityTag) {
        // The target number goes in the "target_name" int extra; the transition override must
        // follow startActivity to apply to this launch.
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("activityTag", activityTag);
        intent.putExtra("target_name", target);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_right_out, R.anim.activity_anim);
    }

    TakePhotoDialog takePhotoDialog;

    private void showTakePhotoDialog() {
        // The dialog is created lazily once and reused, while its button listeners are attached
        // again on every show.
        if (takePhotoDialog == null) {
            takePhotoDialog = new TakePhotoDialog(getActivity(), R.style.takePhotoDialog);
        }

        takePhotoDialog.show();
        takePhotoDialog.takePhotoButton.setOnClickListener(this);
        takePhotoDialog.takeImgButton.setOnClickListener(this);
        takePhotoDialog.cancelButton.setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent;
        switch (requestCode) {
            case 0:
                // The camera writes into photoFile rather than returning data, so the file's
                // existence decides whether there is anything to crop.
                if (photoFile != null && photoFile.exists()) {
                    intent = new Intent(context, CropAct.class);
                    intent.putExtra("path", photoFile.getAbsolutePath());
                    intent.putExtra("type", "camera");
                    startActivityForResult(intent, 8);

                } else {
                    // This early return also skips super.onActivityResult for this request.
                    return;
                }
                break;
            case 1:
                // When the picker returns no intent, nothing further happens and the avatar is
                // unchanged.
                if (data != null) {
                    intent = new Intent(context, CropAct.class);
                    intent.setData(data.getData());
                    intent.putExtra("type", "local");
                    startActivityForResult(intent, 8);
                }
                break;
            case 8:
                // The temporary camera file is deleted once the crop returns, whether or not the
                // crop produced data.
                if (photoFile != null && photoFile.exists()) {
                    AppUtils.deleteFile(photoFile.getAbsolutePath());
                }

                if (data != null) {
                    this.handleCameraData(data);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadHeadImage() {
        // After a 500 ms delay the avatar is chosen in order: the cached bitmap for the user id,
        // then a network download of the stored URL, and otherwise the default image.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (PageExtra.isLoggedIn()) {
                    notLoginImage.setVisibility(View.GONE);
                    setUserName(PageExtra.getUserName());

                    // Stored per user id; any non-null value, even an empty string, leads to a
                    // download attempt when nothing is cached.
                    imageUrl = AppPreferences.getInstance().getImageUrl(PageExtra.getUserId());
                    Bitmap bitmap = BitmapManager.getInstance().loadBitmap(PageExtra.getUserId(), context);
                    if (bitmap != null) {
                        headBitmap = bitmap;
                        userPhoto.setImageBitmap(headBitmap);
                    } else if (bitmap == null && imageUrl != null) {
                        if (NetUtil.isNetworkAvailable(context)) {
                            try {
                                // maxWidth and maxHeight of 0 ask Volley not to scale, and RGB_565
                                // halves memory per pixel compared with ARGB_8888.
                                BaseApplication.getInstance().addToRequestQueue(

                                        new ImageRequest(imageUrl, headImageListener, 0, 0, Bitmap.Config.RGB_565, headImageErrorListener));
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If queuing fails, the current headBitmap, which is the default
                                // unless set earlier, is shown instead.
                                userPhoto.setImageBitmap(headBitmap);
                            }
                        } else {
                            userPhoto.setImageBitmap(notLoginBitmap);
                        }
                    } else {
                        userPhoto.setImageBitmap(notLoginBitmap);
                    }
                } else {
                    // Logged-out state: the overlay image appears and the name text becomes a
                    // login prompt.
                    notLoginImage.setVisibility(View.VISIBLE);
                    userInfoText.setText("点击登录");

                }

            }
        }, 500);

    }

    /**
     * A downloaded avatar is cropped round, then cached under the user id so the next
     * loadHeadImage finds it without the network; a null response leaves the previous headBitmap
     * on screen.
     */
    private Response.Listener<Bitmap> headImageListener = new Response.Listener<Bitmap>() {

        @Override
        public void onResponse(Bitmap response) {
            if (response != null) {
                headBitmap = BitmapManager.getInstance().toRoundBitmap(response);
                BitmapManager.getInstance().saveBitmap(PageExtra.getUserId(), headBitmap, context);
            }
            userPhoto.setImageBitmap(headBitmap);
        }
    };

    /**
     * On a download error the error message is logged when present and the last known headBitmap
     * stays visible.
     */
    private Response.ErrorListener headImageErrorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (error != null && error.getMessage() != null) {
                Logger.log(logTag, error.getMessage());
            }
            userPhoto.setImageBitmap(headBitmap);
        }
    };

    private void handleCameraData(Intent data) {
        // The crop result carries the bitmap in the "data" extra; with no extras the current
        // avatar is simply shown again.
        Bundle bundle = data.getExtras();
        if (bundle != null) {
            pickedBitmap = (Bitmap) bundle.get("data");
            headBitmap = pickedBitmap;
            // Saving must come before uploadHeadImage, because the upload reads the cached file
            // path for this user id.
            BitmapManager.getInstance().saveBitmap(PageExtra.getUserId(), pickedBitmap, context);
            uploadHeadImage();
        } else {
            userPhoto.setImageBitmap(headBitmap);
        }
    }

    /**
     * Shared between takePhoto, which creates it, and onActivityResult, which checks and deletes
     * it.
     */
    File photoFile = null;

    // 采用系统照相功能
    private void takePhoto() {
        // 先删除掉之前的照片
        if (photoFile != null && photoFile.exists()) {
            AppUtils.deleteFile(photoFile.getAbsolutePath());
        }
        // The file is named after the user id inside the image loader's cache directory; deleting
        // the old one first stops a cancelled capture from passing the exists check with a stale
        // photo.
        photoFile = new File(com.nostra13.universalimageloader.utils.StorageUtils.getCacheDirectory(context), PageExtra.getUserId() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        // Request code 0 routes the result to the camera branch of onActivityResult.
        startActivityForResult(intent, 0);
        dismissTakePhotoDialog();
    }

    private void pickImage() {

        // 本地图片
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        // Request code 1 routes the result to the gallery branch of onActivityResult.
        startActivityForResult(intent, 1);

        dismissTakePhotoDialog();
    }

    private void dismissTakePhotoDialog() {
        if (takePhotoDialog != null && takePhotoDialog.isShowing()) {
            takePhotoDialog.dismiss();
        }
    }

    /**
     * The upload happens in two steps: MemberApiTask sends the cached file and returns its URL,
     * then a ResultCodeRequest reports that URL with a signature; without a network only a toast
     * appears.
     */
    private void uploadHeadImage() {

        if (NetUtil.isNetworkAvailable(context)) {
            String path = BitmapManager.getInstance().getCacheFile(PageExtra.getUserId(), context).toString();

            MemberApiTask memberApiTask = new MemberApiTask(new MemberApiTask.Callback() {

                @Override
                public void onSuccess(String result) {
                    Logger.log(logTag, result);
                    // imageUrl must be set before buildUploadUrl runs, since both the signature
                    // and the imgurl parameter read it.
                    imageUrl = result;
                    AppPreferences.getInstance().setImageUrl(PageExtra.getUserId(), imageUrl);
                    // 上传头像地址
                    BaseApplication.getInstance()
                            .getRequestQueue()
                            .add(
                                    new ResultCodeRequest(buildUploadUrl(), uploadListener, uploadErrorListener));
                }

                @Override
                public void onFailure() {
                    ToastHelper.show(context, "上传头像失败");
                    // On upload failure the current headBitmap is put back on the photo view.
                    userPhoto.setImageBitmap(headBitmap);

                }
            });
            memberApiTask.execute(path);
        } else {
            ToastHelper.show(context, "当前网络不可用 请检查您的网络连接");
        }
    }

    private Response.Listener<String> uploadListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String result) {
            // Only the exact string "1" counts as success; any other reply, null included, shows
            // the failure toast.
            if ("1".equals(result)) {
                headBitmap = pickedBitmap;
                userPhoto.setImageBitmap(headBitmap);
                AppPreferences.getInstance().setImageUrl(PageExtra.getUserId(), imageUrl);
                BitmapManager.getInstance().saveBitmap(PageExtra.getUserId(), headBitmap, context);
                // The cache now holds the new bitmap, so the delayed reload shows it and refreshes
                // the name.
                loadHeadImage();
                Logger.log(logTag, "个人头像修改成功");
                ToastHelper.show(context, "个人头像修改成功");
            } else {
                ToastHelper.show(context, "个人头像修改失败 请重试");
                Logger.log(logTag, "个人头像修改失败 请重试");
            }
        }
    };

    /**
     * Network or server errors from the reporting request only log and show the failure toast; the
     * cached bitmap and stored URL already written in onSuccess stay in place.
     */
    private Response.ErrorListener uploadErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error != null && error.getMessage() != null) {
                Logger.log("BookShelfLeftFragment", error.getMessage());
            }
            ToastHelper.show(context, "个人头像修改失败 请重试");
            Logger.log(logTag, "个人头像修改失败 请重试 onerror");
        }
    };

    /**
     * Shared state: loadHeadImage reads it from preferences, the upload callback overwrites it,
     * and buildUploadUrl signs and sends it.
     */
    private String imageUrl = "";

    /**
     * For uid "42" and imageUrl "a.jpg", pkey is the digest of "42a.jpg" followed by the formatted
     * current time and the personal_key property, and the same time string is sent as "time".
     */
    public String buildUploadUrl() {
        Properties prop = ConfigManager.getInstance().getProperties();
        String time = DateUtil.format(new Date());
        Map<String, String> params = new HashMap<String, String>();
        // pkey = digest(uid + imageUrl + time + personal_key)
        if (TextUtils.isEmpty(prop.getProperty("platformsource"))) {

        }
        String uid = PageExtra.getUserId();
        String key = prop.getProperty("personal_key");
        String pkey = DigestUtil.digest(uid + imageUrl + time + key);
        params.put("pkey", pkey);
        params.put("time", time);
        params.put("uid", uid);
        params.put("imgurl", imageUrl);
        // The base URL is the "memberapi" config property with the upload path constant appended.
        String urlPrefix = prop.getProperty("memberapi") + AppConstants.UPLOAD_HEAD_IMAGE;
        return appendQueryParams(urlPrefix, params);
    }

    /**
     * 在 url 后追加查询参数
     */
    public String appendQueryParams(String url, Map<String, String> queryParams) {
        // A null url returns null and a null map returns the url unchanged; HashMap iteration
        // order is not fixed, so parameter order may vary, and Uri.Builder encodes each key and
        // value.
        String newUrl = url;
        if (url == null || queryParams == null) {
            return newUrl;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        newUrl = builder.toString();
        return newUrl;
    }

    public void updateFaqCount() {
        if (!PageExtra.isLoggedIn()) {
            faqAnswerCountText.setVisibility(View.GONE);
        } else {
            // The stored count is kept as a string; for example 150 shows "99+", 7 shows "7" and 0
            // hides the badge.
            int count = Integer.parseInt(FaqPrefs.getString(context.getApplicationContext(), "faq_all_answer_count"));

            if (count > 0) {
                if (count > 99) {
                    faqAnswerCountText.setText(String.valueOf("99+"));
                } else {
                    faqAnswerCountText.setText(String.valueOf(count));
                }
                faqAnswerCountText.setVisibility(View.VISIBLE);
            } else {
                faqAnswerCountText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log(logTag, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.log(logTag, "onStop");
    }

    @Override
    public void onDestroy() {

        if (historyObserver != null) {
            // Uses the same resolver owner as registration through the context's content resolver,
            // so the observer stops receiving push-history changes once the fragment is gone.
            context.getContentResolver().unregisterContentObserver(historyObserver);
        }
        super.onDestroy();
        Logger.log(logTag, "onDestroy");
    }

    public void selectTab(final int page) {
        // 视图尚未初始化时稍后重试
        if (myBookshelfText == null) {
            // If the views are not found yet, this call is retried every 1000 ms through the
            // handler until initViews has run.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectTab(page);
                }
            }, 1000);
        } else {
            // Each case selects one row and clears the other four; any page outside 1 to 5 leaves
            // the selection unchanged.
            switch (page) {
                case 1:
                    this.myBookshelfText.setSelected(true);
                    this.myExamText.setSelected(false);
                    this.myFaqText.setSelected(false);
                    this.myBookText.setSelected(false);
                    this.moreAppLayout.setSelected(false);
                    break;
                case 2:
                    this.myExamText.setSelected(true);
                    this.myBookshelfText.setSelected(false);
                    this.myFaqText.setSelected(false);
                    this.myBookText.setSelected(false);
                    this.moreAppLayout.setSelected(false);
                    break;
                case 3:
                    this.myFaqText.setSelected(true);
                    this.myExamText.setSelected(false);
                    this.myBookshelfText.setSelected(false);
                    this.myBookText.setSelected(false);
                    this.moreAppLayout.setSelected(false);
                    break;
                case 4:
                    this.myBookText.setSelected(true);
                    this.myExamText.setSelected(false);
                    this.myFaqText.setSelected(false);
                    this.myBookshelfText.setSelected(false);
                    this.moreAppLayout.setSelected(false);
                    break;
                case 5:
                    this.moreAppLayout.setSelected(true);
                    this.myExamText.setSelected(false);
                    this.myFaqText.setSelected(false);
                    this.myBookText.setSelected(false);
                    this.myBookshelfText.setSelected(false);
                    break;
            }
        }

    }
}
