/*
 * Shows one product listing passed in the starting intent: an image slider whose first slide is
 * the cover picture, a static map with a small circle around the location, an address line, price,
 * details and the owner's profile summary. Owner data comes from the product itself or, when it is
 * missing, from a user-details request; buying and viewing the owner's profile do nothing until it
 * exists. Button taps go through onClick either to server POST requests sent with a bearer token
 * (watchlist toggle, buy message with a follow-up image message) or to other screens that receive
 * the product, price or image list. The slider's current page, mirrored in the navigator, picks
 * which image is shared, swapped or opened in the gallery. The static polyline helpers turn a
 * computed ring of points into the encoded string appended to the map image URL.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.request.StringRequest;
import com.google.android.gms.maps.model.LatLng;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.ui.adapters.SlideURLImageAdapter;
import com.welrolor.mommedowns.ui.views.PageNavigator;
import com.welrolor.mommedowns.ui.views.ViewPagerScroller;
import com.welrolor.mommedowns.web.MDApiType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailsActivity extends BaseActivity implements View.OnClickListener, SlideURLImageAdapter.ItemClickListener {

	/**
	 * Request code that ties the purchase screen's result back to onActivityResult, where it
	 * replaces the shown price.
	 */
	private static final int REQUEST_PURCHASE_PRICE = 100;
	/**
	 * Owner of the listing; null until parsed from the product or fetched by getUserDetails, and
	 * requestToBuy and the profile button do nothing while it stays null.
	 */
	UserInfo 			mOwnerInfo;
	ProductInfo 		mProductInfo;
	PageNavigator 		navigator;
	/**
	 * True when the opener passed "my_info"; it blocks chatting with and watchlisting one's own
	 * product and is forwarded to the profile screen.
	 */
	boolean 			mIsCurrentUserInfo;
	/**
	 * Slider sources: the product's image URLs with the cover image, when present, inserted at
	 * index 0, so index 0 is the picture requestToBuy sends.
	 */
	ArrayList<String>	mImageUrls;
	ImageView 			ivMapPosition;
	/**
	 * Zero means not watchlisted, above zero means watchlisted; it chooses both the icon and which
	 * endpoint the next tap calls.
	 */
	int 				mWatchListedStatus = 0;
	Button				btnPrice;
	ImageView			btnWatchlist;
	/**
	 * Price shown on btnPrice and sent to the purchase screen; a price returned from that screen
	 * replaces it.
	 */
	float 				fPrice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postdetails);

		Intent intent = getIntent();

		mProductInfo = intent.getParcelableExtra("product_info");
		mIsCurrentUserInfo = intent.getBooleanExtra("my_info", false);

		// Without the product nothing on this screen can be filled, so the activity closes before
		// touching any view.
		if(mProductInfo == null) {
			finish();
			return;
		}

		// The product may carry the owner as a serialized string; when it does, no extra request
		// is needed.
		String userInfo = mProductInfo.getGetUserInfo();

		if(!TextUtils.isEmpty(userInfo))
			mOwnerInfo = new UserInfo(userInfo);

		if(mOwnerInfo != null)
			showOwnerInfo();

		((TextView)findViewById(R.id.tvRateUsers)).setVisibility(View.GONE);

		btnWatchlist = (ImageView)findViewById(R.id.btnWatchlist);
		mWatchListedStatus = mProductInfo.getWatchlistStatus();
		btnWatchlist.setImageResource(mWatchListedStatus > 0 ? R.drawable.ic_added_watchlist : R.drawable.ic_add_watchlist);

		String coverImage = mProductInfo.getCoverImage();

		mImageUrls = mProductInfo.getImageUrls();

		// Adding the cover first makes it slide 0; the navigator size is set after this so its
		// count includes the cover, e.g. 3 images plus a cover give 4.
		if(!TextUtils.isEmpty(coverImage))
			mImageUrls.add(0, coverImage);

		ViewPager viewPager = (ViewPager)findViewById(R.id.viewPagerImages);
		navigator = (PageNavigator)findViewById(R.id.navigator);
		viewPager.startAnimation(AnimationUtils.loadAnimation(this, R.anim.alpha_show_action));
		navigator.setSize(mImageUrls.size());
		// Replaces the ViewPager's private scroller field by reflection with a ViewPagerScroller;
		// if the field can't be found or set, the exception is dropped and the pager keeps its
		// default scrolling.
		try {
			Field mScroller = null;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			mScroller.set(viewPager, new ViewPagerScroller(viewPager.getContext()));
		} catch (Exception e) {
		}

		viewPager.setAdapter(new SlideURLImageAdapter(mContext, mImageUrls,
				R.layout.item_fullscreen_imageslide, PostDetailsActivity.this, mImageLoader, mImageOptions));
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i2) {

			}

			@Override
			public void onPageSelected(int i) {
				// Keeps the navigator's position in step with the pager, because share, swap and
				// the gallery read the current slide from the navigator, not from the pager.
				navigator.setPosition(i);
				navigator.invalidate();
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		ivMapPosition = (ImageView)findViewById(R.id.ivMapPosition);

		double lat = mProductInfo.getLatitude();
		double longi = mProductInfo.getLongitude();

		// A location of exactly 0,0 is taken as no location and hides the map image.
		if(lat == 0 && longi == 0)
			ivMapPosition.setVisibility(View.GONE);
		else
		{
			// Builds a ring of 70 meters around the point; when it has points, the encoded ring is
			// appended as a filled path parameter to the base map URL formatted with latitude and
			// longitude.
			ArrayList<LatLng> polylines = getCircleAsPolyline(lat, longi, 70);
			String polylineURl = "";

			if(polylines.size() > 0) {
				String strPolylines = encode(polylines);
				polylineURl = "&path=color:0xf9cef9a0%7Cweight:1%7Cfillcolor:0xf9cef9a0%7Cenc:" + strPolylines;
			}

			String mapUrl = String.format(getString(R.string.format_map_url_position), lat, longi);

			mapUrl += polylineURl;

			mImageLoader.displayImage(mapUrl, ivMapPosition, mImageOptions);
		}

		final TextView tvLocationTitle = (TextView)findViewById(R.id.tvLocationTitle);

		// The address lookup is started for every product with the same coordinates as the map;
		// the callback shows either the found address or a fixed unknown text.
		LatLng	latLng = new LatLng(lat, longi);
		GetAddressTaskCallBack callBack = new GetAddressTaskCallBack() {
			@Override
			public void onSuccess(String address) {
				tvLocationTitle.setText(address);
			}

			@Override
			public void onFailed() {
				tvLocationTitle.setText("Location: Unknown.");
			}
		};

		// From Honeycomb on, execute() runs tasks one at a time, so the lookup is sent to the
		// thread pool to avoid waiting behind other queued tasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			new GetAddressTask(latLng, callBack).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		else
			new GetAddressTask(latLng, callBack).execute("");


		Button		swapButton = (Button)findViewById(R.id.btnSwap);
		// Zero means not offered for swap; the button is disabled but keeps its click listener.
		if(mProductInfo.getUpForSwap() == 0) {
			swapButton.setEnabled(false);
		}

		TextView	tvFixedPrice = (TextView)findViewById(R.id.tvFixedPrice);
		if(mProductInfo.getFixedPrice() == 0) {
			tvFixedPrice.setVisibility(View.GONE);
		}

		((TextView)findViewById(R.id.tvProductDescriptipon)).setText(mProductInfo.getDescription());
		((TextView)findViewById(R.id.tvProductTitle)).setText(mProductInfo.getItemTitle());

		// Each non-empty part is appended with a leading space; for example itemFor "Boys", an
		// empty itemType and levelType "New" give "Details: Boys, New".
		String strProductDetails = "Details:";

		String itemFor = mProductInfo.getItemFor();
		String itemType = mProductInfo.getItemType();
		String levelType = mProductInfo.getUserLevel();

		if(!TextUtils.isEmpty(itemFor)) {
			strProductDetails += " " + itemFor + ",";
		}

		if(!TextUtils.isEmpty(itemType)) {
			strProductDetails += " " + itemType + ",";
		}

		if(!TextUtils.isEmpty(levelType)) {
			strProductDetails += " " + levelType;
		}

		((TextView)findViewById(R.id.tvProductDetails)).setText(strProductDetails);

		fPrice = mProductInfo.getPrice();
		btnPrice = (Button)findViewById(R.id.btnPrice);
		// "$%.02f" gives two decimals, e.g. 12.5 shows as "$12.50"; requestToBuy later reads this
		// text back from the button.
		btnPrice.setText(String.format("$%.02f", fPrice));

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnMore).setOnClickListener(this);
		findViewById(R.id.btnShare).setOnClickListener(this);
		findViewById(R.id.btnWatchlist).setOnClickListener(this);
		findViewById(R.id.btnViewOwnerInfo).setOnClickListener(this);
		btnPrice.setOnClickListener(this);
		findViewById(R.id.btnSwap).setOnClickListener(this);
		findViewById(R.id.btnSendMsg).setOnClickListener(this);
		findViewById(R.id.btnRequestBuy).setOnClickListener(this);

		// Fetched last, after all views are found, because its response calls showOwnerInfo, which
		// writes into them.
		if(mOwnerInfo == null)
			getUserDetails();
	}

	private static final double EARTH_RADIUS_KM = 6371;

	// Decodes a string in the encoded polyline format into coordinates.
	public static List<LatLng> decode(String encoded) {
		int len = encoded.length();
		int index=0, lat=0, lng=0;
		List<LatLng> lstLatLongs = new ArrayList<LatLng>();

		// Each pass reads one latitude delta and then one longitude delta: 5-bit groups are
		// accumulated while a group is at least 0x1f, the low bit picks the sign by bitwise
		// complement, and the running sums are scaled by 1e-5 into degrees.
		while(index < len) {
			int b, shift=0, result=1;
			do {
				b = encoded.charAt(index++)-63-1;
				result += b << shift;
				shift+=5;
			} while(b >= 0x1f);
			lat += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

			shift = 0;
			result = 1;
			do {
				b = encoded.charAt(index++)-63-1;
				result += b << shift;
				shift+=5;
			} while(b >= 0x1f);
			lng += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);

			lstLatLongs.add(new LatLng(lat*1e-5, lng*1e-5));
		}

		return lstLatLongs;
	}

	// Encodes coordinates into the encoded polyline format.
	public static String encode(List<LatLng> points) {
		// Coordinates are rounded to 1e-5 degrees and each point is stored as its difference from
		// the previous one, starting from 0,0, so nearby points give short strings.
		StringBuffer output = new StringBuffer();
		long plat =0L;
		long plng =0L;

		for(LatLng point : points) {
			long lat = Math.round(point.latitude * 1e5);
			long lng = Math.round(point.longitude * 1e5);
			encode(lat-plat, output);
			encode(lng-plng, output);
			plat = lat;
			plng = lng;
		}

		return output.toString();
	}

	private static void encode(long x, StringBuffer output) {
		// Moves the sign into the low bit so negatives become odd and non-negatives even; 5-bit
		// groups then go out lowest first, each but the last marked with 0x20, all offset by 63
		// into printable characters. Example: 17 becomes 34, written as "a" (2|0x20 plus 63) and
		// then "@" (1 plus 63); -1 becomes 1, written as "@".
		x = x<0?~(x<<1):(x<<1);
		while(x >= 32) {
			output.append(Character.toChars((int)((x & 0x1f)|0x20)+63));
			x >>= 5;
		}
		output.append(Character.toChars((int)(x)+63));
	}

	private static ArrayList<LatLng> getCircleAsPolyline(double lat, double longi, int radius) {
		ArrayList<LatLng> 	latLngs = new ArrayList<LatLng>();

		// radius is in meters: dist is in kilometers and d is the angular distance in radians,
		// e.g. 70 gives 0.07 km and d of about 0.07/6371, roughly 1.1e-5.
		double dist = radius / 1000.0;

		double radLat = lat * Math.PI / 180.0;
		double radLon = longi * Math.PI / 180.0;

		double d = dist / EARTH_RADIUS_KM;

		// a and b are the bearing-independent parts of the spherical destination-point formula,
		// sin(lat)cos(d) and cos(lat)sin(d), computed once outside the loop.
		double a = Math.sin(radLat) * Math.cos(d);
		double b = Math.cos(radLat) * Math.sin(d);

		// Bearings 0 to 360 in steps of 2 give 181 points; the first and last share one bearing,
		// so the ring closes on itself.
		for(int i = 0; i < 361; i+=2) {
			double f = i * Math.PI / 180;
			double lat1 = Math.asin(a + b * Math.cos(f));
			// The atan2 offset is added to the center longitude in radians before converting; lat1
			// is converted only afterwards because this formula needs it in radians.
			double lon1 = (radLon + Math.atan2(Math.sin(f) * Math.sin(d) * Math.cos(radLat),
					Math.cos(d) - Math.sin(radLat) * Math.sin(lat1))) * 180.0 / Math.PI;

			lat1 = lat1 * 180.0 / Math.PI;

			latLngs.add(new LatLng(lat1, lon1));
		}

		return latLngs;
	}

	/**
	 * Called from onCreate when the product carried the owner and from getUserDetails' response;
	 * it reads only mOwnerInfo, so it must not run while that is null.
	 */
	private void showOwnerInfo() {

		((TextView)findViewById(R.id.tvMemeberSince)).setText(String.format(getString(R.string.title_format_member_since), mOwnerInfo.getYearCreateAt()));

		String	strFullName = mOwnerInfo.getFullName();

		((TextView)findViewById(R.id.tvPostDescription)).setText(String.format(getString(R.string.title_format_post_desc), strFullName));

		float rating = mOwnerInfo.getRating();

		((RatingBar)findViewById(R.id.ratingBar)).setRating(rating);
	}

	@Override
	public void onClick(View v) {

		int	id = v.getId();

		if(id == R.id.btnBack) {
			finish();
		} else if(id == R.id.btnMore) {
			showMoreActionsDlg();
		} else if(id == R.id.btnShare) {
			showProgressDialog();

			ImageSize targetSize = new ImageSize(200, 200);
			// Shares the slide currently shown, scaled to about 200x200; a product without pictures
			// shares the text alone.
			mImageLoader.loadImage(mImageUrls.isEmpty() ? null : mImageUrls.get(navigator.getPosition()), targetSize, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					hideProgressDialog();
					shareApp(loadedImage);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					hideProgressDialog();
					shareApp(null);
				}
			});

		} else if(id == R.id.btnWatchlist) {
			changeWatchListStatus();
		} else if(id == R.id.btnViewOwnerInfo) {
			// Nothing happens until owner details have arrived.
			if(mOwnerInfo != null) {
				Intent intent = new Intent(mContext, ViewProfileActivity.class);

				intent.putExtra("user_info", mOwnerInfo);
				intent.putExtra("my_info", mIsCurrentUserInfo);

				startActivity(intent);
			}

		} else if(id == R.id.btnPrice) {
			Intent 	intent = new Intent(mContext, PurchaseProductActivity.class);
			// The purchase screen receives the current price and may send a new one back under the
			// same key.
			intent.putExtra("purchase_price", fPrice);
			startActivityForResult(intent, REQUEST_PURCHASE_PRICE);
		} else if(id == R.id.btnSwap) {
			Intent intent = new Intent(mContext, RequestSwapActivity.class);

			// The swap screen gets the slide currently shown, or null when there are no images.
			intent.putExtra("cover_image", mImageUrls.isEmpty() ? null : mImageUrls.get(navigator.getPosition()));
			intent.putExtra("product_info", mProductInfo);
			startActivity(intent);

		} else if(id == R.id.btnSendMsg) {
			if(mIsCurrentUserInfo) {
				showAlert(R.string.error_try_to_chat_yourself);
			} else {
				Intent intent = new Intent(mContext, CustomChatActivity.class);
				intent.putExtra("product_info", mProductInfo);
				intent.putExtra("product_chat", true);
				startActivity(intent);
			}
		} else if(id == R.id.btnRequestBuy) {
			requestToBuy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result from the purchase request updates the price; a missing
		// "purchase_price" extra becomes 0 and shows "$0.00".
		if(requestCode == REQUEST_PURCHASE_PRICE) {
			if(resultCode == RESULT_OK) {
				fPrice = data.getFloatExtra("purchase_price", 0);
				btnPrice.setText(String.format("$%.02f", fPrice));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Starts true, so an empty result array shows no message; any single denied permission
		// shows it.
		boolean	allGranted = true;

		for(int grantResult : grantResults)
			if(grantResult != PackageManager.PERMISSION_GRANTED) {
				allGranted = false;
				break;
			}

		if(!allGranted)
			showMessage(R.string.request_permission);
	}

	private void getUserDetails() {

		// The progress dialog is shown before queuing and hidden first in both the success and
		// error listeners, so it closes whatever the outcome.
		showProgressDialog();

		RequestQueue queue = mMyApp.getRequestQueue();
		StringRequest sr = new StringRequest(Request.Method.POST, MDApiType.getGetUserDetailsUrl(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				hideProgressDialog();

				try {
					JSONObject object = new JSONObject(response);
					// An "error" key wins; otherwise "user_detail" must be a JSON array whose
					// first element becomes the owner, and any other shape or an empty array shows
					// the owner-info error.
					if (object.has("error")) {
						showAlert(object.getString("error"));
					} else if (object.has("user_detail") && object.get("user_detail") instanceof JSONArray) {
						JSONArray jsonArray = (JSONArray)object.get("user_detail");
						if(jsonArray.length() > 0)
						{
							JSONObject jsonObject = jsonArray.getJSONObject(0);
							mOwnerInfo = new UserInfo(jsonObject.toString());
							showOwnerInfo();
						}
						else
						{
							showAlert(R.string.error_cannot_get_owner_info);
						}
					} else {
						showAlert(R.string.error_cannot_get_owner_info);
					}
				} catch (JSONException e) {
					showMessage(R.string.error_server);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				hideProgressDialog();
				showMessage(volleyError.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> paramMap = new HashMap<String, String>();
				// The product's owner id goes out as the form field user_id.
				paramMap.put("user_id", String.valueOf(mProductInfo.getUserId()));

				return paramMap;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("Accept", "application/json");
				// Every request on this screen authenticates with the stored access token as a
				// bearer header.
				paramMap.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
				return paramMap;
			}
		};
		queue.add(sr);
	}

	private void changeWatchListStatus() {

		// Watchlisting one's own product is refused, detected from the "my_info" flag or, once
		// owner details are known, by comparing the owner's id with the logged-in user's id.
		if(mIsCurrentUserInfo || (mOwnerInfo != null && (mOwnerInfo.getUserId().equals(mUserId)))) {
			showAlert(R.string.error_couldnt_watchlist_owner);
			return;
		}

		// Captured as final so getParams can send it when Volley builds the request body.
		final int productId = mProductInfo.getId();
		// The current status picks the endpoint: remove when watchlisted, add otherwise.
		String	url = mWatchListedStatus > 0 ? MDApiType.getRemoveFromWatchListUrl() : MDApiType.getAddToWatchListUrl();

		showProgressDialog();

		RequestQueue queue = mMyApp.getRequestQueue();
		StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				hideProgressDialog();

				try {
					JSONObject object = new JSONObject(response);
					if (object.has("error")) {
						showAlert(object.getString("error"));
					} else if (object.has("message") && !object.isNull("message")) {
						String msg = object.getString("message");

						// The local status flips only after the server returns a non-null message,
						// so 0 becomes 1 and 1 becomes 0; a response with neither key leaves the
						// icon and status unchanged.
						mWatchListedStatus = 1 - mWatchListedStatus;

						btnWatchlist.setImageResource(mWatchListedStatus > 0 ? R.drawable.ic_added_watchlist : R.drawable.ic_add_watchlist);

						showAlert(msg);
					}
				} catch (JSONException e) {
					showMessage(R.string.error_login_server);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				hideProgressDialog();
				showMessage(volleyError.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("product_id", String.valueOf(productId));

				return paramMap;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("Accept", "application/json");
				paramMap.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
				return paramMap;
			}
		};
		queue.add(sr);
	}

	/**
	 * Menu dialog with ratings, report and cancel entries; each of them closes the menu first.
	 */
	private void showMoreActionsDlg() {
		final Dialog dlg = new Dialog(mContext);

		dlg.setContentView(R.layout.dialog_more_actions);

		View btnRatings = dlg.findViewById(R.id.btnRatings);
		View btnReport = dlg.findViewById(R.id.btnResportProduct);
		View btnCancel = dlg.findViewById(R.id.btnCancel);

		addRippleEffect(btnRatings);
		addRippleEffect(btnReport);

		btnRatings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dlg.dismiss();

				// Rating is offered only when the product's image status is 1; the user confirms
				// first, then the rating screen opens with rating_buyer set to false.
				if (mProductInfo.getImageStatus() == 1) {
					final Dialog confirmDlg = new Dialog(mContext);

					confirmDlg.setContentView(R.layout.dialog_confirm);

					View btnNo = confirmDlg.findViewById(R.id.btnNo);
					View btnYes = confirmDlg.findViewById(R.id.btnYes);

					addRippleEffect(btnNo);
					addRippleEffect(btnYes);

					btnNo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDlg.dismiss();
						}
					});

					btnYes.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							confirmDlg.dismiss();

							Intent intent = new Intent(mContext, RateExperienceActivity.class);
							intent.putExtra("product_info", mProductInfo);
							intent.putExtra("rating_buyer", false);

							startActivity(intent);
						}
					});

					confirmDlg.show();
				} else {
					showAlert(R.string.error_cannot_rate_product);
				}
			}
		});

		btnReport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dlg.dismiss();

			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.dismiss();
			}
		});

		dlg.show();
	}

	private void requestToBuy() {

		// The request body needs the owner's id, so nothing is sent until owner details exist.
		if(mOwnerInfo == null)
			return;

		String productTitle = mProductInfo.getDescription();
		String strPrice = btnPrice.getText().toString().trim();

		String		messageToSeller;

		if(TextUtils.isEmpty(productTitle))
			messageToSeller = String.format("Hello! I am interested in buying your product: %s", strPrice);
		else
			messageToSeller = String.format("Hello! I am interested in buying your product: \"%s\" for %s", productTitle, strPrice);

		final String sendMessage = messageToSeller;

		showProgressDialog();

		RequestQueue queue = mMyApp.getRequestQueue();
		StringRequest sr = new StringRequest(Request.Method.POST, MDApiType.getSendMessageUrl(), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {

				hideProgressDialog();

				try {
					JSONObject object = new JSONObject(response);
					if (object.has("error")) {
						showAlert(object.getString("error"));
					} else if (object.has("message") && !object.isNull("message")) {

						// The reply is lowercased, so "Success" in any case shows the sent notice;
						// any other text is shown in lower case.
						String msg = object.getString("message").toLowerCase();

						if("success".equals(msg))
							showAlert(R.string.msg_successfully_sent);
						else
							showAlert(msg);
					}
				} catch (JSONException e) {
					showMessage(R.string.error_login_server);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				hideProgressDialog();
				showMessage(volleyError.getMessage());
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("other_user_id", String.valueOf(mOwnerInfo.getUserId()));
				paramMap.put("product_id", String.valueOf(mProductInfo.getId()));
				paramMap.put("message", sendMessage);

				return paramMap;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("Accept", "application/json");
				paramMap.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
				return paramMap;
			}
		};
		queue.add(sr);

		// After the text message is queued, the first slide is sent as a separate image message.
		// Its outcome is only logged and never shown to the user. A product without pictures
		// sends the text alone.
		if (mImageUrls.isEmpty()) return;
		String	firstImageUrl = mImageUrls.get(0);
		ImageSize targetSize = new ImageSize(200, 200);
		mImageLoader.loadImage(firstImageUrl, targetSize, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// A cache file named by the current time in milliseconds holds the JPEG for the
				// multipart upload and is deleted in both the response and the error listener.
				File	file = new File(mContext.getCacheDir(), System.currentTimeMillis() + ".jpg");

				try
				{
					file.createNewFile();

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Quality 100 is the highest JPEG setting; the bitmap was loaded toward the
					// 200x200 target size.
					loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					byte[] bitmapdata = bos.toByteArray();

					//write the bytes in file
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(bitmapdata);
					fos.flush();
					fos.close();

					RequestQueue queue = mMyApp.getRequestQueue();
					SimpleMultiPartRequest smr = new SimpleMultiPartRequest(Request.Method.POST, MDApiType.getSendMessageUrl(), new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {

							file.delete();

							try {
								JSONObject object = new JSONObject(response);
								if (object.has("error")) {
									Log.e("ImageSend", object.getString("error"));
								} else if (object.has("message") && !object.isNull("message")) {
									Log.e("ImageSend", object.getString("message").toLowerCase());
								}
							} catch (JSONException e) {
								Log.e("ImageSend", e.getMessage());
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							file.delete();
						}
					}) {
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError {
							Map<String, String> paramMap = new HashMap<String, String>();
							paramMap.put("Accept", "application/json");
							paramMap.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));

							return paramMap;
						}
					};


					// The image message carries the same recipient and product as the text message
					// but no message field, only the file under "image".
					smr.addStringParam("other_user_id", String.valueOf(mOwnerInfo.getUserId()));
					smr.addStringParam("product_id", String.valueOf(mProductInfo.getId()));

					smr.addFile("image", file.getAbsolutePath());

					queue.add(smr);

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// A failed image load sends nothing further; the text message was already queued.
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			}
		});
	}

	@Override
	public void onPageItemClick(int position) {
		// The gallery opens at the navigator's current page; the position argument from the
		// adapter is not used.
		Intent 	intent = new Intent(mContext, PhotoGalleryActivity.class);
		intent.putStringArrayListExtra("urls", mImageUrls);
		intent.putExtra("position", navigator.getPosition());

		startActivity(intent);
	}
}
