/*
 * Stores the app's local data in one SQLite database through a single shared helper, obtained with
 * get() and released with closedb(). It holds requests with their attached file paths, survey
 * answers, evaluation answers, a list of entries that pair a code with coordinates and an optional
 * label, and a queue of web service calls waiting to be sent. Writers set a sent or sync flag to
 * null or 0 when a row changes, and the matching read methods use those flags to pick the rows
 * still to send. Later calls such as updateRequest(id, idFromServer), syncMoraqui and
 * updateWebservice mark those rows done. Query methods map cursor rows to Request, Moraqui and
 * Webservice objects.
 */
package com.belmelia.comunidade.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.belmelia.comunidade.application.App;
import com.belmelia.comunidade.connect.XmlUtils;
import com.belmelia.comunidade.utils.NetworkUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate when the database is first created and
 * onUpgrade when DATABASE_VERSION is above the version stored in the file.
 */
public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes the next open run onUpgrade. That only re-runs the CREATE TABLE IF
     * NOT EXISTS statements, so new tables appear but existing tables keep their columns.
     */
    private static final int DATABASE_VERSION = 17;
    private static final String DATABASE_NAME = "unicorn.db";
    /**
     * Requests table. id is the local row key, rid is the identifier received from the server once
     * the request is sent, and created and sentdate are epoch milliseconds. A null sentdate marks
     * a request not yet sent.
     */
    private static final String TABLE_REQUEST = "requests";
    private static final String COLUMN_REQUEST_ID = "id";
    private static final String COLUMN_REQUEST_TYPE = "type";
    private static final String COLUMN_REQUEST_STYPE = "stype";
    private static final String COLUMN_REQUEST_RID = "rid";
    private static final String COLUMN_REQUEST_TITLE = "title";
    private static final String COLUMN_REQUEST_DESCRIPTION = "description";
    private static final String COLUMN_REQUEST_DATA = "data";
    private static final String COLUMN_REQUEST_CREATED = "created";
    private static final String COLUMN_REQUEST_SENTDATE = "sentdate";
    private static final String COLUMN_REQUEST_LATITUDE = "latitude";
    private static final String COLUMN_REQUEST_LONGITUDE = "longitude";
    private static final String COLUMN_REQUEST_SERVICEID = "serviceid";

    /**
     * Queue of web service calls. sync is 0 while a call waits and 1 once it has gone through, and
     * date sets the replay order.
     */
    private static final String TABLE_WEBSERVICE_SYNC = "WEBSERVICE_SYNC";
    private static final String COLUMN_WEBSERVICE_SYNC_ID = "_id";
    private static final String COLUMN_WEBSERVICE_SYNC_NAME = "nome";
    private static final String COLUMN_WEBSERVICE_SYNC_PARAMS = "params";
    private static final String COLUMN_WEBSERVICE_SYNC_SYNC = "sync";
    private static final String COLUMN_WEBSERVICE_SYNC_DATE = "date";

    /**
     * File paths attached to a request, one row per file, linked through idrequest to the local id
     * of the requests table.
     */
    private static final String TABLE_REQUESTFILES = "requestfiles";
    private static final String COLUMN_REQUESTFILES_ID = "id";
    private static final String COLUMN_REQUESTFILES_IDREQUEST = "idrequest";
    private static final String COLUMN_REQUESTFILES_FILEPATH = "filepath";

    private static final String TABLE_AREASINTERESSE = "areasinteresse";
    private static final String COLUMN_AREASINTERESSE_ID = "id";

    /**
     * One row per answered survey question, with the time of the answer in epoch milliseconds.
     */
    private static final String TABLE_ANSWEREDQUESTIONS = "answeredquestions";
    private static final String COLUMN_ANSWEREDQUESTIONS_ID = "id";
    private static final String COLUMN_ANSWEREDQUESTIONS_SONDAGEMID = "sondagemid";
    private static final String COLUMN_ANSWEREDQUESTIONS_QUESTIONID = "questionid";
    private static final String COLUMN_ANSWEREDQUESTIONS_DATEOFANSWER = "dateofanswer";

    //MORAQUI

    private static final String TABLE_MORAQUI_LIST = "MORAQUI_LIST";
    /**
     * Dates are stored as text holding epoch milliseconds and coordinates as text parsed back to
     * double. sync, deleted and savedWithLabel are 0/1 flags.
     */
    private static final String COLUMN_MORAQUI_ID = "_id";
    private static final String COLUMN_MORAQUI_GUID = "guid";
    private static final String COLUMN_MORAQUI_CODE = "code";
    private static final String COLUMN_MORAQUI_LABEL = "label";
    private static final String COLUMN_MORAQUI_SYNC = "sync";
    private static final String COLUMN_MORAQUI_THEORDER = "theorder";
    private static final String COLUMN_MORAQUI_DATE_CREATION = "date_creation";
    private static final String COLUMN_MORAQUI_DATE_SAVE = "date_save";
    private static final String COLUMN_MORAQUI_LATITUDE = "latitude";
    private static final String COLUMN_MORAQUI_LONGITUDE = "longitude";
    private static final String COLUMN_MORAQUI_DELETE = "deleted";
    private static final String COLUMN_MORAQUI_SAVE_WITH_LABEL = "savedWithLabel";

    /**
     * Evaluation answers, kept as one text value per evaluationid together with the area the
     * evaluation belongs to.
     */
    private static final String TABLE_EVALUATION = "evaluation";
    private static final String COLUMN_EVALUATION_ID = "id";
    private static final String COLUMN_EVALUATION_AREAID = "areaid";
    private static final String COLUMN_EVALUATION_EVALUATIONID = "evaluationid";
    private static final String COLUMN_EVALUATION_ANSWEREDQUESTIONS = "answeredquestions";

    /**
     * Every CREATE statement uses IF NOT EXISTS, so it can run again from onUpgrade without
     * failing on tables that are already present.
     */
    private static final String REQUEST_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_REQUEST + "("
                    + COLUMN_REQUEST_ID + " integer PRIMARY KEY, "
                    + COLUMN_REQUEST_TYPE + " integer, "
                    + COLUMN_REQUEST_STYPE + " text, "
                    + COLUMN_REQUEST_RID + " text, "
                    + COLUMN_REQUEST_TITLE + " text, "
                    + COLUMN_REQUEST_DESCRIPTION + " text, "
                    + COLUMN_REQUEST_DATA + " text, "
                    + COLUMN_REQUEST_CREATED + " integer, "
                    + COLUMN_REQUEST_SENTDATE + " integer, "
                    + COLUMN_REQUEST_LATITUDE + " real, "
                    + COLUMN_REQUEST_LONGITUDE + " real, "
                    + COLUMN_REQUEST_SERVICEID + " text "
                    + ");";

    private static final String REQUESTFILES_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_REQUESTFILES + "("
                    + COLUMN_REQUESTFILES_ID + " integer PRIMARY KEY, "
                    + COLUMN_REQUESTFILES_IDREQUEST + " integer, "
                    + COLUMN_REQUESTFILES_FILEPATH + " text" + ");";

    private static final String AREASINTERESSE_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_AREASINTERESSE + "("
                    + COLUMN_AREASINTERESSE_ID + "integer PRIMARY KEY" + ");";

    private static final String ANSWEREDQUESTIONS_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ANSWEREDQUESTIONS + "("
                    + COLUMN_ANSWEREDQUESTIONS_ID + " integer PRIMARY KEY, "
                    + COLUMN_ANSWEREDQUESTIONS_SONDAGEMID + " integer, "
                    + COLUMN_ANSWEREDQUESTIONS_QUESTIONID + " integer, "
                    + COLUMN_ANSWEREDQUESTIONS_DATEOFANSWER + " integer" + ");";

    /**
     * All NOT NULL columns must be given on insert. saveMoraqui fills each of them, leaving only
     * guid, label and date_save empty until later updates.
     */
    private static final String MORAQUI_LIST_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_MORAQUI_LIST + "("
                    + COLUMN_MORAQUI_ID + " integer PRIMARY KEY, "
                    + COLUMN_MORAQUI_GUID + " text, "
                    + COLUMN_MORAQUI_LABEL + " text, "
                    + COLUMN_MORAQUI_CODE + " text NOT NULL, "
                    + COLUMN_MORAQUI_LATITUDE + " text NOT NULL, "
                    + COLUMN_MORAQUI_LONGITUDE + " text NOT NULL, "
                    + COLUMN_MORAQUI_THEORDER + " integer NOT NULL, "
                    + COLUMN_MORAQUI_DATE_CREATION + " text NOT NULL, "
                    + COLUMN_MORAQUI_DATE_SAVE + " text,"
                    + COLUMN_MORAQUI_SYNC + " integer NOT NULL, "
                    + COLUMN_MORAQUI_DELETE + " integer NOT NULL, "
                    + COLUMN_MORAQUI_SAVE_WITH_LABEL + " integer NOT NULL "
                    + ");";

    private static final String EVALUATION_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_EVALUATION + "("
                    + COLUMN_EVALUATION_ID + " integer PRIMARY KEY, "
                    + COLUMN_EVALUATION_AREAID + " integer, "
                    + COLUMN_EVALUATION_EVALUATIONID + " integer, "
                    + COLUMN_EVALUATION_ANSWEREDQUESTIONS + " text" + ");";


    /**
     * params may be left null for calls without arguments, but sync and date are required on every
     * insert.
     */
    private static final String WEBSERVICE_SYNC_CREATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_WEBSERVICE_SYNC + "("
                    + COLUMN_WEBSERVICE_SYNC_ID + " integer PRIMARY KEY, "
                    + COLUMN_WEBSERVICE_SYNC_NAME + " text NOT NULL, "
                    + COLUMN_WEBSERVICE_SYNC_PARAMS + " text, "
                    + COLUMN_WEBSERVICE_SYNC_SYNC + " integer NOT NULL, "
                    + COLUMN_WEBSERVICE_SYNC_DATE + " integer NOT NULL "
                    + ");";


    /**
     * The single shared instance. It stays null until the first get() and becomes null again after
     * closedb().
     */
    private static DBHelper _inst = null;

    /**
     * Creates the helper on the first call only. Later calls return the same instance and ignore
     * ctx, so the context passed first is the one kept.
     */
    public static DBHelper get(Context ctx) {
        if (_inst == null) {
            _inst = new DBHelper(ctx);
        }
        return _inst;
    }

    /**
     * Closes the open database and drops the instance, so the next get() builds a new helper and
     * reopens the file.
     */
    public static void closedb() {
        if (_inst != null) {
            _inst.close();
        }
        _inst = null;
    }

    /**
     * Shortcut that passes the application context from App.
     */
    public static DBHelper get() {
        return DBHelper.get(App.getAppContext());
    }

    /**
     * Private, so instances come only from get(). Opens unicorn.db with the default cursor
     * factory.
     */
    private DBHelper(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database file is first created and again from onUpgrade. The order of the
     * statements does not matter because no foreign keys are declared.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(REQUEST_TABLE_CREATE);
        db.execSQL(REQUESTFILES_TABLE_CREATE);
        db.execSQL(AREASINTERESSE_TABLE_CREATE);
        db.execSQL(ANSWEREDQUESTIONS_TABLE_CREATE);
        db.execSQL(MORAQUI_LIST_CREATE);
        db.execSQL(EVALUATION_TABLE_CREATE);
        db.execSQL(WEBSERVICE_SYNC_CREATE);
    }

    /**
     * Runs on an upgrade from an older stored version. Because onCreate only uses IF NOT EXISTS,
     * no data is dropped and no columns are added to tables that already exist.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }


    /**
     * Drops the table named listas if the file still has it, then removes requests created more
     * than five days ago together with their file rows.
     */
    public void clean() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS listas");

        Calendar today = Calendar.getInstance();
        // The cutoff is the current time minus five calendar days, in milliseconds. Any request
        // whose created value is lower than the cutoff is removed.
        today.add(Calendar.DATE, -5);

        // File rows are deleted first because the subquery finds them through their parent
        // requests. Deleting the requests first would leave those file rows unmatched and never
        // removed.
        db.execSQL("delete from " + TABLE_REQUESTFILES + " where " + COLUMN_REQUESTFILES_IDREQUEST + " in ( select " +
                COLUMN_REQUEST_ID + " from " + TABLE_REQUEST + " where " + COLUMN_REQUEST_CREATED + " < " + today.getTimeInMillis() +
                " )");

        db.execSQL("delete from " + TABLE_REQUEST + " where " + COLUMN_REQUEST_CREATED + " < " + today.getTimeInMillis());
    }

    /**
     * Always inserts a new row. A second call with the same evaluationid adds a second row, and
     * getEvaluation then returns whichever of them its cursor reads last.
     */
    public void addEvaluation(long areaid, long evaluationid, String answers) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(COLUMN_EVALUATION_AREAID, areaid);
        cv.put(COLUMN_EVALUATION_EVALUATIONID, evaluationid);
        cv.put(COLUMN_EVALUATION_ANSWEREDQUESTIONS, answers);

        db.insert(TABLE_EVALUATION, null, cv);

    }

    /**
     * Replaces the answers text in every row with this evaluationid. When no row matches, nothing
     * changes and no row is created.
     */
    public void updateEvaluation(long evaluationid, String answers) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();

        cv.put(COLUMN_EVALUATION_ANSWEREDQUESTIONS, answers);

        db.update(TABLE_EVALUATION, cv, COLUMN_EVALUATION_EVALUATIONID + " = " + evaluationid, null);
    }

    /**
     * Deletes by evaluationid, not by the row's own id column.
     */
    public void deleteEvaluation(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_EVALUATION, COLUMN_EVALUATION_EVALUATIONID + " = " + id, null);
    }

    /**
     * True when at least one row has this evaluationid.
     */
    public boolean checkEvaluationExists(long evaluationid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT " + COLUMN_EVALUATION_ANSWEREDQUESTIONS + " from " + TABLE_EVALUATION + " WHERE " + COLUMN_EVALUATION_EVALUATIONID + " ='" + evaluationid + "'", null);
        boolean exists = cur.getCount() > 0;
        cur.close();
        return exists;
    }

    /**
     * Returns the answers of the last matching row the cursor reaches, or an empty string when no
     * row matches.
     */
    public String getEvaluation(long evaluationid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT " + COLUMN_EVALUATION_ANSWEREDQUESTIONS + " from " + TABLE_EVALUATION + " WHERE " + COLUMN_EVALUATION_EVALUATIONID + " ='" + evaluationid + "'", null);
        String val = "";
        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            val = cur.getString(cur.getColumnIndex(COLUMN_EVALUATION_ANSWEREDQUESTIONS));
            cur.moveToNext();
        }
        cur.close();
        return val;
    }

    /**
     * Inserts a request with created set to now and sentdate left null, so getRequests(true) lists
     * it. It then links each file path to the new row id and returns that id as text. Coordinates
     * are stored only when addmetoquestion is true; otherwise they stay null and read back as 0.0.
     */
    String createRequest(String type, String subtype, String title, String description, String data, List<String> files, double latitude, double longitude, boolean addmetoquestion, String serviceid) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        // type is passed as text into an integer column. SQLite's integer affinity stores numeric
        // text such as "3" as the number 3.
        cv.put(COLUMN_REQUEST_TYPE, type);
        cv.put(COLUMN_REQUEST_STYPE, subtype);
        cv.put(COLUMN_REQUEST_TITLE, title);
        cv.put(COLUMN_REQUEST_DESCRIPTION, description);
        cv.put(COLUMN_REQUEST_DATA, data);
        cv.put(COLUMN_REQUEST_CREATED, Calendar.getInstance().getTimeInMillis());
        cv.put(COLUMN_REQUEST_SERVICEID, serviceid);

        if (addmetoquestion) {
            cv.put(COLUMN_REQUEST_LATITUDE, latitude);
            cv.put(COLUMN_REQUEST_LONGITUDE, longitude);
        }

        String id = String.valueOf(db.insert(TABLE_REQUEST, null, cv));

        // A null list adds no file rows. Otherwise each path gets its own row pointing at the new
        // request id.
        if (files != null) {
            for (String f : files) {
                cv = new ContentValues();
                cv.put(COLUMN_REQUESTFILES_IDREQUEST, id);
                cv.put(COLUMN_REQUESTFILES_FILEPATH, f);
                db.insert(TABLE_REQUESTFILES, null, cv);
            }
        }

        return id;
    }

    /**
     * Rewrites the request whose local id equals rid with the new fields and a fresh created time.
     * Each given file path is added as a new row next to any files already linked. Coordinates
     * keep their old values when addmetoquestion is false.
     */
    String updateRequest(String rid, String type, String subtype, String title, String description, String data, List<String> files, double latitude, double longitude, boolean addmetoquestion, String serviceid) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_REQUEST_ID, rid);
        cv.put(COLUMN_REQUEST_TYPE, type);
        cv.put(COLUMN_REQUEST_STYPE, subtype);
        cv.put(COLUMN_REQUEST_TITLE, title);
        // The sent date is cleared, so getRequests(true) lists the edited request to be sent again.
        cv.putNull(COLUMN_REQUEST_SENTDATE);
        cv.put(COLUMN_REQUEST_DESCRIPTION, description);
        cv.put(COLUMN_REQUEST_DATA, data);
        cv.put(COLUMN_REQUEST_CREATED, Calendar.getInstance().getTimeInMillis());
        cv.put(COLUMN_REQUEST_SERVICEID, serviceid);
        Log.w("CHECK", "Inserting Record - data=" + data);
        if (addmetoquestion) {
            cv.put(COLUMN_REQUEST_LATITUDE, latitude);
            cv.put(COLUMN_REQUEST_LONGITUDE, longitude);
        }
        // The where clause compares rid against the local id column, not the server rid column.
        // The count is returned as text: "1" when the request exists and "0" when it does not.
        String updatedRows = String.valueOf(db.update(TABLE_REQUEST, cv, COLUMN_REQUEST_ID + " = " + rid, null));

        if (files != null) {
            for (String f : files) {
                cv = new ContentValues();
                cv.put(COLUMN_REQUESTFILES_IDREQUEST, rid);
                cv.put(COLUMN_REQUESTFILES_FILEPATH, f);
                db.insert(TABLE_REQUESTFILES, null, cv);
            }
        }

        return updatedRows;
    }

    /**
     * Marks a request as sent by storing the current time as sentdate and the server's identifier
     * in rid. getRequest(String) and getLatLng later look requests up by that rid. Returns true
     * whether or not a row matched.
     */
    public boolean updateRequest(String id, String idFromServer) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(DBHelper.COLUMN_REQUEST_SENTDATE, Calendar.getInstance().getTimeInMillis());
        cv.put(DBHelper.COLUMN_REQUEST_RID, idFromServer);

        db.update(DBHelper.TABLE_REQUEST, cv, DBHelper.COLUMN_REQUEST_ID + " = ? ", new String[]{id});

        return true;
    }

    /**
     * Returns requests in ascending local id order, or only those with a null sentdate when
     * unsentonly is true. Each row runs one more query to load its file list.
     */
    public List<Request> getRequests(boolean unsentonly) {
        List<Request> l = new ArrayList<Request>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("select * from " + TABLE_REQUEST + ((unsentonly) ? " where " + COLUMN_REQUEST_SENTDATE + " is null " : "") +
                " order by " + COLUMN_REQUEST_ID, null);

        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            Request r = getRequest(cur, db);
            l.add(r);

            cur.moveToNext();
        }

        cur.close();

        return l;
    }

    /**
     * With unsentonly true, keeps unsent requests whose type column equals subtype. With
     * unsentonly false no filter applies, subtype is ignored and every request is returned.
     */
    public List<Request> getRequests(boolean unsentonly, String subtype) {
        List<Request> l = new ArrayList<Request>();

        SQLiteDatabase db = getReadableDatabase();
        // The subtype value is bound only when unsentonly is true, matching the ? placeholder that
        // appears in the SQL only then.
        Cursor cur = db.rawQuery("select * from " + TABLE_REQUEST + ((unsentonly) ? " where " + COLUMN_REQUEST_SENTDATE + " is null AND " + COLUMN_REQUEST_TYPE + " = ?" : "") +
                " order by " + COLUMN_REQUEST_ID, (unsentonly) ? new String[]{String.valueOf(subtype)} : null);

        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            Request r = getRequest(cur, db);
            l.add(r);

            cur.moveToNext();
        }

        cur.close();

        return l;
    }

    /**
     * Looks up by the server-assigned rid, not the local id. Returns null when no row matches, or
     * the first row read when several match.
     */
    public Request getRequest(String rid) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("select * from " + TABLE_REQUEST + " where rid = ?", new String[]{String.valueOf(rid)});

        cur.moveToFirst();
        Request r = null;
        if (cur.isAfterLast() == false) {
            r = getRequest(cur, db);
        }

        cur.close();

        return r;
    }

    /**
     * Maps the current cursor row without moving the cursor. Null numeric columns read as zero, so
     * missing coordinates become 0.0. A null sentdate reads as 0 and becomes a null sent date
     * rather than a 1970 timestamp.
     */
    private Request getRequest(Cursor cur, SQLiteDatabase db) {
        Request r = new Request();

        r.setId(String.valueOf(cur.getLong(cur.getColumnIndex(COLUMN_REQUEST_ID))));
        // type reads back as a number turned into text; for example, a stored 3 gives "3".
        r.setType(String.valueOf(cur.getLong(cur.getColumnIndex(COLUMN_REQUEST_TYPE))));
        r.setTypeName(cur.getString(cur.getColumnIndex(COLUMN_REQUEST_STYPE)));
        r.setTitle(cur.getString(cur.getColumnIndex(COLUMN_REQUEST_TITLE)));
        r.setDescription(cur.getString(cur.getColumnIndex(COLUMN_REQUEST_DESCRIPTION)));
        r.setData(cur.getString(cur.getColumnIndex(COLUMN_REQUEST_DATA)));
        r.setCreated(new Timestamp(cur.getLong(cur.getColumnIndex(COLUMN_REQUEST_CREATED))));
        r.setLatitude(cur.getDouble(cur.getColumnIndex(COLUMN_REQUEST_LATITUDE)));
        r.setLongitude(cur.getDouble(cur.getColumnIndex(COLUMN_REQUEST_LONGITUDE)));
        r.setServiceId(cur.getString(cur.getColumnIndex(COLUMN_REQUEST_SERVICEID)));
        r.setSentDate((cur.getLong(cur.getColumnIndex(COLUMN_REQUEST_SENTDATE)) != 0) ? new Timestamp(cur.getLong(cur.getColumnIndex(COLUMN_REQUEST_SENTDATE))) : null);


        // Reuses the same database handle for the nested file query while the caller's cursor
        // stays open.
        List<String> files = getRequestFiles(db, r.getId());
        r.setFiles(files);

        return r;
    }

    /**
     * Returns one [latitude, longitude] pair for each rid found by server identifier. Rids with no
     * row are skipped, so the result can be shorter than the input and its positions need not
     * match the input's. Each found row is fully mapped, file list included, only to read its
     * coordinates.
     */
    public List<ArrayList<Double>> getLatLng(List<String> rids) {
        List<ArrayList<Double>> l = new ArrayList<ArrayList<Double>>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = null;
        for (String rid : rids) {
            // The cursor from the previous rid is closed before the variable is reused for the
            // next query, and the last one is closed after the loop.
            if (cur != null)
                cur.close();
            cur = db.rawQuery("select * from " + TABLE_REQUEST + " where rid = ?", new String[]{String.valueOf(rid)});

            cur.moveToFirst();
            if (cur.isAfterLast() == false) {
                Request r = getRequest(cur, db);

                ArrayList<Double> ll = new ArrayList<Double>();
                ll.add(r.getLatitude());
                ll.add(r.getLongitude());

                l.add(ll);
            }
        }

        if (cur != null) {
            cur.close();
        }

        return l;
    }

    /**
     * id is concatenated into the SQL, so it must be a numeric local request id. Paths come back
     * in ascending file row id order.
     */
    public List<String> getRequestFiles(SQLiteDatabase db, String id) {
        List<String> l = new ArrayList<String>();

        Cursor cur = db.rawQuery("select * from " + TABLE_REQUESTFILES + " where " + COLUMN_REQUESTFILES_IDREQUEST + " = " + id +
                " order by " + COLUMN_REQUESTFILES_ID, null);

        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            l.add(cur.getString(cur.getColumnIndex(COLUMN_REQUESTFILES_FILEPATH)));

            cur.moveToNext();
        }

        cur.close();

        return l;
    }

    /**
     * Records that a question was answered now. It updates the date on an existing row for this
     * survey and question pair, and inserts a new row only when the update changed none, so each
     * pair keeps a single row.
     */
    public void setQuestionAnswered(String sondagemId, String questionId) {
        SQLiteDatabase db = getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DBHelper.COLUMN_ANSWEREDQUESTIONS_SONDAGEMID, sondagemId);
        cv.put(DBHelper.COLUMN_ANSWEREDQUESTIONS_QUESTIONID, questionId);
        cv.put(DBHelper.COLUMN_ANSWEREDQUESTIONS_DATEOFANSWER, Calendar.getInstance().getTimeInMillis());

        if (db.update(DBHelper.TABLE_ANSWEREDQUESTIONS, cv,
                DBHelper.COLUMN_ANSWEREDQUESTIONS_SONDAGEMID + " = ?" + " AND " + DBHelper.COLUMN_ANSWEREDQUESTIONS_QUESTIONID + " = ?", new String[]{sondagemId, questionId}) == 0) {
            db.insertWithOnConflict(DBHelper.TABLE_ANSWEREDQUESTIONS, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * True only when a row for this pair exists and its stored answer time is strictly before
     * timestamp. An answer recorded at or after timestamp, or no answer at all, gives false. If
     * several rows match, only the first one read counts.
     */
    public boolean isQuestionAnswered(String sondagemId, String questionId, Date timestamp) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("select * from " + TABLE_ANSWEREDQUESTIONS + " where " + COLUMN_ANSWEREDQUESTIONS_SONDAGEMID + " = ? and " +
                " " + COLUMN_ANSWEREDQUESTIONS_QUESTIONID + " = ?", new String[]{String.valueOf(sondagemId), String.valueOf(questionId)});

        cur.moveToFirst();
        if (cur.isAfterLast() == false) {
            Date mDate = new Date(cur.getLong(cur.getColumnIndex(COLUMN_ANSWEREDQUESTIONS_DATEOFANSWER)));
            if (mDate.before(timestamp)) {
                cur.close();
                return true;
            }
        }

        cur.close();

        return false;
    }

    /**
     * Returns null for a null or empty array instead of calling XmlUtils.serialize.
     */
    public String getFile(byte[] b) {
        if (b == null || b.length == 0) {
            return null;
        }
        return XmlUtils.serialize(b);
    }

    /**
     * Inverse of getFile(byte[]): null or empty text gives null, and anything else goes through
     * XmlUtils.deserialize.
     */
    public byte[] getFile(String f) {
        if (f == null || f.length() == 0) {
            return null;
        }
        return XmlUtils.deserialize(f);
    }

    // **** Webservices Sync ******

    public long saveWebservice(String name, String params, long date) {
        // Queues a call with sync 0 and the caller's date, which sets its place in
        // getWebserviceIsPending. params stays null when not given. Returns the new row id, or -1
        // if the insert fails.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_WEBSERVICE_SYNC_NAME, name);
        cv.put(COLUMN_WEBSERVICE_SYNC_DATE, date);
        cv.put(COLUMN_WEBSERVICE_SYNC_SYNC, 0);

        if (params != null) {
            cv.put(COLUMN_WEBSERVICE_SYNC_PARAMS, params);
        }

        long id = db.insert(TABLE_WEBSERVICE_SYNC, null, cv);
        // The queued call is replayed by NetworkJob once a network is connected.
        NetworkUtils.setNetworkCallback(App.getAppContext());

        return id;
    }

    /**
     * Sets the sync flag of one queued call. Once the flag is 1, the row counts as done and
     * deleteWebservice removes it.
     */
    public void updateWebservice(long id, boolean isSynced) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_WEBSERVICE_SYNC_ID, id);
        cv.put(COLUMN_WEBSERVICE_SYNC_SYNC, ((isSynced) ? 1 : 0));

        db.update(TABLE_WEBSERVICE_SYNC, cv, COLUMN_WEBSERVICE_SYNC_ID + " = " + id, null);
    }

    /**
     * Removes every call already marked as synced and leaves pending ones in the queue.
     */
    public void deleteWebservice() {
        SQLiteDatabase db = getWritableDatabase();

        db.delete(TABLE_WEBSERVICE_SYNC, COLUMN_WEBSERVICE_SYNC_SYNC + " = 1", null);
    }

    /**
     * isSync true counts pending calls (sync 0) and false counts finished ones (sync 1), and the
     * result is true when that count is zero. For example, with two pending calls and none
     * finished, passing true gives false and passing false gives true.
     */
    public boolean isWebserviceEmpty(boolean isSync) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("select count(*) from " + TABLE_WEBSERVICE_SYNC + " where " + COLUMN_WEBSERVICE_SYNC_SYNC + " = " + ((isSync) ? "0" : "1"), null);
        if (cur.moveToFirst()) {
            int cnt = cur.getInt(0);     //get first column
            cur.close();
            return cnt <= 0;
        }

        return false;
    }

    /**
     * Uses the same flag choice as isWebserviceEmpty: true lists pending calls and false lists
     * finished ones. They come back oldest date first, so calls replay in date order.
     */
    public List<Webservice> getWebserviceIsPending(boolean isSync) {
        List<Webservice> l = new ArrayList<Webservice>();

        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("select * from " + TABLE_WEBSERVICE_SYNC + " where " + COLUMN_WEBSERVICE_SYNC_SYNC + " = " + ((isSync) ? "0" : "1") +
                " order by " + COLUMN_WEBSERVICE_SYNC_DATE, null);

        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            Webservice r = getWebservice(cur);
            l.add(r);

            cur.moveToNext();
        }

        cur.close();

        return l;
    }


    // **** MORAQUI ******

    public long saveMoraqui(String code, String latitude, String longitude, long date) {
        // Inserts a new entry with every flag and the order set to 0, and with no label, guid or
        // save date. The entry stays out of getMoraquisToDisplay(true) and
        // getMoraquisPending(true) until updateMoraqui saves it with a label. Returns the new row
        // id.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_MORAQUI_CODE, code);
        // The creation time is stored as decimal text and read back with getLong in getMoraqui.
        cv.put(COLUMN_MORAQUI_DATE_CREATION, String.valueOf(date));
        cv.put(COLUMN_MORAQUI_SYNC, 0);
        cv.put(COLUMN_MORAQUI_SAVE_WITH_LABEL, 0);
        cv.put(COLUMN_MORAQUI_DELETE, 0);
        cv.put(COLUMN_MORAQUI_THEORDER, 0);
        cv.put(COLUMN_MORAQUI_LATITUDE, latitude);
        cv.put(COLUMN_MORAQUI_LONGITUDE, longitude);
        return db.insert(TABLE_MORAQUI_LIST, null, cv);
    }

    /**
     * Saves an entry with its label by setting savedWithLabel to 1 and resetting sync and deleted
     * to 0. The row then becomes pending for getMoraquisPending(true) and shows again in
     * getMoraquisToDisplay(true), even if it had been marked deleted. Rows are matched by local
     * id, and code and date_creation are left unchanged.
     */
    public void updateMoraqui(Moraqui moraqui) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(COLUMN_MORAQUI_ID, moraqui.getId());
        cv.put(COLUMN_MORAQUI_LABEL, moraqui.getLabel());
        cv.put(COLUMN_MORAQUI_DATE_SAVE, String.valueOf(moraqui.getDateSave()));
        cv.put(COLUMN_MORAQUI_LATITUDE, String.valueOf(moraqui.getLatitude()));
        cv.put(COLUMN_MORAQUI_LONGITUDE, String.valueOf(moraqui.getLongitude()));
        cv.put(COLUMN_MORAQUI_SYNC, 0);
        cv.put(COLUMN_MORAQUI_DELETE, 0);
        cv.put(COLUMN_MORAQUI_THEORDER, moraqui.getOrder());
        cv.put(COLUMN_MORAQUI_SAVE_WITH_LABEL, 1);

        db.update(TABLE_MORAQUI_LIST, cv, COLUMN_MORAQUI_ID + " = " + moraqui.getId(), null);


    }

    /**
     * Soft delete: sets only deleted to 1 and keeps the row, so an already synced entry can still
     * be found by getMoraquisDelete. deleteMoraqui removes the row for good.
     */
    public void updateMoraquiDelete(String id) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_MORAQUI_ID, id);
        cv.put(COLUMN_MORAQUI_DELETE, 1);

        db.update(TABLE_MORAQUI_LIST, cv, COLUMN_MORAQUI_ID + " = " + id, null);


    }

    /**
     * Removes the row itself, matched by local id.
     */
    public void deleteMoraqui(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_MORAQUI_LIST, COLUMN_MORAQUI_ID + " = " + id, null);
    }

    /**
     * Stores the server guid and the sync flag together. updateMoraquiOrder later finds rows by
     * that guid.
     */
    public void syncMoraqui(long id, String guid, boolean isSynched) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_MORAQUI_SYNC, ((isSynched) ? 1 : 0));
        cv.put(COLUMN_MORAQUI_GUID, guid);


        db.update(TABLE_MORAQUI_LIST, cv, COLUMN_MORAQUI_ID + " = " + id, null);
    }


    /**
     * Matches by guid rather than local id, so rows that never received a guid through syncMoraqui
     * are not changed.
     */
    public void updateMoraquiOrder(Moraqui moraqui) {
        SQLiteDatabase db = getWritableDatabase();
        //update moraqui set order = moraqui.getOrder() WHERE guid = moraqui.getGuid()
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_MORAQUI_THEORDER, moraqui.getOrder());
        db.update(TABLE_MORAQUI_LIST, cv, COLUMN_MORAQUI_GUID + " = ?", new String[]{String.valueOf(moraqui.getGuid())});
    }

    /**
     * True when no row has savedWithLabel set to 1, whatever its deleted or sync state.
     */
    public boolean isMoraquiSavedListsEmpty() {
        //select from moraqui savewithlabel = 1
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("select * from " + TABLE_MORAQUI_LIST + " where " + COLUMN_MORAQUI_SAVE_WITH_LABEL + " = 1", null);
        //return true if no rows
        boolean result = !cur.moveToFirst();
        cur.close();
        return result;
    }

    /**
     * isSync true returns unsynced rows that were saved with a label, and false returns every row
     * with no filter. Both are ordered by the creation date column.
     */
    public List<Moraqui> getMoraquisPending(boolean isSync) {
        List<Moraqui> moraquis = new ArrayList<Moraqui>();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.rawQuery("select * from " + TABLE_MORAQUI_LIST +
                ((isSync) ? " where " + COLUMN_MORAQUI_SYNC + " = 0 and " + COLUMN_MORAQUI_SAVE_WITH_LABEL + " = 1" : "") +
                " order by " + COLUMN_MORAQUI_DATE_CREATION, null);

        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            Moraqui r = getMoraqui(cur);
            moraquis.add(r);
            cur.moveToNext();
        }
        cur.close();
        return moraquis;
    }

    /**
     * Lists rows marked deleted that had already been synced. Rows deleted before they were ever
     * synced are not listed.
     */
    public List<Moraqui> getMoraquisDelete() {
        List<Moraqui> moraquis = new ArrayList<Moraqui>();

        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.rawQuery("select * from " + TABLE_MORAQUI_LIST +
                " where " + COLUMN_MORAQUI_DELETE + " = 1 and " + COLUMN_MORAQUI_SYNC + " = 1"  +
                " order by " + COLUMN_MORAQUI_DATE_CREATION, null);

        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            Moraqui r = getMoraqui(cur);
            moraquis.add(r);
            cur.moveToNext();
        }
        cur.close();
        return moraquis;
    }

    /**
     * id is concatenated into the SQL as a local row id. Returns null when nothing matches,
     * otherwise the last matching row read.
     */
    public Moraqui getMoraquiById(String id) {

        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.rawQuery("select * from " + TABLE_MORAQUI_LIST +
                " where " + COLUMN_MORAQUI_ID + " = " + id, null);
        Moraqui r = null;
        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            r = getMoraqui(cur);
            cur.moveToNext();
        }
        cur.close();
        return r;
    }

    /**
     * Leaves out soft-deleted rows, and with toDisplay true keeps only rows saved with a label.
     * Rows come newest save date first; rows with no save date come last, since SQLite sorts NULL
     * below every value.
     */
    public List<Moraqui> getMoraquisToDisplay(boolean toDisplay) {
        List<Moraqui> moraquis = new ArrayList<Moraqui>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("select * from " + TABLE_MORAQUI_LIST + " where " + COLUMN_MORAQUI_DELETE + " = 0" +
                (toDisplay ? " and " + COLUMN_MORAQUI_SAVE_WITH_LABEL + " = 1" : "") +
                " order by " + COLUMN_MORAQUI_DATE_SAVE + " DESC", null);

        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            Moraqui r = getMoraqui(cur);
            moraquis.add(r);
            cur.moveToNext();
        }
        cur.close();
        return moraquis;
    }


    /**
     * Returns every row, including soft-deleted and unlabelled ones, in no particular order.
     */
    public List<Moraqui> getAllMoraqui() {
        List<Moraqui> moraquis = new ArrayList<Moraqui>();

        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.rawQuery("select * from " + TABLE_MORAQUI_LIST, null);

        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            Moraqui r = getMoraqui(cur);
            moraquis.add(r);
            cur.moveToNext();
        }
        cur.close();
        return moraquis;
    }


    /**
     * Maps the current cursor row. A null date_save reads as 0, and coordinates are parsed from
     * text, which throws NumberFormatException if the stored text is not a number.
     */
    private Moraqui getMoraqui(Cursor cur) {
        Moraqui moraqui = new Moraqui();

        moraqui.setId(String.valueOf(cur.getLong(cur.getColumnIndex(COLUMN_MORAQUI_ID))));
        moraqui.setCode(cur.getString(cur.getColumnIndex(COLUMN_MORAQUI_CODE)));
        moraqui.setLabel(cur.getString(cur.getColumnIndex(COLUMN_MORAQUI_LABEL)));
        moraqui.setSync(cur.getInt(cur.getColumnIndex(COLUMN_MORAQUI_SYNC)));
        moraqui.setWithLabel(cur.getInt(cur.getColumnIndex(COLUMN_MORAQUI_SAVE_WITH_LABEL)));
        moraqui.setDateCreation(cur.getLong(cur.getColumnIndex(COLUMN_MORAQUI_DATE_CREATION)));
        moraqui.setDateSave(cur.getLong(cur.getColumnIndex(COLUMN_MORAQUI_DATE_SAVE)));
        moraqui.setLatitude(Double.parseDouble(cur.getString(cur.getColumnIndex(COLUMN_MORAQUI_LATITUDE))));
        moraqui.setLongitude(Double.parseDouble(cur.getString(cur.getColumnIndex(COLUMN_MORAQUI_LONGITUDE))));
        moraqui.setDeleted(cur.getInt(cur.getColumnIndex(COLUMN_MORAQUI_DELETE)));
        moraqui.setGuid(cur.getString(cur.getColumnIndex(COLUMN_MORAQUI_GUID)));

        return moraqui;
    }

    /**
     * sync is read as true only when the column holds exactly 1.
     */
    private Webservice getWebservice(Cursor cur) {
        Webservice webservice = new Webservice();

        webservice.setId(cur.getLong(cur.getColumnIndex(COLUMN_WEBSERVICE_SYNC_ID)));
        webservice.setName(cur.getString(cur.getColumnIndex(COLUMN_WEBSERVICE_SYNC_NAME)));
        webservice.setParams(cur.getString(cur.getColumnIndex(COLUMN_WEBSERVICE_SYNC_PARAMS)));
        webservice.setSync(cur.getInt(cur.getColumnIndex(COLUMN_WEBSERVICE_SYNC_SYNC)) == 1);
        webservice.setDate(cur.getLong(cur.getColumnIndex(COLUMN_WEBSERVICE_SYNC_DATE)));

        return webservice;
    }

}
