/*
 * Lists the plain files directly in /sdcard and returns the tapped one to its caller. Selecting an
 * item, as with a trackball, pops up a small window with its vcard count that closes after five
 * seconds or on the next selection. A tap counts the vcards again and puts the name and count into
 * the result intent that Contacts reads.
 */
package org.obmetec.contacts;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileChooser extends ListActivity {
	/**
	 * The popup now shown, if any; shared by the selection listener, the click handler and
	 * rnnPwDis.
	 */
	PopupWindow pw;
	Handler hdlPwDis=new Handler();
	Runnable rnnPwDis=new Runnable(){
		@Override
		public void run() {
			if(pw!=null)
				pw.dismiss();
		}
	};
	TextView vPrev;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
        	super.onCreate(savedInstanceState);
            File f=new File("/sdcard");
            // File.list yields bare names, which later code joins back onto "/sdcard/".
            String[] fileNames=f.list(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String filename) {
					//if its a directory return false
					if(new File(dir.getAbsolutePath()+"/"+filename).isDirectory())
						return false;
					else
						return true;
				}});
            ArrayAdapter<String> aa=
            	new ArrayAdapter<String>(this,R.layout.listitem,fileNames);
            this.setListAdapter(aa);
            getListView().setItemsCanFocus(false);
            this.setContentView(R.layout.filechooser);
            // Selection, unlike a click, only previews the count and does not finish.
            getListView().setOnItemSelectedListener(listItemSel);
        }
        catch(Exception e){
        	new AlertDialog.Builder(this).setMessage(e.getMessage()).show();
        }
    }
	@Override
	protected void onListItemClick(ListView aList,View aView,int aPos,long aId){
		// Closes any preview before the activity ends.
		if(pw!=null)
			pw.dismiss();
		// Each row is a TextView from the listitem layout, so its text is the file name.
		String sFileName=((TextView)aView).getText().toString();
		Intent i=new Intent();
		i.putExtra("org.obmetec.contacts.fileName", sFileName);
		try {
		    i.putExtra("org.obmetec.contacts.vcards",""+
		    VcardMan.countVcards(new File("/sdcard/"+sFileName)));
		} catch (IOException e) {
			// The chooser stays open to show the error; nothing is handed back.
			new AlertDialog.Builder(this).setMessage(e.getMessage()).show();
			return;
		}
		setResult(RESULT_OK,i);
		finish();
	}
	AdapterView.OnItemSelectedListener listItemSel=new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView<?> aParent, View v, int aPos,
				long aId) {
			if(pw!=null)
				pw.dismiss();
			TextView tv=new TextView(v.getContext());
			CharSequence sFilename=((TextView)v).getText();
			try{
				File file=new File("/sdcard/"+sFilename);
				if(!file.isDirectory()){
					// Files of 300000 bytes or more are not counted, so their popup shows empty
					// text.
					if(file.length()<300000)
						tv.setText("Vcards: "+VcardMan.countVcards(file));
				}			
			}
			catch(Exception e){
				new AlertDialog.Builder(v.getContext()).setMessage(e.getMessage()).show();
			}
			// A 200 by 20 pixel, non-focusable popup placed 80 right of and 15 up from the row's
			// lower left corner.
			pw=new PopupWindow(tv,200,20,false);			
			pw.showAsDropDown(v,80,-15);
			// The runnable closes whatever popup is current, so the close pending from an earlier
			// selection is dropped and each popup stays its 5 seconds.
			hdlPwDis.removeCallbacks(rnnPwDis);
			hdlPwDis.postDelayed(rnnPwDis,5000);
		}
		@Override
		public void onNothingSelected(AdapterView<?> aParent) {}

	};
}
