/*
 * Keeps one SQLiteOpenHelper for the IntelliIM.db file at schema version 31 and hands its writable
 * database to the table classes. getInstance or openDatabase must run before getDatabase, which
 * reads the shared instance without checking it. Creation and upgrade delegate to each table class
 * in a fixed order, and each opened connection has foreign keys switched on. Also converts objects
 * to and from byte arrays with Java serialization.
 */
package com.brariro.intelliim.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class DatabaseHelper extends SQLiteOpenHelper {

	static DatabaseHelper instance = null;

	private DatabaseHelper(Context context) {
		super(context, "IntelliIM.db", null, 31);
	}

	public static SQLiteDatabase getDatabase() {
		// Throws NullPointerException if no instance has been made yet.
		return instance.getWritableDatabase();
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context);
		}

		return instance;
	}

	/**
	 * Returns null for null input or when reading the object fails for any reason.
	 */
	public static Object deserialize(byte[] data) {
		Object result = null;
		if (data != null) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				ObjectInput in = new ObjectInputStream(bis);
				result = in.readObject();
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * Returns null for null input or when the object cannot be written.
	 */
	public static byte[] serialize(Serializable obj) {
		byte[] data = null;
		if (obj != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutput out = new ObjectOutputStream(bos);
				out.writeObject(obj);
				data = bos.toByteArray();
			} catch (Exception e) {
			}

		}

		return data;
	}

	public static SQLiteDatabase openDatabase(Context context) {
		if (instance == null) {
			getInstance(context);
		}
		return instance.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Account comes first because the other tables reference it, and Contact precedes
		// ContactGroups for the same reason.
		Account.createTable(db);
		Contact.createTable(db);
		GroupName.createTable(db);
		ContactGroups.createTable(db);
		ChatRooms.createTable(db);
		ChatMessages.createTable(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// SQLite leaves foreign key enforcement off on each new connection, so the on delete
		// cascade clauses act only because of this statement.
		db.execSQL("PRAGMA foreign_keys=ON");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each upgradeTable decides from oldVersion which steps apply; a table with nothing to
		// change does nothing.
		Account.upgradeTable(db, oldVersion, newVersion);
		Contact.upgradeTable(db, oldVersion, newVersion);
		GroupName.upgradeTable(db, oldVersion, newVersion);
		ContactGroups.upgradeTable(db, oldVersion, newVersion);
		ChatRooms.upgradeTable(db, oldVersion, newVersion);
		ChatMessages.upgradeTable(db, oldVersion, newVersion);
	}
}
