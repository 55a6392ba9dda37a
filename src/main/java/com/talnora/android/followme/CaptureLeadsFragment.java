/*
 * Lets an exhibitor capture leads by typing or scanning a badge ID, stores them in the local leads
 * table, and then opens a survey or lead detail screen for the saved row. Typed IDs go through
 * onClick and scanned IDs through captureLead into decryptData. decryptData looks up the
 * registrant by a hash of the abbreviation plus the badge ID and decrypts its data. It then either
 * asks the user to pick the right name from four shuffled choices or saves directly, and unknown
 * IDs can be kept as a pending lead. saveLead writes the row and hands its rowid to
 * handleSavedLead. Static fields hold the current fragment and the last scanner callback for the
 * static capture path and delayed scanner resets; onActivityCreated sets the fragment and
 * registers the survey-complete receiver that onDestroy removes.
 */
package com.talnora.android.followme;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talnora.android.followme.DataTypes.Lead;
import com.talnora.android.followme.DataTypes.Registrant;
import com.talnora.android.followme.LeadsListFragment.ScannerCallback;
import com.talnora.android.followme.ci2017peds.R;
import com.talnora.android.followme.scanner.ActivityCaptureFragment;
import com.mivarix.paneslayout.PanesActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CaptureLeadsFragment extends TimedFragment implements View.OnClickListener, SyncEngine.Delegate {
    
	public static final String TAG = "CaptureLeadsFragment";
	/**
	 * Delay in milliseconds before a posted resetScanner call runs after a pending save or a name
	 * pick in quick capture mode.
	 */
	public static final int RESET_DELAY = 4500;
	
	/**
	 * Badge ID input, assigned in InitializeCaptureLeadsTask.onPostExecute, so it is null until
	 * then, which clearInput guards against.
	 */
	EditText badgeIdTxt;
	/**
	 * Fragment that the two-argument handleSavedLead attaches new screens after and whose input it
	 * clears; set through saveCurrentFragment and shared by all instances.
	 */
	private static Fragment currentFragment;
	/**
	 * Scanner callback from the latest phishingCheck or savePendingLead call, read later by the
	 * broadcast receiver and the delayed resets; it becomes null after a typed entry.
	 */
	private static LeadsListFragment.ScannerCallback savedCallback;
	private Camera cameraDevice;
	/**
	 * Time in ms of the last survey-complete broadcast that was acted on, used to drop repeats.
	 */
	private long lastMessage;
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		    // Only this action counts, and only if at least 1000 ms passed since the last accepted
		    // one: broadcasts at 0, 600 and 1200 ms act on the first and third.
		    if (intent.getAction().equals("quickCaptureSurveyComplete;") && new Date().getTime() - lastMessage >= 1000) {
		        lastMessage = new Date().getTime();
		        // Closes the survey only when it is the active pane.
		        if(((PanesActivity) activity).getActiveFragmentTag().equals("SurveyFragment"))
                    popLastFragment();
		        if(getCallback() != null)
		            getCallback().resetScanner();
		        //if the quick capture feature is enabled -> there will be no lead detail activity
		        if(!LeadsListFragment.isQuickCaptureEnabled(activity)) {
        			// The broadcast must carry a long "id" extra naming the saved lead row.
        			Bundle args = new Bundle();
                    args.putLong("id", intent.getExtras().getLong("id"));
                    LeadDetailFragment leadDetailFragment = new LeadDetailFragment();
                    leadDetailFragment.setArguments(args);
                    addFragment(leadDetailFragment);
		        }
		    }
		}
	};

	/**
	 * Sets the tag the base class uses to identify this fragment; it matches TAG.
	 */
	public CaptureLeadsFragment() {
		this.fragmentTag = TAG;
	}

	/**
	 * Saves a lead from a scanned field map keyed id, first, last, title, company, email and
	 * phone. A badge already in leads only shows a toast. A registrant found locally is decrypted
	 * and stored; otherwise the map fields become a new unsynced Lead. A rowid of zero or more
	 * counts as success and, outside quick capture, opens the follow-up screen after prevFragment;
	 * a negative one shows the error toast.
	 */
	public static void saveScannedLead(PanesActivity act, HashMap<String, String> lead, ScannerCallback callback, Fragment prevFragment) {
		if (UserDatabase.queryHasResults(act, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] {lead.get("id")})) {
			displayToast(act, SyncEngine.localizeString(act, "Lead previously captured"));
		} else {
			long rowid = 0;
			Registrant registrant = UserDatabase.getRegistrant(act, lead.get("id"));
			if (registrant == null) {
				Lead l = new Lead();
				l.badgeId = lead.get("id");
				l.firstName = lead.get("first");
				l.lastName = lead.get("last");
				l.title = lead.get("title");
				l.company = lead.get("company");
				l.email = lead.get("email");
				l.phone = lead.get("phone");
				l.synced = 0;
				// Stored in epoch seconds, not milliseconds: 1500 ms becomes 1.
				l.date = System.currentTimeMillis() / 1000L;
				rowid = UserDatabase.addLead(act, l);
			} else {
				registrant.decryptData(act);
				rowid = UserDatabase.addLead(act, registrant);
			}

			if (rowid >= 0) {
			    if(LeadsListFragment.isQuickCaptureEnabled(act)) {
			        displayToast(act,  SyncEngine.localizeString(act, "Lead Successfully Captured"));
			    } else {
			        if (callback != null) {
			            callback.removeOrientationLock();
			        }
			        // this is opening the lead detail or survey fragment
			        handleSavedLead(act, rowid, prevFragment);
			    }
			} else {
				displayToast(act, SyncEngine.localizeString(act, "Error capturing lead"));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates capture_leads through the base class overload that takes a layout.
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.capture_leads);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // register to detect the completion of quick capture surveys to clear form and refresh.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mMessageReceiver, new IntentFilter("quickCaptureSurveyComplete;"));
        // Registers this instance as the fragment the static handleSavedLead path attaches screens
        // after; a newer CaptureLeadsFragment replaces it.
        saveCurrentFragment(this);
        init();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onActivityCreated so the receiver does not outlive the
		// fragment.
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mMessageReceiver);
	}

	private void init() {
        // View setup runs as an AsyncTask whose onPostExecute does the view work on the main
        // thread.
        new InitializeCaptureLeadsTask().execute();
	}

	private boolean qrCaptureCheck() {
		PackageManager pm = activity.getPackageManager();
		// True only if the device reports a camera; combined with the permission check to decide
		// whether scan controls show.
		return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	@Override
	public void syncDone() {
	}

	@Override
	public void onClick(View v) {
		// Trimming keeps surrounding spaces from changing the badge lookup.
		String badgeId = badgeIdTxt.getText().toString().trim();
		if (badgeId != null && badgeId.length() > 0) {
			// Only exhibitor devices may capture. The typed path passes no scanner callback, so
			// the name check can apply and the saved callback becomes null.
			if (SyncEngine.isExhibitorDevice(activity)) {
				decryptData((PanesActivity) activity, badgeId);
				// Input is cleared right after the lookup starts; any dialog it opens already
				// holds the badge ID.
				clearInput();
			} else {
				displayToast(activity, SyncEngine.localizeString(activity, "Error"));
			}
		} else {
			displayToast(activity, SyncEngine.localizeString(activity, "Please enter a Badge ID"));
		}
	}
	
	private void clearInput() {
		if (badgeIdTxt != null) {
			badgeIdTxt.setText("");
		}
	}

	/**
	 * Returns whether this device may capture leads. When it may not, it reloads the dashboard and
	 * shows a dialog whose OK pops this fragment. Errors from the dialog are only printed, and
	 * false is still returned.
	 */
	public boolean checkExhibitorDevice() {
		if (!SyncEngine.isExhibitorDevice(activity)) {
			try {
				ScreenRendererActivity.reloadDashboard(activity);
				new AlertDialog.Builder(activity)
					.setTitle(SyncEngine.localizeString(activity, "packageDisabled", "Package Disabled"))
					.setMessage(SyncEngine.localizeString(activity, "leadsDisabled", "The lead capture package has been disabled on your account."))
					.setPositiveButton(SyncEngine.localizeString(activity, "OK"), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							popLastFragment();
						}
					})
					.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Typed-entry path: treated as a fresh capture with no scanner callback.
	 */
	private static void decryptData(final PanesActivity act, final String badgeId) {
		decryptData(act, badgeId, false, null);
	}

	// Given the Badge ID, loads registrant from DB to decrypt and parse
	private static void decryptData(final PanesActivity act, final String badgeId, boolean synced, ScannerCallback callback) {
		// synced marks a re-save of a known lead: it skips the duplicate check and the name check,
		// and it makes saveLead update the row rather than insert one.
		if (!synced && UserDatabase.queryHasResults(act, "SELECT rowid FROM leads WHERE badgeId = ?", new String[] {badgeId})) {
			displayToast(act, SyncEngine.localizeString(act, "Lead previously captured"));
		} else {
			// The same abbreviation-prefixed ID feeds both the MD5 row key and the SHA decryption
			// key, so both must use this exact string.
			String badgeAbbr = SyncEngine.abbreviation(act) + badgeId;
			String id = SecurityUtils.md5(badgeAbbr);
			Cursor c = null;
			
			try {
				c = UserDatabase.getDatabase(act).rawQuery("SELECT firstName, lastName, data FROM registrants WHERE serverId = ?", new String[] {id});
				// With no matching registrant row, the ID goes to the pending-lead dialog instead.
				if (c.moveToFirst()) {
					String encryptedData = c.getString(2);
					byte[] data = null;
					// A Base64 failure is only printed; data stays null and is still passed to
					// decrypt, where any exception is caught below as a capture error.
					try {
						data = Base64.decode(encryptedData);
					} catch (Base64DecoderException ex) {
						ex.printStackTrace();
					}
					
					byte[] key = SecurityUtils.SHAHash(badgeAbbr);
					try {
						byte[] output = SecurityUtils.decrypt(key, data);
						JSONObject json = new JSONObject(new String(output, "UTF-8"));
						// Names come from the plain columns and override any names in the
						// decrypted JSON.
						json.put("firstName", c.getString(0));
						json.put("lastName", c.getString(1));
						// Leads from the camera scanner skip the name check. So do re-saves, and
						// so does any device where leadFishingCheck is off; that feature defaults
						// to on.
						boolean fromScanner = callback != null && callback instanceof ActivityCaptureFragment;
						if (!synced && SyncEngine.isFeatureEnabled(act, "leadFishingCheck", true) && !fromScanner) {
							phishingCheck(act, json, badgeId, callback);
						} else {
							saveLead(act, json, json.optString("firstName"), json.optString("lastName"), badgeId, synced);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
						displayToast(act, SyncEngine.localizeString(act, "Error capturing lead"));
					}
				} else {
					savePendingLead(act, badgeId, callback);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
	}

    /**
     * Asks what to do with an unknown badge ID. Re-Enter logs an Invalid Lead action and, when
     * there is a callback, reopens code entry. Save logs the action and stores a row named Pending
     * Lead that holds only the badge ID. The callback is saved first so the quick-capture reset
     * can find it.
     */
    private static void savePendingLead(final PanesActivity act, final String badgeId, final ScannerCallback callback) {
        saveCallback(callback);
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(SyncEngine.localizeString(act, "Lead Not Found"));
        builder.setMessage(SyncEngine.localizeString(act, "This ID is not recognized, what would you like to do?"));

        builder.setNeutralButton(SyncEngine.localizeString(act, "Re-Enter ID"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                UserDatabase.logAction(act, "Invalid Lead", badgeId);
                dialog.dismiss();
                if (callback != null) {
                    callback.displayCodeEntryDialog();
                }
            }
        });

        builder.setPositiveButton(SyncEngine.localizeString(act, "Save"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    UserDatabase.logAction(act, "Captured Pending Lead", badgeId);
                    JSONObject partialJson = new JSONObject();
                    partialJson.put("badgeId", badgeId);
                    partialJson.put("firstName", "Pending");
                    partialJson.put("lastName", "Lead");
                    // The first name Pending also keeps saveLead from logging a Captured Lead
                    // action.
                    saveLead(act, partialJson, badgeId);
                    if(LeadsListFragment.isQuickCaptureEnabled(act) && getCallback() != null) {
                        // getCallback() is read when the reset is posted, not when it fires:
                        // another capture within the 4500 ms replaces the saved callback, and a
                        // manual entry clears it.
                        final ScannerCallback resetCallback = getCallback();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                resetCallback.resetScanner();
                            }
                        }, RESET_DELAY);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        });

        builder.show();
    }

    private static void saveCallback(final ScannerCallback callback) {
       savedCallback = callback;
    }

    private static ScannerCallback getCallback() {
        return savedCallback;
    }

    /**
     * Public so other screens can register the fragment that the static save path attaches after.
     */
    public static void saveCurrentFragment(Fragment fragment) {
        currentFragment = fragment;
    }

	/**
	 * Shows the real full name shuffled among three decoys. Decoy first and last names are drawn
	 * by separate random queries, so one decoy can pair names from different registrants. Picking
	 * the real name saves the lead; any other pick dismisses the dialog with a warning toast.
	 */
	public static void phishingCheck(final PanesActivity act, final JSONObject json, final String badgeId, final ScannerCallback callback) {
		saveCallback(callback);
		String[] phishingFirstNames = new String[3];
		String[] phishingLastNames = new String[3];
		final String fullName = json.optString("firstName") + " " + json.optString("lastName");
		Cursor c = UserDatabase.getDatabase(act).rawQuery("SELECT firstName FROM registrants ORDER BY random() LIMIT 3", null);
		while (c.moveToNext()) {
			// Because of LIMIT 3, getPosition runs from 0 to 2, which matches the array size.
			phishingFirstNames[c.getPosition()] = c.getString(0);
		}
		c.close();
		
		c = UserDatabase.getDatabase(act).rawQuery("SELECT lastName FROM registrants ORDER BY random() LIMIT 3", null);
		while (c.moveToNext()) {
			phishingLastNames[c.getPosition()] = c.getString(0);
		}
		c.close();
		
		ArrayList<String> phishingFullNames = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			phishingFullNames.add(phishingFirstNames[i] + " " + phishingLastNames[i]);
		}
		phishingFullNames.add(fullName);
		Collections.shuffle(phishingFullNames);
		// Four entries: three decoys plus the real name.
		final String[] fullNamesArray = phishingFullNames.toArray(new String[4]);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle(SyncEngine.localizeString(act, "verifyLeadName", "Verify %%Lead%% Name"));
		builder.setItems(fullNamesArray, new DialogInterface.OnClickListener() {
		    @Override
            public void onClick(DialogInterface dialog, int which) {
		    	// Matching is by string, so a decoy identical to the real name also counts as
		    	// correct.
		    	if (fullName.equals(fullNamesArray[which])) {
    				saveLead(act, json, badgeId);
    			} else {
    				dialog.dismiss();
    				displayToast(act, SyncEngine.localizeString(act, "fishingAlert", "You have selected the wrong %%lead%%."));
    			}
    		    // The scanner reset is scheduled whether the pick was right or wrong, for the
    		    // callback saved when it is scheduled.
    		    if (LeadsListFragment.isQuickCaptureEnabled(act) && getCallback() != null) {
    		        final ScannerCallback resetCallback = getCallback();
    		        Handler handler = new Handler();
    		        handler.postDelayed(new Runnable() {
    		            public void run() {
    		                resetCallback.resetScanner();
    		            }
    		        }, RESET_DELAY);
    		    }
		    }
		});
		builder.show();
	}

	/**
	 * Both short overloads insert a new lead, with synced false, using the names found in json.
	 */
	private static void saveLead(PanesActivity act, JSONObject json, String badgeId) {
		saveLead(act, json, badgeId, null);
	}

	private static void saveLead(PanesActivity act, JSONObject json, String badgeId, ScannerCallback callback) {
		saveLead(act, json, json.optString("firstName"), json.optString("lastName"), badgeId, false);
	}

	/**
	 * Builds the row from the names, the badge ID and the optional fields, and always marks it
	 * unsynced with synced = 0.
	 */
	private static void saveLead(PanesActivity act, JSONObject json, String firstName, String lastName, String badgeId, boolean synced) {
		SQLiteDatabase db = UserDatabase.getDatabase(act);
		ContentValues cv = new ContentValues();
		cv.put("firstName", firstName);
		cv.put("lastName",	lastName);
		cv.put("badgeId",	badgeId);
		// A null fallback gives null for a missing key, which passes this test, so the column gets
		// the empty-string default of optString. A JSON null or the text "null" is skipped, which
		// leaves the column out.
		if (!"null".equals(json.optString("title", null)))
		    cv.put("title", json.optString("title"));
		if (!"null".equals(json.optString("company", null)))
            cv.put("company", json.optString("company"));
		if (!"null".equals(json.optString("phone", null)))
            cv.put("phone", json.optString("phone"));
		if (!"null".equals(json.optString("email", null)))
            cv.put("email", json.optString("email"));
		cv.put("synced", 0);

		ScreenRendererActivity.reloadDashboard(act);
		
		// A re-save updates the existing row by badge ID, keeps its original date and reports the
		// lead as previously captured.
		if (synced) {
			db.update("leads", cv, "badgeId = ?", new String[] {badgeId});
			displayToast(act, SyncEngine.localizeString(act, "leadPreviouslyCaptured", "%%Lead%% previously captured."));
			SyncEngine.userInfoUpdated(act);
		} else {
			// New rows get the capture time in epoch seconds, for example 1500 ms becomes 1.
			cv.put("date", System.currentTimeMillis() / 1000L);
			db.insertWithOnConflict("leads", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			// The rowid is read back by badge ID rather than from the insert result.
			Cursor c = db.rawQuery("SELECT rowid FROM leads WHERE badgeId = ?", new String[] {badgeId});
			if (c.moveToFirst()) {
			 	// Log lead captured
               if (!firstName.equals("Pending"))
               		UserDatabase.logAction(act, "Captured Lead", badgeId);
				// Each %@ is replaced in turn: Ana and Ruiz give "Ana Ruiz captured.".
				String message = SyncEngine.localizeString(act, "namedLeadCaptured", "%@ %@ captured.");
				message = message.replaceFirst("%@", firstName);
				message = message.replaceFirst("%@", lastName);
				displayToast(act, message);
				// The two-argument handleSavedLead attaches the next screen after the static
				// current fragment.
				handleSavedLead(act, c.getLong(0));
			} else {
				displayToast(act, SyncEngine.localizeString(act, "Error capturing lead"));
			}
			c.close();
		}
	}

	/**
	 * Opens the follow-up screen after prevFragment. It opens a SurveyFragment for the exhibitor's
	 * lead survey when one is set and survey capture is on, and otherwise a LeadDetailFragment.
	 * The two fragments read the row ID under different keys: leadId and id.
	 */
	public static void handleSavedLead(PanesActivity act, long id, Fragment prevFragment) {
        String leadSurvey = LeadsListFragment.getExhibitorLeadSurvey(act);
        Bundle args = new Bundle();
        TimedFragment newFragment;
        if (leadSurvey != null && LeadsListFragment.leadSurveyCaptureEnabled(act)) {
            ArrayList<String> surveys = new ArrayList<String>();
            surveys.add(leadSurvey);
            args.putSerializable("surveys", surveys);
            args.putString("type", "lead");
            args.putLong("leadId", id);
            newFragment = new SurveyFragment();
        } else {
            newFragment = new LeadDetailFragment();
            args.putLong("id", id);
        }
        newFragment.setArguments(args);
        act.addFragment(prevFragment, newFragment);
    }

	// launches SurveyFragment or LeadDetailFragment depending on Lead Survey configuration in User's Exhibitor Booth
	public static void handleSavedLead(PanesActivity act, long id) {
	    String leadSurvey = LeadsListFragment.getExhibitorLeadSurvey(act);
		if (leadSurvey != null && LeadsListFragment.leadSurveyCaptureEnabled(act)) {
			ArrayList<String> surveys = new ArrayList<String>();
			surveys.add(leadSurvey);
			SurveyFragment surveyFragment = new SurveyFragment();
			Bundle args = new Bundle();
			args.putSerializable("surveys", surveys);
			args.putString("type", "lead");
			// fromScanner records whether the camera capture screen is active when the survey
			// opens.
			args.putBoolean("fromScanner", act.getActiveFragmentTag().equals("ActivityCaptureFragment"));
			args.putLong("leadId", id);
			surveyFragment.setArguments(args);
			act.addFragment(currentFragment, surveyFragment);
		} else {
		    // With no survey, the lead list is refreshed through userInfoUpdated. Quick capture
		    // then only clears the typed input, and only if the current fragment is a capture
		    // screen.
		    SyncEngine.userInfoUpdated(act);
		    if(LeadsListFragment.isQuickCaptureEnabled(act)) {
		        if(currentFragment instanceof CaptureLeadsFragment)
		            ((CaptureLeadsFragment)currentFragment).clearInput();
		    } else {
		        Bundle args = new Bundle();
    			args.putLong("id", id);
    			LeadDetailFragment leadDetailFragment = new LeadDetailFragment();
    			leadDetailFragment.setArguments(args);
    			act.addFragment(currentFragment, leadDetailFragment);
			}
		}
    }

    TextView scan;

    @Override
    protected void populateActionBarMenuItems(List<View> menuItems) {
        // Builds the Scan action-bar item. It stays hidden without camera permission, which is
        // checked only on API M and above, or when the device has no camera.
        scan = new TextView(activity);
        scan.setText(SyncEngine.localizeString(activity, "Scan"));
        scan.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.ptToSp(activity, 20));
        scan.setTypeface(scan.getTypeface(), Typeface.BOLD);
        scan.setTextColor(Color.WHITE);
        scan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                scanBarcode();
            }
        });
        menuItems.add(scan);

        boolean hasPermission = Utils.apiLevelCheck(Build.VERSION_CODES.M) ? PermissionHandler.hasPermission(activity, Manifest.permission.CAMERA) : true;
        boolean show = false;
        if (hasPermission) {
            show = qrCaptureCheck();
        }
        if (show) {
            scan.setVisibility(View.VISIBLE);
        } else {
            scan.setVisibility(View.GONE);
        }
    }

    private void scanBarcode() {

        // Prompts with the explanation text when needed. Only a grant opens the scanner; a denial
        // does nothing.
        requestPermissions(
            SyncEngine.localizeString(activity, "scannerPermissionRequested", "The camera permission is required for scanning barcodes."),
            new String[]{Manifest.permission.CAMERA},
            new PermissionHandler.PermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    ActivityCaptureFragment activityCaptureFragment = new ActivityCaptureFragment();
                    Bundle args = new Bundle();
                    // Smart source scanning stays off unless the leadsSmartSource feature is
                    // enabled.
                    args.putBoolean("allowSmartSourceScan", SyncEngine.isFeatureEnabled(activity, "leadsSmartSource", false));
                    args.putBoolean("leadsCapture", true);
                    activityCaptureFragment.setArguments(args);
                    addFragment(CaptureLeadsFragment.this, activityCaptureFragment);
                }

                @Override
                public void onPermissionDenied() {
                }
            }
        );
    }

    /**
     * Entry point for scanned badge IDs: a fresh capture that carries the scanner callback, which
     * decides whether the name check applies.
     */
    public static void captureLead(final String badgeId, PanesActivity activity, ScannerCallback callback) {
    	CaptureLeadsFragment.decryptData(activity, badgeId, false, callback);
    }

    /**
     * Sets the title in doInBackground, then in onPostExecute finds and styles the views, wires
     * the buttons and decides whether the camera controls show.
     */
    private class InitializeCaptureLeadsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            setActionBarTitle(SyncEngine.localizeString(activity, "Leads"));
            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            // Help text
            TextView helpText = (TextView) findViewById(R.id.helpText);
            // Without a camera, the help text switches to a manual-entry hint.
            if (!qrCaptureCheck()) {
                helpText.setText(SyncEngine.localizeString(activity, "Enter Badge ID number below"));
            }
            GradientDrawable gdbg = new GradientDrawable();
            gdbg.setColor(Color.parseColor("#70ffffff"));
            gdbg.setCornerRadius(Utils.dpToPx(activity, 5));
            helpText.setBackgroundDrawable(gdbg);
            
            // Badge ID text field
            badgeIdTxt = (EditText) findViewById(R.id.badge_id);
            gdbg = new GradientDrawable();
            gdbg.setColor(Color.WHITE);
            gdbg.setCornerRadius(Utils.dpToPx(activity, 5));
            badgeIdTxt.setBackgroundDrawable(gdbg);
            
            Button captureBtn = (Button) findViewById(R.id.searchBtn);
            // This fragment's onClick handles the capture button, and badgeIdTxt is assigned
            // above, so it is set before any click can reach it.
            captureBtn.setOnClickListener(CaptureLeadsFragment.this);
            captureBtn.setBackgroundColor(Color.GREEN);
            
            Button scanBtn = (Button) findViewById(R.id.scanBtn);
            scanBtn.setBackgroundColor(Color.GREEN);
            scanBtn.setText(SyncEngine.localizeString(activity, "Scan Leads", "Scan Leads"));
            scanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scanBarcode();
                }
            });

           boolean hasPermission = Utils.apiLevelCheck(Build.VERSION_CODES.M) ? PermissionHandler.hasPermission(activity, Manifest.permission.CAMERA) : true;
           boolean show = false;
           if (hasPermission) {
               show = qrCaptureCheck();
           }
           if (show) {
               scanBtn.setVisibility(View.VISIBLE);
           } else {
               scanBtn.setVisibility(View.GONE);
               // Missing permission triggers one request. A grant reveals both the button and the
               // action-bar item, but only if the device has a camera.
               if (!hasPermission) {
                    ((PanesActivity) activity).getPermissionHandler().requestPermission(
                            SyncEngine.localizeString(activity, "scannerPermissionRequested", "The camera permission is required for scanning barcodes."),
                            new String[]{Manifest.permission.CAMERA},
                            new PermissionHandler.PermissionCallback() {
                                @Override
                                public void onPermissionGranted() {
                                    if (qrCaptureCheck()) {
                                        Button scanBtn = (Button) findViewById(R.id.scanBtn);
                                        scanBtn.setVisibility(View.VISIBLE);
                                        if (scan != null) {
                                            scan.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                @Override
                                public void onPermissionDenied() {
                                }
                            }
                        );
               }
           }

           // The background user info update starts only on exhibitor devices; when it completes
           // it calls the empty syncDone.
           if (CaptureLeadsFragment.this.checkExhibitorDevice()) {
               SyncEngine.backgroundUpdateUserInformation(activity, CaptureLeadsFragment.this);
           }

           helpManager.trigger("ch_tmpl_capture_leads");
       }
    }
}
