/*
 * Background task that AccountActivity starts with the username and password; it signs the
 * current account in with them and saves it to the preferences on success. Its result is
 * treated as an AccountService; when that account is logged in, the activity shows the account
 * info and UploadService is started with ACTION_UPLOAD.
 */
package se.ixriro.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import se.ixriro.service.UploadService;

public final class AccountConnectTask
extends AsyncTask
{
	final AccountActivity activity;
	Context context;

	public AccountConnectTask(AccountActivity activity, Context context)
	{
		this.activity = activity;
		this.context = context;
	}

	protected final Object doInBackground(Object[] params)
	{
		AccountService account = AccountRegistry.getCurrent();
		if (account.authorize((String)params[0], (String)params[1]))
		{
			SharedPreferences.Editor editor = context.getSharedPreferences("ixriro", Context.MODE_PRIVATE).edit();
			AccountRegistry.saveToPreferences(editor);
		}
		return account;
	}

	protected final void onPostExecute(Object result)
	{
	  AccountService account = (AccountService)result;
		super.onPostExecute(account);
		if (account.isLoggedIn())
		{
			activity.showAccountInfo();
			
			Intent intent = new Intent(context, UploadService.class);
			intent.setAction(UploadService.ACTION_UPLOAD);
			context.startService(intent);
		}
	}
}
