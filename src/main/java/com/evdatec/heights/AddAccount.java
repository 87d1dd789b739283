/*
 * Runs the account screen in one of three modes chosen by intent extras: signing in, registering a
 * new account, or editing the stored account's name and password. onCreate builds the form. It
 * hides fields the mode does not need and prefills from Facebook extras or from the stored login
 * preference. A tap on save checks connectivity, shows a progress dialog and starts a new thread
 * that runs configureAccount. That method validates the input, posts to the server's /login or
 * /register endpoint and reads the reply with inputStreamToString. The reply's leading keyword
 * decides between two outcomes: the comma-joined "login" preference is rewritten and the screen
 * closes, or a toast reports the failure.
 */
package com.evdatec.heights;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdatec.heights.util.AlertUtil;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.MD5Util;
import com.evdatec.heights.util.PrefUtils;
import com.evdatec.heights.util.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class AddAccount extends BaseActivity implements OnClickListener {

	private EditText mNameEdit;
	private EditText mEmailEdit;
	private EditText mPasswordEdit;

	private Button mSaveButton;

	private ConnectivityManager mSystemService;
	/**
	 * Sign-in mode: hides the name field, skips the name check and sends the form to /login.
	 */
	private boolean login = false;
	/**
	 * Edit mode: hides the email field and compares the form against startName and startPassword
	 * to decide which update requests to send.
	 */
	private boolean edit = false;
	private ProgressDialog pd;

	/**
	 * Set only when both Facebook extras arrive; it adds the v=1 part to the registration request.
	 */
	private boolean isFacebookRegister = false;
	/**
	 * Name and password as loaded from the stored login in edit mode; configureAccount sends a
	 * request only for a value that differs from these.
	 */
	private String startName, startPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.add_account);

		ImageView heights_logo = (ImageView) findViewById(R.id.heights_logo);
		// The default locale string is lowercased before the comparison, so only zh_TW gets the
		// Traditional Chinese logo and every other locale gets the English one.
		if(Locale.getDefault().toString().toLowerCase().equals("zh_tw"))
			heights_logo.setImageResource(R.drawable.logo1zh_tw);
		else
			heights_logo.setImageResource(R.drawable.logo1en);
		
		mSaveButton = (Button) findViewById(R.id.save);
		mNameEdit = (EditText) findViewById(R.id.name);
		mEmailEdit = (EditText) findViewById(R.id.email);
		mPasswordEdit = (EditText) findViewById(R.id.password);

		mSystemService = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			login = extras.getBoolean("login", false);
			edit = extras.getBoolean("edit", false);
			String fbEmail = extras.getString("fbEmail");
			String fbName = extras.getString("fbName");
			// Both Facebook values are needed; with either one missing the form stays empty and
			// the account registers as an ordinary one.
			if(fbEmail!=null && fbName!=null){
				isFacebookRegister = true;
				mNameEdit.setText(fbName);
				mEmailEdit.setText(fbEmail);

				mPasswordEdit.setFocusable(true);
			}
		}
		if (login) {
			findViewById(R.id.l_name).setVisibility(View.GONE);
			findViewById(R.id.name).setVisibility(View.GONE);
		}
		if (edit) {
			findViewById(R.id.l_email).setVisibility(View.GONE);
			findViewById(R.id.email).setVisibility(View.GONE);
			// This local string is the stored login preference, not the login flag, and it is used
			// only if it splits into exactly three comma fields.
			String login = PrefUtils.getString("login", null);
			if(login!=null && login.split(",").length == 3){
				((TextView)findViewById(R.id.l_section1)).setText(login.split(",")[0]);
				mPasswordEdit.setText(login.split(",")[1]);
				mNameEdit.setText(login.split(",")[2]);

				startName = mNameEdit.getText().toString();
				startPassword = mPasswordEdit.getText().toString();
			}
		}

		mSaveButton.setOnClickListener(this);
	}

	private void configureAccount(View v) {
		String loginPref = PrefUtils.getString("login", null);

		String name = "";
		if (!login) { // signup or account edit
			name = mNameEdit.getText().toString().trim();
			if (name.equals("")){
				pd.dismiss();
				AlertUtil.showAlert(AddAccount.this, R.string.required_fields,
						R.string.url_username_password_required);
				return;
			}
			// Editing needs a stored login of three fields because both update requests take the
			// email and the old password from it.
			if(edit && (loginPref==null || loginPref.split(",").length!=3)){
				Toast ts = Toast.makeText(AddAccount.this, getString(R.string.must_login_before_share), Toast.LENGTH_LONG);
				ts.setGravity(Gravity.CENTER, 0, 0);
				ts.show();
				pd.dismiss();
				return;
			}
		}
		

		String email = mEmailEdit.getText().toString().trim();
		String password = mPasswordEdit.getText().toString().trim();		

		// In edit mode the email field is hidden, so only the password is required there; the
		// other modes need both.
		if ((!edit && email.equals("")) || password.equals("")) {
			pd.dismiss();
			AlertUtil.showAlert(AddAccount.this, R.string.required_fields,
					R.string.url_username_password_required);
		} else {
			// Both timeouts come from Constants: one applies to opening the connection, the other
			// to each socket read.
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					Constants.TIMEOUT_CONNECTION);
			HttpConnectionParams
					.setSoTimeout(httpParameters, Constants.TIMEOUT_SOCKET);

			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpContext localContext = new BasicHttpContext();

			try {
				HttpPost httppost = null;
				HttpResponse response = null;

				if (edit) {	// modify login account

					// Nothing changed since the form loaded, so no request is sent.
					if(startName.equals(name) && startPassword.equals(password)){
						pd.dismiss();
						return;
					}

					// Rename request: action 2 carries the new and old names and authenticates
					// with the stored email and the stored password field.
					if(!startName.equals(name)){
						httppost = new HttpPost(Constants.SYS_URL + "/register");

						MultipartEntity reqEntity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						reqEntity.addPart("action", new StringBody("2"));
						reqEntity.addPart("sys", new StringBody(Constants.SYS));						
						reqEntity.addPart("name", new StringBody(name, Charset.forName("UTF-8")));
						reqEntity.addPart("oldname", new StringBody(startName));
						reqEntity.addPart("email", new StringBody(loginPref.split(",")[0]));
						reqEntity.addPart("pass", new StringBody(loginPref.split(",")[1]));
						// Each register request carries a placeholder JPEG; if building it throws,
						// the request is still sent without the image part.
						try {
							BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.placeholder);
							Bitmap bitmap = drawable.getBitmap();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							byte[] data = bos.toByteArray();
							reqEntity.addPart("image", new ByteArrayBody(data, "image.jpg"));
						} catch (Exception e) {
							e.printStackTrace();
						}

						httppost.setEntity(reqEntity);
						response = httpClient.execute(httppost, localContext);
					}

					// A rename's answer is read to its end first; the password changes only after UPDATE_OK.
					if(!startPassword.equals(password) && (response == null
							|| inputStreamToString(response.getEntity().getContent()).toString().startsWith("UPDATE_OK"))){
						httppost = new HttpPost(Constants.SYS_URL + "/register");

						MultipartEntity reqEntity = new MultipartEntity(
								HttpMultipartMode.BROWSER_COMPATIBLE);
						// Password request: action 4 sends the new password as typed and sends the
						// stored password field as the old one.
						reqEntity.addPart("action", new StringBody("4"));
						reqEntity.addPart("sys", new StringBody(Constants.SYS));
						reqEntity.addPart("pass", new StringBody(password));
						reqEntity.addPart("email", new StringBody(loginPref.split(",")[0]));
						reqEntity.addPart("oldpass", new StringBody(loginPref.split(",")[1]));
						
						try {
							BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.placeholder);
							Bitmap bitmap = drawable.getBitmap();
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
							byte[] data = bos.toByteArray();
							reqEntity.addPart("image", new ByteArrayBody(data, "image.jpg"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						httppost.setEntity(reqEntity);
						response = httpClient.execute(httppost, localContext);
					}

				} else if (login) {	// login
					httppost = new HttpPost(Constants.SYS_URL + "/login");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("email", email));
					// Sign-in sends the MD5 of the typed password, and this hashed value is what a
					// LOGIN_OK reply later stores.
					password = MD5Util.encode(password);
					nameValuePairs.add(new BasicNameValuePair("pass", password));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					response = httpClient.execute(httppost);
				} else {	// create new login account

					// Only new registrations check the email format; sign-in sends whatever was
					// typed.
					if (!Utils.validateEmail(email)) {
						pd.dismiss();
						AlertUtil.showAlert(AddAccount.this, R.string.required_fields,
								R.string.invalid_email);
						return;
					}

					httppost = new HttpPost(Constants.SYS_URL + "/register");
					MultipartEntity reqEntity = new MultipartEntity(
							HttpMultipartMode.BROWSER_COMPATIBLE);
					reqEntity.addPart("action", new StringBody("1"));
					reqEntity.addPart("sys", new StringBody(Constants.SYS));						
					reqEntity.addPart("name", new StringBody(name, Charset
							.forName("UTF-8")));
					reqEntity.addPart("email", new StringBody(email));
					reqEntity.addPart("pass", new StringBody(password));
					if(isFacebookRegister){
						reqEntity.addPart("v", new StringBody("1"));
					}
					try {
						BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(R.drawable.placeholder);
						Bitmap bitmap = drawable.getBitmap();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						byte[] data = bos.toByteArray();
						reqEntity.addPart("image", new ByteArrayBody(data, "image.jpg"));
					} catch (Exception e) {
						e.printStackTrace();
					}
					httppost.setEntity(reqEntity);
					response = httpClient.execute(httppost, localContext);
				}

				// Cloud messaging registration is attempted on any reply, before the reply text is
				// checked.
				if (response != null) {
					Main.registerForCloudMessaging(this);

					// When only the name changed, the rename reply was not read above, so it is
					// read here. In every other edit case this is the password reply.
					InputStream responseStream = response.getEntity()
							.getContent();
					StringBuilder builder = inputStreamToString(responseStream);
					if (builder.toString().startsWith("UPDATE_OK")) {
						// Each rewrite keeps the stored email. The password rewrite runs after the
						// name rewrite, so with both changed the final value holds the new name
						// and the MD5 of the new password. Example: renaming Amy to Ann alone
						// stores "email,storedpass,Ann".
						if(!startName.equals(name)){
							PrefUtils.putString("login", loginPref.split(",")[0]+ "," + loginPref.split(",")[1]+","+name);
						}						
						if(!startPassword.equals(password)){
							password = MD5Util.encode(password);
							PrefUtils.putString("login", loginPref.split(",")[0]+ "," + password+","+name);
						}							

						finish();
					} else if (builder.toString().startsWith("CREATE_ID_OK")) {
						// A new account is stored as email, MD5 password and name, the three-field
						// layout that edit mode expects.
						password = MD5Util.encode(password);
						PrefUtils.getString("login", null);
						PrefUtils.putString("login", email + ","
								+ password+","+name);

						// The handler is bound to this worker thread's looper, which onClick keeps
						// running. The second registration therefore runs 1.5 seconds later on
						// this same thread.
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								Main.registerForCloudMessaging(AddAccount.this);
							}
						}, 1500);
						finish();
					} 
					else if(builder.toString().startsWith("LOGIN_OK")){						
						// The text between the first and second colon of the LOGIN_OK reply
						// becomes the third stored field.
						String token = builder.toString().split(":")[1];
						String loginStr = email+","
								+password+","+token;
						PrefUtils.putString("login", loginStr);
						Handler h = new Handler();
						h.postDelayed(new Runnable() {
							@Override
							public void run() {
								Main.registerForCloudMessaging(AddAccount.this);
							}
						}, 1500);
						
						// Three broadcast actions from Constants announce the sign-in to their
						// receivers, and the result extra passes the LOGIN_OK status back to the
						// caller.
						this.sendBroadcast(new Intent(Constants.BROADCAST_ACTION[1]));
						this.sendBroadcast(new Intent(Constants.BROADCAST_ACTION[2]));
						this.sendBroadcast(new Intent(Constants.BROADCAST_ACTION[3]));

						final Bundle bundle = new Bundle();						
						bundle.putString("returnStatus", "LOGIN_OK");
						final Intent mIntent = new Intent();
						mIntent.putExtras(bundle);
						setResult(Activity.RESULT_OK, mIntent);
						
						finish();
					}
					else if (builder.toString().startsWith("SYSTEM_BUSY")) {
						Toast ts = Toast.makeText(AddAccount.this, getString(R.string.system_busy), Toast.LENGTH_LONG);
						ts.setGravity(Gravity.CENTER, 0, 0);
						ts.show();				
					}	
					else if(builder.toString().startsWith("ID_PRESENTED")){
						Toast ts = Toast.makeText(AddAccount.this, getString(R.string.id_presented), Toast.LENGTH_LONG);
						ts.setGravity(Gravity.CENTER, 0, 0);
						ts.show();
					}
					else {
						Toast ts = Toast.makeText(AddAccount.this,getString(R.string.acc_pass_error), Toast.LENGTH_LONG);
						ts.setGravity(Gravity.CENTER, 0, 0);
						ts.show();
					}
				} else {
					Toast ts = Toast.makeText(AddAccount.this,getString(R.string.system_busy), Toast.LENGTH_LONG);
					ts.setGravity(Gravity.CENTER, 0, 0);
					ts.show();
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast ts = Toast.makeText(AddAccount.this,getString(R.string.system_busy), Toast.LENGTH_LONG);
				ts.setGravity(Gravity.CENTER, 0, 0);
				ts.show();
			} finally {
				pd.dismiss();
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:

			// With no active network, no dialog is shown and no thread is started.
			if (mSystemService.getActiveNetworkInfo() == null) {
				AlertUtil.showAlert(AddAccount.this,
						R.string.no_network_title,
						R.string.no_network_message);
			} else {
				if (login) {
					pd = ProgressDialog.show(AddAccount.this,
							this.getString(R.string.account_setup),
							this.getString(R.string.sign_in), true, false);										
				} else {
					pd = ProgressDialog.show(AddAccount.this,
							this.getString(R.string.account_setup),
							this.getString(R.string.attempting_configure),
							true, false);
				}
				// configureAccount runs off the main thread because it blocks on HTTP.
				// Looper.prepare lets it show toasts and create handlers, and loop keeps the
				// thread serving delayed posts after configureAccount returns.
				Thread action = new Thread() {
					public void run() {
						Looper.prepare(); // to be able to make a Toast
						configureAccount(v);
						Looper.loop();
					}
				};
				action.start();
			}
			break;
		}
	}

	/**
	 * Joins every line of the stream without line breaks, so "A\nB" becomes "AB". It reads with
	 * the platform default charset and closes the reader after the last line. On an IOException it
	 * returns the text read so far.
	 */
	private StringBuilder inputStreamToString(InputStream is) {
		StringBuilder total = new StringBuilder();
		String line;
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
		try {
			while ((line = rd.readLine()) != null) {
				total.append(line);
			}
			rd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return total;
	}

	/**
	 * The action bar's up arrow, enabled in onCreate, closes the screen; other items go to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
}
