/*
 * Drives the import screen: the first button opens FileChooser, whose result names a file in
 * /sdcard and its vcard count; these are shown and a second button is revealed that hands the file
 * to VcardMan. The names order and group id come from the "importContacts" shared preferences and
 * are pushed into VcardMan just before each import. Progress and the final count arrive as
 * messages on hdlProgress. The options menu opens Prefs, or ConfirmDelete, whose OK result makes
 * ContactsMan delete every person.
 */
package org.obmetec.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public class Contacts extends Activity {
  
    /**
     * Menu item ids; the REQUEST_* codes tell apart the two activities started for a result.
     */
    static final int OPTIONS_DELETE=0;
    static final int OPTIONS_PREFS=1;
    static final int REQUEST_DELETE=1;
    static final int REQUEST_PICK_FILE=0;
    /**
     * Names order values stored under "namesOrder"; Prefs maps them to its radio buttons.
     */
    public static final int PREF_ORDER_FL=0;
    public static final int PREF_ORDER_LF=1;
    public static final int PREF_ORDER_LCF=2;
    ContactsMan cMan;
    VcardMan vMan;
    String sFileName;
    AlertDialog dlgResults;
    private int iOrder;
    private int iGrpId;
    /**
     * Message what codes understood by hdlProgress.
     */
    public static final int WHAT_STEP=0;
    public static final int WHAT_FINISH=1;
    /**
     * Created without a Looper argument, so it is bound to the thread that builds the activity;
     * WHAT_STEP carries an Integer for the title bar progress and WHAT_FINISH carries the number
     * of vcards imported.
     */
    Handler hdlProgress=new Handler(){
    	public void handleMessage(Message aMsg){
    		Log.v("handleMessage",""+aMsg.obj);
    		switch(aMsg.what){
    		case WHAT_STEP:
    			getWindow().setFeatureInt(Window.FEATURE_PROGRESS,(Integer)aMsg.obj);
    			break;
    		case WHAT_FINISH:
    			Log.v("threadId finish",""+Thread.currentThread().getId());
    			dlgResults.setMessage("Imported " + aMsg.obj + " vcard(s).");
    			dlgResults.show();
    			break;
    		}
    	}
    };
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.v("threadId create",""+Thread.currentThread().getId());
		super.onCreate(savedInstanceState);		
    	// requestWindowFeature must come before setContentView; it enables the progress bar that
    	// WHAT_STEP updates.
    	requestWindowFeature(Window.FEATURE_PROGRESS);        
        cMan=new ContactsMan(getContentResolver());
        vMan=new VcardMan(cMan);
        setContentView(R.layout.main);
        Button b=(Button)findViewById(R.id.Button01);
        b.setOnClickListener(fileListener);
        // One dialog is built up front and reused; each WHAT_FINISH only swaps its message.
        dlgResults=new AlertDialog.Builder(this).create();
        readPrefs();
    }
    @Override
    protected void onResume(){
    	super.onResume();
    	// Re-read on every return, so settings saved in Prefs, which is started without a result,
    	// apply to the next import.
    	readPrefs();
    }
    private View.OnClickListener fileListener=new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			try{
				Intent i=new Intent();
				i.setComponent(new ComponentName("org.obmetec.contacts",
				  	"org.obmetec.contacts.FileChooser"));
				startActivityForResult(i,REQUEST_PICK_FILE);
			}
			catch(Exception e){
				new AlertDialog.Builder(v.getContext()).setMessage(e.getMessage()).show();
			}
		}
	};
	/**
	 * Attached to Button02 only after a file has been chosen, so sFileName is set when it runs;
	 * order and group are copied in at click time so the latest preferences apply.
	 */
	private View.OnClickListener importListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try{
				Log.v("threadId clickListener",""+Thread.currentThread().getId());
				vMan.setOrder(iOrder);
				vMan.setGrpId(iGrpId);
				// The path is plain concatenation with the name FileChooser returned, which lists
				// only files directly in /sdcard.
				vMan.importVcardFile(new File("/sdcard/"+sFileName),hdlProgress);
			}    		
			catch(Exception e){
				new AlertDialog.Builder(v.getContext()).setMessage(e.getMessage()).show();
			}
		}
	};
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Button btn;
		TextView tv;
		// Any other result, including backing out of the chooser, leaves the screen unchanged.
		if(requestCode==REQUEST_PICK_FILE){
			if(resultCode==RESULT_OK){
				// Keys match those put by FileChooser.onListItemClick; the count arrives already
				// as text.
				sFileName=data.getStringExtra("org.obmetec.contacts.fileName");
				tv=(TextView)findViewById(R.id.FileDescr);
				String sDesc="File name: "+sFileName+"\n";
				sDesc+="Vcards: "+data.getStringExtra("org.obmetec.contacts.vcards");
				tv.setText(sDesc);
				tv.setVisibility(View.VISIBLE);
				btn=(Button)findViewById(R.id.Button02);
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(importListener);
			}			
		}
		else if(requestCode==REQUEST_DELETE){
			// Deletion starts only on explicit confirmation; ContactsMan runs it on its own
			// thread.
			if(resultCode==RESULT_OK)
				cMan.deleteAll();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu){

		aMenu.add(0,OPTIONS_DELETE,0,"Wipe All Contacts").setIcon(R.drawable.ic_menu_delete);
		aMenu.add(0,OPTIONS_PREFS,0,"Preferences").setIcon(R.drawable.ic_menu_preferences);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem aM){
		Intent i;
		switch(aM.getItemId()){
		case OPTIONS_DELETE:
			i=new Intent();
			i.setComponent(new ComponentName("org.obmetec.contacts",
			  	"org.obmetec.contacts.ConfirmDelete"));
			startActivityForResult(i,REQUEST_DELETE);			
			break;
		case OPTIONS_PREFS:
			i=new Intent();
			i.setComponent(new ComponentName("org.obmetec.contacts",
			  	"org.obmetec.contacts.Prefs"));
			startActivity(i);			
			break;
		}
		return true;
	}
	/**
	 * Defaults apply before Prefs has ever saved: first-last order and group -1, meaning no group
	 * membership is added.
	 */
	private void readPrefs(){
		SharedPreferences sPrefs=getSharedPreferences("importContacts",MODE_PRIVATE);
		iOrder=sPrefs.getInt("namesOrder", PREF_ORDER_FL);
		iGrpId=sPrefs.getInt("grpId", -1);
	}
}
