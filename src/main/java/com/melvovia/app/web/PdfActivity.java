/*
 * Downloads a PDF from the intent's "url" extra and shows it in a PDFView, next to home, login and
 * back buttons. onCreate wires the buttons, sets the login button's image from the current login
 * state and starts RetrievePDFStram. Its background step opens the HTTP connection, and its post
 * step hands the resulting stream to the viewer on the main thread.
 */
package com.melvovia.app.web;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.google.android.gms.analytics.Tracker;
import com.melvovia.app.BaseActivity;
import com.melvovia.app.General;
import com.melvovia.app.MelvoviaApplication;
import com.melvovia.app.R;
import com.melvovia.app.session.DataManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PdfActivity extends BaseActivity {
	
	private boolean isLogin, isBackHome, isBackPoint, isFPwd;
	private String input_card_id, input_password;
	private PDFView pdfView;
	private ImageButton btn_login;
	private Tracker mTracker;
	private AlertDialog.Builder alert;
	private ProgressDialog pDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_page);
		
		MelvoviaApplication application = (MelvoviaApplication) getApplication();
		mTracker = application.getDefaultTracker();

		alert = new AlertDialog.Builder(this);
		alert.setIcon(android.R.drawable.ic_dialog_info);

		btn_login = findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new loginButtonListener());
		// The login or logout image is chosen once here from the login state at creation.
		if (DataManager.checkLogin()) {
			btn_login.setImageResource(R.drawable.btn_logout_selector);
		}else {
			btn_login.setImageResource(R.drawable.btn_login_selector);
		}

		ImageButton btn_home = findViewById(R.id.btn_home);
		btn_home.setOnClickListener(new homeButtonListener());

		ImageButton btn_back = findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new backButtonListener());

		Intent i = getIntent();
		String url = (String) i.getSerializableExtra("url");
		i.getIntExtra("type", 0);

		pdfView = findViewById(R.id.pdf_view);
		// The download runs off the main thread because Android forbids network access on it.
		new RetrievePDFStram().execute(url);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void goHome() {
		General.openMainActivityByWeb(this);
	}

	private void goLogin() {
		// A logged-in user goes to the card screen; anyone else goes to the login screen with "0".
		if (DataManager.checkLogin()) {
			General.openCardActivity(this);
		}else {
			General.openLoginActivity(this, "0");
		}
	}

	private void goPoint() {
		General.openPointActivity(this);
	}

	private class homeButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			goHome();
		}
	}

	private class loginButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			goLogin();
		}
	}

	private class backButtonListener implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * Index 0 opens offers; index 1 logs out, resets the button image, opens the main screen and
	 * finishes; any other index only dismisses.
	 */
	private class logoutAlertButtonListener implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
			switch(which) {
				case 0:
					General.openOfferActivity(PdfActivity.this);
					break;
				case 1:
					DataManager.logout(PdfActivity.this.getBaseContext());
					btn_login.setImageResource(R.drawable.btn_login_selector);
					General.openMainActivity(PdfActivity.this);
					finish();
					break;
			}
		}
	}

	class RetrievePDFStram extends AsyncTask<String, Void, InputStream> {
		@Override
		protected InputStream doInBackground(String... strings) {
			InputStream inputStream = null;
			try 
			{
				// Only the first argument passed to execute is used.
				URL url = new URL(strings[0]);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				// Only HTTP 200 yields a stream, which stays open for the viewer to read; other
				// codes disconnect and return null, as does any IOException.
				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) 
				{
					inputStream = new BufferedInputStream(urlConnection.getInputStream());
				}
				else
				{
					urlConnection.disconnect();
				}
			} 
			catch (IOException e) 
			{
				return null;
			}
			return inputStream;
		}

		@Override
		protected void onPostExecute(InputStream inputStream) 
		{
			// Runs on the main thread; once the first pages render, fitToWidth scales them to the
			// view's width.
			pdfView.fromStream(inputStream).onRender(new OnRenderListener() {
				@Override
				public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
					pdfView.fitToWidth();
				}
			}).load();
		}
	}
}
