/*
 * Edits the two import settings in the "importContacts" shared preferences, which Contacts reads
 * back on resume. One radio group is filled at runtime with a button per contacts group whose view
 * id is the group's _id, so the checked id is the group id itself; the other maps three fixed
 * buttons to the Contacts.PREF_ORDER_* values. OK saves both and closes; Cancel closes without
 * writing.
 */
package org.obmetec.contacts;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class Prefs extends Activity {
	/**
	 * Contacts.readPrefs uses the same key strings as literals.
	 */
	public static final String PREFS_KEY_ORDER="namesOrder";
	public static final String PREFS_KEY_GRP_ID="grpId";
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prefs);
		setTitle("Preferences");
		SharedPreferences prefs=
			getSharedPreferences("importContacts",MODE_PRIVATE);
		int iGrp=prefs.getInt(PREFS_KEY_GRP_ID, -1);
		final RadioGroup rgGrps=(RadioGroup)findViewById(R.id.RadioPrefsGrpGroup);
		// managedQuery ties the cursor to this activity's lifecycle, so it is not closed here.
		Cursor cur=managedQuery(android.provider.Contacts.Groups.CONTENT_URI,
		  	new String[]{"name","_id"}
		  	,null,null,null);
		RadioButton rb;
		if(cur.moveToFirst()){
			do{
				rb=new RadioButton(this);
				rb.setText(cur.getString(0));
				// Using the group _id as the view id lets check and getCheckedRadioButtonId work
				// with group ids directly.
				rb.setId(cur.getInt(1));
				rgGrps.addView(rb);
			}
			while(cur.moveToNext());
		}
		// With the default -1, RadioGroup.check clears the selection, so no group is shown as
		// chosen.
		rgGrps.check(iGrp);
		
		int iOrder=prefs.getInt(PREFS_KEY_ORDER, Contacts.PREF_ORDER_FL);
		RadioGroup rg=(RadioGroup)findViewById(R.id.RadioPrefsGroup);
		// A stored value outside the three known ones leaves this group unchecked.
		switch(iOrder){
		case Contacts.PREF_ORDER_FL:
			rg.check(R.id.RadioFirstLast);
			break;
		case Contacts.PREF_ORDER_LF:
			rg.check(R.id.RadioLastFirst);
			break;
		case Contacts.PREF_ORDER_LCF:
			rg.check(R.id.RadioLastCmFirst);
			break;
		}
		View.OnClickListener onOk=new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				RadioGroup rg=(RadioGroup)findViewById(R.id.RadioPrefsGroup);
				// If no button is checked, the order falls back to first-last.
				int iOrder=Contacts.PREF_ORDER_FL;
				switch(rg.getCheckedRadioButtonId()){
				case R.id.RadioFirstLast:
					iOrder=Contacts.PREF_ORDER_FL;
					break;
				case R.id.RadioLastFirst:
					iOrder=Contacts.PREF_ORDER_LF;
					break;
				case R.id.RadioLastCmFirst:
					iOrder=Contacts.PREF_ORDER_LCF;
					break;
				}
				// -1 when no group is checked; ContactsMan.addPerson then skips the group
				// membership row.
				int iGrp=rgGrps.getCheckedRadioButtonId();
				SharedPreferences prefs=
					getSharedPreferences("importContacts",MODE_PRIVATE);
				SharedPreferences.Editor editor=prefs.edit();
				editor.putInt(PREFS_KEY_ORDER, iOrder);
				editor.putInt(PREFS_KEY_GRP_ID, iGrp);
				// commit writes synchronously, so the values are in place when Contacts resumes
				// and re-reads them.
				editor.commit();
				finish();
			}
		};
		View.OnClickListener onCancel=new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		Button btnOk=(Button)findViewById(R.id.ButtonPrefsOk);
		btnOk.setOnClickListener(onOk);
		Button btnCancel=(Button)findViewById(R.id.ButtonPrefsCancel);
		btnCancel.setOnClickListener(onCancel);
	}

}
