/*
 * Stores call recordings and ignored phone numbers in an SQLite file through SQLiteOpenHelper and
 * turns rows into Recording and IgnoredContact objects. The recycle-bin methods only set the
 * recyclebin flag to 1 or 0, and every recording query filters on that flag. deleteRecordings and
 * deleteOldRecordings remove rows outright. Each method closes the database it opened once its
 * work is done. Adding a recording and toggling importance notify the shared static listener when
 * one is set.
 */
package ph.eltaria.recording;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

import ph.eltaria.recording.listener.RecordingListener;

public class RecordingDatabase extends SQLiteOpenHelper {
    /**
     * Static, so one listener is shared by every RecordingDatabase instance; each notification is
     * skipped while it is null.
     */
    private static  RecordingListener listener;



    public RecordingDatabase(Context context) {
        // Sets the database file name and schema version 1. onCreate runs only when this file does
        // not yet exist, so edits to the CREATE statements reach only new installs.
        super(context, "saved_recordings.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // important and recyclebin are 0 or 1 flags. time_added holds milliseconds since the epoch
        // from System.currentTimeMillis, which deleteOldRecordings relies on.
        String sql  = "CREATE TABLE saved_recordings ("
                +"_id INTEGER PRIMARY KEY,"
                +"recording_name TEXT,"
                +"mobilenumber TEXT,"
                +"calltype TEXT,"
                +"file_path TEXT,"
                +"length INTEGER ,"
                +"important INTEGER ,"
                +"time_added INTEGER ,"
                +"recyclebin INTEGER "
                +")";
        db.execSQL(sql);

        // mobilenumber has no UNIQUE constraint, so adding the same number twice stores two rows.
        String ignoreTable  = "CREATE TABLE ignore_contact ("
                +"_id INTEGER PRIMARY KEY,"
                +"title TEXT,"
                +"mobilenumber TEXT"
                +")";
        db.execSQL(ignoreTable);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }

    public  long insertRecording(String recordingName,String mobileNumber,String callType,String filePath,long length){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("recording_name",recordingName);
        cv.put("mobilenumber",mobileNumber);
        cv.put("calltype",callType);
        cv.put("file_path",filePath);
        cv.put("length",length);
        // The insert time is taken here in milliseconds, not supplied by the caller.
        cv.put("time_added",System.currentTimeMillis());
        // New recordings start unmarked and outside the recycle bin. They therefore appear in
        // getActiveRecordings and, when the call type is INCOMING or OUTGOING, in the matching
        // list.
        cv.put("important",0);
        cv.put("recyclebin",0);

       // insert returns the new _id, or -1 if the row could not be written; that value is what the
       // method returns.
       long rowId = db.insert("saved_recordings",null,cv);

       if (listener != null){

           // The listener is notified after the insert attempt and before close, whatever rowId
           // holds.
           listener.onRecordingAdded();

       }


       db.close();

       return rowId;

    }

    /**
     * calltype must equal INCOMING exactly, since SQLite compares TEXT case-sensitively by
     * default. Callers of insertRecording must store that spelling for a row to appear here.
     */
    public  ArrayList<Recording> getIncomingRecordings(){
        ArrayList<Recording> recordingList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // recyclebin is filtered on but not read, so the returned Recording objects carry no
        // recycle state.
        String [] columns = {"_id","recording_name","mobilenumber","calltype","file_path","length","important","time_added"};
        String selection = "calltype=? AND recyclebin=?";
        String [] selectionArgs = {"INCOMING","0"};
        // No ORDER BY is given, so rows come back in whatever order SQLite yields; any sorting is
        // left to the caller.
        Cursor cursor = db.query("saved_recordings",columns,selection,selectionArgs,null,null,null);

        // moveToFirst returns false on an empty result, so no row is read and an empty list is
        // returned.
        if (cursor.moveToFirst()){

            do{

                Recording recording = new Recording();
                recording.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                recording.setRecordingName(cursor.getString(cursor.getColumnIndex("recording_name")));
                recording.setMobileNumber(cursor.getString(cursor.getColumnIndex("mobilenumber")));
                recording.setCallType(cursor.getString(cursor.getColumnIndex("calltype")));
                recording.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
                recording.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                recording.setImportant(cursor.getInt(cursor.getColumnIndex("important")));
                recording.setTimeAdded(cursor.getLong(cursor.getColumnIndex("time_added")));



                recordingList.add(recording);

            }while (cursor.moveToNext());
        }
        cursor.close();


        db.close();
        return recordingList;
    }

    /**
     * Removes each recording's row and then its audio file, whether or not the row is in the
     * recycle bin. An empty list only opens and closes the database.
     */
    public void deleteRecordings(ArrayList<Recording> recordingList){

        SQLiteDatabase db = this.getWritableDatabase();

        for (Recording rec : recordingList){

            String table = "saved_recordings";
            // SQLite column names are case-insensitive, so _ID matches the _id column.
            String where = "_ID=?";
            String [] args = {String.valueOf(rec.getId())};
          db.delete(table,where,args);
            // filePath must not be null: new File(null) throws NullPointerException after that
            // recording's row is already deleted. File.delete returns false for a missing file and
            // that result is ignored, so the row goes even when its file is absent.
            File file = new File(rec.getFilePath());
            file.delete();



        }

        db.close();

    }


    /**
     * Mirrors getIncomingRecordings with OUTGOING as the calltype argument. Rows with any other
     * calltype value appear only in getActiveRecordings and getImportantRecordings.
     */
    public  ArrayList<Recording> getOutgoingRecordings(){
        ArrayList<Recording> recordingList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String [] columns = {"_id","recording_name","mobilenumber","calltype","file_path","length","important","time_added"};
        String selection = "calltype=? AND recyclebin=?";
        String [] selectionArgs = {"OUTGOING","0"};


        Cursor cursor = db.query("saved_recordings",columns,selection,selectionArgs,null,null,null);

        if (cursor.moveToFirst()){

            do{

                Recording recording = new Recording();
                recording.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                recording.setRecordingName(cursor.getString(cursor.getColumnIndex("recording_name")));
                recording.setMobileNumber(cursor.getString(cursor.getColumnIndex("mobilenumber")));
                recording.setCallType(cursor.getString(cursor.getColumnIndex("calltype")));
                recording.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
                recording.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                recording.setImportant(cursor.getInt(cursor.getColumnIndex("important")));
                recording.setTimeAdded(cursor.getLong(cursor.getColumnIndex("time_added")));



                recordingList.add(recording);

            }while (cursor.moveToNext());
        }
        cursor.close();


        db.close();
        return recordingList;
    }

    /**
     * Returns every recording outside the recycle bin, of any call type and whether marked
     * important or not.
     */
    public  ArrayList<Recording> getActiveRecordings(){
        ArrayList<Recording> recordingList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String [] columns = {"_id","recording_name","mobilenumber","calltype","file_path","length","important","time_added"};
        String selection = "recyclebin=?";
        String [] selectionArgs = {"0"};

        Cursor cursor = db.query("saved_recordings",columns,selection,selectionArgs,null,null,null);

        if (cursor.moveToFirst()){

            do{

                Recording recording = new Recording();
                recording.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                recording.setRecordingName(cursor.getString(cursor.getColumnIndex("recording_name")));
                recording.setMobileNumber(cursor.getString(cursor.getColumnIndex("mobilenumber")));
                recording.setCallType(cursor.getString(cursor.getColumnIndex("calltype")));
                recording.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
                recording.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                recording.setImportant(cursor.getInt(cursor.getColumnIndex("important")));
                recording.setTimeAdded(cursor.getLong(cursor.getColumnIndex("time_added")));



                recordingList.add(recording);

            }while (cursor.moveToNext());
        }
        cursor.close();


        db.close();
        return recordingList;
    }

    /**
     * important must be stored as exactly 1. insertRecording writes 0, markImportant writes 1 and
     * toggleImportant writes 1 or 0, so any marked, non-recycled row matches.
     */
    public  ArrayList<Recording> getImportantRecordings(){
        ArrayList<Recording> recordingList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String [] columns = {"_id","recording_name","mobilenumber","calltype","file_path","length","important","time_added"};
        String selection = "important=? AND recyclebin=?";
        String [] selectionArgs = {"1","0"};


        Cursor cursor = db.query("saved_recordings",columns,selection,selectionArgs,null,null,null);

        if (cursor.moveToFirst()){

            do{

                Recording recording = new Recording();
                recording.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                recording.setRecordingName(cursor.getString(cursor.getColumnIndex("recording_name")));
                recording.setMobileNumber(cursor.getString(cursor.getColumnIndex("mobilenumber")));
                recording.setCallType(cursor.getString(cursor.getColumnIndex("calltype")));
                recording.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
                recording.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                recording.setImportant(cursor.getInt(cursor.getColumnIndex("important")));
                recording.setTimeAdded(cursor.getLong(cursor.getColumnIndex("time_added")));



                recordingList.add(recording);

            }while (cursor.moveToNext());
        }
        cursor.close();


        db.close();
        return recordingList;
    }

    /**
     * Only recycled rows.
     */
    public  ArrayList<Recording> getRecycledRecordings(){
        ArrayList<Recording> recordingList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String [] columns = {"_id","recording_name","mobilenumber","calltype","file_path","length","important","time_added"};
        String selection = "recyclebin=?";
        // 1 is the value moveToRecycleBin and moveAllToRecycleBin write. restoreRecordings sets it
        // back to 0, which drops the row from this list.
        String [] selectionArgs = {"1"};



        Cursor cursor = db.query("saved_recordings",columns,selection,selectionArgs,null,null,null);

        if (cursor.moveToFirst()){

            do{

                Recording recording = new Recording();
                recording.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                recording.setRecordingName(cursor.getString(cursor.getColumnIndex("recording_name")));
                recording.setMobileNumber(cursor.getString(cursor.getColumnIndex("mobilenumber")));
                recording.setCallType(cursor.getString(cursor.getColumnIndex("calltype")));
                recording.setFilePath(cursor.getString(cursor.getColumnIndex("file_path")));
                recording.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                recording.setImportant(cursor.getInt(cursor.getColumnIndex("important")));
                recording.setTimeAdded(cursor.getLong(cursor.getColumnIndex("time_added")));



                recordingList.add(recording);

            }while (cursor.moveToNext());
        }
        cursor.close();


        db.close();
        return recordingList;
    }

    /**
     * Marks one row as recycled without touching its file; the row then leaves every list except
     * getRecycledRecordings. An id with no matching row updates nothing and raises no error.
     */
    public  void moveToRecycleBin(int id){
        SQLiteDatabase db = this.getWritableDatabase();


        ContentValues cv = new ContentValues();
        cv.put("recyclebin",1);

        String table = "saved_recordings";
        // id is an int, so the where clause is built by concatenation, for example id 42 gives
        // _id=42, and no selection arguments are passed.
        String where = "_id="+id;



        db.update(table,cv,where,null);

        db.close();

    }

    /**
     * Repeats the moveToRecycleBin update for each recording on one open database. Each update is
     * its own statement, so a failure partway leaves earlier rows already moved.
     */
    public  void moveAllToRecycleBin(ArrayList<Recording> recordingList){
        SQLiteDatabase db = this.getWritableDatabase();

        for (Recording rec : recordingList){

            ContentValues cv = new ContentValues();
            cv.put("recyclebin",1);

            String table = "saved_recordings";
            String where = "_id="+rec.getId();



            db.update(table,cv,where,null);
        }



        db.close();

    }

    /**
     * Sets recyclebin back to 0 for each listed recording, which returns it to the active,
     * call-type and important lists; its important flag is left as it was.
     */
    public  void restoreRecordings(ArrayList<Recording> recordingList){
        SQLiteDatabase db = this.getWritableDatabase();

        for (Recording rec : recordingList){

            ContentValues cv = new ContentValues();
            cv.put("recyclebin",0);

            String table = "saved_recordings";
            String where = "_id="+rec.getId();



            db.update(table,cv,where,null);
        }



        db.close();

    }

    public  void addIgnoredContact(String title,String mobileNumber){

        SQLiteDatabase db = this.getWritableDatabase();




        ContentValues cv = new ContentValues();
        cv.put("title",title);
        // Spaces are stripped before storing, so 555 01 23 becomes 5550123. isContactIgnored does
        // not strip them, so lookups must pass the number without spaces to match. A null number
        // throws NullPointerException here.
        cv.put("mobilenumber",mobileNumber.replace(" " ,""));



        // There is no duplicate check: the same number added twice gives two rows, and
        // removeIgnoredContacts deletes both together.
        db.insert("ignore_contact",null,cv);

        db.close();


    }

    /**
     * Reads every ignore_contact row in SQLite's default order; checked stays false on each
     * returned object.
     */
    public  ArrayList<IgnoredContact> getIgnoredContacts(){

        ArrayList<IgnoredContact>  contactList = new ArrayList<>();

        SQLiteDatabase db = this.getReadableDatabase();

        String [] columns = {"_id","title","mobilenumber"};

        Cursor cursor = db.query("ignore_contact",columns,null,null,null,null,null);


        if (cursor.moveToFirst()){

            do{

                IgnoredContact contact = new IgnoredContact();

                contact.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                contact.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                contact.setMobileNumber(cursor.getString(cursor.getColumnIndex("mobilenumber")));

                contactList.add(contact);

            }while (cursor.moveToNext());


        }

        cursor.close();
        db.close();

        return  contactList;
    }

    /**
     * Deletes by mobilenumber rather than _id, so every row holding a listed number is removed,
     * duplicates included. A number that is not stored deletes nothing.
     */
    public  void removeIgnoredContacts(ArrayList<IgnoredContact>  contactList){

        SQLiteDatabase db = this.getWritableDatabase();

        // This check only skips the loop for an empty list; the database is still opened and
        // closed.
        if (contactList.size() > 0){

            for (int x=0;x<contactList.size();x++){

                IgnoredContact contact = contactList.get(x);

                db.delete("ignore_contact","mobilenumber=?", new String[]{ contact.getMobileNumber()});


            }



        }
        db.close();

    }

    /**
     * Uses an exact string match on mobilenumber; one matching row or several make the result
     * true.
     */
    public boolean isContactIgnored(String mobileNumber){

        boolean ignored  = false;

        SQLiteDatabase db = this.getReadableDatabase();

        String [] columns = {"_id","title","mobilenumber"};
        String selection = "mobilenumber=?";
        String [] selectionArgs = {mobileNumber};

        Cursor cursor = db.query("ignore_contact",columns,selection,selectionArgs,null,null,null);

        if (cursor.getCount() > 0){

            ignored = true;

        }
        cursor.close();
        db.close();

        return  ignored;
    }

    // Deletes recordings added the given number of days ago or earlier
    public void deleteOldRecordings(final int days){



        // The delete runs in an AsyncTask, so the method returns before any row is removed and
        // callers cannot tell when it finishes. days is final so that the anonymous task can read
        // it.
        AsyncTask<Void,Void,Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Opened here, where it is used, so a close made by another method before the task
                // runs does not leave it closed.
                SQLiteDatabase database = getWritableDatabase();

                // time_added is in milliseconds, so dividing by 1000 gives the seconds that
                // 'unixepoch' expects, and both sides are reduced to UTC calendar dates. With days
                // 7 the right side is date('now','-7 day'), so a row from seven or more UTC days
                // ago is deleted. With days 0, every row dated today or earlier matches, whether
                // or not it is in the recycle bin.
                String sql = "DELETE FROM saved_recordings WHERE date(datetime(time_added / 1000 , 'unixepoch')) <= date('now','-"+days+" day')";

                database.execSQL(sql);
                database.close();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        };

        // execute uses AsyncTask's default serial executor, so several calls run one after
        // another.
        task.execute();



    }

    /**
     * The new value comes from the Recording passed in, not from the database: 0 writes 1 and any
     * other value writes 0. The object's own important field is not updated, so calling twice with
     * the same unchanged object writes 1 both times.
     */
    public void toggleImportant(Recording recording){


        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("important",recording.getImportant()==0?1:0);


        String table = "saved_recordings";

        String where = "_id="+recording.getId();

        db.update(table,cv,where,null);

        if (listener != null){
            // Fires after the update, whether or not any row matched the id.
            listener.onImportantToggled();
        }

        db.close();


    }

    /**
     * Sets important to 1 for each listed recording, recycled or not, and rows already marked stay
     * 1. Unlike toggleImportant, it does not call the listener.
     */
    public  void markImportant(ArrayList<Recording> recordingList){
        SQLiteDatabase db = this.getWritableDatabase();

        for (Recording rec : recordingList){

            ContentValues cv = new ContentValues();
            cv.put("important",1);

            String table = "saved_recordings";
            String where = "_id="+rec.getId();



            db.update(table,cv,where,null);
        }



        db.close();

    }


}
