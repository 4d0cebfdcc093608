// Part of the stand-in for the app's servers: the member calls of the start and the account
// (login, device limit, register, user name check, offline time, session report and check).
// Replies are JSON with the field names that com.obdera.frame.request.* and the app read.
package standin.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MemberApi {

	private final Store store;

	MemberApi(Store store) {
		this.store = store;
	}

	/** LoginRequest: userName, passWord, mid, mname. */
	void login(Http http) throws IOException {
		String userName = http.get("userName");
		String password = http.get("passWord");
		String mid = http.get("mid");
		if (userName.isEmpty() || password.isEmpty()) {
			http.json(Json.obj("code", "-1", "msg", "用户名或密码为空"));
			return;
		}
		Store.User user = store.userByName(userName);
		if (user == null) {
			http.json(Json.obj("code", "-5", "msg", "用户不存在"));
			return;
		}
		if (!user.password.equals(password)) {
			http.json(Json.obj("code", "-4", "uid", user.uid, "msg", "用户名或密码错误"));
			return;
		}
		if (mid.isEmpty()) {
			http.json(Json.obj("code", "-18", "uid", user.uid, "msg", "设备号错误"));
			return;
		}
		synchronized (store) {
			if (!user.devices.containsKey(mid)) {
				int limit = Integer.parseInt(store.setting("device_limit"));
				if (user.devices.size() >= limit) {
					List<Object> mlist = new ArrayList<Object>();
					for (Map.Entry<String, String> d : user.devices.entrySet()) {
						mlist.add(Json.obj("mname", d.getValue(), "mid", d.getKey()));
					}
					http.json(Json.obj("code", "-12", "uid", user.uid, "msg", "登录设备超过上限",
							"result", Json.obj("ssouid", user.uid, "mlist", mlist)));
					return;
				}
				String name = http.get("mname");
				user.devices.put(mid, name.isEmpty() ? mid : name);
			}
		}
		Store.Session session = store.openSession(user.uid, mid);
		http.json(Json.obj("code", "0", "uid", user.uid, "sid", session.sid, "imgurl", user.imgUrl,
				"msg", "登录成功"));
	}

	/** DeviceLoginRequest: ssouid, mid (the device to free). */
	void releaseDevice(Http http) throws IOException {
		if (store.releaseDevice(http.get("ssouid"), http.get("mid"))) {
			http.json(Json.obj("code", "1", "msg", "设备已释放"));
		} else {
			http.json(Json.obj("code", "-1", "msg", "没有这台设备"));
		}
	}

	/** RegisterRequest: userName, passWord, trueName, mobile, mid. */
	void register(Http http) throws IOException {
		Object[] result = register(http.get("userName"), http.get("passWord"), http.get("trueName"),
				http.get("mobile"), http.get("mid"));
		if (result[0] == null) {
			http.json(Json.obj("code", result[1], "msg", result[2]));
			return;
		}
		Store.User user = (Store.User) result[0];
		Store.Session session = (Store.Session) result[1];
		http.json(Json.obj("code", "0", "msg", "注册成功", "uid", user.uid, "sid", session.sid));
	}

	/**
	 * Registers a member (form and web page share this). Returns {user, session} or
	 * {null, code, message}.
	 */
	Object[] register(String userName, String password, String trueName, String mobile, String mid) {
		userName = userName.trim();
		if (userName.isEmpty() || password.isEmpty()) {
			return new Object[] { null, "-1", "用户名和密码不能为空" };
		}
		synchronized (store) {
			if (store.userByName(userName) != null) {
				return new Object[] { null, "-2", "用户名已被占用" };
			}
			Store.User user = store.addUser(userName, password, trueName, mobile);
			return new Object[] { user, store.openSession(user.uid, mid) };
		}
	}

	/** CheckUserNameRequest: userName → code "-2" taken, "0" free. */
	void checkUserName(Http http) throws IOException {
		String userName = http.get("userName").trim();
		if (userName.isEmpty()) {
			http.json(Json.obj("code", "-1", "msg", "用户名为空"));
		} else if (store.userByName(userName) != null) {
			http.json(Json.obj("code", "-2", "msg", "用户名已被占用"));
		} else {
			http.json(Json.obj("code", "0", "msg", "用户名可以使用"));
		}
	}

	/** OfflineTimeRequest → code "1", result = minutes the app may be used offline. */
	void offlineTime(Http http) throws IOException {
		http.json(Json.obj("code", "1", "result", store.setting("offline_use_time")));
	}

	/** Session report after a registration (UPLOAD_SESSION_PATH / reportSessionUrl): sid. */
	void reportSession(Http http) throws IOException {
		Store.Session s = store.session(http.get("sid"));
		if (s == null) {
			http.json(Json.obj("code", "-1", "msg", "会话不存在"));
			return;
		}
		synchronized (store) {
			s.reported = true;
		}
		http.json(Json.obj("code", "1", "uid", s.uid));
	}

	/**
	 * WatchDog's session check (frame.analysis.SessionCheck): uid, sid → code "-1" with msg when the
	 * server ended that session (its device was freed from another one, or the member logged in
	 * again on it), else code "1".
	 */
	void checkSession(Http http) throws IOException {
		String reason = store.endedReason(http.get("sid"));
		if (reason != null) {
			http.json(Json.obj("code", "-1", "msg", reason));
		} else {
			http.json(Json.obj("code", "1"));
		}
	}
}
