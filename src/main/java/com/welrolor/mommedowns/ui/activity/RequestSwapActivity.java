/*
 * Builds and sends a swap proposal in which the user offers one of their own products for the
 * product passed in the intent. onCreate finishes if the product or its owner JSON is missing,
 * shows the wanted product's cover, and sets up a single-column grid that getProductList fills
 * when the swap card is tapped. Picking a grid item stores it and hides the grid. sendSwapRequest
 * loads the picked item's image, writes it as a JPEG in the cache directory and uploads it as a
 * message to the owner. Only when that reply says success does it post a second, text-only message
 * describing the swap.
 */
package com.welrolor.mommedowns.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.request.StringRequest;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.ui.adapters.ProductGridViewAdapter;
import com.welrolor.mommedowns.ui.views.ExpandableHeightGridView;
import com.welrolor.mommedowns.web.MDApiType;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestSwapActivity extends BaseActivity implements View.OnClickListener {
	ImageView ivProductPhoto;
	ImageView ivSwapPhoto;
	View panelGoods;
	View btnSelectHint;
	
	ExpandableHeightGridView gvGoods;
	
	/**
	 * Backs the grid adapter. getProductList clears and refills this same instance rather than
	 * replacing it, then notifies the adapter.
	 */
	ArrayList<ProductInfo> mProductList = new ArrayList<ProductInfo>();
	ProductGridViewAdapter productAdapter;
	
	UserInfo mOwnerInfo;                 // Selected product owner information.
	ProductInfo mProductInfo;            // Selected product information.
	ProductInfo mSwapableProduct = null; // The product will be exchanged.
	
	/**
	 * Set together with mSwapableProduct by the grid click; sendSwapRequest refuses to run unless
	 * both are present.
	 */
	String swapImageUrl = null;
	String coverImageUrl = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_swap);
		
		Intent intent = getIntent();
		coverImageUrl = intent.getStringExtra("cover_image");
		mProductInfo = intent.getParcelableExtra("product_info");
		if (mProductInfo == null) {
			finish();
			return;
		}
		
		String strUserInfo = mProductInfo.getGetUserInfo();
		if (TextUtils.isEmpty(strUserInfo)) {
			finish();
			return;
		}
		
		mOwnerInfo = new UserInfo(strUserInfo);
		
		ivProductPhoto = (ImageView) findViewById(R.id.ivProductPhoto);
		mImageLoader.displayImage(coverImageUrl, ivProductPhoto);
		
		TextView tvHint = (TextView) findViewById(R.id.tvChooseItemHint);
		tvHint.setText(String.format(getString(R.string.format_swap_request_title), mOwnerInfo.getFirstName()));
		
		ivSwapPhoto = (ImageView) findViewById(R.id.ivSwapPhoto);
		btnSelectHint = findViewById(R.id.btnSelectHint);
		panelGoods = findViewById(R.id.panelGoods);
		
		gvGoods = (ExpandableHeightGridView) findViewById(R.id.gvGoods);
		gvGoods.setExpanded(true);
		
		// The adapter receives mProductList itself, so refilling the list followed by
		// notifyDataSetChanged updates the grid.
		productAdapter = new ProductGridViewAdapter(mContext, mProductList, mImageLoader, mImageOptions, null);
		gvGoods.setNumColumns(1);
		gvGoods.setAdapter(productAdapter);
		
		gvGoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// The position indexes mProductList directly, matching the order the adapter was
				// given.
				mSwapableProduct = mProductList.get(pos);
				
				swapImageUrl = mSwapableProduct.getImageUrl();
				ivSwapPhoto.setVisibility(View.VISIBLE);
				mImageLoader.displayImage(swapImageUrl, ivSwapPhoto);
				
				btnSelectHint.setVisibility(View.GONE);
				panelGoods.setVisibility(View.GONE);
			}
			
		});
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnLetsGo).setOnClickListener(this);
		findViewById(R.id.cvSwap).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			finish();
			break;
		case R.id.btnLetsGo:
			sendSwapRequest();
			break;
		case R.id.cvSwap:
			getProductList();
			break;
		}
	}

	private void sendSwapRequest() {
		// Both values are only set by choosing a grid item, so this blocks sending before a choice
		// is made.
		if (TextUtils.isEmpty(swapImageUrl) || mSwapableProduct == null) {
			showAlert(R.string.error_choose_swap_product);
			return;
		}
		
		// Each product name falls back to its description when the title is empty.
		String ownerProductName = mProductInfo.getItemTitle();
		if (TextUtils.isEmpty(ownerProductName)) {
			ownerProductName = mProductInfo.getDescription();
		}

		String myProductName = mSwapableProduct.getItemTitle();
		if (TextUtils.isEmpty(myProductName)) {
			myProductName = mSwapableProduct.getDescription();
		}
		final String swapMessage = String.format("Hi! I would like to swap my \"%s\" with your \"%s\"! Tap the photo for listing details", myProductName, ownerProductName);
		
		// Loads the picked image at a 200x200 target. onLoadingFailed is empty, so a failed load
		// shows no dialog and sends nothing.
		ImageSize imageSize = new ImageSize(200, 200);
		mImageLoader.loadImage(swapImageUrl, imageSize, new SimpleImageLoadingListener() {
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// The file name comes from the current time in milliseconds, which gives each
				// attempt its own file in the cache directory.
				File sendFile = new File(mContext.getCacheDir(), (System.currentTimeMillis()+".jpg"));
				try {
					sendFile.createNewFile();
					
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Compresses to an in-memory buffer at quality 100 first, then writes the
					// bytes to the file in one call.
					loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					byte[] bitmapdata = bos.toByteArray();
					
					final FileOutputStream fos = new FileOutputStream(sendFile);
					fos.write(bitmapdata);
					fos.flush();
					fos.close();
					// The dialog opens only after the file is written. An IOException above sends
					// nothing and shows its message.
					showProgressDialog();
					
					// Final alias so the callbacks can reach the file; both the success and the
					// error listener delete it.
					final File file = sendFile;
					RequestQueue queue = mMyApp.getRequestQueue();
					SimpleMultiPartRequest multipartRequest = new SimpleMultiPartRequest(Request.Method.POST, MDApiType.getSendMessageUrl(), new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							file.delete();
							hideProgressDialog();
							try {
								JSONObject jobjResult = new JSONObject(response);
								if (jobjResult.has("error")) {
									String resMessage = jobjResult.getString("error");
									Log.e("ImageSend", resMessage);
									showAlert(resMessage);
								} else if (jobjResult.has("message") && !jobjResult.isNull("message")) {
									String resMessage = jobjResult.getString("message");
									// Lowercased here and compared after trimming, so " Success "
									// still counts as success.
									resMessage = resMessage.toLowerCase();
									Log.e("ImageSend", resMessage);
									
									// The text message is sent only after the upload reply says
									// success. Any other message is just logged, with the dialog
									// already hidden.
									if ("success".equals(resMessage.trim().toLowerCase())) {
										showProgressDialog();
										
										RequestQueue queue = mMyApp.getRequestQueue();
										// Same send-message URL as the upload, this time with
										// plain form parameters carrying the owner id and the swap
										// text.
										StringRequest sendRequest = new StringRequest(Request.Method.POST, MDApiType.getSendMessageUrl(), new Response.Listener<String>() {

											@Override
											public void onResponse(String response) {
												hideProgressDialog();
												
												try {
													JSONObject jobjResult = new JSONObject(response);
													if (jobjResult.has("error")) {
														String errMessage = jobjResult.getString("error");
														showAlert(errMessage);
													} else if (jobjResult.has("message") && !jobjResult.isNull("message")) {
														String resMessage = jobjResult.getString("message");
														resMessage = resMessage.toLowerCase();
														// Unlike the upload check, this comparison does not
														// trim. A non-success message is shown in its
														// lowercased form.
														if ("success".equals(resMessage)) {
															showAlert(R.string.msg_successfully_sent);
														} else {
															showAlert(resMessage);
														}
													}
												} catch (JSONException e) {
													showMessage(R.string.error_login_server);
												}
											}
										}, new Response.ErrorListener() {

											@Override
											public void onErrorResponse(
													VolleyError error) {
												hideProgressDialog();
												showMessage(error.getMessage());
											}
										}) {
											
											@Override
											protected Map<String, String> getParams() {
												HashMap<String, String> param = new HashMap<String, String>();
												param.put("other_user_id", String.valueOf(mOwnerInfo.getUserId()));
												param.put("message", swapMessage);
												return param;
											}
											
											@Override
											public Map<String, String> getHeaders() throws AuthFailureError {
												HashMap<String, String> headers = new HashMap<String, String>();
												headers.put("Accept", "application/json");
												headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
												return headers;
											}
										};
										queue.add(sendRequest);
									}
								}
							} catch (JSONException e) {
								// A malformed upload reply is only logged; the user sees no alert.
								Log.e("ImageSend", e.getMessage());
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							file.delete();
							hideProgressDialog();
							showAlert(error.getMessage());
						}
					}) {
						
						@Override
						public Map<String, String> getHeaders() throws AuthFailureError {
							HashMap<String, String> headers = new HashMap<String, String>();
							headers.put("Accept", "application/json");
							headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
							return headers;
						}
					};
					// The upload carries the owner's id, the offered product's id and the image
					// under the key "image".
					multipartRequest.addStringParam("other_user_id", String.valueOf(mOwnerInfo.getUserId()));
					multipartRequest.addStringParam("product_id", String.valueOf(mSwapableProduct.getId()));
					
					multipartRequest.addFile("image", file.getAbsolutePath());
					queue.add(multipartRequest);
					
				} catch (IOException e) {
					e.printStackTrace();
					showMessage(e.getMessage());
				}
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
			}
		});
	}

	private void getProductList() {
		// Once loaded, the list is reused: later taps just reopen the panel without another
		// request.
		if (mProductList.size() > 0) {
			panelGoods.setVisibility(View.VISIBLE);
			return;
		}
		
		showProgressDialog();
		
		RequestQueue queue = mMyApp.getRequestQueue();
		StringRequest stringRequest = new StringRequest(Request.Method.POST, MDApiType.getUsersProductListUrl(), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				hideProgressDialog();
				
				try {
					JSONObject jobjResult = new JSONObject(response);
					if (jobjResult.has("error")) {
						String errorMessage = jobjResult.getString("error");
						showAlert(errorMessage);
					} else if (jobjResult.has("products") 
								&& jobjResult.get("products") instanceof JSONArray) {
						// The list is cleared only when the reply holds a products array. An empty
						// array leaves it empty and the panel hidden, so the next tap fetches
						// again.
						mProductList.clear();
						
						JSONArray productList = (JSONArray) jobjResult.get("products");
						if (productList.length() > 0) {
							int count = productList.length();
							for (int i = 0; i < count; i++) {
								// Each array element is turned back into JSON text and parsed by
								// ProductInfo.
								mProductList.add(new ProductInfo(productList.get(i).toString()));
							}
							
							if (mProductList.size() > 0) {
								panelGoods.setVisibility(View.VISIBLE);
								productAdapter.notifyDataSetChanged();
							}
						}
					} else if (jobjResult.has("message") && !jobjResult.isNull("message")) {
						String resMessage = jobjResult.getString("message");
						showAlert(resMessage);
					}
				} catch (JSONException e) {
					showMessage(R.string.error_server);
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
				return param;
			}
					
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Accept", "application/json");
				headers.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
				return headers;
			}
		};
		queue.add(stringRequest);
	}
	
	@Override
	public void onBackPressed() {
		if (panelGoods.getVisibility() == View.VISIBLE) {
			panelGoods.setVisibility(View.GONE);
		} else super.onBackPressed();
	}
}
