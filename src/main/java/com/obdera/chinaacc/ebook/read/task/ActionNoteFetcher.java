/*
 * Fetches a user's reading actions for one book from the member API and turns them into ReadAction
 * objects for a caller. fetchActionNotes copies each non-empty filter field of the query
 * ReadAction into GET parameters and adds the paging range from the constructor or setRange. It
 * then signs the request and queues it on the shared Volley queue. The Volley listener parses the
 * ActionList with parseActionNotes and reports through ActionNoteCallback once per request, with a
 * null list on any failure. resultCode and message are instance fields overwritten by each reply,
 * so they hold the latest request's outcome.
 */
package com.obdera.chinaacc.ebook.read.task;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.obdera.chinaacc.ebook.app.config.AppConstants;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.util.AppConfig;
import com.obdera.chinaacc.ebook.app.util.DateUtils;
import com.obdera.chinaacc.ebook.read.data.ActionCache;
import com.obdera.chinaacc.ebook.read.data.ReadAction;
import com.obdera.frame.activity.BaseApplication;
import com.obdera.frame.config.ConfigManager;
import com.obdera.frame.crypto.HashUtil;
import com.obdera.frame.log.Logger;
import com.obdera.frame.util.StringUtil;
import com.obdera.frame.util.VersionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取网络端行为记录
 *
 */
public class ActionNoteFetcher {

	/**
	 * Last reported code: the server's code from a parsed reply, or 0 after a parse or network
	 * failure.
	 */
	int resultCode;
	/**
	 * Last reported message: the server's msg, the server's currentDate when code is 1, or a fixed
	 * error text on failure.
	 */
	String message = null;

    /**
     * Receives the outcome: with code 1 the list holds the parsed notes; with any other code the
     * list is null.
     */
    public interface ActionNoteCallback {
        void onActionNotesLoaded(int code, String message, List<ReadAction> bookmarkList);
    }

	private RequestQueue requestQueue;
	private Properties config;
	private Context context;
	private ActionNoteCallback listener;
    /**
     * Paging bounds are sent as startIndex and endIndex and are also folded into the pkey hash, so
     * they must be set before fetchActionNotes builds the request.
     */
    private int startIndex;
    private int endIndex;
	private ReadAction noteQuery;

	public ActionNoteFetcher(Context con, ActionNoteCallback ack,
			ReadAction query, int startIndex, int endIndex) {
		context = con;
		listener = ack;
		noteQuery = query;
		config = ConfigManager.getInstance().getProperties();
		requestQueue = BaseApplication.getInstance().getRequestQueue();
        this.startIndex = startIndex;
        this.endIndex = endIndex;
	}

	/**
	 * Changes only the paging range; call it before fetchActionNotes, because the range is read
	 * when the URL and hash are built.
	 */
	public void setRange(int start, int end) {
		startIndex = start;
		endIndex = end;
	}

