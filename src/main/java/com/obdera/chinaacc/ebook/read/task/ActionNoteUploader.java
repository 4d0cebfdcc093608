/*
 * Uploads a list of local ReadAction notes to the member API in one POST and maps the server's
 * reply back onto those same objects. Volley calls getParams when it builds the body, and that
 * call runs buildUploadJson. It serialises every note, assigns missing oids and fills noteMap with
 * each note under the phoneKeyID it sent. parseUploadResponse later looks replies up in noteMap,
 * so it finds notes only after this instance's body has been built. The caller gets the updated
 * notes, or null, through ActionNoteUploadCallback, while resultCode and message keep the last
 * outcome.
 */
package com.obdera.chinaacc.ebook.read.task;

import android.content.Context;

import com.android.volley.AuthFailureError;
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
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传行为记录
 */
public class ActionNoteUploader {

	/**
	 * Last reported code: the server's code, or 0 after a parse or network failure.
	 */
	int resultCode;
	String message = null;

	public interface ActionNoteUploadCallback {
		void onActionNotesUploaded(int code, String message, List<ReadAction> notes);
	}

	private RequestQueue requestQueue;
	private Properties config;
	private Context context;
	private ActionNoteUploadCallback listener;
	/**
	 * The notes to send; these objects are changed in place, getting an oid during upload and
	 * server ids after the reply.
	 */
	private List<ReadAction> notes;
	/**
	 * Maps each phoneKeyID sent to its note; buildUploadJson fills it and parseUploadResponse
	 * reads it.
	 */
	private Map<String, ReadAction> noteMap;

	public ActionNoteUploader(Context con, ActionNoteUploadCallback ack, List<ReadAction> noteList) {
		context = con;
		listener = ack;
		notes = noteList;
		noteMap = new HashMap<String, ReadAction>();
		config = ConfigManager.getInstance().getProperties();
		requestQueue = BaseApplication.getInstance().getRequestQueue();
	}

	public void uploadActionNotes() {

		String url = config.getProperty("memberapi") + AppConstants.ACTION_NOTE_UPLOAD_PATH;
		// 1: POST
		StringRequest request = new StringRequest(1, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String resultStr) {
				Logger.info("sync", "UploadActionNoteRequest --  response:" + resultStr);
				List<ReadAction> noteList = null;
				try {
					JSONObject resultJson = new JSONObject(resultStr);
					// A missing code reads as 0 and is reported as a failure with a null list.
					resultCode = resultJson.optInt("code");
					message = resultJson.optString("msg");
					if (resultCode == 1) {
						String actionListUploadJson = resultJson.optString("actionList");
						// A JSONException from parseUploadResponse lands in the catch below, so a
						// malformed actionList reports code 0 and a null list rather than partial
						// data.
						noteList = parseUploadResponse(actionListUploadJson);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					resultCode = 0;
					message = "连接服务器异常！";
				}
				listener.onActionNotesUploaded(resultCode, message, noteList);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				resultCode = 0;
				message = "连接服务器异常！";
				listener.onActionNotesUploaded(resultCode, message, null);
			}
		}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<String, String>();

				String currentDate = DateUtils.currentDateTime();
				String platformSource = config.getProperty("platformsource");
				String version = VersionUtil.getVersionName(context);
				// 生成验证参数
				String hashKey = HashUtil.hashOf(platformSource + version + currentDate + AppConfig.getPersonalKey());

				// Unlike the fetch request, the hash covers only platform source, version,
				// timestamp and personal key; the user id travels inside each action record
				// instead.
				params.put("pkey", hashKey);
				params.put("time", currentDate);
				params.put("platformSource", platformSource);
				params.put("version", version);

				// The whole list goes as one form field holding a JSON object shaped as
				// {"actionList":[...]}.
				params.put("actionList", buildUploadJson());
				return params;
			}

		};
		requestQueue.add(request);
	}

	/**
	 * 封装上传数据
	 */
	private String buildUploadJson() {
		String json = "";
		JSONObject postJson = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			String uid = PageExtra.getUserId();
			for (ReadAction note : notes) {
				JSONObject jsonObj = new JSONObject();
				// actionID and ebookInnerID carry deleteFlag and createTime, the same fields
				// ActionNoteFetcher fills from these keys.
				jsonObj.put("actionID", note.deleteFlag);
				jsonObj.put("actionType", ReadAction.toServerType(note.type));
				jsonObj.put("chapterID", note.chapterId);
				jsonObj.put("chapterName", note.chapterName);
				jsonObj.put("content", note.noteContent);
				jsonObj.put("ebookInnerID", note.createTime);
				jsonObj.put("endPosition", note.endOffSet);
				jsonObj.put("endPtag", note.endLabel);
				// execFlag is taken from note.index.
				jsonObj.put("execFlag", note.index);
				jsonObj.put("pieceID", note.pieceId);
				jsonObj.put("pieceName", note.pieceName);
				jsonObj.put("productName", note.bookName);
				jsonObj.put("productID", note.bookId);
				jsonObj.put("quoteContent", note.signContent);
				jsonObj.put("sectionID", note.sectionId);
				jsonObj.put("startPosition", note.startOffSet);
				jsonObj.put("startPtag", note.startLabel);
				// userID is the current user's id, not the note's own userId.
				jsonObj.put("userID", uid);
				// A generated key is stored on the note (oid), so a later upload of the same note
				// sends the same key. Type 4 notes still get one, although they send their label.
				if (StringUtil.isEmpty(note.oid)) {
					note.oid = UUID.randomUUID().toString();
				}
				jsonArray.put(jsonObj);

				// Type 4 notes use label, the others oid, matching the split in ActionNoteFetcher. The
				// map is keyed by the key that was sent, so responses can be matched back; if two
				// notes share a key, the later one wins.
				if (note.type == 4) {
					this.noteMap.put(note.label, note);
					jsonObj.put("phoneKeyID", note.label);
				} else {
					this.noteMap.put(note.oid, note);
					jsonObj.put("phoneKeyID", note.oid);
				}
			}
			postJson.put("actionList", jsonArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		json = postJson.toString();
		Logger.info("sync", "UploadActionNoteRequest --  actionListUpLoad:" + json);
		return json;
	}

	/**
	 * 解析上传返回的数据
	 */
	public List<ReadAction> parseUploadResponse(String json) throws JSONException {
		// Each reply record is matched by phoneKeyID against noteMap, and records whose key is not
		// in the map are skipped. A matched note gets the server's actionID, ebookInnerID and uid
		// in place, so the list holds the caller's original note objects.
		List<ReadAction> list = new ArrayList<ReadAction>();
		JSONArray jsonArray = new JSONArray(json);
		ReadAction note = null;
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonActionRecord = jsonArray.getJSONObject(i);
			String key = jsonActionRecord.getString("phoneKeyID");
			if (StringUtil.isNotEmpty(key)) {
				note = noteMap.get(key);
				if (note == null)
					continue;

				note.deleteFlag = jsonActionRecord.getString("actionID");
				note.createTime = jsonActionRecord.getString("ebookInnerID");
				note.userId = jsonActionRecord.getString("uid");

				// htmlIndex is recomputed locally from the note's own piece, chapter and section
				// ids.
				note.htmlIndex = ActionCache.resolveChapterId(note.pieceId, note.chapterId, note.sectionId);
			}
			
			list.add(note);
		}

		return list;
	}

}
