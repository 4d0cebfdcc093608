/*
 * Exposes the QZ_MEMBER_EBOOK table through a content provider. UriMatcher sorts each URI into the
 * whole table (code 1) or one row (code 2, a numeric last segment), and query, insert, update,
 * delete and bulkInsert each turn that code into a SQL call on one shared SQLiteDatabase from
 * DatabaseManager. Each of those five methods checks that handle and fetches it again if it is
 * null or closed, since onCreate prepares nothing. insert, update and bulkInsert notify observers
 * through the ContentResolver after writing; delete returns its row count without notifying.
 */
package com.obdera.chinaacc.ebook.exam.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.obdera.frame.db.DatabaseManager;

public class ExamEbookProvider extends ContentProvider {

    /**
     * Whole-table URI; it matches code 1 in uriMatcher.
     */
    public final static Uri contentUri = Uri.parse("content://com.obdera.zikao.ebook.exam.ebook/QZ_MEMBER_EBOOK");

    /**
     * Base that insert uses to build the URI of a newly inserted row.
     */
    public final static Uri contentUriSlash = Uri.parse("content://com.obdera.zikao.ebook.exam.ebook/QZ_MEMBER_EBOOK/");

    /**
     * Code 1 is the bare table path and code 2 is the table path followed by a number, since "#"
     * accepts digits only. Any other URI gives NO_MATCH, which the data methods reject and getType
     * turns into null.
     */
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {

        uriMatcher.addURI("com.obdera.zikao.ebook.exam.ebook", "QZ_MEMBER_EBOOK", 1);
        uriMatcher.addURI("com.obdera.zikao.ebook.exam.ebook", "QZ_MEMBER_EBOOK/#", 2);
    }

    /**
     * Shared by all provider calls; it stays null until the first data method runs.
     */
    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String[] myselectionArgs = null;
        if (database == null || !database.isOpen()) {
            database = DatabaseManager.getInstance().getDatabase();
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("QZ_MEMBER_EBOOK");
        // In strict mode the builder validates the caller's selection clause before the query
        // runs.
        qb.setStrict(true);
        switch (uriMatcher.match(uri)) {
            case 1:

                // Table URIs pass the caller's selection and arguments through unchanged.
                myselectionArgs = selectionArgs;
                break;
            case 2:

                // For row URIs, query filters on the ebookID column. delete and update filter on
                // _id instead.
                // The builder puts this clause before the selection, so the id is bound first.
                qb.appendWhere("ebookID" + " = ?");
                // Example: .../QZ_MEMBER_EBOOK/7 with selection "isRead = ?" and args ["1"] gives
                // args ["7", "1"], matching the clause order with ebookID = ? first. Null args
                // become an empty array, so only the id is bound.
                String[] args = selectionArgs == null ? new String[0] : selectionArgs;
                myselectionArgs = new String[args.length + 1];
                myselectionArgs[0] = uri.getPathSegments().get(1);
                System.arraycopy(args, 0, myselectionArgs, 1, args.length);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // groupBy and having are not used; the cursor is returned open, and closing it is up to
        // the caller.
        Cursor c = qb.query(database, projection, selection,
                myselectionArgs, null, null, sortOrder);
        return c;
    }

    /**
     * Returns a copy of selectionArgs with the URI's numeric segment appended last. For example,
     * ["a"] with .../QZ_MEMBER_EBOOK/7 gives ["a", "7"]. A null selectionArgs gives just the id.
     */
    private String[] buildArgsWithId(Uri uri, String[] selectionArgs) {
        if (selectionArgs == null) {
            return new String[] { uri.getPathSegments().get(1) };
        }

        String[] myselectionArgs = new String[selectionArgs.length + 1];
        System.arraycopy(selectionArgs, 0, myselectionArgs, 0,
                selectionArgs.length);
        myselectionArgs[selectionArgs.length] = uri.getPathSegments().get(1);
        return myselectionArgs;
    }

    /**
     * Returns the dir MIME type for table URIs and the item type for row URIs; an unknown URI
     * falls through the switch and yields null.
     */
    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (uriMatcher.match(uri)) {
            case 1:
                type = "vnd.android.cursor.dir/upload";
                break;
            case 2:
                type = "vnd.android.cursor.item/upload";
                break;
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table URI is accepted. The caller's values are copied, or an empty set is used
        // for null, before the insert runs.
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (database == null || !database.isOpen()) {
            database = DatabaseManager.getInstance().getDatabase();
        }

        ContentValues newValues;
        if (values != null) {
            newValues = new ContentValues(values);
        } else {
            newValues = new ContentValues();
        }
        long rowId = database.insert("QZ_MEMBER_EBOOK", null, newValues);

        // A row id of 0 or less is never returned; it is reported as an SQLException. On success
        // the id is appended as the last path segment, and that URI is both notified and returned.
        if (rowId > 0) {
            Uri newUri = ContentUris.withAppendedId(
                    contentUriSlash, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);

            return newUri;
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (database == null || !database.isOpen()) {
            database = DatabaseManager.getInstance().getDatabase();
        }
        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = database.delete("QZ_MEMBER_EBOOK", selection, selectionArgs);
                break;
            case 2: {
                // For .../5 with selection "isRead = ?" and args ["1"], the clause becomes "isRead
                // = ? and _id = ?" with args ["1", "5"], because buildArgsWithId appends the id
                // last. An empty selection leaves only "_id = ?".
                String where = TextUtils.isEmpty(selection) ? "_id = ?" : selection + " and _id = ?";
                String[] myselectionArgs = buildArgsWithId(uri, selectionArgs);
                count = database.delete("QZ_MEMBER_EBOOK", where, myselectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (database == null || !database.isOpen()) {
            database = DatabaseManager.getInstance().getDatabase();
        }

        int count;
        switch (uriMatcher.match(uri)) {
            case 1:
                count = database.update("QZ_MEMBER_EBOOK", values, selection, selectionArgs);
                break;
            case 2: {
                // Clause building matches delete: the id placeholder comes last, in the same order
                // buildArgsWithId produces.
                String where = TextUtils.isEmpty(selection) ? "_id = ?" : selection + " and _id = ?";
                String[] myselectionArgs = buildArgsWithId(uri, selectionArgs);
                count = database.update("QZ_MEMBER_EBOOK", values, where, myselectionArgs);

                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The request URI is notified after either branch, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (database == null || !database.isOpen()) {
            database = DatabaseManager.getInstance().getDatabase();
        }
        int count = 0;
        database.beginTransaction();
        try {
            // count comes from the array length before the loop, so the result equals the number
            // of ContentValues passed in. A null array fails here after the transaction has begun,
            // and the finally block still ends it without marking success.
            count = valuesArray.length;
            for (int i = 0; i < count; i++) {
                ContentValues values = valuesArray[i];
                ContentValues newValues;
                if (values != null) {
                    newValues = new ContentValues(values);
                } else {
                    newValues = new ContentValues();
                }
                database.insert("QZ_MEMBER_EBOOK", null, newValues);
            }
            // Success is marked only after the loop, so an exception thrown inside it rolls back
            // the whole batch.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // One notification on the table URI covers the whole batch.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
