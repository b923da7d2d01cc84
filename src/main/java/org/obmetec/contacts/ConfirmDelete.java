/*
 * Shows a yes/no screen and returns the choice as the activity result, RESULT_OK to delete and
 * RESULT_CANCELED otherwise, which Contacts reads under REQUEST_DELETE before wiping contacts.
 */
package org.obmetec.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ConfirmDelete extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.confirmdelete);
		setTitle("Delete contacts confirmation");
		Button bOk=(Button)findViewById(R.id.ButtonDelOk);
		bOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Leaving with the back key also yields RESULT_CANCELED, the Activity default.
				setResult(RESULT_OK);
				finish();				
			}
		});
		Button bNo=(Button)findViewById(R.id.ButtonDelCancel);
		bNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

	}

}
