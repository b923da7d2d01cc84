/*
 * Writes people, phones and contact methods into the legacy Contacts provider through a
 * ContentResolver. addPerson returns the new person's Uri, which addPhone and addContactMethod
 * extend with their sub-directory, so a person must be added first.
 */
package org.obmetec.contacts;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

public class ContactsMan {
	private ContentResolver contentResolver;
	public ContactsMan(ContentResolver contentResolver){
		this.contentResolver=contentResolver;
	}
	/**
	 * Adds the person, then a group membership row under the returned person URI, unless aGrpId is
	 * -1 (no group chosen).
	 */
	public Uri addPerson(String aName,int aGrpId) {
		Log.v("ContactsMan" , "addPerson start");
		ContentValues values = new ContentValues();
		values.put("name",aName);		
		// The returned Uri identifies the new row and is the base for its group, phone and contact
		// method rows.
		Uri person=contentResolver.insert(android.provider.Contacts.People.CONTENT_URI,values);
		if(aGrpId==-1)
			return person;
		Uri grp=Uri.withAppendedPath(person, "groupmembership");
		values.clear();
		values.put("group_id", aGrpId);
		contentResolver.insert(grp, values);
		return person;
	}
	/**
	 * aType is stored unchanged in the type column as the provider's phone type code.
	 */
	public void addPhone(Uri aPerson,String aNumber,int aType){
		Log.v("ContactsMan" , "addPhone start");
		ContentValues values = new ContentValues();
		Uri uri=Uri.withAppendedPath(aPerson,
				android.provider.Contacts.People.Phones.CONTENT_DIRECTORY);
		values.put("type",aType);
		values.put("number",aNumber);
		contentResolver.insert(uri,values);		
	}
	/**
	 * aKind and aType are stored unchanged; aAddr goes into the data column.
	 */
	public void addContactMethod(Uri aPerson,String aAddr,int aType,int aKind){
		Log.v("ContactsMan" , "addContactMethod start");
		ContentValues values = new ContentValues();
		Uri uri=Uri.withAppendedPath(aPerson,
				android.provider.Contacts.People.ContactMethods.CONTENT_DIRECTORY);
		values.put("kind",aKind);
		values.put("data",aAddr);
		values.put("type",aType);
		contentResolver.insert(uri,values);		
	}
	/**
	 * Returns at once; the delete of all people runs on a new thread and the caller gets no notice
	 * when it ends.
	 */
	public void deleteAll(){
		Thread thr=new Thread(){
			public void run(){
				contentResolver.delete(android.provider.Contacts.People.CONTENT_URI,null,null);
			}
		};
		thr.start();
	}	
}
