package com.talnora.android.followme;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talnora.android.followme.DataClasses.QueryResults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shows the questions of the surveys (arg surveys: ids in the show table surveys, whose json is
 * {"questions":[{"id":"q1","text":"..."}]}) with a text answer each. Submit stores the answers in
 * survey_responses for otherId (arg leadId for type "lead", else arg id) and sends
 * "surveyCompleted"; a lead survey also sends "quickCaptureSurveyComplete;" {id: leadId}, on which
 * CaptureLeadsFragment closes this screen. Other surveys close themselves.
 */
public class SurveyFragment extends TimedFragment {

	/** {surveyId, questionId} of each answer field, in the order of answers. */
	ArrayList<String[]> questions = new ArrayList<String[]>();
	ArrayList<EditText> answers = new ArrayList<EditText>();

	public SurveyFragment() {
		fragmentTag = "SurveyFragment";
	}

	/**
	 * Whether the survey exists and is open now (a NULL start or end date leaves that side open).
	 */
	public static boolean isLiveSurvey(Context ctx, String surveyId) {
		String now = Long.toString(System.currentTimeMillis() / 1000);
		return FMDatabase.queryHasResults(ctx, "SELECT serverId FROM surveys WHERE serverId = ? AND (startDate IS NULL OR startDate <= ?) AND (endDate IS NULL OR endDate >= ?)",
				new String[] { surveyId, now, now });
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ScrollView scroll = new ScrollView(activity);
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		int padding = Utils.dpToPx(activity, 8);
		form.setPadding(padding, padding, padding, padding);
		scroll.addView(form);
		questions.clear();
		answers.clear();

		ArrayList<String> surveys = (ArrayList<String>) getArguments().getSerializable("surveys");
		for (String surveyId : surveys) {
			QueryResults survey = FMDatabase.getDatabase(activity).rawQuery("SELECT title, json FROM surveys WHERE serverId = ?", new String[] { surveyId });
			if (!survey.moveToFirst()) {
				continue;
			}
			TextView title = new TextView(activity);
			title.setText(survey.getString(0));
			title.setTextSize(20);
			form.addView(title);
			try {
				JSONArray items = new JSONObject(survey.getString(1)).getJSONArray("questions");
				for (int i = 0; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					TextView text = new TextView(activity);
					text.setText(item.optString("text"));
					form.addView(text);
					EditText answer = new EditText(activity);
					form.addView(answer);
					questions.add(new String[] { surveyId, item.optString("id") });
					answers.add(answer);
				}
			} catch (JSONException e) {
				FMApplication.handleSilentException(e);
			}
		}

		Button submit = new Button(activity);
		submit.setText(SyncEngine.localizeString(activity, "Submit"));
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		form.addView(submit);
		parentView = scroll;
		return scroll;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(SyncEngine.localizeString(activity, "Survey"));
	}

	void submit() {
		Bundle args = getArguments();
		boolean lead = "lead".equals(args.getString("type"));
		long leadId = args.getLong("leadId");
		String otherId = lead ? Long.toString(leadId) : args.getString("id");
		long now = System.currentTimeMillis() / 1000;

		SQLiteDatabase db = UserDatabase.getDatabase(activity);
		for (int i = 0; i < answers.size(); i++) {
			String response = answers.get(i).getText().toString().trim();
			if (response.length() > 0) {
				ContentValues values = new ContentValues();
				values.put("otherId", otherId);
				values.put("surveyId", questions.get(i)[0]);
				values.put("questionId", questions.get(i)[1]);
				values.put("response", response);
				values.put("date", now);
				db.insert("survey_responses", null, values);
			}
		}

		hideKeyboard();
		LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
		broadcasts.sendBroadcast(new Intent("surveyCompleted"));
		if (lead) {
			// The lead was stored unsynced; upload it as a capture without a survey does.
			SyncEngine.userInfoUpdated(activity);
			Intent done = new Intent("quickCaptureSurveyComplete;");
			done.putExtra("id", leadId);
			broadcasts.sendBroadcast(done);
		} else {
			popLastFragment();
		}
	}
}