	public void fetchActionNotes() {
		Map<String, String> params = new HashMap<String, String>();

		// Computed once, so the hash input and the time parameter carry the identical timestamp.
		String currentDate = DateUtils.currentDateTime();
		String platformSource = config.getProperty("platformsource");
		String version = VersionUtil.getVersionName(context);

		if (StringUtil.isNotEmpty(noteQuery.deleteFlag)) {
			params.put("actionID", noteQuery.deleteFlag);
		}

		// A type of -1 means no type filter; any other local type is mapped to the server's
		// numbering before sending.
		if (-1 != noteQuery.type) {
			params.put("actionType", String.valueOf(ReadAction.toServerType(noteQuery.type)));
		}

		if (StringUtil.isNotEmpty(noteQuery.chapterId)) {
			params.put("chapterID", noteQuery.chapterId);
		}

		if (StringUtil.isNotEmpty(noteQuery.createTime)) {
			params.put("ebookInnerID", noteQuery.createTime);
		}

		if (StringUtil.isNotEmpty(noteQuery.pieceId)) {
			params.put("pieceID", noteQuery.pieceId);
		}

		if (StringUtil.isNotEmpty(noteQuery.sectionId)) {
			params.put("sectionID", noteQuery.sectionId);
		}

		if (StringUtil.isNotEmpty(noteQuery.updateTime)) {
			params.put("updateTime", noteQuery.updateTime);
		}

		// productID is sent unconditionally, unlike the optional filters above.
		params.put("productID", noteQuery.bookId);

		params.put("endIndex", String.valueOf(endIndex));
		params.put("startIndex", String.valueOf(startIndex));

		String uid = PageExtra.getUserId();
		// 生成验证参数
		String hashKey = HashUtil.hashOf(noteQuery.bookId + uid + startIndex + endIndex + platformSource + version + currentDate + AppConfig.getPersonalKey());

		// The hash input is book id, user id, start, end, platform source, version, timestamp and
		// personal key in that order; for example start 0 and end 20 contribute "020", so changing
		// any sent value or the order changes pkey.
		params.put("pkey", hashKey);
		params.put("time", currentDate);
		params.put("platformSource", platformSource);
		params.put("version", version);
		params.put("userID", uid);
		params.put("isNew", "1");

		String url = StringUtil.buildUrl(config.getProperty("memberapi") + AppConstants.ACTION_NOTE_GET_PATH, params);

		Logger.info("sync", "GetActionNoteRequest --  url: " + url);

		StringRequest request = new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String resultStr) {
				List<ReadAction> noteList = null;
				Logger.info("sync", "GetActionNoteRequest --  response:" + resultStr);
				try {
					JSONObject resultJson = new JSONObject(resultStr);
					// optInt yields 0 when code is absent, which is treated like any non-1 code:
					// the list stays null while msg is passed on.
					resultCode = resultJson.optInt("code");
					message = resultJson.optString("msg");
					if (resultCode == 1) {
						String actionListJSON = resultJson.optString("ActionList");
						// On success the callback receives the server's currentDate as its
						// message, not msg.
						message = resultJson.optString("currentDate");
						noteList = parseActionNotes(actionListJSON);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					resultCode = 0;
					message = "连接服务器异常！";
				}
				// Reached for every reply; a JSONException above leaves noteList null and code 0.
				listener.onActionNotesLoaded(resultCode, message, noteList);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				resultCode = 0;
				message = "连接服务器异常！";
				listener.onActionNotesLoaded(resultCode, message, null);
			}
		});

		requestQueue.add(request);
	}

	/**
	 * 解析获取的行为记录数据
	 */
	public List<ReadAction> parseActionNotes(String json) {
		// The list is created before the array is parsed, so malformed JSON returns an empty list,
		// and a record missing any key read with get* stops parsing while the records parsed
		// before it are kept.
		List<ReadAction> notes = null;
		try {
			notes = new ArrayList<ReadAction>();
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				ReadAction note = new ReadAction();
				JSONObject jsonObj = jsonArray.getJSONObject(i);
				note.deleteFlag = jsonObj.getString("actionID");
				// optInt gives 0 when actionType is missing; the other fields use get* and abort
				// the loop if absent.
				note.type = ReadAction.toLocalType(jsonObj.optInt("actionType"));
				note.chapterId = jsonObj.getString("chapterID");
				note.chapterName = jsonObj.getString("chapterName");
				note.noteContent = jsonObj.getString("content");
				note.createTime = jsonObj.getString("ebookInnerID");
				note.endOffSet = jsonObj.getInt("endPosition");
				note.endLabel = jsonObj.getString("endPtag");
				note.index = jsonObj.getInt("isVal");
				note.pieceId = jsonObj.getString("pieceID");
				note.pieceName = jsonObj.getString("pieceName");
				note.bookId = jsonObj.getString("productID");
				note.bookName = jsonObj.getString("productName");
				note.signContent = jsonObj.getString("quoteContent");
				note.sectionId = jsonObj.getString("sectionID");
				note.sectionName = jsonObj.getString("sectionName");
				note.startOffSet = jsonObj.getInt("startPosition");
				note.startLabel = jsonObj.getString("startPtag");
				note.userId = jsonObj.getString("userID");
				// For type 4 the server's phoneKeyID is stored in label, for all other types in
				// oid. ActionNoteUploader reads the keys back with the same split.
				if (note.type == 4) {
					note.label = jsonObj.getString("phoneKeyID");
				} else {
					note.oid = jsonObj.getString("phoneKeyID");
				}
				// Packs both ends as startLabel:startOffset;endLabel:endOffset, for example labels
				// p3 and p4 with offsets 5 and 12 give "p3:5;p4:12".
				note.jsonText = note.startLabel + ":" + note.startOffSet + ";" + note.endLabel + ":" + note.endOffSet;

				// htmlIndex is derived locally from the piece, chapter and section ids rather than
				// read from the reply.
				note.htmlIndex = ActionCache.resolveChapterId(note.pieceId, note.chapterId, note.sectionId);
				
				// Records read from the server are marked as already synced, and position starts
				// at the start label.
				note.count = ReadAction.STATUS_SYNCED;
				note.position = note.startLabel;
				notes.add(note);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return notes;
	}

}
