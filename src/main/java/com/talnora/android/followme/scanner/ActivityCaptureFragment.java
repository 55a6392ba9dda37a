package com.talnora.android.followme.scanner;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivarix.paneslayout.PanesActivity;
import com.talnora.android.followme.CaptureLeadsFragment;
import com.talnora.android.followme.LeadsListFragment;
import com.talnora.android.followme.PanesURILauncher;
import com.talnora.android.followme.SyncEngine;
import com.talnora.android.followme.TimedFragment;
import com.talnora.android.followme.UserDatabase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The barcode scanner. There is no camera here: the code is typed into the code entry dialog,
 * which opens on resume and on every reset. A code is recorded in userScannedCodes, then captured
 * as a lead (arg "leadsCapture") or launched as a URI. With "allowSmartSourceScan", a lead code
 * that is a JSON object with an "id" carries the contact itself and is saved as it is.
 */
public class ActivityCaptureFragment extends TimedFragment implements LeadsListFragment.ScannerCallback {

	public static final String TAG = "ActivityCaptureFragment";
	private static final String[] CONTACT_KEYS = {"id", "first", "last", "title", "company", "email", "phone"};

	private boolean allowSmartSourceScan;
	private boolean leadsCapture;
	private AlertDialog codeDialog;

	public ActivityCaptureFragment() {
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView prompt = new TextView(activity);
		prompt.setGravity(Gravity.CENTER);
		prompt.setText(SyncEngine.localizeString(activity, "Tap to enter a code"));
		prompt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				displayCodeEntryDialog();
			}
		});
		parentView = prompt;
		return prompt;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			allowSmartSourceScan = args.getBoolean("allowSmartSourceScan");
			leadsCapture = args.getBoolean("leadsCapture");
		}
		setTimedAction("Scan");
		setActionBarTitle(SyncEngine.localizeString(activity, "Scan"));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Held while scanning, as a camera preview needs; removeOrientationLock releases it.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		displayCodeEntryDialog();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (codeDialog != null) {
			codeDialog.dismiss();
		}
		removeOrientationLock();
	}

	@Override
	public void resetScanner() {
		if (isResumed()) {
			displayCodeEntryDialog();
		}
	}

	@Override
	public void removeOrientationLock() {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	@Override
	public void displayCodeEntryDialog() {
		if (codeDialog != null && codeDialog.isShowing()) {
			return;
		}
		final EditText codeText = new EditText(activity);
		codeText.setSingleLine(true);
		codeDialog = new AlertDialog.Builder(activity)
			.setTitle(SyncEngine.localizeString(activity, "Enter Code"))
			.setView(codeText)
			.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String code = codeText.getText().toString().trim();
					if (code.length() > 0) {
						handleCode(code);
					}
				}
			})
			.setNegativeButton(SyncEngine.localizeString(activity, "Cancel"), null)
			.show();
	}

	private void handleCode(String code) {
		ContentValues cv = new ContentValues();
		cv.put("fullUri", code);
		cv.put("date", System.currentTimeMillis() / 1000L);
		// A link has no type of its own: the QR history then shows its URI.
		if (leadsCapture) {
			cv.put("type", "CaptureLead");
		}
		UserDatabase.getDatabase(activity).insert("userScannedCodes", null, cv);

		if (!leadsCapture) {
			PanesURILauncher.launchUri(activity, Uri.parse(code), this);
			return;
		}
		HashMap<String, String> contact = allowSmartSourceScan ? parseContact(code) : null;
		if (contact != null) {
			CaptureLeadsFragment.saveScannedLead((PanesActivity) activity, contact, this, this);
		} else {
			CaptureLeadsFragment.captureLead(code, (PanesActivity) activity, this);
		}
		// Quick capture opens no detail pane, so the scanner takes the next code on its own.
		if (LeadsListFragment.isQuickCaptureEnabled(activity)) {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					resetScanner();
				}
			}, CaptureLeadsFragment.RESET_DELAY);
		}
	}

	/** The contact a smart-source badge code carries, or null when the code is not one. */
	private static HashMap<String, String> parseContact(String code) {
		try {
			JSONObject json = new JSONObject(code);
			if (!json.has("id")) {
				return null;
			}
			HashMap<String, String> contact = new HashMap<String, String>();
			for (String key : CONTACT_KEYS) {
				contact.put(key, json.optString(key, null));
			}
			return contact;
		} catch (JSONException e) {
			return null;
		}
	}
}
