/*
 * Edits one note on a book passage, opening in read mode (1, with a delete button) or edit mode
 * (2, with a save button), and lets the user add up to three voice recordings inline. Recording
 * and playback are driven by RecordController, which calls back into the public show/update
 * methods here to swap the recording and playback panels and to insert a finished record into the
 * editor. Saving validates the text and creates or loads a ReadAction. For a logged-in buyer it
 * uploads the recordings through RemoteQuery, rewrites their paths in the text and sends the note
 * with ActionNoteUploader. finishSave or finishDelete then writes the local store through
 * ReadRecordDao and returns result 2001 with the Note to the caller.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.exam.ui.answercard.ConfirmDialogFragment;
import com.obdera.chinaacc.ebook.read.task.ActionNoteUploader;
import com.obdera.chinaacc.ebook.read.task.RemoteQuery;
import com.obdera.chinaacc.ebook.read.data.ActionCache;
import com.obdera.chinaacc.ebook.read.data.BookCatalog;
import com.obdera.chinaacc.ebook.read.data.ChapterContent;
import com.obdera.chinaacc.ebook.read.data.Note;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.chinaacc.ebook.read.data.ReadRecordDao;
import com.obdera.chinaacc.ebook.read.data.ResourceInfo;
import com.obdera.chinaacc.ebook.read.data.SelectionManager;
import com.obdera.chinaacc.ebook.read.media.RecordController;
import com.obdera.chinaacc.ebook.read.media.Throttle;
import com.obdera.chinaacc.ebook.read.view.MixedEditText;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.chinaacc.ebook.read.view.SpanLinkMovementMethod;
import com.obdera.frame.util.FileUtil;
import com.obdera.frame.util.NetworkUtil;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.widget.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 笔记编辑
 */
public class NoteActivity extends AppBaseActivity {

	private ImageView headLeftView;
	private TextView saveView;

	private TextView bookQuoteView; // 引用位置

	private ScrollView inputScroll;
	private MixedEditText inputEditor; // 输入框
	private RelativeLayout floatRecordLayout; // 添加语音
	private TextView addRecordView;
	private RelativeLayout recordingLayout; // 正在录音
	private ImageView recordPauseView;
	private ImageView recordFinishView;
	private ProgressBar recordProgressBar; // 录音进度
	private TextView recordTimeView; // 录音时间
	private RelativeLayout recordPlayLayout;
	private ImageView recordPlayPauseView;
	private ImageView recordPlayOutView;
	private SeekBar playProgressBar; // 播放进度
	private TextView recordPlayTime; // 播放时间

	private ReadRecordDao noteManager;

	private ReadAction currentItem;
	private String timeFormat;
	private RecordController voiceController;

	private Note noteData;
	/**
	 * Passed to deleteAllNotesOfAction as the third argument; initViews sets 0 for edit mode and 1
	 * for read mode.
	 */
	private int modeIndex = 0; // 0添加笔记序列号，1修改笔记序列号
	/**
	 * Every file path reported by onRecordInserted, so uploadRecords can move the ones still in
	 * the text and delete the rest.
	 */
	private List<String> recordPaths = null;

	private int maxVoiceCount = 3;

	/**
	 * Mode from the intent, kept unchanged so exitWithConfirm can decide by how the screen was
	 * opened even after switchToEditMode changes mode.
	 */
	private int originalMode; // 初始模式
	private int mode;
	private int selectionIndex = 0; // 笔记光标位置
	/**
	 * Text loaded in read mode, compared against the editor on exit to skip the save prompt.
	 */
	private String originalContent = null; // 笔记原始内容

