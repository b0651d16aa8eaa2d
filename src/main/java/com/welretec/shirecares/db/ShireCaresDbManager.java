/*
 * Keeps a local SQLite copy of one user's account, the user's tracker cases and their refills, and
 * a drug-to-chemical name list, opened through SQLiteOpenHelper under the name SCMA. The insert
 * methods turn fields of objects built elsewhere into rows, and the read methods rebuild those
 * objects by column position, so they depend on the column order set in onCreate. Tracker cases
 * and refills sit in separate tables linked only by the case_id value: addTrackerCase writes both,
 * and getAllCaseDetails joins them back by running one refill query per tracker row. No table has
 * a key, so repeated inserts create duplicate rows.
 */
package com.welretec.shirecares.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.welretec.shirecares.type.DrugDetails;
import com.welretec.shirecares.type.RefillDetails;
import com.welretec.shirecares.type.TrackerDetails;
import com.welretec.shirecares.type.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ShireCaresDbManager extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "SCMA";
	private static final String TABLE_USER = "USER";
	private static final String TABLE_TRACKER = "TRACKER";
	private static final String TABLE_REFILL = "REFILL";
	private static final String TABLE_DRUG = "DRUG";
	/**
	 * KEY_ID names the user_id column of USER only; case_id is shared by USER, TRACKER and REFILL,
	 * and drug_name appears in both TRACKER and DRUG.
	 */
	private static final String KEY_ID = "user_id";
	private static final String KEY_NAME = "name";
	private static final String KEY_CASE_ID = "case_id";
	private static final String KEY_DRUG_NAME = "drug_name";
	private static final String KEY_REASON = "reason";
	private static final String KEY_STATUS = "status";
	private static final String KEY_APP_DATE = "approved_date";
	private static final String KEY_EXP_DATE = "expiry_date";
	private static final String KEY_REFILL_NO = "refill_no";
	private static final String KEY_REFILLS_DATE = "refill_date";
	private static final String KEY_DOB = "dob";
	private static final String KEY_PH_NO = "phone_number";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_PASSCODE = "passcode";
	private static final String KEY_DOC_NAME = "doctor_name";
	private static final String KEY_CHEMICAL_NAME = "chemical_name";

	public ShireCaresDbManager(Context context) {
		// The helper records version 1, and raising DATABASE_VERSION makes the platform call
		// onUpgrade on the next open.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_CASE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_USER+ "("
				+ KEY_ID + " varchar(50)," + KEY_NAME + " varchar(50),"
				+ KEY_EMAIL + " varchar(50)," + KEY_CASE_ID
				+ " text," + KEY_DOB + " varchar(30),"+ KEY_PASSCODE + " varchar(4),"
				+ KEY_PH_NO + " varchar(15)" + ")";
		db.execSQL(CREATE_CASE_TABLE);

		// Column order here is the index order getAllCaseDetails reads through SELECT *, so adding
		// or reordering columns shifts those indexes.
		String CREATE_CASE_TABLES = "CREATE TABLE IF NOT EXISTS " + TABLE_TRACKER+ "("
				+ KEY_CASE_ID + " varchar(50)," + KEY_DOC_NAME + " text,"
				+ KEY_DRUG_NAME + " text," + KEY_REASON
				+ " text," + KEY_STATUS + " integer,"+ KEY_APP_DATE + " varchar(25),"
				+ KEY_EXP_DATE + " varchar(25)" + ")";
		db.execSQL(CREATE_CASE_TABLES);

		// One row per refill, tied to its tracker case only by the case_id text; there is no
		// foreign key.
		String CREATE_REFILL_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_REFILL+ "("
				+ KEY_CASE_ID + " varchar(50)," + KEY_REFILL_NO + " integer,"
				+ KEY_REFILLS_DATE + " varchar(25)" + ")";
		db.execSQL(CREATE_REFILL_TABLE);
		
		// getAllDrugDetails reads drug_name as index 0 and chemical_name as index 1.
		String CREATE_DRUG_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_DRUG+ "("
				+ KEY_DRUG_NAME + " text," + KEY_CHEMICAL_NAME + " text"
				 + ")";
		db.execSQL(CREATE_DRUG_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
		// Together with the USER drop before it, every table is dropped, so an upgrade discards
		// all local users, cases, refills and drugs before onCreate rebuilds empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRACKER);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REFILL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DRUG);

		// Create tables again
		onCreate(db);
	}


	/**
	 * All CRUD Operations
	 */

	// Adding new User
	public void addUser(User user) {

		// user_id is not unique, so adding the same user twice leaves two rows and getUser returns
		// whichever the query yields first.
		SQLiteDatabase db = this.getWritableDatabase();


		ContentValues values = new ContentValues();
		values.put(KEY_ID, user.getUserId()); // User id
		values.put(KEY_NAME, user.getName()); // User name
		values.put(KEY_EMAIL, user.getEmail());
		values.put(KEY_CASE_ID, user.getCaseID());
		values.put(KEY_DOB, user.getDob());
		values.put(KEY_PASSCODE, user.getPasscode());
		values.put(KEY_PH_NO, user.getPhoneNo());

		// Inserting Row
		db.insert(TABLE_USER, null, values);
		// Each call closes the connection it opened, and the next method reopens one through the
		// helper.
		db.close(); // Closing database connection

	}

	// Getting single user
	public User getUser(String userId) {
		SQLiteDatabase db = this.getReadableDatabase();
		// The projection fixes the indexes read below, from 0 for user_id to 6 for phone_number.
		Cursor cursor = db.query(TABLE_USER, new String[] { KEY_ID,
				KEY_NAME, KEY_EMAIL, KEY_CASE_ID, KEY_DOB, KEY_PASSCODE, KEY_PH_NO }, KEY_ID + "=?",
				new String[] { userId }, null, null, null, null);
		// When no row matches, moveToFirst finds no row and the getString calls below throw
		// because the cursor is not on a row, so callers must pass an existing userId.
		if (cursor != null)
			cursor.moveToFirst();

		User user = new User();
		user.setUserId(cursor.getString(0));
		user.setName(cursor.getString(1));
		user.setEmail(cursor.getString(2));
		user.setCaseID(cursor.getString(3));
		user.setDob(cursor.getString(4));
		user.setPasscode(cursor.getString(5));
		user.setPhoneNo(cursor.getString(6));
		cursor.close();
		db.close();
		return user;
	}

	// Updating single user
	public void updateUser(User user) {
		// user_id appears only in the WHERE clause and is never rewritten; every row with that id
		// is updated, and none if it is absent.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_NAME, user.getName());
		values.put(KEY_EMAIL, user.getEmail());
		values.put(KEY_CASE_ID, user.getCaseID());
		values.put(KEY_DOB, user.getDob());
		values.put(KEY_PASSCODE, user.getPasscode());
		values.put(KEY_PH_NO, user.getPhoneNo());

		// updating row
		db.update(TABLE_USER, values, KEY_ID + " = ?",
				new String[] { user.getUserId() });
		db.close();
	}

	// Deleting single user
	public void deleteUser(User user) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Removes every row carrying this user_id, and nothing if none matches.
		db.delete(TABLE_USER, KEY_ID + " = ?",
				new String[] { user.getUserId() });
		db.close();
	}

	// Adding new TrackerDetails case
	public void addTrackerCase(ArrayList<TrackerDetails> trackerCase) {

		// Each insert runs on its own without a transaction, so an exception partway through
		// leaves the cases and refills already inserted in place.
		SQLiteDatabase db = this.getWritableDatabase();


		// Inserting Row
		for(TrackerDetails trackerdetails : trackerCase){
			ContentValues values = new ContentValues();
			values.put(KEY_CASE_ID, trackerdetails.getCaseID());
			values.put(KEY_DOC_NAME, trackerdetails.getPhysicianName());
			values.put(KEY_DRUG_NAME, trackerdetails.getDrugName());
			values.put(KEY_REASON, trackerdetails.getReason());
			values.put(KEY_STATUS, trackerdetails.getStatus());
			values.put(KEY_APP_DATE, trackerdetails.getApprovedDate());
			values.put(KEY_EXP_DATE, trackerdetails.getExpiryDate());

			// Refills are stored in their own table, keyed by the case id
			for (RefillDetails refill : trackerdetails.getRefillsList()) {

				ContentValues refilValue = new ContentValues();
				// Each refill copies its parent's case id, the only link getAllCaseDetails uses to
				// find it again; refills are written before their tracker row.
				refilValue.put(KEY_CASE_ID, trackerdetails.getCaseID());
				refilValue.put(KEY_REFILL_NO, refill.getRefillNo());
				refilValue.put(KEY_REFILLS_DATE, refill.getRefillSentDate());
				db.insert(TABLE_REFILL, null, refilValue);
			}

			db.insert(TABLE_TRACKER, null, values);

		}
		
		db.close(); // Closing database connection

	}
	
