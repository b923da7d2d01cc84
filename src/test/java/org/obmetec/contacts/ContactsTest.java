/*
 * Drives the app through its own screens and checks what lands in the contacts provider. Each test
 * writes vCard files under /sdcard with write(), opens the launcher activity with Launch.open(),
 * then picks and imports a file, or opens Preferences or the wipe dialog. The results are read
 * back with rows(). Each Launch.open() registers a fresh provider whose database lives only in
 * memory, so person ids restart at 1 after every open. Files are recorded in lstFiles and deleted
 * after each test. Import choices travel through the "importContacts" preferences, which
 * savePrefs() or the Prefs screen write before the import reads them.
 */
package org.obmetec.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test a job, through the app's own screens, then the rules the import rests on. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * A card with only an N property, so importing it adds one person with no phones, emails or
	 * group of its own.
	 */
	static final String CARD="BEGIN:VCARD\nN:Doe;John\nEND:VCARD\n";
	/**
	 * Every path a test creates, including the directory, so that removeFiles() can delete them
	 * after each test.
	 */
	final List<File> lstFiles=new ArrayList<File>();

	File write(String aName,String aText) throws Exception{
		// The chooser lists files by bare name, so tests pass f.getName() to Launch.row and
		// Launch.pick rather than the path.
		File f=new File("/sdcard/obmetec-test-"+aName);
		// Recorded before writing, so the file is still removed if the write throws.
		lstFiles.add(f);
		try(FileWriter fw=new FileWriter(f)){
			fw.write(aText);
		}
		return f;
	}

	@After
	public void removeFiles(){
		// File.delete() returns false instead of throwing, so a file a test has already deleted
		// does not stop the loop.
		for(File f:lstFiles)
			f.delete();
	}

	/** Picks aFile on aMain's screens, imports it and returns the dialog's message. */
	static String importFile(Contacts aMain,File aFile) throws Exception{
		Launch.pick(aMain,Launch.choose(aMain),aFile.getName());
		return Launch.importPicked(aMain);
	}

	/** The rows of a provider path, each as its columns aCols joined by '|'. */
	static List<String> rows(String aPath,String... aCols){
		List<String> lst=new ArrayList<String>();
		try(Cursor cur=Launch.query(aPath)){
			while(cur.moveToNext()){
				StringBuilder sb=new StringBuilder();
				// A column that holds null is appended as the text "null". An empty first value
				// adds no '|', because the separator is chosen by the builder's length.
				for(String sCol:aCols)
					sb.append(sb.length()>0?"|":"").append(cur.getString(cur.getColumnIndexOrThrow(sCol)));
				lst.add(sb.toString());
			}
		}
		return lst;
	}

	/**
	 * commit() writes synchronously, so the next Launch.open() already sees the values. A group id
	 * of -1 means no group, and the order is 0 to 2 as in importNamesPeopleInEachOrder.
	 */
	static void savePrefs(int aOrder,int aGrpId){
		RuntimeEnvironment.getApplication().getSharedPreferences("importContacts",Context.MODE_PRIVATE)
				.edit().putInt("namesOrder",aOrder).putInt("grpId",aGrpId).commit();
	}

	@Test
	public void startShowsMainScreenAndMenu() throws Exception{
		Contacts main=Launch.open().get();
		assertEquals(View.VISIBLE,main.findViewById(R.id.Button01).getVisibility());
		assertEquals(View.GONE,main.findViewById(R.id.FileDescr).getVisibility());
		assertEquals(View.GONE,main.findViewById(R.id.Button02).getVisibility());
		RoboMenu menu=new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("Wipe All Contacts",menu.findItem(Contacts.OPTIONS_DELETE).getTitle());
		assertEquals("Preferences",menu.findItem(Contacts.OPTIONS_PREFS).getTitle());
		assertNotNull(menu.findItem(Contacts.OPTIONS_DELETE).getIcon());
		assertNotNull(menu.findItem(Contacts.OPTIONS_PREFS).getIcon());
	}

	/** Selects row aRow of the chooser as keys do. */
	static void select(FileChooser aFc,int aRow){
		ListView lv=aFc.getListView();
		// getChildAt counts from the first visible row, so the visible offset is subtracted; the
		// id argument simply repeats the row.
		View v=lv.getChildAt(aRow-lv.getFirstVisiblePosition());
		// Calls the selection listener directly, as moving with keys would; unlike a click, this
		// only shows the count popup.
		lv.getOnItemSelectedListener().onItemSelected(lv,v,aRow,aRow);
	}

	static String popup(FileChooser aFc){
		// null while the popup is hidden, otherwise its text.
		return aFc.pw.isShowing()?((TextView)aFc.pw.getContentView()).getText().toString():null;
	}

	@Test
	public void chooseFileListsFilesPopsCountAndReturnsIt() throws Exception{
		File f=write("two.vcf",CARD+CARD);
		File big=write("big.vcf",CARD);
		try(RandomAccessFile raf=new RandomAccessFile(big,"rw")){
			// Exactly 300000 bytes, the smallest size that is left uncounted.
			raf.setLength(300000);
		}
		File dir=new File("/sdcard/obmetec-test-dir");
		dir.mkdir();
		lstFiles.add(dir);
		Contacts main=Launch.open().get();
		main.findViewById(R.id.Button01).performClick();
		assertEquals(Contacts.REQUEST_PICK_FILE,
				shadowOf(main).peekNextStartedActivityForResult().requestCode);
		FileChooser fc=Launch.next(main,FileChooser.class);
		int iRow=Launch.row(fc,f.getName());
		assertTrue(iRow>=0);
		// The directory gets no row, which gives -1.
		assertEquals(-1,Launch.row(fc,dir.getName()));
		select(fc,iRow);
		assertEquals("Vcards: 2",popup(fc));
		// Three of the first popup's 5 s pass. Selecting again at 3 s, it must still show 4 s
		// later (7 s after the first) and be gone 1 s after that (5 s after the second).
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// A newer popup keeps its own 5 s, whatever an earlier selection posted.
		select(fc,iRow);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("Vcards: 2",popup(fc));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(null,popup(fc));
		// Files of 300000 bytes and more are not counted.
		select(fc,Launch.row(fc,big.getName()));
		assertEquals("",popup(fc));
		Launch.pick(main,fc,f.getName());
		assertEquals("File name: "+f.getName()+"\nVcards: 2",
				((TextView)main.findViewById(R.id.FileDescr)).getText().toString());
		assertEquals(View.VISIBLE,main.findViewById(R.id.FileDescr).getVisibility());
		assertEquals(View.VISIBLE,main.findViewById(R.id.Button02).getVisibility());
	}

	@Test
	public void importAddsEachCardInSavedOrderAndGroup() throws Exception{
		savePrefs(Contacts.PREF_ORDER_LF,7);
		// A stray END:VCARD comes before any BEGIN and counts as no card. The second card's
		// quoted-printable name breaks with a soft '=' line end and must join into the name
		// asserted below.
		File f=write("cards.vcf","END:VCARD\n"
				+"BEGIN:VCARD\nVERSION:2.1\nN:Doe;John;Q\nTEL;TYPE=HOME:1\nTEL;TYPE=CELL:2\n"
				+"TEL;TYPE=WORK,VOICE:3\nTEL;TYPE=FAX:5\nTEL;TYPE=PAGER:6\nTEL;TYPE=VOICE:7\nTEL:8\n"
				+"EMAIL;TYPE=INTERNET:john@example.com\nEND:VCARD\n"
				+"BEGIN:VCARD\nN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:M=C3=BCller;J=\n=C3=BCrgen\n"
				+"END:VCARD\n");
		Contacts main=Launch.open().get();
		assertEquals("Imported 2 vcard(s).",importFile(main,f));
		assertEquals(List.of("1|Doe John Q","2|M\u00fcller J\u00fcrgen"),rows("people","_id","name"));
		// The provider stores group 7 without checking that such a group exists.
		assertEquals(List.of("7"),rows("people/1/groupmembership","group_id"));
		assertEquals(List.of("7"),rows("people/2/groupmembership","group_id"));
		List<String> lstPhones=rows("people/1/phones","number","type");
		// The provider is queried with no sort order, so the phones are sorted before comparing.
		// TEL;TYPE=VOICE and a bare TEL both map to type 7, and WORK,VOICE maps to 3.
		lstPhones.sort(null);
		assertEquals(List.of("1|1","2|2","3|3","5|5","6|6","7|7","8|7"),lstPhones);
		// The email is stored as kind 1, type 3.
		assertEquals(List.of("john@example.com|1|3"),
				rows("people/1/contact_methods","data","kind","type"));
		// A card without N adds nothing; a file without a card imports none. Each still ends.
		assertEquals("Imported 1 vcard(s).",
				importFile(Launch.open().get(),write("fn.vcf","BEGIN:VCARD\nFN:Acme\nTEL:1\nEND:VCARD\n")));
		// An empty result also depends on the fresh provider from Launch.open(), which holds
		// nothing from the earlier import.
		assertTrue(rows("people","name").isEmpty());
		assertEquals("Imported 0 vcard(s).",importFile(Launch.open().get(),write("none.vcf","END:VCARD\n")));
	}

	@Test
	public void importNamesPeopleInEachOrder() throws Exception{
		File f=write("order.vcf","BEGIN:VCARD\nN:Doe;John;Q\nEND:VCARD\n");
		String[] sNames={"John Doe Q","Doe John Q","Doe, John Q"};
		for(int iOrder=0;iOrder<3;iOrder++){
			savePrefs(iOrder,-1);
			// A new activity each round means a new provider, so person 1 is always the one just
			// imported.
			importFile(Launch.open().get(),f);
			assertEquals(List.of(sNames[iOrder]),rows("people","name"));
			// No group chosen: no membership.
			assertTrue(rows("people/1/groupmembership","group_id").isEmpty());
		}
	}

	@Test
	public void importOfRemovedFileShowsTheError() throws Exception{
		File f=write("gone.vcf",CARD);
		Contacts main=Launch.open().get();
		Launch.pick(main,Launch.choose(main),f.getName());
		// Deleted after picking but before Import, so the chosen path no longer opens.
		f.delete();
		main.findViewById(R.id.Button02).performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.contains(f.getPath()));
		assertTrue(rows("people","name").isEmpty());
	}

	@Test
	public void prefsSaveChoicesForNextImportAndCancelKeepsThem() throws Exception{
		ActivityController<Contacts> ctl=Launch.open();
		Contacts main=ctl.get();
		for(String sName:new String[]{"Family","Work"}){
			ContentValues values=new ContentValues();
			values.put("name",sName);
			// The groups table is fresh, so Family gets id 1 and Work id 2; the radio ids below
			// are those group ids.
			main.getContentResolver().insert(Uri.parse("content://contacts/groups"),values);
		}
		shadowOf(main).clickMenuItem(Contacts.OPTIONS_PREFS);
		Prefs prefs=Launch.next(main,Prefs.class);
		RadioGroup rgGrps=prefs.findViewById(R.id.RadioPrefsGrpGroup);
		assertEquals(2,rgGrps.getChildCount());
		assertEquals("Work",((TextView)rgGrps.findViewById(2)).getText());
		// No preferences have been saved yet, so no group is checked.
		assertEquals(-1,rgGrps.getCheckedRadioButtonId());
		rgGrps.check(2);
		((RadioGroup)prefs.findViewById(R.id.RadioPrefsGroup)).check(R.id.RadioLastCmFirst);
		prefs.findViewById(R.id.ButtonPrefsOk).performClick();
		assertTrue(prefs.isFinishing());
		// Takes main through pause and resume, as returning from Prefs would, before the next
		// import.
		ctl.pause().resume();
		assertEquals("Imported 1 vcard(s).",importFile(main,write("prefs.vcf",CARD)));
		// Last, comma, first order turns N:Doe;John into "Doe, John".
		assertEquals(List.of("Doe, John"),rows("people","name"));
		assertEquals(List.of("2"),rows("people/1/groupmembership","group_id"));

		shadowOf(main).clickMenuItem(Contacts.OPTIONS_PREFS);
		prefs=Launch.next(main,Prefs.class);
		rgGrps=prefs.findViewById(R.id.RadioPrefsGrpGroup);
		RadioGroup rgOrder=prefs.findViewById(R.id.RadioPrefsGroup);
		assertEquals(2,rgGrps.getCheckedRadioButtonId());
		assertEquals(R.id.RadioLastCmFirst,rgOrder.getCheckedRadioButtonId());
		rgGrps.check(1);
		rgOrder.check(R.id.RadioFirstLast);
		// Cancel must leave both saved values alone. The default -5 tells a missing key apart from
		// a stored -1.
		prefs.findViewById(R.id.ButtonPrefsCancel).performClick();
		assertTrue(prefs.isFinishing());
		SharedPreferences saved=prefs.getSharedPreferences("importContacts",Context.MODE_PRIVATE);
		assertEquals(Contacts.PREF_ORDER_LCF,saved.getInt("namesOrder",-5));
		assertEquals(2,saved.getInt("grpId",-5));
	}

	@Test
	public void wipeDeletesAllPeopleOnlyOnOk() throws Exception{
		Contacts main=Launch.open().get();
		// addPerson with -1 adds no group membership.
		Uri person=main.cMan.addPerson("John Doe",-1);
		main.cMan.addPhone(person,"555",2);
		main.cMan.addPerson("Jane Roe",-1);
		shadowOf(main).clickMenuItem(Contacts.OPTIONS_DELETE);
		ConfirmDelete dlg=Launch.next(main,ConfirmDelete.class);
		dlg.findViewById(R.id.ButtonDelCancel).performClick();
		Launch.back(main,dlg);
		// Allows time for any wipe that was started to take effect, so the count below shows that
		// Cancel deleted nothing.
		Thread.sleep(200);
		assertEquals(2,rows("people","name").size());

		shadowOf(main).clickMenuItem(Contacts.OPTIONS_DELETE);
		assertEquals(Contacts.REQUEST_DELETE,
				shadowOf(main).peekNextStartedActivityForResult().requestCode);
		dlg=Launch.next(main,ConfirmDelete.class);
		dlg.findViewById(R.id.ButtonDelOk).performClick();
		Launch.back(main,dlg);
		// The wipe's effect is polled through Launch.await rather than checked at once.
		Launch.await(()->rows("people","name").isEmpty());
		// The path "/people/1" loses its leading slash. Deleting people also removes their phone
		// rows, so this query finds none.
		assertTrue(rows(person.getPath().substring(1)+"/phones","number").isEmpty());
	}
}
