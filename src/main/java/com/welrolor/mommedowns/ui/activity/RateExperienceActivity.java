/*
 * Lets the user score the other party of a product deal on three rating bars and posts those
 * scores to the rating endpoint. onCreate reads the product and a buyer flag from the intent and
 * finds the rated user's id. When rating a buyer the id comes from the intent; otherwise it comes
 * from the product's embedded user JSON. The screen closes if the product or the id is missing.
 * The rate button stays disabled until the shared bar listener sees all three bars above zero, and
 * rateUser then sends the scores, that id and the product id in an authorized POST.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.StringRequest;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.web.MDApiType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RateExperienceActivity extends BaseActivity implements View.OnClickListener {
	ProductInfo mProductInfo;
	
	RatingBar ratingBarWelcome;
	RatingBar ratingBarAccuracy;
	RatingBar ratingBarExperience;
	
	boolean mIsRatingToBuyer = false;
	/**
	 * Sent as rated_to. onCreate finishes the activity when it cannot be resolved, so the click
	 * handlers can rely on it being non-empty.
	 */
	String mOtherUserId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_experience);
		
		Intent intent = getIntent();
		mProductInfo = intent.getParcelableExtra("product_info");
		mIsRatingToBuyer = intent.getBooleanExtra("rating_buyer", false);
		if (mProductInfo == null) {
			finish();
			return;
		}
		
		if (mIsRatingToBuyer) {
			mOtherUserId = intent.getStringExtra("other_user_id");
		} else {
			String strUserInfo = mProductInfo.getGetUserInfo();
			if (!TextUtils.isEmpty(strUserInfo)) {
				UserInfo userInfo = new UserInfo(strUserInfo);
				mOtherUserId = userInfo.getUserId();
			}
		}
		
		if (TextUtils.isEmpty(mOtherUserId)) {
			finish();
			return;
		}
		
		findViewById(R.id.left_button).setOnClickListener(this);
		findViewById(R.id.btnRate).setOnClickListener(this);
		
		String coverURL = mProductInfo.getCoverImage();
		ArrayList<String> imageUrls = mProductInfo.getImageUrls();
		if (!TextUtils.isEmpty(coverURL)) {
			// Inserting at index 0 puts the cover in the first slot and shifts the other URLs
			// back; this changes the list object returned by getImageUrls.
			imageUrls.add(0, coverURL);
		}
		
		ImageView iv1st = (ImageView) findViewById(R.id.iv1st);
		ImageView iv2nd = (ImageView) findViewById(R.id.iv2nd);
		ImageView iv3rd = (ImageView) findViewById(R.id.iv3rd);
		// The modulo fills all three slots from short lists: with two URLs the slots show 0, 1, 0;
		// with one URL all three show it. An empty list leaves the views untouched.
		if (imageUrls.size() > 0) {
			mImageLoader.displayImage(imageUrls.get(0), iv1st);
			mImageLoader.displayImage(imageUrls.get(1%imageUrls.size()), iv2nd);
			mImageLoader.displayImage(imageUrls.get(2%imageUrls.size()), iv3rd);
		}
		
		// initialize texts.
		TextView tvGreetings = (TextView) findViewById(R.id.tvGreetings);
		// The greeting is built from the stored first and last names joined by a single space.
		tvGreetings.setText(String.format(getString(R.string.format_greetings), 
				mConfig.getEnt("CurrentUserFirstName")
				+ " " + mConfig.getEnt("CurrentUserLastName")));
		
		TextView tvExplain = (TextView) findViewById(R.id.tvRateExplaination);
		TextView tvWelcome = (TextView) findViewById(R.id.tvRateWelcome);
		TextView tvOverall = (TextView) findViewById(R.id.tvRateOverall);
		String itemTitle = mProductInfo.getItemTitle();
		// Only buyer mode replaces the welcome and overall titles; seller mode keeps the layout's
		// texts and only fills the explanation.
		if (mIsRatingToBuyer) {
			// welcome text.
			tvWelcome.setText(R.string.title_rate_welcome_buyer);
			tvOverall.setText(R.string.title_rate_overall_buyer);
			tvExplain.setText(String.format(getString(R.string.format_rate_explaination_to_buyer), itemTitle));
		} else {
			tvExplain.setText(String.format(getString(R.string.format_rate_explaination_to_seller), itemTitle));
		}
		
		// Starts disabled; the rating bar listener enables it once every bar has a non-zero score.
		findViewById(R.id.btnRate).setEnabled(false);
		
		// initialize rating views
		ratingBarWelcome = (RatingBar) findViewById(R.id.ratingBarWelcome);
		ratingBarAccuracy = (RatingBar) findViewById(R.id.ratingBarAccuracy);
		ratingBarExperience = (RatingBar) findViewById(R.id.ratingBarExperience);
		
		ratingBarWelcome.setOnRatingBarChangeListener(ratingbarListener);
		ratingBarAccuracy.setOnRatingBarChangeListener(ratingbarListener);
		ratingBarExperience.setOnRatingBarChangeListener(ratingbarListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left_button:
			finish();
			break;
		case R.id.btnRate:
			rateUser();
			break;
		default: break;
		}
	}
	
	/**
	 * Ratings are read into final locals at click time, so getParams sends the values the bars
	 * held when the button was pressed.
	 */
	private void rateUser() {
		final float rateWelcome = ratingBarWelcome.getRating();
		final float rateAccuracy = ratingBarAccuracy.getRating();
		final float rateExperience = ratingBarExperience.getRating();
		
		showProgressDialog();
		
		RequestQueue queue = mMyApp.getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, MDApiType.getGiveRatingUrl(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				hideProgressDialog();
				
				try {
					JSONObject jobjResult = new JSONObject(response);
					// An error key takes precedence over message. A reply with neither error nor a
					// non-null message only hides the dialog, and the screen stays open after
					// success.
					if (jobjResult.has("error")) {
						String errorMessage = jobjResult.getString("error");
						showAlert(errorMessage);
					} else if (jobjResult.has("message") && !jobjResult.isNull("message")) {
						String resMessage = jobjResult.getString("message");
						
						showAlert(R.string.msg_success_rate_user);
					}
				} catch (JSONException e) {
					// Reached when the reply body is not a JSON object.
					showMessage(R.string.error_login_server);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				hideProgressDialog();
				showMessage(error.getMessage());
			}
		}) {
					
			@Override
			protected Map<String, String> getParams() {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("rated_to", mOtherUserId);
				param.put("welcoming_ratings", String.valueOf(rateWelcome));
				param.put("description_matched", String.valueOf(rateAccuracy));
				param.put("overall", String.valueOf(rateExperience));
				param.put("product_id", String.valueOf(mProductInfo.getId()));
				return param;
			}
					
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				// Bearer token read from the stored config on each request.
				headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
				return headers;
			}
		};
		queue.add(stringRequest);
	}

	RatingBar.OnRatingBarChangeListener ratingbarListener = new RatingBar.OnRatingBarChangeListener() {
		
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
			// Changes made from code are ignored, so only user touches toggle the rate button.
			if (!fromUser) return;
			if (ratingBarWelcome.getRating() > 0
				&& ratingBarAccuracy.getRating() > 0
				&& ratingBarExperience.getRating() > 0) {
				findViewById(R.id.btnRate).setEnabled(true);
			} else {
				findViewById(R.id.btnRate).setEnabled(false);
			}
		}
	};
}