public void addDrug(DrugDetails drugDetails) {

		SQLiteDatabase db = this.getWritableDatabase();



		// Each map entry becomes one DRUG row, and existing rows are kept, so adding the same map
		// twice doubles them.
		for (Map.Entry<String, String> drug : drugDetails.getDrugChemicalName().entrySet()) 
		{
		    ContentValues drugvalue = new ContentValues();
		    drugvalue.put(KEY_DRUG_NAME, drug.getKey()); 
		    drugvalue.put(KEY_CHEMICAL_NAME, drug.getValue());
		    db.insert(TABLE_DRUG, null, drugvalue);
		}
			
		
		db.close(); // Closing database connection

	}

	
	
	public ArrayList<TrackerDetails> getAllCaseDetails() {

		ArrayList<TrackerDetails> tracker = new ArrayList<TrackerDetails>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + TABLE_TRACKER;

		SQLiteDatabase writeDB = this.getWritableDatabase();
		Cursor cursor = writeDB.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				TrackerDetails trackerCase = new TrackerDetails();
				// Indexes follow the TRACKER order from onCreate: 0 is case_id, 1 doctor_name, 2
				// drug_name, 3 reason, 4 status read as an int, 5 approved_date and 6 expiry_date.
				trackerCase.setCaseID(cursor.getString(0));
				trackerCase.setPhysicianName(cursor.getString(1));
				trackerCase.setDrugName(cursor.getString(2));
				trackerCase.setReason(cursor.getString(3));
				trackerCase.setStatus(cursor.getInt(4));
				trackerCase.setApprovedDate(cursor.getString(5));
				trackerCase.setExpiryDate(cursor.getString(6));

				// One refill query per tracker row, matched on case_id, so two tracker rows with
				// the same case id both receive the same refills; with no ORDER BY the refills
				// come in whatever order SQLite returns.
				Cursor cursorrefill	= writeDB.rawQuery("SELECT * FROM REFILL WHERE case_id = ?", new String[]{cursor.getString(0)});
				Log.d("SCMA", "SELECT * FROM REFILL WHERE case_id = ? "+cursorrefill.getCount());

				ArrayList<RefillDetails> refillDetails = new ArrayList<RefillDetails>();
				if (cursorrefill.moveToFirst()) {
					do {
						RefillDetails refillsDetails = new RefillDetails();
						Log.d("SCMA", cursorrefill.getInt(1)+" "+cursorrefill.getString(2));
						// REFILL index 0 is case_id, so 1 is refill_no and 2 is refill_date; a row
						// for case C1 with refill number 2 becomes a RefillDetails with number 2
						// and that row's date.
						refillsDetails.setRefillNo(cursorrefill.getInt(1));
						refillsDetails.setRefillSentDate(cursorrefill.getString(2));
						refillDetails.add(refillsDetails);

					}while (cursorrefill.moveToNext());
				}
				cursorrefill.close();
				// A case without refills gets an empty list, not null.
				trackerCase.setRefillsList(refillDetails);
				tracker.add(trackerCase);
			} while (cursor.moveToNext());
		}
		// Only the cursors are closed here; the database handle stays open.
		cursor.close();

		return tracker;
	}
	
	public DrugDetails getAllDrugDetails() {

		SQLiteDatabase writeDB = this.getWritableDatabase();
		Cursor cursor = writeDB.rawQuery("SELECT  * FROM DRUG", null);
		DrugDetails drugDetails = new DrugDetails();
		HashMap<String, String> drugNames = new HashMap<>();
		if (cursor.moveToFirst()) {
			do {
				// A repeated drug name collapses to one map entry, with the later row's chemical
				// name replacing the earlier one; an empty table yields an empty map.
				drugNames.put(cursor.getString(0), cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		drugDetails.setDrugChemicalName(drugNames);
		return drugDetails;
	}
	
	public void deleteTracker(){
		SQLiteDatabase writeDB = this.getWritableDatabase();
		// Clears TRACKER, REFILL and DRUG but leaves USER, so the stored user survives while case
		// and drug data are wiped.
		writeDB.delete("TRACKER", null, null);
		writeDB.delete("REFILL", null, null);
		writeDB.delete("DRUG", null, null);
		writeDB.close();
	}

}
