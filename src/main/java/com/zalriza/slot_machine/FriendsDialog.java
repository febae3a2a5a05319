/*
 * Lets the player invite Odnoklassniki friends and rewards each invite through SlotActivity.
 * Opening the view starts a chain of background tasks. FriendsLoader fetches friend ids and
 * refreshes an expired session. FriendsInfoLoader then fetches names and drops friends who already
 * have the app or were invited before, and fills the list. The send button starts
 * NotificationsSender, which invites the checked friends, records them in shared preferences and
 * pays for them. All tasks reach the Odnoklassniki client through the host BillingActivity, and
 * each stops quietly when the dialog is no longer attached.
 */
package com.zalriza.slot_machine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zalriza.slot_machine.adapter.FriendsAdapter;
import com.zalriza.slot_machine.model.Friend;
import com.zalriza.slot_machine.util.Configuration;
import com.zalriza.slotto.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkTokenRequestListener;

public class FriendsDialog extends DialogFragment implements View.OnClickListener {

	private static final String LOG_TAG = "friends_dialog";
	
	private static final String UID_DELIMITER = " ";
	
	private static final int TOKEN_REFRESH_TIMEOUT = 3000;
	/**
	 * Limit on session refreshes in processResponse: a refresh is started only while the attempt
	 * count is at most this value.
	 */
	private static final int TRIES = 2;
	
	/**
	 * Preference key holding every invited uid as one space-separated string, appended by
	 * markUidsInvited and read by getUidsInvited.
	 */
	private static final String PREF_INVITED_UIDS = "invited_uids";
	
	private static final String ERROR_CODE = "error_code";
	private static final int ERROR_PERMISSION_DENIED = 10;
	private static final int ERROR_USER_INVOLVED_REQUIRED = 23;
	private static final int ERROR_SESSION_EXPIRED = 102;
	
	private static final long OK = 0;
	
	private Button btnClose;
	private Button btnSend;
	
	private ListView friendsList;
	private ProgressBar progress;
	
