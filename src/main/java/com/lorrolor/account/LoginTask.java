/*
 * Runs a login on a background thread and reports the outcome to a delegate. doInBackground checks
 * the network and the URL given as the first execute argument. When asked to use stored
 * credentials, it loads them from a local SQLite Login table. It then posts the username and
 * password to the URL, and on a "success" JSON result saves the user ID, credentials and token
 * under one fixed row key. Failure text collects in strMessage and is handed to the delegate with
 * the result in onPostExecute, while logout deletes that same row.
 */
package com.lorrolor.account;

import android.app.Activity;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.lorrolor.Connectivity;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.soundcloud.api.Http;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Row key for the single stored login; the select, insert and delete all use it, so they
	 * always address the same row.
	 */
	public final static int LOGINID = 1;
	private Activity activity;
	private LoginTaskDelegate delegate;
	private String username, password;
	/**
	 * Stays empty on success, so the delegate gets "" then; most failure paths overwrite it before
	 * returning false.
	 */
	private String strMessage = "";
	/**
	 * Null when the username/password constructor is used; doInBackground treats null the same as
	 * false.
	 */
	private Boolean bUseCurrent;
	
	public interface LoginTaskDelegate {
        void loginTaskComplete(Boolean result, String message);
    }

	/** Use stored login */
	public LoginTask(Activity theActivity, LoginTaskDelegate theDelegate, Boolean useCurrent)
		{
		activity = theActivity;
		delegate = theDelegate;
		bUseCurrent = useCurrent;
		}

	/** Use Specific LoginData */
	public LoginTask(Activity theActivity, LoginTaskDelegate theDelegate, String theUsername, String thePassword)
		{
		activity = theActivity;
		delegate = theDelegate;
		username = theUsername;
		password = thePassword;
		}

	@Override
	protected Boolean doInBackground(String... args) {
		
		SQLiteDatabase db = null;
		// The login URL; execute must be given at least one argument or this indexing throws.
		String url = args[0];
		
		// Check Connection
		if(!Connectivity.isNetworkOnline(activity))
			{
			Log.i(getClass().getSimpleName(), "No Connection");
			strMessage = "No Connection.  Please try again";
			return false;
			}
		
		// Check URL
		if(url == null || url.equalsIgnoreCase(""))
			{
			Log.i(getClass().getSimpleName(), "No URL");
			strMessage = "An internal error occurred.  Please reset your app (code: 1001)";
			return false;
			}
		
		// Use stored login
		if(bUseCurrent!=null && bUseCurrent == true)
			{
			String sql = "";
			try
				{
				db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), 
												   Activity.MODE_PRIVATE, 
												   null);
				sql = "SELECT username, password FROM Login where loginId = '" + LOGINID + "'";
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				Cursor c = db.rawQuery(sql, null);
				// Only the first row is read; on a fresh cursor moveToNext moves to that first
				// row.
				if(c!= null && c.moveToNext())
					{
					username = c.getString(0);
					password = c.getString(1);
					if(!c.isClosed())
						c.close();
					}
				else
					{
					if(c!=null)
						c.close();
					strMessage = "No Login Stored";
					return false;
					}
				}
			catch(SQLException e)
				{
				// A failed query (for example when no login has succeeded yet, so the Login table
				// does not exist) is only logged; username stays null and the empty-username check
				// below reports it.
				e.printStackTrace();
				}
			catch(Exception e)
				{
				e.printStackTrace();
				}
			finally
				{
				if(db!=null)
					db.close();
				}
			}

		// Reached with either stored or passed-in credentials, so blank stored values fail here as
		// well.
		if(username == null || username.equalsIgnoreCase(""))
			{
			strMessage = "Please enter your username";
			return false;
			}
		
		if(password == null || password.equalsIgnoreCase(""))
			{
			strMessage = "Please enter your password";
			return false;
			}
		
		Log.i(getClass().getSimpleName(), "Login URL: " + url);
		
		try
			{
			// Send Request
			Map<String, String> mapData = new HashMap<String, String>(); 
			mapData.put("username", username);
			mapData.put("password", password);
			OAuthRequest request = new OAuthRequest(url, "", "" ,"", mapData);
			request.setRequestMethod("POST");
			String strResponse = request.sendRequest(); 
			
			if(strResponse == null || strResponse.equals(""))
				{
				strMessage = "Invalid response from the server.  Please try again. (code: 1002)";
				return false;
				}

			// Create JSON object and get attributes
			strResponse = Http.formatJSON(strResponse);
			JSONObject object = new JSONObject(strResponse);

			// Case-insensitive match; a response without "result" counts as a failed login.
			if(object.has("result") && object.getString("result").equalsIgnoreCase("success"))
				{
				Log.i(getClass().getSimpleName(), "Login - Success");
				// A missing ID or token is stored as an empty string instead of failing the login.
				String userId = object.has("ID") ? object.getString("ID") : "";
				String token = object.has("token") ? object.getString("token") : "";

				// Save attributes
				db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), 
						   						   Activity.MODE_PRIVATE, 
						   						   null);
				
				// The table is created only here, so the first successful login builds the schema
				// that the stored-login query and logout depend on.
				db.execSQL("CREATE TABLE IF NOT EXISTS Login(loginId TEXT PRIMARY KEY ASC, userId TEXT, username TEXT, password TEXT, token TEXT);");
				
			    String strSQL = "INSERT OR REPLACE INTO Login(" +
				   				"loginId, " +
					   			"userId, " +
	    						"username, " +
			    				"password, " +
				   				"token" +
			    				") VALUES(?, ?, ?, ?, ?);";

				Log.i(getClass().getSimpleName(), "SQL Insert: " + strSQL);
			    // INSERT OR REPLACE keyed on the fixed loginId overwrites any earlier login; the
			    // finally block still closes db after return true.
			    db.execSQL(strSQL, new Object[] { String.valueOf(LOGINID), userId, username, password, token });

			    return true;
				}

			// Failed Login
			Log.i(getClass().getSimpleName(), "Login - Failed");
			strMessage = "Invalid Username/Password. Please try again";
			return false;
			}
		catch (JSONException e) 
			{
			e.printStackTrace();
			strMessage = "Invalid response from the server.  Please try again. (code: 1002)";
			return false;
			}
		catch(SQLException e)
			{
			// No return here, so control reaches the final return false with this message.
			e.printStackTrace();
			strMessage = "An error occurred.  Please try again";
			}
		catch(java.lang.OutOfMemoryError e)
			{
			// Earlier failure paths all return, so strMessage is still "" here and the delegate
			// receives false with an empty message.
			e.printStackTrace();
			}
		catch(Exception e)
			{
			e.printStackTrace();
			strMessage = "An error occurred.  Please try again";
			}
		finally
			{
			if(db!=null)
				db.close();
			}
		return false;
		} 

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread after doInBackground; with no delegate the result is dropped.
		if(delegate!=null)
			delegate.loginTaskComplete(result, strMessage);
	}

	/**
	 * Deletes the stored login row on the calling thread, so a later stored-login task reports "No
	 * Login Stored"; errors such as a missing table are only logged.
	 */
	public void logout()
		{
		Log.i(getClass().getSimpleName(), "Logout");
		
		SQLiteDatabase db = null;
		String strSQL = "";
		try
			{
			db = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), 
											   Activity.MODE_PRIVATE, 
											   null);
		    strSQL = "DELETE from Login where loginId = '" + LOGINID + "'";
			Log.i(getClass().getSimpleName(), "SQL Insert: " + strSQL);
		    db.execSQL(strSQL);
			}
		catch(SQLException e)
			{
			e.printStackTrace();
			}
		catch(java.lang.OutOfMemoryError e)
			{
			e.printStackTrace();
			}
		catch(Exception e)
			{
			e.printStackTrace();
			}
		finally
			{
			if(db!=null)
				db.close();
			}
		}
	
	
}
