/*
 * Runs the login screen. It restores the last user name from the "UserSettings" preferences,
 * checks that both fields are filled, and on a button tap while online calls login, which only
 * shows a toast. It registers with EventBus between onStart and onStop, so a connection timeout
 * event alerts the user and dismisses the progress dialog. A second chain of methods handles a
 * companion tracking service package. checkTrackingService installs that package's bundled APK
 * from assets when it is missing, offers an update when the bundled version code is higher, asks
 * to start the service when no matching process is running, and otherwise opens MainActivity.
 */
package qa.isc.ISCDispatcher.activities;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xmlpull.v1.XmlPullParser;

import qa.isc.ISCDispatcher.R;
import qa.isc.ISCDispatcher.events.TimeOutConnectionEvent;
import qa.isc.ISCDispatcher.helpers.Global;
import qa.isc.ISCDispatcher.helpers.Helper;
import qa.isc.ISCDispatcher.util.PermissionUtils;

/**
 * Login Page Activity
 */
public class LoginActivity extends Activity
{
	/**
	 * Set when a login attempt starts. It is cleared when there is no connectivity, in
	 * cancelLogin, in the phone-state permission result, and when the tracking service is missing.
	 */
	boolean isLoading;
	SharedPreferences sharedPreferences;
	private View mLoginView;
	private View mProgressView;
	private View copyRightLayout;
	/**
	 * Name of the tracking service package that checkTrackingService looks up, compares versions
	 * for and searches for among running processes.
	 */
	String trackingServicePackageName = "qa.isc.trackingservice";
	/**
	 * Asset file name used both as the source to copy and as the target file name in Downloads.
	 */
	String apkName = "tracking-service.apk";
	/**
	 * Asset text file whose first line holds the version code of the bundled APK.
	 */
	String versionCodeTxtFile = "versionCode.txt";
	EditText userNameEditTxt;
	EditText passwordEditTxt;
	Button loginButton;
	TextInputLayout userNameLayout;
	TextInputLayout passwordLayout;
	TextView copyrights;
	ProgressDialog progressDialog;
	String IMEI;
	/**
	 * Request code that onRequestPermissionsResult checks, and that the denial snackbar reuses
	 * when it asks again.
	 */
	private static final int REQUEST_IEMI_PERMISSION = 8;
	private static String[] IEMIPermissions = {Manifest.permission.READ_PHONE_STATE};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Layout inflation and initialize run inside the try, so a failure is logged to file
		// instead of crashing, and the screen may be left partly set up.
		try
		{
			super.onCreate(savedInstanceState);
			setContentView(R.layout.login);
			sharedPreferences = getSharedPreferences("UserSettings", MODE_PRIVATE);
			mProgressView = findViewById(R.id.loading_progress);
			mLoginView = findViewById(R.id.login_view);
			copyRightLayout = findViewById(R.id.copyRightLayout);
			copyrights = findViewById(R.id.copyRights);
			initialize();
		}
		catch (Exception e)
		{
			Helper.logExceptionToFile(e);
		}
	}


	@Override
	public void onStart()
	{
		super.onStart();
		// Events arrive only between onStart and onStop, so a timeout is not handled while the
		// screen is hidden.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(copyrights != null)
		{
			copyrights.setText(String.format(getString(R.string.copy_rights), Calendar.getInstance().get(Calendar.YEAR)));
		}
	}

	@Override
	public void onStop()
	{
		EventBus.getDefault().unregister(this);
		if (progressDialog != null && progressDialog.isShowing())
		{
			// The dialog is hidden rather than dismissed, so the same instance can be shown again
			// by prepareProgressDialog.
			progressDialog.hide();
		}
		super.onStop();
	}
	/**
	 * Initialize Login Page
	 */
	private void initialize()
	{
		ActionBar myActionBar = getActionBar();
		if (myActionBar != null)
		{
			myActionBar.setDisplayShowHomeEnabled(true);
		}
		// Logging is switched on before the config file is read, so errors during startup can be
		// logged.
		Global.IsLoggingEnabled = true;
		setGlobalValueFromXml();
		userNameEditTxt = findViewById(R.id.emailText);
		passwordEditTxt = findViewById(R.id.passwordText);
		userNameLayout = findViewById(R.id.email_input_layout);
		passwordLayout = findViewById(R.id.password_input_layout);
		loginButton = findViewById(R.id.loginButton);
		String userName = sharedPreferences.getString("userName", "");
		// An empty default means no user name was saved; a saved one is filled in and focus moves
		// to the password field.
		if (!userName.isEmpty())
		{
			userNameEditTxt.setText(userName);
			passwordEditTxt.requestFocus();
		}
		loginButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Taps are ignored while an attempt is in progress. Because of short-circuit
				// evaluation, isFormValid does not even run during that time, so field errors are
				// not refreshed.
				if (!isLoading && isFormValid())
				{
					isLoading = true;
					String username = userNameEditTxt.getText().toString();
					String password = passwordEditTxt.getText().toString();

					if (Helper.isConnected(getApplicationContext()))
					{
						login(username, password, false);
					}else{
						// Resetting the flag when offline lets the user tap again once
						// connectivity returns.
						isLoading = false;
					}
				}
			}
		});

		passwordEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
			{
				// The Done key only hides the keyboard and consumes the event; it does not submit
				// the form.
				if (id == EditorInfo.IME_ACTION_DONE)
				{
					InputMethodManager input = (InputMethodManager) textView.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
					input.hideSoftInputFromWindow(textView.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Clears the previous errors first, then marks each empty field. When both fields are empty,
	 * the user name field requests focus last, so focus ends there.
	 */
	private boolean isFormValid()
	{
		String email = userNameEditTxt.getText().toString();
		String password = passwordEditTxt.getText().toString();
		userNameLayout.setErrorEnabled(false);
		passwordLayout.setErrorEnabled(false);
		userNameLayout.setError("");
		passwordLayout.setError("");

		boolean isValid = !email.isEmpty() && !password.isEmpty();
		if (!isValid)
		{
			if (password.isEmpty())
			{
				passwordLayout.setErrorEnabled(true);
				passwordLayout.setError(getApplicationContext().getString(R.string.required_field));
				passwordEditTxt.requestFocus();
			}
			if (email.isEmpty())
			{
				userNameLayout.setErrorEnabled(false);
				userNameLayout.setError(getApplicationContext().getString(R.string.required_field));
				userNameEditTxt.requestFocus();
			}
		}
		return isValid;
	}


	/**
	 * When offline, it runs cancelLogin to reset the flag, close the dialog and restore the form.
	 */
	private boolean isConnected()
	{
		if (!Helper.isConnected(getApplicationContext()))
		{
			cancelLogin();

			return false;
		}
		return true;
	}

	private void showProgress(final boolean show)
	{
		if (mProgressView != null)
		{
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (mLoginView != null)
		{
			mLoginView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if (copyRightLayout != null)
		{
			copyRightLayout.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}


	/**
	 * Creates the dialog only once and reuses it afterwards; setCancelable(false) stops the back
	 * key from closing it.
	 */
	private void prepareProgressDialog()
	{
		if (progressDialog == null)
		{
			progressDialog = new ProgressDialog(LoginActivity.this);
			progressDialog.setTitle(getString(R.string.loading));
			progressDialog.setMessage(getString(R.string.progress_dialog_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}else
		{
			progressDialog.show();
		}


	}

	/**
	 * Tells the user to install the latest app version instead of logging in
	 * @param _email    User Email
	 * @param _password User Password
	 */
	private void login(final String _email, final String _password, boolean _tryToLoginWithLastCredential)
	{
		try
		{
			Toast.makeText(getApplicationContext(), "Please download the latest EFT Dispatcher from Google Play Store to continue.", Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			cancelLogin();
			Helper.alert(getApplicationContext(), e.getMessage());
			e.printStackTrace();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// This answer always clears isLoading. A grant reads the device identifier through Helper;
		// a denial shows a snackbar that can request the permission again.
		if (requestCode == REQUEST_IEMI_PERMISSION)
		{
			isLoading = false;
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				IMEI = Helper.getDeviceIMEI(getApplicationContext());
			} else
			{
				PermissionUtils.displayConditionalPermissionDenialSnackbar(this, R.string.iemi_permission_message, IEMIPermissions, REQUEST_IEMI_PERMISSION, false);
			}
		}
	}

	/**
	 * MainActivity is started without finishing this activity, so the login screen stays beneath
	 * it on the back stack. SINGLE_TOP reuses an instance that is already on top.
	 */
	private void completeLogin()
	{
		Intent in = new Intent(getApplicationContext(), MainActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(in);

	}

	/**
	 * Undoes an attempt: it shows the toast, clears the flag, dismisses a showing dialog and
	 * brings the form back.
	 */
	private void cancelLogin()
	{
		Toast.makeText(getApplicationContext(), "Please download the latest EFT Dispatcher from Google Play Store to continue.", Toast.LENGTH_LONG).show();

		isLoading = false;
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		showProgress(false);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.settings)
		{
			startActivity(new Intent(this, SettingsActivity.class));
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * ThreadMode.MAIN delivers the event on the UI thread, so the alert and the dialog can be
	 * touched whichever thread posted it. isLoading is left unchanged here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTimeOutConnectionEvent(TimeOutConnectionEvent event)
	{
		Helper.alert(getApplicationContext(), getString(R.string.timeout_connection));
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}

	private boolean isOrientationLandScape()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Walks the parser events of res/xml/config. nextText moves the parser to the matching end
	 * tag, and next() then continues from there.
	 */
	private void setGlobalValueFromXml()
	{
		try
		{
			XmlResourceParser config = getResources().getXml(R.xml.config);
			while (config.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if (config.getEventType() == XmlPullParser.START_TAG)
				{
					if (config.getName().equals("page_size"))
					{
						// The page size is parsed only to validate the config value
						Integer.parseInt(config.nextText());
					}
				}
				config.next();
			}

		}
		catch (Throwable t)
		{
			Toast.makeText(this, "Request failed: "
					+ t.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * NameNotFoundException from getPackageInfo is the only signal that the package is absent.
	 */
	private boolean isPackageInstalled(String packageName, Context context)
	{
		PackageManager pm = context.getPackageManager();
		try
		{
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * A service is found only if its process name equals the package name exactly, so a service in
	 * a process with another name is not counted.
	 */
	private boolean isPackageRunning(String packageName)
	{
		ArrayList<ActivityManager.RunningServiceInfo> svcList = new ArrayList<>();
		ActivityManager am = (ActivityManager) this.getSystemService(
				Context.ACTIVITY_SERVICE);
		// The list of running services is not capped. Services are matched by process name.
		svcList.addAll(am.getRunningServices(Integer.MAX_VALUE));
		boolean rt = false;
		for (int i = 0; i < svcList.size(); i++)
		{
			if (svcList.get(i).process.equals(packageName))
			{
				rt = true;
				break;
			}
		}
		return rt;
	}

	/**
	 * Returns 0 when the package is not found, so any positive bundled version compares as newer.
	 */
	private int getPackageVersion(String packageName)
	{
		PackageManager pm = getPackageManager();
		int versionCode = 0;
		try
		{
			PackageInfo pInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			versionCode = pInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Helper.logExceptionToFile(e);
		}
		return versionCode;
	}

	private int getApkVersion(String versionCodeTxtFile)
	{
		BufferedReader bufReader = null;
		try
		{
			bufReader = new BufferedReader(new InputStreamReader(getApplicationContext().getAssets().open(versionCodeTxtFile)));

			// Only the first line is read. A non-numeric line throws NumberFormatException, which
			// this method does not catch.
			int versionCode = Integer.parseInt(bufReader.readLine());
			return versionCode;
		} catch (IOException e)
		{
			Helper.logExceptionToFile(e);
		} finally
		{
			if (bufReader != null)
			{
				try
				{
					bufReader.close();
				} catch (IOException e)
				{
					Helper.logExceptionToFile(e);

				}
			}
		}

		// Reached only after an IOException, so a missing asset counts as version 1.
		return 1;
	}

	/**
	 * Copies the asset into the public Downloads folder in 1 KB chunks, then opens the system
	 * installer on the copy.
	 */
	private void installApkFromAssets(String apkName)
	{
		try
		{
			AssetManager am = getResources().getAssets();
			//Open the apk file
			InputStream inputStream = am.open(apkName);
			String fullName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + apkName;
			FileOutputStream outStream = new FileOutputStream(fullName);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream; the > 0 test also ends the loop on that value.
			while ((length = inputStream.read(buffer)) > 0)
			{
				outStream.write(buffer, 0, length);
			}
			//Close the streams
			outStream.flush();
			outStream.close();
			inputStream.close();
			File toInstall = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + apkName);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				//Call Android’s package installation wizard.
				Uri apkUri = FileProvider.getUriForFile(LoginActivity.this, "qa.isc.ISCDispatcher.provider", toInstall);
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setDataAndType(apkUri, "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
			} else
			{
				Intent promptInstall = new Intent(Intent.ACTION_VIEW);
				promptInstall.setDataAndType(Uri.fromFile(toInstall), "application/vnd.android.package-archive");
				promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				//Call Android’s package installation wizard.
				startActivity(promptInstall);
			}

		} catch (IOException exe)
		{
			Log.e("Login", "Install APK IO Exception", exe);
			Helper.alert(getApplicationContext(), getString(R.string.fail_to_copy_message));

			Helper.logExceptionToFile(exe);
		} catch (Exception exe)
		{
			Log.e("Login", "Install APK Exception", exe);

		}
	}

	private void stopRunningApp(String pckg_name)
	{
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// killBackgroundProcesses affects only processes of the named package that are in the
		// background.
		am.killBackgroundProcesses(pckg_name);
	}


	private boolean runApp(String pckg_name)
	{
		try
		{
			// The launch intent is looked up for the fixed tracking service package name, not for
			// pckg_name.
			Intent intent = getPackageManager().getLaunchIntentForPackage("qa.isc.trackingservice");
			startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e)
		{
			e.printStackTrace();
			Helper.alert(getApplicationContext(), getString(R.string.run_service_error_message));

		}
		return false;
	}



	/**
	 * Example: with installed version 3 and bundled version 4, the update dialog appears. With 4
	 * and 4 and no running process, the run dialog appears. With 4 and 4 and a running process,
	 * MainActivity opens.
	 */
	private void checkTrackingService()
	{
		if (!isPackageInstalled(trackingServicePackageName, getApplicationContext()))
		{
			Helper.alert(getApplicationContext(), "Tracking Service is not installed yet");
			isLoading = false;
			installApkFromAssets(apkName);
		} else
		{
			int packageVersion = getPackageVersion(trackingServicePackageName);
			int apkVersion = getApkVersion(versionCodeTxtFile);
			if (apkVersion > packageVersion)
			{
				showAskToUpdateDialog();
			} else
			{
				if (!isPackageRunning(trackingServicePackageName))
				{
					showAskToRunDialog();
				} else
				{
					completeLogin();
				}
			}
		}
	}

	/**
	 * OK installs the bundled APK; the login does not continue from this dialog.
	 */
	private void showAskToUpdateDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.update_tracking_service));
		alertDialog.setMessage(getString(R.string.new_version_message));
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						installApkFromAssets(apkName);
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}


	/**
	 * OK starts the service through Helper and then opens MainActivity without checking again that
	 * the service is running.
	 */
	private void showAskToRunDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle(getString(R.string.run_tracking_service));
		alertDialog.setMessage(getString(R.string.run_service_message));
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Helper.runService(getApplicationContext());
						completeLogin();
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}


}
