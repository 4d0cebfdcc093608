/*
 * Reads and writes login accounts in the USER table of the database shared through
 * DatabaseManager, keyed by _id with UserName, UserPsw and LastLoginTime. The handle is taken once
 * in the constructor, and each method takes it again if it finds it closed. That way calls keep
 * working after the shared connection has been reopened. Errors are caught and printed inside each
 * method rather than thrown.
 */
package com.obdera.chinaacc.ebook.app.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obdera.chinaacc.ebook.app.entity.UserAccount;
import com.obdera.frame.db.DatabaseManager;
import com.obdera.frame.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class UserDao {

    /**
     * Replaced whenever a method finds it closed.
     */
    private SQLiteDatabase database;

    /**
     * The Context is not used; the handle comes from the DatabaseManager singleton.
     */
    public UserDao(Context context) {
        database = DatabaseManager.getInstance().getDatabase();
    }

    /**
     * 根据用户id查询用户
     *
     * @return 用户信息，不存在时为null
     */
    public UserAccount findUser(String uid) {
        UserAccount ua = null;
        // An empty or null uid returns null without touching the database.
        if (StringUtil.isNotEmpty(uid)) {
            Cursor cursor;
            try {
                if (!database.isOpen()) {
                    database = DatabaseManager.getInstance().getDatabase();
                }
                cursor = database.rawQuery(
                        "select _id,UserName,UserPsw from USER where _id = ?", new String[]{uid});
            } catch (Exception e) {
                e.printStackTrace();
                return ua;
            }
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                ua = new UserAccount();
                // The _id column is exposed as the account's token.
                String token = cursor.getString(0);
                ua.setToken(token);
                String username = cursor.getString(1);
                ua.setUsername(username);
                String psw = cursor.getString(2);
                ua.setPassword(psw);
            }
            cursor.close();
        }

        return ua;
    }

    public List<UserAccount> findAllUsers() {
        // Stays null, not an empty list, when the table has no rows or the query fails.
        List<UserAccount> userlist = null;
        Cursor cursor;
        try {
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = database.rawQuery("select _id,UserName,UserPsw from USER", null);
        } catch (Exception e) {
            e.printStackTrace();
            return userlist;
        }
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
            userlist = new ArrayList<UserAccount>();

            do {
                UserAccount ua = new UserAccount();
                String token = cursor.getString(0);
                ua.setToken(token);
                String username = cursor.getString(1);
                ua.setUsername(username);
                String psw = cursor.getString(2);
                ua.setPassword(psw);
                userlist.add(ua);

            } while (cursor.moveToNext());

        }
        cursor.close();
        return userlist;
    }

    /**
     * 删除用户
     */
    public boolean deleteUser(String uid) throws Exception {
        int rowsAffected = 0;
        String[] params = new String[]{uid};
        try {
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            // delete returns the number of removed rows, so false means no account had that _id.
            rowsAffected = database.delete("User", "_id= ?", params);
            return rowsAffected != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 判断当前用户是否存在
     */
    public boolean hasUser(String uid) {
        // A null uid is bound as "", which matches only an account whose _id is empty.
        uid = (uid == null) ? "" : uid;
        boolean ok = true;
        Cursor cursor;
        try {
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            cursor = database.rawQuery("select _id from USER where _id = ?", new String[]{uid});
            if (cursor != null) {
                // Existence is judged by row count alone; no column values are read.
                ok = cursor.getCount() > 0;
            } else {
                ok = false;
            }
        } catch (Exception e) {
            ok = false;
            e.printStackTrace();
            return false;
        }
        try {
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * 添加用户
     */
    public void insertUser(String uid, String userName, String psw) {
        try {
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            // Values are bound as parameters, so quotes in a name or password need no escaping.
            // LastLoginTime is not set here.
            database.execSQL("insert into USER(_id,UserName,UserPsw)  values (?,?,?)", new String[]{uid,
                    userName, psw});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 更新用户密码
     */
    public void updatePassword(String uid, String psw) {
        try {
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            // An unknown uid updates no rows and raises no error.
            database.execSQL("update USER set UserPsw =? where _id = ?", new String[]{psw, uid});
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 更新用户最后登录时间
     */
    public void updateLastLoginTime(String uid, String loginTime) {
        try {
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            String[] params = new String[]{loginTime, uid};
            // The caller's text is stored as given. getLastLoginUserId sorts on this value, so the
            // newest login comes first only if later times also sort higher.
            database.execSQL("update USER set LastLoginTime = ? where _id = ?", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取最近登录用户id
     */
    public String getLastLoginUserId() {
        Cursor cursor;
        String tokenID = null;
        try {
            if (!database.isOpen()) {
                database = DatabaseManager.getInstance().getDatabase();
            }
            // Descending order with limit 1 picks the newest LastLoginTime. An empty table returns
            // null.
            cursor = database.rawQuery("select _id from USER order by LastLoginTime desc limit 1", null);
        } catch (Exception e) {
            e.printStackTrace();
            return tokenID;
        }
        if (cursor.moveToFirst()) {
            if (cursor.getCount() > 0) {
                tokenID = cursor.getString(cursor.getColumnIndex("_id"));
            }
        }
        cursor.close();
        return tokenID;
    }

}