	public static void show(SlotActivity activity)
	{
		FriendsDialog dialog = new FriendsDialog();
		try
		{
			dialog.show(activity.getSupportFragmentManager(), null);
		}
		catch (IllegalStateException e)
		{
			Log.e(LOG_TAG, "illegal state exception", e);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setStyle(DialogFragment.STYLE_NORMAL, R.style.SlotDialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_ask_help, container);
		
		btnSend = (Button) v.findViewById(R.id.btn_ask_send);
		btnClose = (Button) v.findViewById(R.id.btn_ask_close);
		
		friendsList = (ListView) v.findViewById(R.id.list_ask_help);
		progress = (ProgressBar) v.findViewById(R.id.progress_ask);
		
		btnSend.setOnClickListener(this);
		btnClose.setOnClickListener(this);
		
		// start friends loading
		FriendsLoader loader = new FriendsLoader();
		loader.execute();
		
		return v;
	}
	

	@Override
	public void onClick(View v) {
		// The send button only becomes visible after FriendsInfoLoader has set the adapter, so the
		// adapter cast here is non-null when send is pressed. Every other click, meaning the close
		// button, dismisses.
		switch (v.getId()) {
		case R.id.btn_ask_send:
			FriendsAdapter adapter = (FriendsAdapter) friendsList.getAdapter();
			NotificationsSender sender = new NotificationsSender();
			List<Friend> friends = adapter.getItems();
			sender.execute(friends);
			break;

		default:
			dismiss();
			break;
		}
	}
		
	/**
	 * Turns the friends.get response array into the comma-joined list users.getInfo takes, e.g.
	 * [111,222] gives "111,222"; an empty array gives "".
	 */
	private String jsonArrayToString(String jsonArrayString) throws JSONException
	{
		JSONArray jsonArray = new JSONArray(jsonArrayString);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < jsonArray.length(); i++) 
		{
			sb.append(jsonArray.get(i));
			if (i < jsonArray.length() - 1)
			{
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	private List<Friend> jsonArrayToFriendsInfo(String jsonArrayString) throws JSONException 
	{
		JSONArray jsonArray = new JSONArray(jsonArrayString);
		List<Friend> friends = new ArrayList<Friend>();
		for (int i = 0; i < jsonArray.length(); i++) 
		{
			JSONObject json = jsonArray.getJSONObject(i);
			Friend f = new Friend();
			f.setUid(json.getLong("uid"));
			f.setName(json.getString("first_name"));
			f.setSurname(json.getString("last_name"));
			friends.add(f);
		}
		return friends;
	}

	/**
	 * Returns false when a session refresh was started, so the caller drops this result and the
	 * refreshed task reloads it. A body that is not a JSON object, such as the normal uid array,
	 * counts as valid.
	 */
	private boolean processResponse(final String result, AsyncTask<Void, Void, String> task, int tries) throws IOException
	{
		boolean valid = true;
		
		BillingActivity activity = (BillingActivity) getActivity();
		// Closed while friends.get ran: no refresh and no further loading.
		if (activity == null) return false;
		Odnoklassniki ok = activity.getOdnoklassniki();
		JSONObject json = null;
		
		try
		{
			json = new JSONObject(result);
		}
		catch (JSONException e)
		{
			// not a json
			return valid;
		}
		
		// optInt yields 0 when error_code is absent, so only an explicit session-expired code
		// triggers a refresh.
		int error = json.optInt(ERROR_CODE);		
		// With tries counting from 1, attempts 1 and 2 may refresh; on attempt 3 the error body is
		// passed on as valid, fails the array parse in onPostExecute and is only logged.
		if (error == ERROR_SESSION_EXPIRED && tries <= TRIES)
		{
			Log.e(LOG_TAG, "token expired, refreshing...");
			
			// spawn token refresher and friends load flow
			RefreshTokenRequestListener listener = new RefreshTokenRequestListener(task);
			ok.setTokenRequestListener(listener);
			ok.refreshToken(activity);
			valid = false;
		}
		
		return valid;
	}
	
	private List<Long> getUidsInvited(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences(Configuration.PREFS, 
				Context.MODE_PRIVATE);
		String uids = pref.getString(PREF_INVITED_UIDS, "");
		// A stored "111 222 " splits to ["111","222"] because split drops trailing empty strings;
		// an empty preference yields [""], which fails parsing and is skipped.
		String[] split = uids.split(UID_DELIMITER);
		List<Long> result = new ArrayList<Long>();
		for (String uid : split)
		{
			try
			{
				result.add(Long.parseLong(uid));
			}
			catch (NumberFormatException e)
			{
			}
		}
		
		return result;
	}
	
	private void markUidsInvited(Context context, List<String> uids)
	{
		SharedPreferences pref = context.getSharedPreferences(Configuration.PREFS, 
				Context.MODE_PRIVATE);
		// New uids are appended to the stored string, each followed by the delimiter; uids already
		// present are not deduplicated.
		StringBuilder builder = new StringBuilder();
		builder.append(pref.getString(PREF_INVITED_UIDS, ""));
		for (String uid : uids)
		{
			builder.append(uid);
			builder.append(UID_DELIMITER);
		}
		pref.edit().putString(PREF_INVITED_UIDS, builder.toString()).commit();
	}
	
	private void payForUids(final List<String> uids)
	{
		// Runs on the sender's background thread, so the payment is posted to the UI thread, one
		// unit per invited uid; it is skipped if the dialog is detached.
		final SlotActivity activity = (SlotActivity) getActivity();
		if (activity != null)
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.payForUsers(uids.size());
				}
			});
		}
	}
	
	private List<Long> getUidsWithApp(Odnoklassniki ok) throws JSONException, IOException
	{
		List<Long> uids = new ArrayList<Long>();
		String response = ok.request("friends.getAppUsers", null, "get");
		Log.d(LOG_TAG, "friends.getAppUsers: " + response);
		JSONObject json = new JSONObject(response);
		// Expects an object with a "uids" array; a missing key throws JSONException, which
		// FriendsInfoLoader catches, leaving the list unloaded.
		JSONArray jsonArray = json.getJSONArray("uids");
		for (int i = 0; i < jsonArray.length(); i++)
		{
			uids.add(jsonArray.getLong(i));
		}
		return uids;
	}
	
	private void removeWithIds(List<Friend> source, List<Long> ids)
	{
		// Removes through the iterator so the list can shrink during the loop; each contains call
		// scans ids linearly.
		Iterator<Friend> iter = source.iterator();
		while (iter.hasNext())
		{
			Friend f = iter.next();
			if (ids.contains(f.getUid())) iter.remove();
		}
	}
		
	private class RefreshTokenRequestListener implements OkTokenRequestListener {
		
		private AsyncTask<Void, Void, String> task;
		
		public RefreshTokenRequestListener(AsyncTask<Void, Void, String> task)
		{
			this.task = task;
		}

		@Override
		public void onSuccess(String accessToken) {
			// Runs the task handed over in processResponse; on error or cancel nothing reruns, and
			// the progress bar stays visible.
			task.execute();
		}
		
		@Override
		public void onError() {
			Log.e(LOG_TAG, "error refreshing");
		}
		
		@Override
		public void onCancel() {
			Log.e(LOG_TAG, "refresing canceled");
		}
	}
	
	private class FriendsLoader extends AsyncTask<Void, Void, String> {

		private int tries = 0;
		
		public FriendsLoader()
		{
		}
		
		public FriendsLoader(int t)
		{
			tries = t;
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try
			{
				// get friend uids
				BillingActivity activity = (BillingActivity) getActivity();
				// The dialog was closed before loading began.
				if (activity == null) return null;
				Odnoklassniki ok = activity.getOdnoklassniki();
				result = ok.request("friends.get", null, "get");
				Log.d(LOG_TAG, "friends.get: " + result);
				
				// Counted before processResponse, so the first call reports attempt 1.
				tries++;
				boolean valid = processResponse(result, new FriendsLoader(tries), tries);
				if (!valid) result = null;
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, String.format("exception Odnoklassniki friends.get; try: %d", tries), e);
				return null;
			}
			return result; 
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (result != null)
			{
				try
				{
					FriendsInfoLoader loader = new FriendsInfoLoader();
					loader.execute(jsonArrayToString(result));
				}
				catch (JSONException e)
				{
					Log.e(LOG_TAG, "exception parsing json", e);
				}
			}
		}
	}
	
	private class FriendsInfoLoader extends AsyncTask<String, Void, List<Friend>> {

		@Override
		protected List<Friend> doInBackground(String... uids) {
			List<Friend> friends = null;
			
			BillingActivity activity = (BillingActivity) getActivity();
			if (activity == null) return null;
			Odnoklassniki ok = activity.getOdnoklassniki();
			String uidsString = uids[0];
			
			// get friends info
			Map<String, String> params = new HashMap<String, String>();
			params.put("uids", uidsString);
			params.put("fields", "uid, last_name, first_name");
			
			try
			{
				String response = ok.request("users.getInfo", params, "get");
				friends = jsonArrayToFriendsInfo(response);
				
				// get friends that have app installed
				List<Long> uidsWithApp = getUidsWithApp(ok);
				// and remove them from invite list
				removeWithIds(friends, uidsWithApp);
				
				// remove uids we've already invited
				List<Long> uidsInvited = getUidsInvited(activity);
				removeWithIds(friends, uidsInvited);
				
				return friends;
			} 
			catch (IOException e) 
			{
				Log.e(LOG_TAG, "exception Odnoklassniki api method", e);
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(List<Friend> result) {
			if (result != null)
			{
				FriendsAdapter adapter = new FriendsAdapter(getActivity());
				adapter.addList(result);
				friendsList.setAdapter(adapter);
				progress.setVisibility(View.GONE);
				friendsList.setVisibility(View.VISIBLE);
				btnSend.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private class NotificationsSender extends AsyncTask<List<Friend>, Void, Void> {

		@Override
		protected Void doInBackground(List<Friend>... params) {
			List<Friend> friends = params[0];
			
			BillingActivity activity = (BillingActivity) getActivity();
			if (activity == null) return null;
			Odnoklassniki ok = activity.getOdnoklassniki();
			
			try
			{
				// send invites
				List<String> uidsInvited = new ArrayList<String>();
				// Only friends the user checked in the adapter are invited; with none checked
				// nothing is sent, but the dialog still closes.
				for (int i = 0; i < friends.size(); i++) 
				{
					Friend f = friends.get(i);
					if (f.isChecked())
					{
						uidsInvited.add(Long.toString(f.getUid()));
					}
				}
				if (uidsInvited.size() > 0)
				{
					Log.d(LOG_TAG, String.format("inviting %d friends", uidsInvited.size()));
					// Recording and payment follow the invite call, so an IOException from it
					// skips both and no uid is marked or paid for.
					ok.inviteFriends(uidsInvited, activity.getString(R.string.ask_for_help), "ANDROID, WEB");
					markUidsInvited(activity, uidsInvited);
					payForUids(uidsInvited);
				}
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "error sending notifications.sendSimple", e);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Dismisses whether sending succeeded or failed, unless the user closed it already.
			if (getActivity() != null) dismiss();
		}
	}
}
