/*
 * Runs a one-to-one chat screen with the user passed in the starting intent, or with the owner
 * parsed from a passed product, using REST calls on the app's shared Volley queue. onCreate
 * resolves that partner, binds mChatItemList to the list adapter and starts historyMessages. Each
 * answer or error of historyMessages re-posts mUpdateRunnable on mHandler after UPDATE_CYCLE ms,
 * so the history is polled until onDestroy removes the callback. A poll appends only items whose
 * id is not yet in mChatItemHashMap. Text, cropped images and clear-history requests are posted
 * separately, and only clearing edits the list directly. Taps on items open a profile, or open a
 * product page after fetching that product again.
 */
package com.welrolor.mommedowns.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.error.AuthFailureError;
import com.android.volley.error.VolleyError;
import com.android.volley.request.SimpleMultiPartRequest;
import com.android.volley.request.StringRequest;
import com.welrolor.mommedowns.R;
import com.welrolor.mommedowns.models.ChatItemInfo;
import com.welrolor.mommedowns.models.ProductInfo;
import com.welrolor.mommedowns.models.UserInfo;
import com.welrolor.mommedowns.ui.adapters.ChatListViewAdapter;
import com.welrolor.mommedowns.utils.Utility;
import com.welrolor.mommedowns.web.MDApiType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomChatActivity extends BaseActivity implements View.OnClickListener, ChatListViewAdapter.OnItemClickListener {
    /**
     * Delay in milliseconds between one poll's answer and the next request. It is counted from the
     * reply, not from the send, so a slow server stretches the whole cycle.
     */
    private static final int UPDATE_CYCLE = 2000; // 2 secs

    /**
     * Product the chat was opened from. It may be null when only a user was passed, and it is read
     * only in onCreate to find the partner.
     */
    ProductInfo mProductInfo;
    /**
     * Chat partner. Every request sends its user id as other_user_id, and onCreate finishes the
     * screen when this stays null, so later code can use it without a check.
     */
    UserInfo mOwnerInfo;
    ChatListViewAdapter chatListViewAdapter;
    boolean mProductChat;
    /**
     * Backing list of the adapter, kept in display order. The same instance is given to the
     * adapter, so notifyDataSetChanged after any change is enough to redraw.
     */
    ArrayList<ChatItemInfo> mChatItemList = new ArrayList<>();
    /**
     * Indexes the items of mChatItemList by id so a poll can tell new items from ones already
     * shown. It must always be changed together with the list, as the clear handler does.
     */
    HashMap<Integer, Object> mChatItemHashMap = new HashMap<>();

    EditText edtMessage;
    ListView lvChats;

    /**
     * Created in onCreate before the first poll, because the poll callbacks post to it. Built with
     * no arguments on the UI thread, it runs the runnable on the main thread.
     */
    Handler mHandler;
    /**
     * A single shared instance, so removeCallbacks in onDestroy can cancel whichever poll is
     * pending.
     */
    Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // A poll answered after onDestroy posts this again; a destroyed screen stops here.
            if (!isDestroyed()) historyMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customchat);

        // get product info which starts this chat
        Intent intent = getIntent();
        // May be null. The partner is then taken from the user_info extra alone.
        mProductInfo = intent.getParcelableExtra("product_info");

        // get user info
        mOwnerInfo = intent.getParcelableExtra("user_info");
        // Fallback when no user was passed: the product carries its owner as JSON text, which is
        // parsed into a UserInfo. Empty text leaves the owner null.
        if (mOwnerInfo == null && mProductInfo != null) {
            String jsonText = mProductInfo.getGetUserInfo();
            if (!TextUtils.isEmpty(jsonText)) {
                mOwnerInfo = new UserInfo(jsonText);
            }
        }

        // Without a partner there is nothing to load. The return stops the rest of onCreate from
        // wiring views and polling with a null owner.
        if (mOwnerInfo == null) {
            finish();
            return;
        }

        // find Views
        edtMessage = (EditText) findViewById(R.id.edtMessage);
        lvChats = (ListView) findViewById(R.id.lvChats);

        // Setting ListView
        chatListViewAdapter = new ChatListViewAdapter(mContext,
                mChatItemList,
                mImageLoader,
                mShareImageOptions,
                mProfileImageOptions, mUserId, this);
        lvChats.setAdapter(chatListViewAdapter);

        // add events;
        findViewById(R.id.left_button).setOnClickListener(this);
        findViewById(R.id.right_button).setOnClickListener(this);
        findViewById(R.id.btnImage).setOnClickListener(this);
        findViewById(R.id.btnSendMsg).setOnClickListener(this);

        // Must come before historyMessages, since its response handler calls mHandler.postDelayed.
        mHandler = new Handler();
        historyMessages();
    }

    @Override
    public void onClick(View v) {
        // Routes the four header and footer buttons by view id. Any other id is ignored.
        int vId = v.getId();
        if (vId == R.id.left_button) {
            finish();
        } else if (vId == R.id.right_button) {
            removeChatHistory();
        } else if (vId == R.id.btnImage) {
            showImageSource();
        } else if (vId == R.id.btnSendMsg) {
            sendMessage();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops a poll that is still waiting on the handler. A request already in flight can still
        // re-post, which the check in mUpdateRunnable stops.
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeCallbacks(mUpdateRunnable);
        }
    }

    /**
     * Load history messages
     */
    private void historyMessages() {
        // Posts other_user_id and parses the reply. An error key shows an alert. Otherwise the
        // Data.data array is turned into chat items, sorted by id, and only unseen ids are
        // appended to the list. Every outcome, error included, schedules the next poll.
        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, MDApiType.getHistoryMessageUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("error")) {
                                showAlert(jsonResponse.getString("error"));
                            } else if (jsonResponse.has("Data") && !jsonResponse.isNull("Data") && jsonResponse.get("Data") instanceof JSONObject) {
                                JSONObject dataObject = jsonResponse.getJSONObject("Data");
                                if (dataObject.has("data") && !dataObject.isNull("data") && dataObject.get("data") instanceof JSONArray) {
                                    ArrayList<ChatItemInfo> loadedChatList = new ArrayList<>();
                                    JSONArray jsonArray = dataObject.getJSONArray("data");
                                    int itemCount = jsonArray.length();
                                    for (int i = 0; i < itemCount; ++i) {
                                        String jsonText = jsonArray.getString(i);
                                        ChatItemInfo chatItemInfo = new ChatItemInfo(jsonText);
                                        // Entries whose type parses to TYPE_NONE are dropped and
                                        // never shown.
                                        if (chatItemInfo.getType() != ChatItemInfo.TYPE_NONE) {
                                            loadedChatList.add(chatItemInfo);
                                        }
                                    }

                                    // sort history list by id
                                    Collections.sort(loadedChatList, new ChatHistoryComparator());

                                    // check new chat items and add to chat list
                                    boolean bAdded = false;
                                    // Example: with ids 1 and 2 already shown and a reply of
                                    // [3,1,2], the sort gives [1,2,3]. Only 3 misses the map, so
                                    // it is appended and bAdded turns true. Duplicate ids inside
                                    // one reply are added once, because the map is filled as the
                                    // loop runs.
                                    for (int i = 0; i < loadedChatList.size(); ++i) {
                                        ChatItemInfo chatItemInfo = loadedChatList.get(i);
                                        if (mChatItemHashMap.get(chatItemInfo.getId()) == null) {
                                            mChatItemList.add(chatItemInfo);
                                            mChatItemHashMap.put(chatItemInfo.getId(), chatItemInfo);
                                            bAdded = true;
                                        }
                                    }

                                    // update views with added items
                                    if (bAdded) {
                                        // Reached only when at least one item was added, so
                                        // getCount() is at least 1 and the selection index below
                                        // is never negative.
                                        chatListViewAdapter.notifyDataSetChanged();
                                        // auto scroll to bottom
                                        lvChats.setSelection(chatListViewAdapter.getCount() - 1);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that is not valid JSON is only logged. The next poll is
                            // still scheduled right after this block.
                            e.printStackTrace();
                        }

                        // request again
                        mHandler.postDelayed(mUpdateRunnable, UPDATE_CYCLE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request schedules the next poll just like a success, so network errors
                // never end the loop. Only onDestroy or a destroyed activity does.
                error.printStackTrace();

                // request again
                mHandler.postDelayed(mUpdateRunnable, UPDATE_CYCLE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("other_user_id", mOwnerInfo.getUserId());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                // Bearer token read from the AccessToken config entry at request time, so a token
                // stored later is picked up by the next poll.
                params.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return params;
            }
        };

        // Returns at once. The result arrives only through the two listeners above.
        requestQueue.add(request);
    }

    @Override
    public void onMyAvatarClicked(int position) {
        // position indexes mChatItemList, which holds items in the order the adapter shows them.
        ChatItemInfo chatItemInfo = mChatItemList.get(position);
        // Acts only when the tapped message was sent by the current user. Taps on the partner's
        // side are left to the onOthers... handlers.
        if (chatItemInfo == null || !chatItemInfo.isCurrentUserChat(mUserId)) {
            return;
        }

        // isMine is true because the sender is the current user.
        showUserInfo(chatItemInfo, true);
    }

    @Override
    public void onMyImageClicked(int position) {
        ChatItemInfo chatItemInfo = mChatItemList.get(position);
        // Only image items open a product page. The sender check keeps each handler to its own
        // side of the conversation.
        if (chatItemInfo == null || !chatItemInfo.isCurrentUserChat(mUserId) || chatItemInfo.getType() != ChatItemInfo.TYPE_IMAGE) {
            return;
        }

        showProductPage(chatItemInfo, true);
    }

    @Override
    public void onOthersAvatarClicked(int position) {
        ChatItemInfo chatItemInfo = mChatItemList.get(position);
        // Mirror of onMyAvatarClicked: it returns for the current user's own messages and opens
        // the partner's profile with isMine false.
        if (chatItemInfo == null || chatItemInfo.isCurrentUserChat(mUserId)) {
            return;
        }

        showUserInfo(chatItemInfo, false);
    }

    @Override
    public void onOthersImageClicked(int position) {
        ChatItemInfo chatItemInfo = mChatItemList.get(position);
        // Same filter as onMyImageClicked, but for the partner's side: only image items not sent
        // by the current user are handled.
        if (chatItemInfo == null || chatItemInfo.isCurrentUserChat(mUserId) || chatItemInfo.getType() != ChatItemInfo.TYPE_IMAGE) {
            return;
        }

        showProductPage(chatItemInfo, false);
    }

    /**
     * Show user info (avatar clicked)
     *
     * @param chatItemInfo ChatItemInfo instance
     * @param isMine       true if the sender is the current user
     */
    void showUserInfo(ChatItemInfo chatItemInfo, boolean isMine) {
        // The sender is stored as JSON text. When it is empty, nothing opens.
        String jsonText = chatItemInfo.getSendBy();
        if (TextUtils.isEmpty(jsonText)) {
            return;
        }

        UserInfo userInfo = new UserInfo(jsonText);
        Intent intent = new Intent(mContext, ViewProfileActivity.class);
        // The parsed sender and the isMine flag go to ViewProfileActivity as the user_info and
        // my_info extras.
        intent.putExtra("user_info", userInfo);
        intent.putExtra("my_info", isMine);
        startActivity(intent);
    }

    /**
     * Show product info (image clicked) - refresh clicked product information from server and show it
     *
     * @param chatItemInfo ChatItemInfo instance
     */
    void showProductPage(ChatItemInfo chatItemInfo, final boolean isMine) {
        // Only the product id is taken from the chat item. The full product is fetched again, so
        // the page shows current server data. An item without a product id does nothing.
        final String productId = chatItemInfo.getProductId();
        if (TextUtils.isEmpty(productId)) {
            return;
        }

        // The dialog is hidden first thing in both callbacks, so it closes even when parsing
        // fails.
        showProgressDialog();

        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, MDApiType.getSingleProductInfoUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("error")) {
                                showAlert(jsonResponse.getString("error"));
                            } else if (jsonResponse.has("message") && !jsonResponse.isNull("message") && jsonResponse.get("message") instanceof JSONArray) {
                                JSONArray jsonArray = jsonResponse.getJSONArray("message");
                                // An empty message array opens nothing and shows no message.
                                if (jsonArray.length() > 0) {
                                    // use the first item
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    // Only the first product is used. It is rebuilt from its JSON
                                    // text into a ProductInfo for the details page.
                                    ProductInfo productInfo = new ProductInfo(jsonObject.toString());

                                    // go to product detail page
                                    Intent intent = new Intent(mContext, PostDetailsActivity.class);
                                    intent.putExtra("product_info", productInfo);
                                    intent.putExtra("my_info", isMine);
                                    startActivity(intent);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The history poll keeps its own cycle; a second one is not started here.
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();

                error.printStackTrace();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("product_id", productId);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return params;
            }
        };

        requestQueue.add(request);
    }


    /**
     * Send Message (text)
     */
    private void sendMessage() {
        // The keyboard is hidden before the empty check, so tapping send with no text still closes
        // it.
        hideKeyboard(edtMessage);

        // Trimmed, so input of only spaces counts as empty and sends nothing.
        final String strMessage = edtMessage.getText().toString().trim();
        if (TextUtils.isEmpty(strMessage)) {
            return;
        }

        // reset EditText
        edtMessage.setText("");

        // request to server
        showProgressDialog();

        // The input field is already cleared here. The text lives on in the final strMessage,
        // which getParams reads when Volley builds the body. The list is not changed; a sent
        // message shows up once the history poll returns it.
        RequestQueue requestQueue = mMyApp.getRequestQueue();
        StringRequest request = new StringRequest(Request.Method.POST, MDApiType.getSendMessageUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("error")) {
                                showAlert(jsonResponse.getString("error"));
                            } else if (jsonResponse.has("message") && !jsonResponse.isNull("message")) {
                                jsonResponse.getString("message").toLowerCase();
                                Log.e("send_chat", "success");
                            }
                        } catch (JSONException e) {
                            // A reply that is not JSON shows a generic server error string to the
                            // user.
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
                Map<String, String> params = new HashMap<>();
                params.put("other_user_id", String.valueOf(mOwnerInfo.getUserId()));
                // The trimmed text, so leading and trailing spaces are never sent.
                params.put("message", strMessage);
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return params;
            }
        };

        requestQueue.add(request);
    }

    /**
     * Send Message (Image)
     */
    private void sendImage(final File imageFile) {
        // imageFile is the cropped temp file. It is deleted in both callbacks, once the request
        // has finished, so each cropped file is used for one send only.
        showProgressDialog();

        RequestQueue requestQueue = mMyApp.getRequestQueue();

        SimpleMultiPartRequest request = new SimpleMultiPartRequest(Request.Method.POST, MDApiType.getSendMessageUrl(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        hideProgressDialog();
                        // Deleted before parsing, so the file is removed even when the reply is
                        // malformed.
                        imageFile.delete();

                        try {
                            JSONObject jsonResponse = new JSONObject(response);
                            if (jsonResponse.has("error")) {
                                // An error is shown; a sent image shows up in the chat through
                                // the next history poll.
                                Log.e("ImageSend", jsonResponse.getString("error"));
                                showAlert(jsonResponse.getString("error"));
                            } else if (jsonResponse.has("message") && !jsonResponse.isNull("message")) {
                                String strResponse = jsonResponse.getString("message").toLowerCase();
                                Log.e("ImageSend", strResponse);
                            }
                        } catch (JSONException e) {
                            Log.e("ImageSend", e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgressDialog();
                imageFile.delete();
                showMessage(error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Accept", "application/json");
                params.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                return params;
            }
        };

        // Multipart fields are added after construction. They must be in place before the request
        // is queued.
        request.addStringParam("other_user_id", String.valueOf(mOwnerInfo.getUserId()));
        request.addFile("image", imageFile.getAbsolutePath());

        requestQueue.add(request);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles a three-step flow: camera (110) or gallery (111) gives a source image, the crop
        // (112) writes a square copy, and that copy is sent. Any result other than RESULT_OK,
        // including a cancel, does nothing.
        if (Activity.RESULT_OK == resultCode) {
            // image picked from camera (110) or gallery (111)
            if ((requestCode == 111) || (requestCode == 110)) {
                String sourcePath = "";
                // For the camera, the path is read from strCameraOutputFilePath rather than from
                // data.
                if (requestCode == 110) {
                    if (!TextUtils.isEmpty(strCameraOutputFilePath)) {
                        sourcePath = strCameraOutputFilePath;
                    }
                } else if (data != null && data.getData() != null) {
                    Uri selectedImageUri = data.getData();
                    // The gallery returns a Uri, which getRealPathFromURI turns into a file path
                    // for the crop step.
                    sourcePath = getRealPathFromURI(selectedImageUri);
                }

                // An empty path means neither source gave one, so no crop starts.
                if (!TextUtils.isEmpty(sourcePath)) {
                    final File sourceFile = new File(sourcePath);
                    sourceFile.setReadable(true);
                    Uri selectedImageUri = getFileUri(sourceFile);

                    // crop image
                    File destFile = Utility.makeTempJPGFile();
                    // Without a temp file there is nowhere to write the crop, so the flow stops
                    // silently.
                    if (destFile == null) {
                        return;
                    }
                    // Stored in a field because the crop result comes back in a later
                    // onActivityResult call (112). There, only this field tells sendImage which
                    // file to send.
                    strCropedFilePath = destFile.getAbsolutePath();
                    Uri croppedImageUri = Uri.fromFile(destFile);

                    // Asks for a 1:1 crop scaled to 200 by 200 pixels. The result is written to
                    // the temp file's Uri through the output extra, and the read and write flags
                    // let the crop app access the Uris.
                    Intent cropIntent = new Intent("com.android.camera.action.CROP");
                    cropIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cropIntent.setDataAndType(selectedImageUri, "image/*");

                    cropIntent.putExtra("scale", true);
                    cropIntent.putExtra("scaleUpIfNeeded", true);

                    //indicate aspect of desired crop
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);

                    //indicate output X and Y
                    cropIntent.putExtra("outputX", 200);
                    cropIntent.putExtra("outputY", 200);

                    //retrieve data on return
                    cropIntent.putExtra("output", croppedImageUri);

                    //start the activity - we handle returning in onActivityResult
                    startActivityForResult(cropIntent, 112);
                }
            } else if (requestCode == 112) {
                // Reads strCropedFilePath, which was set just before the crop was started.
                sendImage(new File(strCropedFilePath));
            }
        }
    }

    /**
     * Sorts chat items by ascending id. For example, ids 7 and 4 give 3, so the item with id 4
     * comes first.
     */
    public class ChatHistoryComparator implements Comparator<ChatItemInfo> {
        @Override
        public int compare(ChatItemInfo lhs, ChatItemInfo rhs) {
            return lhs.getId() - rhs.getId();
        }
    }

    /**
     * Remove all chat history of this chat room
     */
    private void removeChatHistory() {
        // With nothing shown there is nothing to clear, so an alert replaces the confirm dialog
        // and no request is made.
        if (mChatItemList == null || mChatItemList.size() == 0) {
            showAlert(R.string.msg_no_chat_history);
            return;
        }

        // The confirm dialog uses a custom layout. Both buttons dismiss it first, and only Yes
        // sends the clear request.
        final Dialog confirmActionDlg = new Dialog(mContext);
        confirmActionDlg.setContentView(R.layout.dialog_confirm);
        ((TextView) confirmActionDlg.findViewById(R.id.chooseActionTitle)).setText(R.string.confirm_remove_chat);

        View btnNo = confirmActionDlg.findViewById(R.id.btnNo);
        View btnYes = confirmActionDlg.findViewById(R.id.btnYes);

        addRippleEffect(btnNo);
        addRippleEffect(btnYes);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmActionDlg.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmActionDlg.dismiss();

                // request to server
                showProgressDialog();

                // Asks the server to clear the history with the partner. The local list changes
                // only after a success reply.
                RequestQueue requestQueue = mMyApp.getRequestQueue();
                StringRequest request = new StringRequest(Request.Method.POST, MDApiType.getClearChatUrl(),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                hideProgressDialog();

                                try {
                                    JSONObject jsonResponse = new JSONObject(response);
                                    if (jsonResponse.has("error")) {
                                        showAlert(jsonResponse.getString("error"));
                                    } else if (jsonResponse.has("message") && !jsonResponse.isNull("message")) {
                                        jsonResponse.getString("message").toLowerCase();
                                        // clear chat history
                                        mChatItemList.clear();
                                        // The list and map are cleared together. Ids that a later
                                        // poll returns again are then treated as new instead of
                                        // being skipped as already shown.
                                        mChatItemHashMap.clear();
                                        chatListViewAdapter.notifyDataSetChanged();
                                        Log.e("clear_chat", "success");
                                    }
                                } catch (JSONException e) {
                                    // A reply that is not JSON leaves the shown history untouched
                                    // and shows a generic error.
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
                        Map<String, String> params = new HashMap<>();
                        // Identifies the conversation to clear by the partner's id, the same key
                        // the poll uses.
                        params.put("other_user_id", String.valueOf(mOwnerInfo.getUserId()));
                        return params;
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<>();
                        params.put("Accept", "application/json");
                        params.put("Authorization", String.format("Bearer %s", mConfig.getEnt("AccessToken")));
                        return params;
                    }
                };

                requestQueue.add(request);
            }
        });

        // Shown only after both listeners are set, so either button works from the first tap.
        confirmActionDlg.show();
    }
}
