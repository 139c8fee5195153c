/*
 * Screen for connecting an account. The user types a username and password, and the connect
 * button, enabled only when both are non-empty, starts an AccountConnectTask and swaps the form
 * for a progress indicator. The task later calls showAccountInfo to display the profile link. If
 * the account from AccountRegistry is already logged in and the intent has no "edit" extra, the
 * info panel is shown straight away.
 */
package se.ixriro.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import se.ixriro.R;
import se.ixriro.controllers.TransitionActivity;

public class AccountActivity extends TransitionActivity
  implements TextWatcher, View.OnClickListener
{
	private boolean editMode;
	private EditText passwordField;
	private AccountService accountService;
  private InputMethodManager inputMethodManager;
	
  /**
   * Called from onCreate and from AccountConnectTask once the account is logged in. It hides the
   * intro and the form (GONE), shows the info panel (VISIBLE) and makes the connect button
   * INVISIBLE so it cannot be tapped.
   */
  final void showAccountInfo()
  {
    findViewById(R.id.accountintroduction).setVisibility(View.GONE);
    findViewById(R.id.accountconnectform).setVisibility(View.GONE);
    findViewById(R.id.accountinfo).setVisibility(View.VISIBLE);
    ((TextView)findViewById(R.id.accountprofile)).setText("ixriro.se/" + accountService.getUsername());
    findViewById(R.id.connectCreateButton).setVisibility(View.INVISIBLE);
  }
  
  /**
   * Empty TextWatcher hooks; only onTextChanged does any work.
   */
  public void afterTextChanged(Editable s) {}
  
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
	public void onClick(View view)
	{
	  switch (view.getId())
	  {
	  case R.id.connectCreateButton:
	    inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
	    
	    String username = ((EditText)findViewById(R.id.username)).getText().toString();
	    String password = ((EditText)findViewById(R.id.password)).getText().toString();
	    
	    new AccountConnectTask(this, this).execute(new String[] { username, password });
	    
	    // INVISIBLE rather than GONE keeps the header and fields occupying their space while the
	    // progress view is shown.
	    findViewById(R.id.headerbuttons).setVisibility(View.INVISIBLE);
	    findViewById(R.id.accountconnectfields).setVisibility(View.INVISIBLE);
	    
	    findViewById(R.id.accountprogress).setVisibility(View.VISIBLE);
	    break;
	  // Both the profile text and the profile_url view open the user's profile page in a browser,
	  // through an ACTION_VIEW intent built from the current username.
	  case R.id.accountprofile:
	  case R.id.profile_url:
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("http://ixriro.se/" + accountService.getUsername()));
	    startActivity(intent);
	    break;
	  }
	}
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
    
		((TextView)findViewById(R.id.title)).setText(R.string.accountconnecttitle);
    
		findViewById(R.id.connectCreateButton).setOnClickListener(this);
    
		((EditText)findViewById(R.id.username)).addTextChangedListener(this);
    
    passwordField = findViewById(R.id.password);
    passwordField.addTextChangedListener(this);
    
    findViewById(R.id.profile_url).setOnClickListener(this);
    findViewById(R.id.accountprofile).setOnClickListener(this);
    
    // Edit mode keeps the connect form visible even when the account is already logged in.
    editMode = getIntent().hasExtra("edit");
    
    accountService = AccountRegistry.getCurrent();
    if ((!editMode) && (accountService.isLoggedIn())) {
      showAccountInfo();
    }
    inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
    
    setupTransition();
	}

	protected void onDestroy()
	{
		super.onDestroy();
    Log.d("Ixriro", "[AccountActivity] onDestroy()");
	}

  protected void onPause()
  {
    super.onPause();
    Log.d("Ixriro", "[AccountActivity] onPause()");
  }
  
  protected void onResume()
  {
    super.onResume();
    Log.d("Ixriro", "[AccountActivity] onResume()");
  }
  
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    String username = ((EditText)findViewById(R.id.username)).getText().toString();
    String password = ((EditText)findViewById(R.id.password)).getText().toString();
    // Both fields are re-read on every keystroke, so the button reflects whichever field changed.
    // For example, username "a" with an empty password leaves the button disabled.
    findViewById(R.id.connectCreateButton).setEnabled(username.length() > 0 && password.length() > 0);
  }
}
