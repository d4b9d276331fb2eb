/*
 * Settings screen whose four buttons are handled by the activity's own onClick. Back closes the
 * screen, while share, open with and email hand off to ShareHelper, using the app link or contact
 * address from ContactInfo.
 */
package com.weldalin.rythmapp;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.weldalin.rythmapp.util.ContactInfo;
import com.weldalin.rythmapp.util.ShareHelper;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		findViewById(R.id.btn_open_with).setOnClickListener(this);
		findViewById(R.id.btn_email).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id; any id not listed falls through with no action.
		switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.btn_share:
				ShareHelper.share(this, "Share with");
				break;
			case R.id.btn_open_with:
				ShareHelper.openWith(this, ContactInfo.appLink(), "Open with");
				break;
			case R.id.btn_email:
				ShareHelper.sendEmail(this, ContactInfo.email(), "", "Contact us!", "");
				break;
		}
	}
}
