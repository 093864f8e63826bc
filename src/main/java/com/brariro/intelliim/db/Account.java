/*
 * Maps one row of the SQLite Account table to a plain object and back. Static helpers read or
 * update single columns by acctKey or acctId, and full-row queries go through the private cursor
 * constructor. That constructor fills in defaults and recovers the plain password through
 * KeyStoreCipher and a process-wide cache keyed by acctKey. save writes most fields but not the
 * password; savePassword and reportError manage the encrypted password column and keep the cache
 * in step. Among the writers, only updateAccount and deleteByKey call notifyChange, and other
 * writes reach observers only through them.
 */
package com.brariro.intelliim.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brariro.intelliim.android.MyApplication;
import com.brariro.intelliim.msgs.MsgDeleteAccountReq;
import com.brariro.intelliim.serial.SocketConnection;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class Account
{

    /**
     * Projection for every full-row query. The cursor constructor reads columns by position, so
     * index n here must match getXxx(n) there, for example deviceList at 26 and password at 36. A
     * new column has to be appended at the same index in both places. Index 5, myStatusNoteList,
     * is fetched but not read.
     */
    private static final String[] columnNames = { "acctKey", "acctId", "acctType", "cookie", "errorMsg",
            "myStatusNoteList", "name", "soundCal", "soundMsg", "subDescription", "subExpiryDate", "subProductId",
            "subProductIdentifiers", "subReceipt", "subStatus", "subTransactionId", "timeoutAway", "timeoutInactive",
            "typeData", "updSequenceConfig", "updSequenceContacts", "updSequenceMessages", "updSequenceStatus",
            "userid", "soundMask", "myContactKey", "deviceList", "statusList", "calendarList", "payPalURL",
            "certProvSvcWebTkt", "webTktSvcFed", "stsAuthURL", "webTktSvcWin", "deviceUuid", "supportsNtlm",
            "password" };

    // decrypted passwords by acctKey
    private static ConcurrentHashMap<Long, String> passwordCache = new ConcurrentHashMap<Long, String>();

    /**
     * Zero marks an object not yet stored: save inserts when acctKey is not positive and then
     * keeps the row id the database returns.
     */
    public long         acctKey              = 0;
    public long         acctId;
    public String       acctType;
    public String       cookie;
    public String       errorMsg;
    public List<String> myStatusNoteList;
    public String       name;
    public String       soundCal;
    /**
     * Default for objects built with the public constructor. Loaded rows take the stored value
     * instead, and getSoundMask returns 0, not 20, when the row is missing.
     */
    public int          soundMask            = 20;
    public String       soundMsg;
    public String       subDescription;
    /**
     * Stored in the table as whole seconds since the epoch and converted to and from milliseconds
     * in save and the cursor constructor.
     */
    public Date         subExpiryDate;
    public String       subProductId;
    public HashMap<String, String> subProductIdentifiers;
    public byte[]       subReceipt;
    public int          subStatus;
    public String       subTransactionId;
    public int          timeoutAway;
    public int          timeoutInactive;
    public String       typeData;
    public long         updSequenceConfig;
    public long         updSequenceContacts;
    public long         updSequenceMessages;
    public long         updSequenceStatus;
    public String       userid;
    public long         myContactKey;
    public List<AccountDevice> deviceList;
    public ArrayList<StatusSchedule> statusList;
    public ArrayList<String> calendarList;
    public String       payPalURL;
    public String       certProvSvcWebTkt;
    public String       webTktSvcFed;
    public String       stsAuthURL;
    public String       webTktSvcWin;
    public String       deviceUuid;
    public boolean      supportsNtlm;
    /**
     * Plain text held only in memory; save never writes it, and only savePassword and reportError
     * change the stored column.
     */
    private String      password;
    /**
     * KeyStoreCipher output as kept in the password column; null means nothing is stored or the
     * value was discarded.
     */
    private String      encryptedPassword;

    public Account()
    {
    }

    /**
     * Expects a cursor positioned on a row fetched with columnNames as projection; the callers
     * move and close the cursor themselves.
     */
    private Account( Cursor cursor )
    {
        this.acctKey = cursor.getInt( 0 );
        this.acctId = cursor.getLong( 1 );
        this.acctType = cursor.getString( 2 );
        this.cookie = cursor.getString( 3 );
        this.errorMsg = cursor.getString( 4 );
        this.myStatusNoteList = null;
        this.name = cursor.getString( 6 );
        this.soundCal = cursor.getString( 7 );
        this.soundMsg = cursor.getString( 8 );
        this.subDescription = cursor.getString( 9 );
        // Seconds back to milliseconds; a stored 0 yields Date(0) rather than null, so
        // subExpiryDate is never null on a loaded account.
        this.subExpiryDate = new Date( cursor.getLong( 10 ) * 1000 );
        this.subProductId = cursor.getString( 11 );
        this.subProductIdentifiers = (HashMap<String, String>) DatabaseHelper.deserialize( cursor.getBlob( 12 ) );
        this.subReceipt = cursor.getBlob( 13 );
        this.subStatus = cursor.getInt( 14 );
        this.subTransactionId = cursor.getString( 15 );
        this.timeoutAway = cursor.getInt( 16 );
        this.timeoutInactive = cursor.getInt( 17 );
        this.typeData = cursor.getString( 18 );
        this.updSequenceConfig = cursor.getLong( 19 );
        this.updSequenceContacts = cursor.getLong( 20 );
        this.updSequenceMessages = cursor.getLong( 21 );
        this.updSequenceStatus = cursor.getLong( 22 );
        this.userid = cursor.getString( 23 );
        this.soundMask = cursor.getInt( 24 );
        this.myContactKey = cursor.getLong( 25 );
        this.deviceList = (List<AccountDevice>) DatabaseHelper.deserialize( cursor.getBlob( 26 ) );
        this.statusList = (ArrayList<StatusSchedule>) DatabaseHelper.deserialize( cursor.getBlob( 27 ) );
        this.calendarList = (ArrayList<String>) DatabaseHelper.deserialize( cursor.getBlob( 28 ) );
        this.payPalURL = cursor.getString( 29 );
        this.certProvSvcWebTkt = cursor.getString( 30 );
        this.webTktSvcFed = cursor.getString( 31 );
        this.stsAuthURL = cursor.getString( 32 );
        this.webTktSvcWin = cursor.getString( 33 );
        this.deviceUuid = cursor.getString( 34 );
        // Any nonzero integer reads as true, matching the 1 or 0 that save writes.
        this.supportsNtlm = cursor.getInt( 35 ) != 0;
        this.encryptedPassword = cursor.getString( 36 );
        this.password = null;
        // Decryption is skipped when the column is empty, leaving password null. The shared cache
        // is consulted first, so repeated loads of the same account avoid a KeyStoreCipher call. A
        // failed decrypt returns null, is not cached, and is tried again on the next load.
        if( encryptedPassword != null && encryptedPassword.length() > 0 )
        {
            this.password = passwordCache.get( acctKey );
			if( this.password == null )
			{
            this.password = KeyStoreCipher.decrypt( encryptedPassword );
				if( this.password != null )
					passwordCache.put( acctKey, this.password );
			}
        }

        // Null, empty or the word default all fall back to a fixed file name, so soundCal and
        // soundMsg are never empty on a loaded account.
        if( this.soundCal == null || this.soundCal.length() == 0 || this.soundCal.equals( "default" ) )
        {
            this.soundCal = "gong.mp3";
        }

        if( this.soundMsg == null || this.soundMsg.length() == 0 || this.soundMsg.equals( "default" ) )
        {
            this.soundMsg = "echo.mp3";
        }

        // A stored 0 becomes 3 for away and 15 for inactive; save then writes the substituted
        // values back when the object is saved.
        if( timeoutAway == 0 )
        {
            timeoutAway = 3;
        }

        if( timeoutInactive == 0 )
        {
            timeoutInactive = 15;
        }
    }

    /**
     * Moves the stored message sequence only forward: the row changes only when its current value
     * is lower than newSequence. The count it returns is 0 when the account is missing or already
     * at or past that sequence. With 10 stored, 12 gives 1 and 8 gives 0. No observers are
     * notified.
     */
    public static int updateMessagesSequence( long acctKey, long newSequence )
    {
        ContentValues values = new ContentValues();
        values.put( "updSequenceMessages", newSequence );
        String[] selectionArgs = new String[2];
        selectionArgs[0] = Long.toString( acctKey );
        selectionArgs[1] = Long.toString( newSequence );
        return DatabaseHelper.getDatabase().update( "Account", values, "acctKey=? and updSequenceMessages<?",
                selectionArgs );
    }

    /**
     * Replaces the serialized calendar list for one account without notifying observers; returns
     * rows changed, 0 when acctKey is unknown.
     */
    public static int updateCalendarList( long acctKey, ArrayList<String> calendarList )
    {
        ContentValues values = new ContentValues();
        values.put( "calendarList", DatabaseHelper.serialize( calendarList ) );
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        return DatabaseHelper.getDatabase().update( "Account", values, "acctKey=?", selectionArgs );
    }

    /**
     * Same write as updateRow, followed by a change notification on the account provider URI,
     * which fires even when no row matched.
     */
    public static int updateAccount( ContentValues values, long acctKey )
    {
        int result = Account.updateRow( values, acctKey );
        MyApplication.getAppContext().getContentResolver().notifyChange( AccountProvider.CONTENT_URI, null );
        return result;
    }

    /**
     * Returns 0 when no account has this acctId.
     */
    public static long findAcctKey( long acctId )
    {
        return queryAcctKey( Long.toString( acctId ) );
    }

    /**
     * Returns the first row whose type and userid both match, or null; the cursor is closed before
     * returning.
     */
    public static Account findByTypeAndUser( String acctType, String userid )
    {
        String[] selectionArgs = new String[2];
        selectionArgs[0] = acctType;
        selectionArgs[1] = userid;
        Cursor cursor = DatabaseHelper.getDatabase().query( "Account", Account.columnNames, "acctType=? and userid=?",
                selectionArgs, null, null, null );
        Account result = cursor.moveToNext() ? new Account( cursor ) : null;
        cursor.close();
        return result;
    }

    /**
     * Full accounts of one type ordered by name; an empty list when none match.
     */
    public static ArrayList<Account> listByType( String acctType )
    {
        String[] selectionArgs = new String[1];
        selectionArgs[0] = acctType;
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", Account.columnNames, "acctType=?", selectionArgs, null,
                        null, "name" );
        ArrayList<Account> result = new ArrayList<Account>();
        while( cursor.moveToNext() )
        {
            result.add( new Account( cursor ) );
        }
        cursor.close();
        return result;
    }

    /**
     * With onlyWithAcctId set, rows whose acctId is 0 or NULL are left out; otherwise every
     * account is returned, ordered by name.
     */
    public static ArrayList<Account> listAccounts( boolean onlyWithAcctId )
    {
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", Account.columnNames, onlyWithAcctId ? "acctId>0"
                        : null, null, null, null, "name" );
        ArrayList<Account> result = new ArrayList<Account>();
        while( cursor.moveToNext() )
        {
            result.add( new Account( cursor ) );
        }
        cursor.close();
        return result;
    }

    /**
     * Sends the server request, then removes the account row locally and notifies account, chat and
     * contact observers.
     */
    public static void sendDeleteRequest( long acctKey, long acctId, boolean deleteAccount )
    {
        // The server request names the account by acctId while the local delete uses acctKey, so
        // both arguments must refer to the same account.
        MsgDeleteAccountReq msgDel = new MsgDeleteAccountReq();
        msgDel.accountId = acctId;
        msgDel.deleteData = deleteAccount;
        SocketConnection.send( msgDel );
        // the local row is removed without waiting for a reply
        Account.deleteByKey( acctKey );
    }

    public static void createTable( SQLiteDatabase database )
    {
        // Physical column order differs from columnNames, for example soundMask comes before
        // soundMsg here. This does no harm because every query names its columns. acctKey is
        // autoincrement, so keys of deleted rows are not reused.
        database.execSQL( "create table Account ("
                + "acctKey integer primary key autoincrement, "
                + "acctId integer, "
                + "acctType text not null, "
                + "cookie text, "
                + "errorMsg text, "
                + "myStatusNoteList blob, "
                + "name text, "
                + "soundCal text, "
                + "soundMask integer, "
                + "soundMsg text, "
                + "subDescription text, "
                + "subExpiryDate integer, "
                + "subProductId text, "
                + "subProductIdentifiers blob, "
                + "subReceipt blob, "
                + "subStatus integer, "
                + "subTransactionId text, "
                + "timeoutAway integer default 3, "
                + "timeoutInactive integer default 3, "
                + "typeData text, "
                + "updSequenceConfig integer, "
                + "updSequenceContacts integer, "
                + "updSequenceMessages integer, "
                + "updSequenceStatus integer, "
                + "userid text, "
                + "myContactKey integer, "
                + "deviceList blob, "
                + "statusList blob, "
                + "calendarList blob,"
                + "payPalURL text, "
                + "certProvSvcWebTkt text, "
                + "webTktSvcFed text, "
                + "stsAuthURL text, "
                + "webTktSvcWin text, "
                + "deviceUuid text, "
                + "supportsNtlm integer default 0, "
                + "password text " + ")" );
    }

    public static void upgradeTable( SQLiteDatabase database, int oldVersion, int newVersion )
    {
        // Thresholds are cumulative: an upgrade from version 22 runs all three blocks, from 23 the
        // last two, and from 30 only the last. Nothing runs for versions above 30.
        if( oldVersion <= 22 )
        {
            database.execSQL( "alter table Account add column calendarList blob" );
        }
        if( oldVersion <= 23 )
        {
            database.execSQL( "alter table Account add column payPalURL text" );
        }
        if( oldVersion <= 30 )
        {
            database.execSQL( "alter table Account add column certProvSvcWebTkt text" );
            database.execSQL( "alter table Account add column webTktSvcFed text" );
            database.execSQL( "alter table Account add column stsAuthURL text" );
            database.execSQL( "alter table Account add column webTktSvcWin text" );
            database.execSQL( "alter table Account add column deviceUuid text" );
            database.execSQL( "alter table Account add column supportsNtlm integer default 0" );

            // Any exception from adding the password column is swallowed, so the upgrade finishes
            // even when this statement fails.
            try
            {
                database.execSQL( "alter table Account add column password text" );
            }
            catch( Exception e )
            {}
        }
    }

    /**
     * Same forward-only rule as updateMessagesSequence, applied to the status sequence.
     */
    public static int updateStatusSequence( long acctKey, long newSequence )
    {
        ContentValues values = new ContentValues();
        values.put( "updSequenceStatus", newSequence );
        String[] selectionArgs = new String[2];
        selectionArgs[0] = Long.toString( acctKey );
        selectionArgs[1] = Long.toString( newSequence );
        return DatabaseHelper.getDatabase().update( "Account", values, "acctKey=? and updSequenceStatus<?",
                selectionArgs );
    }

    /**
     * Updates the given columns of one row without notifying observers; updateAccount adds the
     * notification on the account URI.
     */
    public static int updateRow( ContentValues values, long acctKey )
    {
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        return DatabaseHelper.getDatabase().update( "Account", values, "acctKey=?", selectionArgs );
    }

    /**
     * Looks up acctKey by an acctId given as text. It returns 0 when no row matches, which cannot
     * clash with a real key because autoincrement keys start at 1.
     */
    public static long queryAcctKey( String acctId )
    {
        String[] columns = new String[1];
        columns[0] = "acctKey";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = acctId;
        long result = 0;
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", columns, "acctId=?", selectionArgs, null, null, null );
        if( cursor.moveToNext() )
        {
            result = cursor.getLong( 0 );
        }
        cursor.close();
        return result;
    }

    public static Account findByAcctKey( long acctKey )
    {
        return queryByAcctKey( Long.toString( acctKey ) );
    }

    /**
     * Same forward-only rule as updateMessagesSequence, applied to the contacts sequence.
     */
    public static int updateContactsSequence( long acctKey, long newSequence )
    {
        ContentValues values = new ContentValues();
        values.put( "updSequenceContacts", newSequence );
        String[] selectionArgs = new String[2];
        selectionArgs[0] = Long.toString( acctKey );
        selectionArgs[1] = Long.toString( newSequence );
        return DatabaseHelper.getDatabase().update( "Account", values, "acctKey=? and updSequenceContacts<?",
                selectionArgs );
    }

    /**
     * Returns 0 when the account is missing or the column is 0.
     */
    public static long getMyContactKey( long acctKey )
    {
        String[] columns = new String[1];
        columns[0] = "myContactKey";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        long result = 0;
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", columns, "acctKey=?", selectionArgs, null, null, null );
        if( cursor.moveToNext() )
        {
            result = cursor.getLong( 0 );
        }
        cursor.close();
        return result;
    }

    /**
     * Loads a full account by a key given as text, or null when absent.
     */
    public static Account queryByAcctKey( String acctKey )
    {
        String[] selectionArgs = new String[1];
        selectionArgs[0] = acctKey;
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", Account.columnNames, "acctKey=?", selectionArgs, null,
                        null, null );
        Account result = cursor.moveToNext() ? new Account( cursor ) : null;
        cursor.close();
        return result;
    }

    /**
     * Writes only myContactKey without notification; returns rows changed.
     */
    public static int setMyContactKey( long acctKey, long myContactKey )
    {
        ContentValues values = new ContentValues();
        values.put( "myContactKey", myContactKey );
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        return DatabaseHelper.getDatabase().update( "Account", values, "acctKey=?", selectionArgs );
    }

    /**
     * Text-keyed counterpart of findAcctKey that loads the full first matching row, or null.
     */
    public static Account findByAcctId( String acctId )
    {
        String[] selectionArgs = new String[1];
        selectionArgs[0] = acctId;
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", Account.columnNames, "acctId=?", selectionArgs, null,
                        null, null );
        Account result = cursor.moveToNext() ? new Account( cursor ) : null;
        cursor.close();
        return result;
    }

    /**
     * Never returns null: a missing row, or a blob for which deserialize gives null, yields a new
     * empty list.
     */
    public static ArrayList<String> getCalendarList( long acctKey )
    {
        String[] columns = new String[1];
        columns[0] = "calendarList";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        ArrayList<String> result = null;
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", columns, "acctKey=?", selectionArgs, null, null, null );
        if( cursor.moveToNext() )
        {
            result = (ArrayList<String>) DatabaseHelper.deserialize( cursor.getBlob( 0 ) );
        }
        cursor.close();
        return result == null ? new ArrayList<String>() : result;
    }

    /**
     * The errorMsg is not null condition makes the count meaningful: 1 when a message was cleared,
     * 0 when the account is missing or had no message. No observers are notified.
     */
    public static int clearErrorMsg( long acctKey )
    {
        ContentValues values = new ContentValues();
        values.put( "errorMsg", (String) null );
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        return DatabaseHelper.getDatabase()
                .update( "Account", values, "acctKey=?  and errorMsg is not null", selectionArgs );
    }

    /**
     * Notifies account, chat room, message and contact observers so lists drop rows of the removed account.
     */
    public static void deleteByKey( long acctKey )
    {
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        // Only the Account row is removed here. Observers that requery ContactProvider no longer
        // get the pseudo-rows its queries build from this account by joining Account.
        DatabaseHelper.getDatabase().delete( "Account", "acctKey=?", selectionArgs );
        MyApplication.getAppContext().getContentResolver().notifyChange( AccountProvider.CONTENT_URI, null );
        MyApplication.getAppContext().getContentResolver().notifyChange( ChatRoomProvider.CONTENT_URI, null );
        MyApplication.getAppContext().getContentResolver().notifyChange( ChatMessagesProvider.CONTENT_URI, null );
        MyApplication.getAppContext().getContentResolver().notifyChange( ContactProvider.contentUri, null );
    }

    /**
     * Returns 0 when the account is missing or has no acctId.
     */
    public static long getAcctId( long acctKey )
    {
        String[] columns = new String[1];
        columns[0] = "acctId";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        long result = 0;
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", columns, "acctKey=?", selectionArgs, null, null, null );
        if( cursor.moveToNext() )
        {
            result = cursor.getLong( 0 );
        }
        cursor.close();
        return result;
    }

    /**
     * Gives 0 when the row is missing, not the field default of 20.
     */
    public static int getSoundMask( long acctKey )
    {
        String[] columns = new String[1];
        columns[0] = "soundMask";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        int result = 0;
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", columns, "acctKey=?", selectionArgs, null, null, null );
        if( cursor.moveToNext() )
        {
            result = cursor.getInt( 0 );
        }
        cursor.close();
        return result;
    }

    /**
     * Returns a partial Account carrying only acctKey and myContactKey, or null. Its other fields
     * keep constructor defaults, so calling save on it would overwrite the row's remaining
     * columns.
     */
    public static Account findKeysByAcctId( long acctId )
    {
        String[] columns = new String[2];
        columns[0] = "acctKey";
        columns[1] = "myContactKey";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctId );
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", columns, "acctId=?", selectionArgs, null, null, null );
        Account result = null;
        if( cursor.moveToNext() )
        {
            result = new Account();
            result.acctKey = cursor.getLong( 0 );
            result.myContactKey = cursor.getLong( 1 );
        }
        cursor.close();
        return result;
    }

    public static String getSoundMsg( long acctKey )
    {
        String[] columns = new String[1];
        columns[0] = "soundMsg";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        String result = null;
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", columns, "acctKey=?", selectionArgs, null, null, null );
        if( cursor.moveToNext() )
        {
            result = cursor.getString( 0 );
        }
        cursor.close();
        return result;
    }

    public static String getName( long acctKey )
    {
        String[] columns = new String[1];
        columns[0] = "name";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        String result = null;
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", columns, "acctKey=?", selectionArgs, null, null, null );
        if( cursor.moveToNext() )
        {
            result = cursor.getString( 0 );
        }
        cursor.close();
        return result;
    }

    /**
     * Partial Account with acctId and myContactKey only. acctKey stays 0 in the result, so save on
     * it would insert a new row rather than update this one.
     */
    public static Account findIdsByAcctKey( long acctKey )
    {
        String[] columns = new String[2];
        columns[0] = "acctId";
        columns[1] = "myContactKey";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", columns, "acctKey=?", selectionArgs, null, null, null );
        Account result = null;
        if( cursor.moveToNext() )
        {
            result = new Account();
            result.acctId = cursor.getLong( 0 );
            result.myContactKey = cursor.getLong( 1 );
        }
        cursor.close();
        return result;
    }

    /**
     * Like findIdsByAcctKey with acctType added, and with the same acctKey of 0 in the result.
     */
    public static Account findTypeByAcctKey( long acctKey )
    {
        String[] columns = new String[3];
        columns[0] = "acctId";
        columns[1] = "myContactKey";
        columns[2] = "acctType";
        String[] selectionArgs = new String[1];
        selectionArgs[0] = Long.toString( acctKey );
        Cursor cursor =
                DatabaseHelper.getDatabase().query( "Account", columns, "acctKey=?", selectionArgs, null, null, null );
        Account result = null;
        if( cursor.moveToNext() )
        {
            result = new Account();
            result.acctId = cursor.getLong( 0 );
            result.myContactKey = cursor.getLong( 1 );
            result.acctType = cursor.getString( 2 );
        }
        cursor.close();
        return result;
    }

    /**
     * Plain password; null on a new object, when nothing is stored, when decryption failed, or
     * after reportError.
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * Writes every scalar field plus subProductIdentifiers and calendarList. It does not write
     * password, deviceList, statusList or myStatusNoteList, and sends no change notification.
     */
    public void save( SQLiteDatabase db )
    {
        ContentValues values = new ContentValues();
        values.put( "acctId", acctId );
        values.put( "acctType", acctType );
        values.put( "cookie", cookie );
        values.put( "errorMsg", errorMsg );
        values.put( "name", name );
        values.put( "soundCal", soundCal );
        values.put( "soundMask", soundMask );
        values.put( "soundMsg", soundMsg );
        values.put( "subDescription", subDescription );
        // With a null date the column is left out: an insert stores NULL and an update keeps the
        // old value. The division truncates, so 12999 ms is stored as 12.
        if( subExpiryDate != null )
        {
            values.put( "subExpiryDate", subExpiryDate.getTime() / 1000 );
        }
        values.put( "subProductId", subProductId );
        values.put( "subProductIdentifiers", DatabaseHelper.serialize( subProductIdentifiers ) );
        values.put( "subReceipt", subReceipt );
        values.put( "subStatus", subStatus );
        values.put( "subTransactionId", subTransactionId );
        values.put( "timeoutAway", timeoutAway );
        values.put( "timeoutInactive", timeoutInactive );
        values.put( "typeData", typeData );
        values.put( "updSequenceConfig", updSequenceConfig );
        values.put( "updSequenceContacts", updSequenceContacts );
        values.put( "updSequenceMessages", updSequenceMessages );
        values.put( "updSequenceStatus", updSequenceStatus );
        values.put( "userid", userid );
        values.put( "myContactKey", myContactKey );
        values.put( "calendarList", DatabaseHelper.serialize( calendarList ) );
        values.put( "payPalURL", payPalURL );
        values.put( "certProvSvcWebTkt", certProvSvcWebTkt );
        values.put( "webTktSvcFed", webTktSvcFed );
        values.put( "stsAuthURL", stsAuthURL );
        values.put( "webTktSvcWin", webTktSvcWin );
        values.put( "deviceUuid", deviceUuid );
        values.put( "supportsNtlm", supportsNtlm ? 1 : 0 );
        // A positive key means update in place; otherwise insert and keep the new row id.
        // SQLiteDatabase.insert reports -1 on failure, which leaves the object unsaved, so a later
        // save inserts again.
        if( acctKey > 0 )
        {
            db.update( "Account", values, "acctKey=?", new String[] { Long.toString( acctKey ) } );
        }
        else
        {
            acctKey = db.insert( "Account", null, values );
        }
    }

    /**
     * Changes only the in-memory value and forgets the ciphertext; nothing is written and the
     * shared cache is untouched.
     */
    public void setPassword( String password )
    {
        this.password = password;
        this.encryptedPassword = null;
    }

    /**
     * Persists the password encrypted, so it must be called after the account has a key: with
     * acctKey 0 nothing is written and false is returned. A null or empty password writes NULL to
     * the column and returns false. So does a failed encryption, which also drops the cached
     * entry. True means ciphertext was stored and the cache holds the plain text.
     */
    public boolean savePassword( String password )
    {
        this.password = password;
        this.encryptedPassword = null;
        if( acctKey > 0 )
        {
            if( this.password != null && this.password.length() > 0 )
            {
			this.encryptedPassword = KeyStoreCipher.encrypt( password );
			if( this.encryptedPassword != null )
				passwordCache.put( this.acctKey, password );
			else
				passwordCache.remove( this.acctKey );
            }
            ContentValues values = new ContentValues();
            values.put( "password", this.encryptedPassword );
            Account.updateRow( values, acctKey );
        }
        return this.encryptedPassword != null;
    }

    /**
     * Records an account error. The stored and cached password are discarded, errorMsg is written
     * with a notification through updateAccount, and then showAccountStatus gets the same text.
     */
    public void reportError( String errorText )
    {
        this.encryptedPassword = null;
		this.password = null;
		passwordCache.remove( this.acctKey );
    	ContentValues values = new ContentValues();
        values.put( "errorMsg", errorText );
        // encryptedPassword was just set to null, so this clears the stored password column.
        values.put( "password", this.encryptedPassword );
        Account.updateAccount( values, acctKey );
        MyApplication.showAccountStatus( acctId, acctKey, errorText );
    }
}
