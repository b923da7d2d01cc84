package org.obmetec.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import device.contacts.ContactsProvider;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/**
 * The start, not a test: does the host's part as the phone would. It registers the contacts
 * provider stand-in, starts the activity that the package manager resolves as the launcher and
 * prints its screen and menu. With -Dvcard=NAME (a file in /sdcard) it then taps Choose file, the
 * file's row and Import, and prints the results dialog and what the provider holds.
 * Run: mvn -q test -Dtest=Launch [-Dvcard=NAME]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Contacts main=open().get();
		for(int iId:new int[]{R.id.Hello,R.id.Button01,R.id.FileDescr,R.id.Button02})
			print(main.findViewById(iId));
		RoboMenu menu=new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for(int i=0;i<menu.size();i++){
			MenuItem item=menu.getItem(i);
			System.out.println("menu: "+item.getTitle()+(item.getIcon()!=null?" (icon)":""));
		}
		String sVcard=System.getProperty("vcard");
		if(sVcard==null)
			return;
		pick(main,choose(main),sVcard);
		print(main.findViewById(R.id.FileDescr));
		System.out.println("dialog: "+importPicked(main));
		try(Cursor cur=query("people")){
			while(cur.moveToNext()){
				String sPerson="people/"+cur.getLong(cur.getColumnIndexOrThrow("_id"));
				System.out.println("person: "+cur.getString(cur.getColumnIndexOrThrow("name"))
						+rows(sPerson+"/groupmembership")+rows(sPerson+"/phones")
						+rows(sPerson+"/contact_methods"));
			}
		}
	}

	static void print(View aView){
		TextView tv=(TextView)aView;
		System.out.println((aView instanceof android.widget.Button?"button: ":"text: ")+tv.getText()
				+(aView.getVisibility()==View.VISIBLE?"":" (hidden)"));
	}

	static String rows(String aPath){
		StringBuilder sb=new StringBuilder();
		try(Cursor cur=query(aPath)){
			while(cur.moveToNext()){
				sb.append("\n  ").append(aPath.substring(aPath.lastIndexOf('/')+1)).append(":");
				for(int i=0;i<cur.getColumnCount();i++)
					sb.append(" ").append(cur.getColumnName(i)).append("=").append(cur.getString(i));
			}
		}
		return sb.toString();
	}

	static Cursor query(String aPath){
		return RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.parse("content://contacts/"+aPath),null,null,null,null);
	}

	/** Registers the provider stand-in and starts the launcher activity, as the phone does. */
	@SuppressWarnings("unchecked")
	static ActivityController<Contacts> open() throws ClassNotFoundException{
		Robolectric.setupContentProvider(ContactsProvider.class,"contacts");
		Context ctx=RuntimeEnvironment.getApplication();
		Intent i=ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		Class<Contacts> cls=(Class<Contacts>)Class.forName(i.getComponent().getClassName());
		return Robolectric.buildActivity(cls,i).setup();
	}

	/** Starts the activity that aFrom asked for last. */
	static <T extends Activity> T next(Activity aFrom,Class<T> aCls){
		return Robolectric.buildActivity(aCls,shadowOf(aFrom).getNextStartedActivity()).setup().get();
	}

	/** The row of aName in the chooser's list, or -1. */
	static int row(FileChooser aFc,String aName){
		ListView lv=aFc.getListView();
		for(int i=0;i<lv.getCount();i++)
			if(aName.equals(lv.getItemAtPosition(i)))
				return i;
		return -1;
	}

	/** Taps Choose file and opens the chooser it asks for. */
	static FileChooser choose(Contacts aMain){
		aMain.findViewById(R.id.Button01).performClick();
		return next(aMain,FileChooser.class);
	}

	/** Taps the row of aName and hands the chooser's result back to aMain. */
	static void pick(Contacts aMain,FileChooser aFc,String aName){
		ListView lv=aFc.getListView();
		int iRow=row(aFc,aName);
		lv.performItemClick(lv.getAdapter().getView(iRow,null,lv),iRow,iRow);
		back(aMain,aFc);
	}

	/** Hands the finished aTo's result back to aFrom, which started it. */
	static void back(Activity aFrom,Activity aTo){
		shadowOf(aFrom).receiveResult(aTo.getIntent(),shadowOf(aTo).getResultCode(),
				shadowOf(aTo).getResultIntent());
	}

	/** Taps Import and waits for the results dialog; returns its message. */
	static String importPicked(Contacts aMain) throws Exception{
		aMain.findViewById(R.id.Button02).performClick();
		await(()->aMain.dlgResults.isShowing());
		return shadowOf(aMain.dlgResults).getMessage().toString();
	}

	/** Runs the main looper until aDone holds, for the app's own threads; 10 s at most. */
	static void await(Callable<Boolean> aDone) throws Exception{
		for(int i=0;i<500&&!aDone.call();i++){
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		if(!aDone.call())
			throw new AssertionError("timed out");
	}
}