	/**
	 * Created on the first save or delete and then reused, so later calls upload through the task
	 * and list captured at creation.
	 */
	private ActionNoteUploader uploadTask;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.activity_read_note);
	}

	@Override
	protected void initData() {
		// Hardware volume keys then adjust the music stream used for voice playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		timeFormat = getResources().getString(R.string.timer_format);
		voiceController = new RecordController(this);
		Intent intent = getIntent();
		// Defaults to 0 when the extra is absent; neither initViews branch handles 0, so no mode
		// is set up and onSaveClicked does nothing.
		mode = intent.getIntExtra("state_key", 0);
		originalMode = mode;
		noteData = (Note) intent.getSerializableExtra("note");
		noteManager = new ReadRecordDao();
		recordPaths = new ArrayList<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	protected void findViews() {
		headLeftView = (ImageView) findViewById(R.id.iv_head_left);
		saveView = (TextView) findViewById(R.id.tv_head_right);
		bookQuoteView = (TextView) findViewById(R.id.tv_book_quote);
		inputScroll = (ScrollView) findViewById(R.id.sv_note_input);
		inputEditor = (MixedEditText) findViewById(R.id.et_note_input);
		floatRecordLayout = (RelativeLayout) findViewById(R.id.rl_float_record);
		addRecordView = (TextView) findViewById(R.id.tv_add_record);
		recordingLayout = (RelativeLayout) findViewById(R.id.rl_recording);
		recordPauseView = (ImageView) findViewById(R.id.iv_record_pause);
		recordFinishView = (ImageView) findViewById(R.id.iv_record_finish);
		recordProgressBar = (ProgressBar) findViewById(R.id.iv_record_progress);
		recordTimeView = (TextView) findViewById(R.id.tv_record_time);
		recordPlayLayout = (RelativeLayout) findViewById(R.id.rl_record_play);
		recordPlayPauseView = (ImageView) findViewById(R.id.iv_record_play_pause);
		recordPlayOutView = (ImageView) findViewById(R.id.iv_record_Play_out);
		playProgressBar = (SeekBar) findViewById(R.id.sb_Play_progress);
		// Playback position is kept in ten-thousandths, so a progress fraction of 0.25 maps to
		// 2500.
		playProgressBar.setMax(10000);
		recordPlayTime = (TextView) findViewById(R.id.tv_record_play_time);
	}

	@Override
	protected void initListeners() {
		headLeftView.setOnClickListener(this);
		saveView.setOnClickListener(this);
		floatRecordLayout.setOnClickListener(this);
		recordPauseView.setOnClickListener(this);
		recordFinishView.setOnClickListener(this);
		recordPlayPauseView.setOnClickListener(this);
		recordPlayOutView.setOnClickListener(this);
		playProgressBar.setOnSeekBarChangeListener(seekBarListener);
		inputEditor.addTextChangedListener(textWatcher);
		// While isEdited() is false (during recording or playback) the filter returns the text
		// already in the replaced range, so any keystroke leaves the content as it was.
		inputEditor.setFilters(new InputFilter[] { new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				// 不可编辑时保留原有内容
				if (inputEditor != null && !inputEditor.isEdited()) {
					return dest.subSequence(dstart, dend);
				}
				return source;
			}
		} });
	}

	@Override
	protected void initViews() {
		findViews();
		// Also re-run by switchToEditMode, which calls findViews again before switching the
		// panels.
		if (mode == 2) {
			modeIndex = 0;
			showEditMode();
			inputEditor.setMovementMethod(SpanLinkMovementMethod.getInstance());
		} else if (mode == 1) {
			modeIndex = 1;
			showReadMode();
		}
	}

	public void showEditMode() { // 显示编辑模式
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);// 默认弹出软键盘
		getWindow()
				.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		saveView.setText("保存");
		bookQuoteView.setText(noteData.content);
		inputScroll.setVisibility(View.VISIBLE);
		inputEditor.setEnabled(true);
		floatRecordLayout.setVisibility(View.VISIBLE);
		addRecordView.setVisibility(View.VISIBLE);
		recordingLayout.setVisibility(View.GONE);
		recordPlayLayout.setVisibility(View.GONE);
		showKeyboard();
	}

	/**
	 * setNoteText returns the cursor position stored in selectionIndex; editing is disabled and
	 * the record panels are hidden so the note is view-only.
	 */
	private void showReadMode() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		saveView.setText("删除");
		inputScroll.setVisibility(View.VISIBLE);
		bookQuoteView.setText(noteData.content);
		originalContent = noteData.getNoteContent();
		selectionIndex = inputEditor.setNoteText(noteData.getNoteContent());
		inputEditor.setEnabled(false);
		floatRecordLayout.setVisibility(View.GONE);
		recordPlayLayout.setVisibility(View.GONE);
		hideKeyboard();
		// Scrolling is delayed 200 ms so it runs after the editor has laid out the loaded text.
		new Handler().postDelayed(new Runnable() { // 延迟编辑框跳转至首行
					@Override
					public void run() {
						inputScroll.scrollTo(0, 0);
					}
				}, 200);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_head_left:// 返回
			onBackPressed();
			break;
		case R.id.tv_head_right: // 保存或删除
			onSaveClicked();
			break;
		case R.id.rl_float_record: // 添加录音
			// Recording needs a network and fewer than maxVoiceCount tags already in the text.
			if (NetworkUtil.isNetworkAvailable(context)) {
				if (countVoiceTags() < maxVoiceCount) {
					voiceController.startRecording(false);
				} else {
					ToastUtil.showToast(context, "语音笔记最多只支持" + maxVoiceCount
							+ "条语音");
				}
			} else {
				ToastUtil.showToast(context, "语音笔记只支持在线，请检查网络环境");
			}
			break;
		case R.id.iv_record_pause: // 录音暂停
			// Toggles only when Throttle.checkInterval(1000) returns false; otherwise the tap is
			// ignored.
			if (!Throttle.checkInterval(1000)) {
				voiceController.toggleRecording(false);
			}
			break;
		case R.id.iv_record_finish: // 录音完成
			voiceController.stopRecording(false);
			break;
		case R.id.iv_record_play_pause: // 播放与暂停
			// Seeks to the controller's current progress fraction; RecordController decides
			// whether this resumes or pauses.
			voiceController.seekPlayback(voiceController.getPlaybackProgress());
			break;
		case R.id.iv_record_Play_out: // 结束播放
			voiceController.stopPlayback();
			break;
		default:
			break;
		}
	}

	/**
	 * Only the read-to-edit switch is handled; the edit screen is rebuilt through initViews, which
	 * also sets modeIndex to 0.
	 */
	public void switchToEditMode() {
		if (mode == 2) {
			return;
		}
		if (mode == 1) { // 由阅读模式转换为编辑模式
			mode = 2;
			initViews();
		}
	}

	@Override
	public void onBackPressed() {
		exitWithConfirm();
	}

	/**
	 * Rejects text that is empty or only whitespace before any store or network work starts.
	 */
	private void saveNote() {
		hideKeyboard();
		if (!StringUtil.isNotEmpty(inputEditor.getText().toString())
				|| !StringUtil.isNotEmpty(inputEditor.getText().toString()
						.trim())) {
			Toast.makeText(getApplicationContext(), "请输入笔记内容",
					Toast.LENGTH_SHORT).show();
			return;
		}
		showLoadingDialog("正在保存，请稍等...");// 保存进度
		// An empty note id means a new note: a ReadAction of type 4 is created for the current
		// user, tagged with the current page index and a random label, and added to the shared
		// ActionCache.
		if (!StringUtil.isNotEmpty(noteData.getNoteId())) { // 添加笔记
			currentItem = SelectionManager.getInstance().createNote(
					PageExtra.getUserId(), 4);
			if (currentItem != null) {
				currentItem.htmlIndex = ReadView.getHtmlIndex();
				currentItem.type = 4;
				currentItem.label = UUID.randomUUID().toString();
				ActionCache.getDefault().notes.add(currentItem);
			}
		} else { // 修改笔记
			currentItem = noteManager.getNoteById(noteData.getNoteId());
			if (currentItem != null) {
				currentItem.label = noteData.getNoteId();
			}
		}
		// Both the create and the lookup path can yield null, in which case the screen closes
		// without saving.
		if (currentItem == null) {
			ToastUtil.showToast(context, "数据保存失败");
			finish();
			return;
		}
		currentItem.noteContent = inputEditor.getText().toString();
		if (!StringUtil.isNotEmpty(noteData.getNoteId())) { // 添加笔记
			currentItem.index = ReadAction.TYPE_QUESTION;
		} else { // 修改笔记
			currentItem.index = ReadAction.TYPE_NOTE;
		}
		// Only a logged-in user on a bought book syncs to the server; everyone else goes straight
		// to a local unsynced save.
		if (PageExtra.isLoggedIn() && ReadActivity.isBuy == true) {
			ArrayList<String> oidList = new ArrayList<String>();
			List<ResourceInfo> rInfoList = MixedEditText.parseRecords(
					inputEditor.getText().toString(), oidList);
			// Recordings in the text must be uploaded first so their paths can be replaced before
			// the note is sent.
			if (rInfoList != null && rInfoList.size() > 0) {
				uploadRecords(rInfoList);
			} else {
				submitNote(inputEditor.getText().toString());
			}
		} else {
			finishSave(false, null);
		}
	}

	// 上传文件获取oid
	private void uploadRecords(List<ResourceInfo> oidList) {
		if (NetworkUtil.isNetworkAvailable(context)) {
			final RemoteQuery rq = new RemoteQuery(new RemoteQuery.Callback() {
				@Override
				public void onResults(List<ResourceInfo> results) { // 解析查询结果
					// Each recorded path that matches a result url is moved to the result url's
					// directory under the local file name, e.g. url /a/b/x.amr with localPath
					// /c/y.amr gives /a/b/y.amr; paths with no match are deleted as no longer
					// used.
					for (String path : recordPaths) {
						boolean isRecordUsed = false;
						for (ResourceInfo ri : results) {
							if (path.equals(ri.url)) {
								String localLen = (ri.localPath).subSequence(
										(ri.localPath).lastIndexOf("/") + 1,
										(ri.localPath).length())
										.toString();
								String oidUrl = (ri.url).subSequence(0,
										(ri.url).lastIndexOf("/") + 1)
										.toString();
								String finalUrl = oidUrl + localLen;
								FileUtil.moveFile(ri.url, finalUrl);
								isRecordUsed = true;
								break;
							}
						}
						if (!isRecordUsed) {
							FileUtil.deleteFile(path); // 删除文件
						}
					}
					// 替换路径为oid
					String finalText = MixedEditText.replaceRecords(inputEditor
							.getText().toString(), results);

					submitNote(finalText);

				}

				@Override
				public void onEmpty() {
					// No query results means the note is stored locally as unsynced.
					finishSave(false, null);
				}
			});
			rq.execute(oidList);
		} else {
			finishSave(false, null);
		}

	}

	/**
	 * Stores the final text in both the Note and the ReadAction so finishSave writes the same
	 * content the server received.
	 */
	private void submitNote(String text) {
		noteData.setNoteContent(text);
		currentItem.noteContent = text;
		if (NetworkUtil.isNetworkAvailable(context)) {
			final List<ReadAction> list = new ArrayList<ReadAction>();
			list.add(currentItem);
			if (uploadTask == null) {
				uploadTask = new ActionNoteUploader(context,
						new ActionNoteUploader.ActionNoteUploadCallback() {
							@Override
							public void onActionNotesUploaded(int state,
									String error, List<ReadAction> results) {
								// Success needs state 1 and a result; the first result's
								// deleteFlag is kept as the server id for the local row.
								if (state == 1
										&& results != null && results.size() > 0) {
									finishSave(true, results.get(0).deleteFlag);
								} else {
									ToastUtil.showToast(context, error);
									finishSave(false, null);
								}
							}
						}, list);
			}
			uploadTask.uploadActionNotes();
		} else {
			finishSave(false, null);
		}
	}

	/**
	 * isExec says whether the server accepted the note: STATUS_SYNCED with its deleteFlag, or
	 * STATUS_NONE otherwise. Edited notes are updated in place; new ones are saved, copied into a
	 * Note row and returned with position 102.
	 */
	private void finishSave(boolean isExec, String deleteFlag) {
		if (StringUtil.isNotEmpty(noteData.getNoteId())) {
			// 修改笔记
			currentItem.index = ReadAction.TYPE_NOTE;
			currentItem.label = noteData.getNoteId();
			if (isExec) {
				currentItem.deleteFlag = deleteFlag;
				currentItem.count = ReadAction.STATUS_SYNCED;
			} else {
				currentItem.count = ReadAction.STATUS_NONE;
			}
			noteManager.updateNote(currentItem);
		} else {
			// 添加笔记
			currentItem.index = ReadAction.TYPE_QUESTION;
			if (isExec) {
				currentItem.deleteFlag = deleteFlag;
				currentItem.count = ReadAction.STATUS_SYNCED;
			} else {
				currentItem.count = ReadAction.STATUS_NONE;
			}
			noteManager.saveAction(currentItem);
			syncNoteToItem();
			Intent data = new Intent();
			noteData.position = 102;
			noteData.setNoteContent(inputEditor.getText().toString());
			data.putExtra("note", noteData);
			setResult(2001, data);
		}
		dismissLoadingDialog();
		hideKeyboard();
		// super.onBackPressed skips this class's override, which would otherwise call
		// exitWithConfirm and show the save prompt again.
		super.onBackPressed();
		finish();
	}

	/**
	 * isExec true removes the note's rows; false only marks the ReadAction and Note unsynced and
	 * updates it. The caller gets result 2001 with position 101.
	 */
	private void finishDelete(boolean isExec) {
		noteData.execFlag = Note.ACTION_DELETE;
		if (isExec) {
			// A note added in this session has no list id, so an empty id is passed with the oid.
			if (modeIndex == 0) { // 添加笔记时序列号
				noteManager.deleteAllNotesOfAction("", noteData.getOid(),
						modeIndex);
			} else { // 获取笔记列表时序列号
				noteManager.deleteAllNotesOfAction(noteData.getNoteId(),
						noteData.getOid(), modeIndex);
			}
		} else { // 笔记删除
			currentItem.count = ReadAction.STATUS_NONE;
			noteData.syncState = Note.SYNC_NONE;
			noteManager.updateNote(currentItem);
		}
		Intent data = new Intent();
		noteData.position = 101;
		data.putExtra("note", noteData);
		setResult(2001, data);
		dismissLoadingDialog();
		finish();
	}

	/**
	 * Fills the Note from the saved ReadAction and the current chapter page, gives it a new random
	 * note id and inserts it. ReadView.getHtmlIndex() must be a valid index into BookCatalog's
	 * pages, or the get call throws.
	 */
	public void syncNoteToItem() { // 将保存笔记缓存同步至NOTE
		noteData.setBookId(currentItem.bookId);
		noteData.setBookName(BookCatalog.getInstance().name);
		noteData.setChapterId(currentItem.chapterId);
		noteData.setChapterName(currentItem.chapterName);
		noteData.setNoteContent(currentItem.noteContent);
		noteData.setNoteId(UUID.randomUUID().toString());
		noteData.setOid(currentItem.oid);
		noteData.setSelectionId(((ChapterContent) BookCatalog.getInstance().getPages()
				.get(ReadView.getHtmlIndex())).bookId);
		noteData.setSelectionName(((ChapterContent) BookCatalog.getInstance().getPages()
				.get(ReadView.getHtmlIndex())).contentName);
		noteData.setSubmitDate(currentItem.date);
		noteData.actionId = currentItem.deleteFlag;
		noteData.execFlag = currentItem.index;
		noteData.syncState = currentItem.count;

		noteManager.insertNote(noteData);

	}

	private void onSaveClicked() {
		if (mode == 2) { // 编辑时保存
			saveNote();
		} else if (mode == 1) { // 阅读时删除
			deleteNote();
		}
	}

	private void deleteNote() {
		// 删除笔记，执行删除笔记缓存
		List<ReadAction> list;
		// Without a note id, currentItem is non-null only if a save earlier in this activity set
		// it; otherwise the delete fails below.
		if (StringUtil.isNotEmpty(noteData.getNoteId())) { // 获取笔记列表时序列号
			currentItem = noteManager.getNoteById(noteData.getNoteId());
			if (currentItem != null) {
				currentItem.label = noteData.getNoteId();
			}
		}
		if (currentItem == null) { // 获取笔记列表时序列号空指针
			ToastUtil.showToast(context, "数据删除失败");
			finish();
			return;
		}
		// The item is marked EXEC_FLAG_DELETED and sent with the current text and book title.
		currentItem.createTime = BookCatalog.getInstance().title;
		currentItem.noteContent = inputEditor.getText().toString();
		currentItem.index = ReadAction.EXEC_FLAG_DELETED;
		if (PageExtra.isLoggedIn() && ReadActivity.isBuy == true) {
			list = new ArrayList<ReadAction>();
			list.add(currentItem);
			if (NetworkUtil.isNetworkAvailable(context)) {
				if (uploadTask == null) {
					uploadTask = new ActionNoteUploader(context,
							new ActionNoteUploader.ActionNoteUploadCallback() {
								@Override
								public void onActionNotesUploaded(int state,
										String error, List<ReadAction> results) {
									if (state == 1) {
										finishDelete(true);
									} else {
										ToastUtil.showToast(context, error);
										finishDelete(false);
									}
								}
							}, list);
				}
				uploadTask.uploadActionNotes();
			} else {
				finishDelete(false);
			}
		} else {
			// Users who do not sync have nothing on the server, so the local rows are removed at
			// once.
			finishDelete(true);
		}
	}

	private void exitWithConfirm() { // 返回键确定
		hideKeyboard();
		// A new note left empty, or a read-mode note whose content matches originalContent, exits
		// without a prompt.
		if (originalMode == 2
				&& StringUtil.isEmpty(inputEditor.getText().toString())) { // 增加笔记
																		// 输入为空
			// 直接返回
			finish();
			super.onBackPressed();
		} else if (originalMode == 1
				&& isContentUnchanged(originalContent, inputEditor.getText().toString())) { // 阅读模式为发生改变
			finish();
			super.onBackPressed();
		} else {
			// Only edit mode asks; the left button saves, which ends in finishSave, and the right
			// button discards and leaves.
			if (mode == 2) { // 编辑模式
				ConfirmDialogFragment confirmDialog = new ConfirmDialogFragment();
				confirmDialog.setTitle("提示");
				confirmDialog.setContent("是保存编辑内容？");
				confirmDialog.setLeftButton("保存");
				confirmDialog.setRightButton("丢弃");
				confirmDialog
						.setListener(new ConfirmDialogFragment.ConfirmListener() {
							@Override
							public void onRightClick() {
								finish();
								NoteActivity.super.onBackPressed();
							}

							@Override
							public void onLeftClick() {
								saveNote();
								hideKeyboard();
							}

							@Override
							public void onCancel() {

							}
						});
				confirmDialog.show(getSupportFragmentManager(), "startExamDialog");
			} else if (mode == 1) { // 阅读模式
				finish();
				super.onBackPressed();
			}
		}
	}

	/**
	 * Disabling edits here makes the input filter ignore typing while a recording is in progress.
	 */
	public void showRecording() { // 显示录音
		addRecordView.setVisibility(View.GONE);
		recordingLayout.setVisibility(View.VISIBLE);
		updateRecordTime(0, 0);
		inputEditor.setEdited(false);
	}

	public void onRecordAdded() {
		recordPlayLayout.setVisibility(View.GONE);
		floatRecordLayout.setVisibility(View.VISIBLE);
		addRecordView.setVisibility(View.VISIBLE);
		recordingLayout.setVisibility(View.GONE);
		inputEditor.setEdited(true);
		updateRecordTime(0, 0);
	}

	/**
	 * Leaving the screen stops playback and calls toggleRecording(true) if a recording is running.
	 */
	@Override
	protected void onPause() { // 界面不在进行录音与播放，进行停止
		if (voiceController != null) {
			if (voiceController.isPlayerPlaying()) {
				voiceController.stopPlayback();
			}
			if (voiceController.isRecording()) {
				voiceController.toggleRecording(true);
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() { // 界面不在显示，停止播放
		if (voiceController != null && voiceController.isPlayerPlaying()) {
			voiceController.stopPlayer();
			voiceController.setPlaybackActive(false);
		}

		super.onDestroy();
	}

	/**
	 * Re-enables editing and, for a non-null record, inserts it at the editor and remembers its
	 * path for uploadRecords.
	 */
	public void onRecordInserted(ResourceInfo record) {
		updateRecordTime(0, 0);

		addRecordView.setVisibility(View.VISIBLE);
		recordingLayout.setVisibility(View.GONE);
		inputEditor.setEdited(true);
		if (record != null) {
			inputEditor.insertRecord(record, true);
			recordPaths.add(record.url);
		}
	}

	public void setRecordIcon(boolean showRecord) {
		if (showRecord) {
			recordPauseView.setImageDrawable(getResources().getDrawable(
					R.drawable.note_record_start));
		} else {
			recordPauseView.setImageDrawable(getResources().getDrawable(
					R.drawable.note_record_pause));
		}
	}

	public void setPlayIcon(boolean showPlay) {
		if (showPlay) {
			recordPlayPauseView.setImageDrawable(getResources().getDrawable(
					R.drawable.note_play_pause));
		} else {
			recordPlayPauseView.setImageDrawable(getResources().getDrawable(
					R.drawable.note_record_play_pause));
		}
	}

	/**
	 * completeCount is split into minutes and seconds for timer_format, e.g. 75 gives 1 and 15;
	 * maxCount goes straight to the progress bar.
	 */
	public void updateRecordTime(int maxCount, int completeCount) {
		recordProgressBar.setProgress(maxCount);

		StringBuilder recordBuilder = new StringBuilder();
		recordBuilder.append(String.format(timeFormat, completeCount / 60,
				completeCount % 60));
		recordTimeView.setText(recordBuilder.toString());
	}

	public void updatePlayTime(int totalCount, int completeCount) {

		StringBuilder playBuilder = new StringBuilder();

		playBuilder.append(String.format(timeFormat, completeCount / 60,
				completeCount % 60));

		StringBuilder totalBuilder = new StringBuilder();
		totalBuilder.append(String.format(timeFormat, totalCount / 60,
				totalCount % 60));

		recordPlayTime.setText(playBuilder.toString().concat("/")
				.concat(totalBuilder.toString()));
		// The controller's progress fraction is scaled to the 0..10000 seek bar range.
		int playProgress = (int) (voiceController.getPlaybackProgress() * 10000.0F);
		playProgressBar.setProgress(playProgress);
	}

	/**
	 * Playback hides the add-record button and blocks typing until the controller reports the end
	 * through onRecordAdded.
	 */
	public void startPlayback(ResourceInfo record) {
		recordPlayLayout.setVisibility(View.VISIBLE);
		floatRecordLayout.setVisibility(View.GONE);
		recordPlayPauseView.setImageDrawable(getResources().getDrawable(R.drawable.note_record_pause));
		inputEditor.setEdited(false);
		voiceController.playRecord(record);
	}

	/** 隐藏键盘 */
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputEditor.getWindowToken(), 0);
	}

	/**
	 * 显示软键盘
	 */
	private void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputEditor.requestFocus();
		// Puts the cursor after the last character before forcing the keyboard open.
		inputEditor.setSelection(inputEditor.length());
		imm.showSoftInput(inputEditor, InputMethodManager.SHOW_FORCED);
	}

	/**
	 * Counts voice tags by splitting on the marker and halving the piece count, e.g. two marker
	 * occurrences inside the text give three pieces and a count of 1; with no marker the count is
	 * 0.
	 */
	private int countVoiceTags() {

		String noteString = inputEditor.getText().toString();

		int ret = 0;

		if (StringUtil.isNotEmpty(noteString)) {
			String[] strs = noteString.split("cdel_voice");
			if (strs.length > 1) {
				ret = strs.length / 2;
			}
		}
		return ret;
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {

		}

		// Playback pauses while the thumb is dragged and resumes at the released position, e.g.
		// 2500 seeks to 0.25.
		public void onStartTrackingTouch(SeekBar seekBar) {
			voiceController.pausePlayback();
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
			voiceController
					.seekPlayback((float) seekBar.getProgress() / 10000);
		}
	};

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Equal strings are unchanged. Otherwise, if the old text has records, those records are
	 * substituted into the new text with replaceRecords and the result is compared with the old
	 * text; with no records, any difference counts as a change.
	 */
	private boolean isContentUnchanged(String oldMessage, String newMessage) {

		if (oldMessage.equals(newMessage)) {
			return true;
		}
		ArrayList<String> oidList = new ArrayList<String>();
		List<ResourceInfo> oldInfo = MixedEditText.parseRecords(oldMessage,
				oidList);
		if (oldInfo == null || oldInfo.isEmpty()) {
			if (oldMessage.equals(newMessage)) {
				return true;
			}
			return false;
		}
		String finalMessage = MixedEditText.replaceRecords(newMessage, oldInfo);
		if (finalMessage.equals(oldMessage)) { // 与原始数据一致
			return true;
		}
		return false;
	}

}
