/*
 * Stand-in for the phone's own contacts provider (legacy authority "contacts"), which the device
 * supplies and Robolectric lacks. It is not part of the app: the start and the tests register it.
 * It stores what is inserted in SQLite and serves only the calls that the app makes: insert into
 * people, people/N/groupmembership, people/N/phones, people/N/contact_methods and groups; query of
 * each of those; delete of people together with their rows.
 */
package device.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.List;

public class ContactsProvider extends ContentProvider {
	private static final String[] CHILD_TABLES={"groupmembership","phones","contact_methods"};
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper=new SQLiteOpenHelper(getContext(),null,null,1){
			@Override
			public void onCreate(SQLiteDatabase aDb) {
				String sId="_id INTEGER PRIMARY KEY AUTOINCREMENT";
				aDb.execSQL("CREATE TABLE people("+sId+",name TEXT)");
				aDb.execSQL("CREATE TABLE groups("+sId+",name TEXT)");
				aDb.execSQL("CREATE TABLE groupmembership("+sId+",person INTEGER,group_id INTEGER)");
				aDb.execSQL("CREATE TABLE phones("+sId+",person INTEGER,type INTEGER,number TEXT)");
				aDb.execSQL("CREATE TABLE contact_methods("+sId
						+",person INTEGER,kind INTEGER,type INTEGER,data TEXT)");
			}
			@Override
			public void onUpgrade(SQLiteDatabase aDb,int aOld,int aNew) {}
		};
		return true;
	}

	/** people, groups, or people/N/TABLE; anything else is refused. */
	private static String table(Uri aUri) {
		List<String> lst=aUri.getPathSegments();
		String sTable=lst.get(lst.size()-1);
		boolean bTop=lst.size()==1&&(sTable.equals("people")||sTable.equals("groups"));
		boolean bChild=lst.size()==3&&lst.get(0).equals("people")
				&&List.of(CHILD_TABLES).contains(sTable);
		if(!bTop&&!bChild)
			throw new IllegalArgumentException("Unknown URI "+aUri);
		return sTable;
	}

	/** The person that a people/N/TABLE URI names, or null. */
	private static String person(Uri aUri) {
		List<String> lst=aUri.getPathSegments();
		return lst.size()==3?lst.get(1):null;
	}

	@Override
	public synchronized Uri insert(Uri aUri,ContentValues aValues) {
		String sTable=table(aUri);
		ContentValues values=new ContentValues(aValues);
		String sPerson=person(aUri);
		if(sPerson!=null)
			values.put("person",Long.parseLong(sPerson));
		long lId=helper.getWritableDatabase().insertOrThrow(sTable,null,values);
		return ContentUris.withAppendedId(aUri,lId);
	}

	@Override
	public synchronized Cursor query(Uri aUri,String[] aProjection,String aSelection,
			String[] aSelectionArgs,String aSortOrder) {
		String sPerson=person(aUri);
		return helper.getReadableDatabase().query(table(aUri),aProjection,
				sPerson==null?aSelection:"person=?",
				sPerson==null?aSelectionArgs:new String[]{sPerson},null,null,aSortOrder);
	}

	/** Deletes the people that the selection picks (all of them without one), and their rows. */
	@Override
	public synchronized int delete(Uri aUri,String aSelection,String[] aSelectionArgs) {
		if(!table(aUri).equals("people"))
			throw new IllegalArgumentException("Unknown URI "+aUri);
		SQLiteDatabase db=helper.getWritableDatabase();
		String sWhere=aSelection==null?"":" WHERE "+aSelection;
		db.beginTransaction();
		try {
			for(String sChild:CHILD_TABLES)
				db.delete(sChild,"person IN (SELECT _id FROM people"+sWhere+")",aSelectionArgs);
			int iCount=db.delete("people",aSelection,aSelectionArgs);
			db.setTransactionSuccessful();
			return iCount;
		}
		finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri aUri) {
		return null;
	}

	@Override
	public int update(Uri aUri,ContentValues aValues,String aSelection,String[] aSelectionArgs) {
		throw new UnsupportedOperationException("The app updates no contacts");
	}
}
