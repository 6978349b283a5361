/*
 * Form for requesting a new ringtone or an update. The user enters a title, a singer and an email;
 * submit validates them, posts them as JSON, and closes the screen when the server replies.
 * initContent inflates the layout and then init() looks up the fields, which clickSubmit reads
 * later. Tapping a field label moves focus to its input. The last email submitted is stored in
 * AppPreferences and pre-filled next time.
 */
package com.obralix.ringtonefree.forphone;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obralix.ringtonefree.forphone.analytics.AnalyticsManager;
import com.obralix.ringtonefree.forphone.analytics2.AnalyticsTracker;
import com.obralix.ringtonefree.forphone.model.RequestRing;
import com.obralix.ringtonefree.forphone.prefs.AppPreferences;
import com.obralix.ringtonefree.forphone.remote.ServerConfig;
import com.obralix.ringtonefree.forphone.utils.AppUtils;
import com.obralix.ringtonefree.forphone.utils.NetworkUtils;
import com.google.gson.Gson;

import lib.net.callback.ResultCallback;
import lib.net.request.HttpRequests;

public class RequestRingtoneActivity extends BaseActivity implements View.OnClickListener {
  private EditText emailInput;
  private EditText nameInput;
  private View nameError;
  private View emailError;
  private EditText singerInput;
  private RadioGroup typeGroup;

  private void init() {
    // The app typeface goes to both radio buttons and to the name and singer inputs.
    Typeface typeface = AppUtils.getTypeface(getApplicationContext());

    RadioButton ring = findViewById(R.id.radioButton_newring);
    ring.setTypeface(typeface);

    RadioButton update = findViewById(R.id.radioButton_update);
    update.setTypeface(typeface);

    nameInput = findViewById(R.id.edt_name);
    singerInput = findViewById(R.id.edt_siger);
    emailInput = findViewById(R.id.edt_mail);

    nameInput.setTypeface(typeface);
    singerInput.setTypeface(typeface);

    typeGroup = findViewById(R.id.radioGroup_seclect);
    nameError = findViewById(R.id.name_error);
    emailError = findViewById(R.id.email_error);

    TextView name = findViewById(R.id.tv_name);
    TextView singer = findViewById(R.id.tv_singer);
    TextView email = findViewById(R.id.tv_mail);
    name.setOnClickListener(this);
    singer.setOnClickListener(this);
    email.setOnClickListener(this);

    // Pre-fills the email saved by a previous submit. An empty stored value leaves the field as
    // the layout sets it.
    String localEmail = AppPreferences.getInstance().getEmail();
    if (!TextUtils.isEmpty(localEmail)) {
      emailInput.setText(localEmail);
    }
  }

  /**
   * Any checked id other than the new-ring button yields "update", including -1 when nothing is
   * checked.
   */
  private String getRequestType() {
    return typeGroup.getCheckedRadioButtonId() == R.id.radioButton_newring ? "new"
        : "update";
  }

  /**
   * Leaves the email as typed and returns focus to the name field.
   */
  private void clearInputs() {
    nameInput.setText("");
    singerInput.setText("");
    nameInput.requestFocus();
  }

  @Override
  public String getBannerUnitId() {
    return getString(R.string.admod_ad_req_banner_unit_id);
  }

  public void clickBack(View view) {
    super.onBackPressed();
  }

  public void clickSubmit(View view) {
    // Without a network nothing is validated or sent; only a toast is shown.
    if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
      boolean valid = true;
      // Both errors are hidden first and both checks always run, so both errors can show at once.
      // The name check runs last, so focus ends on the name field when both fail.
      emailError.setVisibility(View.GONE);
      nameError.setVisibility(View.GONE);

      if(!AppUtils.isValidEmail(emailInput.getText().toString().trim())) {
        emailError.setVisibility(View.VISIBLE);
        emailInput.requestFocus();
        valid = false;
      }

      if(TextUtils.isEmpty(nameInput.getText().toString().trim())) {
        nameError.setVisibility(View.VISIBLE);
        nameInput.requestFocus();
        valid = false;
      }

      if(valid) {
        // Stores the untrimmed email text, while the request below sends it trimmed.
        AppPreferences.getInstance().setEmail(emailInput.getText().toString());

        // A missing token is sent as an empty string.
        String fcmToken = AppPreferences.getInstance().getStringOrEmpty("FcmToken");
        String name = nameInput.getText() == null ? "" : nameInput.getText().toString().trim();
        String singer = singerInput.getText() == null ? "" : singerInput.getText().toString().trim();
        String email = (emailInput.getText() == null ? "" : emailInput.getText().toString().trim());

        RequestRing request = new RequestRing();
        request.setAppId(AppUtils.appId).setLang(ServerConfig.getInstance().getLangCountry())
            .setMobileId(MainApplication.deviceId).setFCMToken(fcmToken).setTitle(name).setSinger(singer).setEmail(email)
            .setType(getRequestType());
        // The request body is the Gson JSON of the RequestRing built above. Only the result
        // callback is handled here.
        HttpRequests.postJson(ServerConfig.getInstance().newRequestRingUrl().build(), new Gson().toJson(request),
            new ResultCallback() {
              @Override
              public void onResult(String result) {
                AppUtils.logDebug("Acme Monitoring", "Result post status:\n" + result);
                // runOnUiThread puts the toast and finish() on the main thread, whatever thread
                // delivers the result.
                runOnUiThread(() -> {
                  Toast.makeText(RequestRingtoneActivity.this, getString(R.string.msg_after_request), Toast.LENGTH_LONG).show();
                  finish();
                });
              }
            });
        // Runs right after the post is started, not after the reply, so the form is cleared while
        // the request is in flight.
        clearInputs();
        // Inherited flag, set only when a request passed validation.
        hasFeedbackFlagSecond = true;
        String screenTag = AppUtils.getTabName(MainApplication.getInstance().getHomeTab());
        AnalyticsManager.getInstance().logEvent("e2_request_new_ringtone");
        AnalyticsTracker.getInstance().logRequestNewRingtone(screenTag);
      }
    } else {
      Toast.makeText(getApplicationContext(), getString(R.string.internet_disconnected),
          Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void initContent(Bundle bundle) {
    setContentView(R.layout.activity_request_new_ring);

    init();
    bindViews();
  }

  @Override
  public void onClick(View view) {
    EditText target;
    // Maps each label to its input. Clicks from any other view are ignored.
    switch(view.getId()) {
      case R.id.tv_mail:
        target = emailInput;
        break;
      case R.id.tv_name:
        target = nameInput;
        break;
      case R.id.tv_singer:
        target = singerInput;
        break;
      default:
        return;
    }
    target.requestFocus();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pauses the shared player when this screen leaves the foreground.
    RingtonePlayer.getInstance().pause();
  }

  @Override
  public void onResume() {
    super.onResume();
    AnalyticsManager.getInstance().logScreenView("R11_Request_Ring_Screen");
  }
}
