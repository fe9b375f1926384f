/*
 * The "login" tab that MainActivity shows in place of the tabs that need a login. It sends the
 * username and password through LoginTask to the loginUrl setting. A good login is handed to the
 * hosting activity's loginTaskComplete (MainActivity, which then shows the hidden tabs); a refused
 * one leaves the tab as it is and shows LoginTask's message.
 */
package com.lorrolor.account;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrolor.R;

public class LoginFragment extends Fragment implements LoginTask.LoginTaskDelegate {

	private EditText usernameText;
	private EditText passwordText;
	private Button loginButton;
	private ProgressBar progressBar;
	private TextView messageText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login_fragment, container, false);

		usernameText = (EditText) v.findViewById(R.id.loginUsername);
		passwordText = (EditText) v.findViewById(R.id.loginPassword);
		progressBar = (ProgressBar) v.findViewById(R.id.loginProgressBar);
		messageText = (TextView) v.findViewById(R.id.loginMessage);
		loginButton = (Button) v.findViewById(R.id.loginButton);
		// A tap starts the login; the button stays disabled until the task answers.
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				login();
			}
		});

		return v;
	}

	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
	}

	public void onPageUnselected() {
		Log.i(getClass().getSimpleName(), "onPageUnselected: " + getClass().getCanonicalName());
		// Hides the keyboard when the user leaves this tab with a field still focused.
		hideKeyboard();
	}

	private void login() {
		hideKeyboard();
		messageText.setText("");
		// Disabling the button keeps a second tap from starting a second LoginTask while one is
		// running; loginTaskComplete enables it again.
		loginButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);
		// The username is trimmed but the password is sent as typed, so spaces in a password
		// count; the URL comes from the loginUrl string and is the task's only parameter.
		new LoginTask(getActivity(), this, usernameText.getText().toString().trim(), passwordText.getText().toString())
				.execute(getResources().getString(R.string.loginUrl));
	}

	@Override
	public void loginTaskComplete(Boolean result, String message) {
		// The task can finish after the fragment has left its activity; then getResources would
		// throw and the views are no longer shown, so the reply is ignored.
		if (!isAdded()) {
			return;
		}
		loginButton.setEnabled(true);
		progressBar.setVisibility(View.GONE);

		// A null result counts as refused.
		if (result != null && result) {
			Log.i(getClass().getSimpleName(), "Login accepted");
			// Only the activity's own handler reacts to a good login; an activity that doesn't
			// implement the delegate gets nothing, and the tab just hides its progress bar.
			if (getActivity() instanceof LoginTask.LoginTaskDelegate) {
				((LoginTask.LoginTaskDelegate) getActivity()).loginTaskComplete(result, message);
			}
		} else {
			Log.i(getClass().getSimpleName(), "Login refused: " + message);
			// An empty or missing message falls back to the login_failed string.
			messageText.setText((message == null || message.equals("")) ? getResources().getString(R.string.login_failed) : message);
		}
	}

	private void hideKeyboard() {
		// Needs the focused view's window token; with nothing focused it does nothing.
		if (getActivity() != null && getActivity().getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}
}
