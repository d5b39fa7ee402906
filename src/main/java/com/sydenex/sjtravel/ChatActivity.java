/*
 * Shows a one-to-one chat with the contact described by the "info" intent extra. The conversation
 * is kept as JSON rows in a static list, and a BaseAdapter draws each row as a mine or friend
 * bubble. onCreate loads stored rows through MessageManager, makes the pull-to-refresh list
 * prepend older rows, and binds the input, send, camera, enlarged-image and back controls. Text or
 * camera images the user sends become rows that are saved, then added with a send state of "undo";
 * getView posts each such row to push/message.json once and records "success" or "failed".
 * Incoming rows arrive through the static NewMessage, which keeps only those from the current
 * friend.
 */
package com.sydenex.sjtravel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.InstrumentedActivity;

import com.sydenex.sjtravel.util.DingDingOptions;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.ImageProcessing;
import com.sydenex.sjtravel.util.MessageManager;
import com.sydenex.sjtravelmodel.Common;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the push library's InstrumentedActivity rather than Activity directly; the list,
 * adapter, list view and friend id are static, so NewMessage can reach them without an instance
 * and every instance shares them.
 */
public class ChatActivity extends InstrumentedActivity {

    private PullToRefreshListView message_listview;
    private EditText input_edit;
    private static ListView listView;
    /**
     * Each row holds "mine", "type", "datetime", a nested "message" object (type, content, title,
     * image) and "user_info"; rows sent from this screen also carry a "send" state read by
     * getView.
     */
    private static ArrayList<JSONObject> message_list = new ArrayList<JSONObject>();
    private static MessageAdapter messageAdapter = null;
    /**
     * The parsed "info" extra; MessageInit reads "id" and message.head_image / message.user_name
     * from it.
     */
    private JSONObject Info = null;

    private String mine_head_image = "";
    private String friend_head_image = "";
    private String friend_name = "";
    private String mine_id = "";
    private String mine_name = "";

    private FinalBitmap finalBitmap;
    /**
     * Set from Info in MessageInit and used by NewMessage to drop rows from other users, and as
     * the to_id and storage key when sending.
     */
    private static String friend_id = "";

    private ImageProcessing imageProcess;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // The loader is configured with 3 load threads, a disk cache in the app's files directory
        // capped at 1024*1024*10 = 10,485,760 bytes, and head_bg as the placeholder while loading.
        finalBitmap = FinalBitmap.create(getApplicationContext());
        finalBitmap.configBitmapLoadThreadSize(3);
        finalBitmap.configDiskCachePath(getApplicationContext().getFilesDir().toString());
        finalBitmap.configDiskCacheSize(1024*1024*10);
        finalBitmap.configLoadingImage(R.drawable.head_bg);

        // Runs after setContentView because it sets the Title view, and before the adapter is
        // created so the first draw already has the stored rows.
        MessageInit();
        input_edit = ((EditText) findViewById(R.id.input_edit));

        message_listview = ((PullToRefreshListView) findViewById(R.id.message_listview));
        messageAdapter = new MessageAdapter();
        listView = message_listview.getRefreshableView();
        listView.setAdapter(messageAdapter);

        listView.setDivider(null);
        messageAdapter.notifyDataSetChanged();
        // scroll toward the end of the conversation
        listView.setSelection(130);
        // Only pulling down from the top is enabled, which is the gesture that loads older rows in
        // ListViewOption.
        message_listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        imageProcess = new ImageProcessing();

        bindClick();
        ListViewOption();
    }

    /**
     * Wires the two list gestures: pulling down prepends older stored rows, and tapping an image
     * row shows it full screen in big_image.
     */
    public void ListViewOption() {

        message_listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The returned list becomes the head of the new list and every row already shown
                // is appended after it, so fetched rows sit above the current ones. Passing the
                // current row count with 20 lets repeated pulls ask for the next batch.
                ArrayList<JSONObject> mg = MessageManager.ChatMessageList(getApplicationContext(), friend_id, message_list.size(), 20);
                for(int i=0;i<message_list.size();i++) {
                    mg.add(message_list.get(i));
                }
                // The field is reassigned to a new list rather than changed in place; the adapter
                // reads the field on every call, so it sees the new rows.
                message_list = mg;

                messageAdapter.notifyDataSetChanged();
                listView.setSelection(130);

                // Completion is posted through mHandler, not called here, so onRefreshComplete
                // runs only after onRefresh has returned and the library has finished starting the
                // refresh.
                Message message = new Message();
                message.what = 1;
                mHandler.sendMessage(message);

            }
        });
        message_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
                // The click position counts one ahead of message_list, so position 1 is row 0;
                // only rows whose nested message type is "image" react.
                final JSONObject message = message_list.get(index - 1);
                try {
                    JSONObject messageobject = message.getJSONObject("message");
                    if (messageobject.getString("type").equals("image")) {
                        final String url = messageobject.getString("image");

                        final ImageView big_image = (ImageView) findViewById(R.id.big_image);
                        big_image.setVisibility(View.VISIBLE);
                        // The keyboard is hidden so it does not cover the enlarged image.
                        CloseKeyBoard();
                        ImageLoader.getInstance().displayImage(url, big_image, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String arg0, View arg1) {

                            }

                            @Override
                            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                                // A failed load or a null bitmap both leave the error drawable in
                                // place of the picture.
                                big_image.setImageResource(R.drawable.friend_img_receive_error);
                            }

                            @Override
                            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                                if (arg2 == null) {
                                    big_image.setImageResource(R.drawable.friend_img_receive_error);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String arg0, final View arg1) {
                            }
                        });


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Runs on the thread that created the activity; a what of 1 is the only code handled and ends
     * the pull-to-refresh animation.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1) {
                message_listview.onRefreshComplete();
            }
        }
    };
    /**
     * Entry point for rows that arrive while the chat may be open. A row whose user_info.user_id
     * differs from friend_id is dropped; if that lookup throws, the row is still appended.
     */
    public static void NewMessage(JSONObject msg) {
        try {
            if (!msg.getJSONObject("user_info").getString("user_id").equals(friend_id)) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message_list.add(msg);
        // The adapter is null until the first onCreate has run; the row is then only kept in the
        // list and drawn when the screen is built.
        if(messageAdapter!=null) {
            messageAdapter.notifyDataSetChanged();
            listView.setSelection(130);
        }
    }

    /**
     * Reads the user's own id, name and head image from DingdingData, then the friend from the
     * intent. A JSON error at any step leaves the later fields at their empty defaults and the
     * title unset.
     */
    private void MessageInit() {
        Intent intent = getIntent();
        mine_head_image = DingdingData.getData("head_image", ChatActivity.this);
        mine_id = DingdingData.getData("user_id", ChatActivity.this);
        mine_name = DingdingData.getData("user", ChatActivity.this);
        // The list is static and may still hold another conversation, so it is emptied before this
        // chat's rows are loaded.
        message_list.clear();
        try {
            Info = new JSONObject(intent.getStringExtra("info"));
            Log.e("info", Info.toString());

            // Loads the first stored rows for this friend (0 and 10); later pulls ask for more
            // with the running row count.
            message_list = MessageManager.ChatMessageList(ChatActivity.this, Info.getString("id"), 0, 10);

            friend_head_image = Info.getJSONObject("message").getString("head_image");
            friend_name = Info.getJSONObject("message").getString("user_name");
            friend_id = Info.getString("id");
            // MessageListCheck is skipped for the contact whose id is "sjtravel"; every other
            // contact's info is passed to it.
            if(!friend_id.equals("sjtravel")) {
                MessageManager.MessageListCheck(ChatActivity.this, Info);
            }
            ((TextView) findViewById(R.id.Title)).setText(friend_name);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the input, full-screen image, back, send and camera controls; must run after
     * input_edit is found in onCreate.
     */
    private void bindClick() {
        input_edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // The send label is orange while the box has any text and grey when it is empty;
                // SendMessage resets it to grey after clearing the box.
                if (!arg0.toString().equals("")) {
                    ((TextView) findViewById(R.id.send)).setTextColor(Color.parseColor("#f56c3b"));
                } else {
                    ((TextView) findViewById(R.id.send)).setTextColor(Color.parseColor("#999999"));
                }
            }

            @Override
            public void afterTextChanged(Editable arg0) {

            }
        });
        findViewById(R.id.big_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                findViewById(R.id.big_image).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SendMessage();
            }
        });
        findViewById(R.id.chat_camera).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, CameraFilmActivity.class);
                intent.putExtra("type", "chat");
                // Request code 1001 is sent, but onActivityResult branches on the result code that
                // CameraFilmActivity returns.
                startActivityForResult(intent, 1001);
            }
        });

    }


    /**
     * Builds an outgoing text row from the input box. The box is cleared first, and input that is
     * empty or only whitespace stops here with nothing sent.
     */
    private void SendMessage() {
        String content = input_edit.getText().toString();
        Log.e("message", content);
        input_edit.setText("");
        ((TextView) findViewById(R.id.send)).setTextColor(Color.parseColor("#999999"));

        if (!content.trim().equals("")) {
            JSONObject message = new JSONObject();

            try {
                message.put("mine", true);
                message.put("type", "message");
                // The current time in milliseconds serves as the message id, so two sends in the
                // same millisecond would share one.
                message.put("message_id", "" + System.currentTimeMillis());
                message.put("datetime", GetDateTime());
                message.put("look_over", false);
                message.put("error", false);

                JSONObject mg = new JSONObject();
                mg.put("type", "content");
                mg.put("content", content);
                mg.put("title", "");
                mg.put("image", "");

                JSONObject usi = new JSONObject();
                usi.put("user_id", mine_id);
                usi.put("user_name", mine_name);
                usi.put("head_image", mine_head_image);

                message.put("message", mg);
                message.put("user_info", usi);


            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The row is stored before "send" is added, so the stored copy has no send state until
            // ChatMessageUpdate writes one after the post.
            SaveMineMessage(message);

            try {
                // "undo" marks the row as not yet posted; getView posts it the first time it draws
                // the row and advances the state.
                message.put("send", "undo");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            message_list.add(message);
            messageAdapter.notifyDataSetChanged();
            listView.setSelection(130);
        }
    }

    private void SaveMineMessage(JSONObject message) {
        MessageManager.NewSendMessage(this, friend_id, message);
    }

    /**
     * Formats now in the default time zone with the same pattern DatetimeDiff parses, so stored
     * and new timestamps compare directly.
     */
    private String GetDateTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }


    // Seconds between two timestamps; 61 when either is blank or unparsable.
    private long DatetimeDiff(String date1, String date2) {
        // Returning 61 is one more than getView's 60-second threshold, so a row with a missing
        // stamp always shows its time label.
        if (date1.trim().equals("") || date2.trim().equals("")) {
            return 61;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        java.util.Date r_date1 = null;
        java.util.Date r_date2 = null;
        long diff = 0;
        try {
            r_date1 = sdf.parse(date1);
            r_date2 = sdf.parse(date2);
            diff = (r_date1.getTime() - r_date2.getTime()) / 1000;
        } catch (ParseException e) {

            e.printStackTrace();
            return 61;
        }
        // The absolute value makes order irrelevant: 10:00:00 against 10:01:30 gives 90 either
        // way.
        return Math.abs(diff);
    }


    /**
     * Adapter over the static message_list; getView also starts the network send of rows in the
     * "undo" state.
     */
    class MessageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return message_list.size();
        }

        @Override
        public Object getItem(int index) {
            return message_list.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }


        @Override
        public View getView(final int index, View paramView, ViewGroup paramViewGroup) {
            final JSONObject row = message_list.get(index);
            try {
                final JSONObject message = row.getJSONObject("message");
                Log.e("message type", message.getString("type") + " index :" + index);
                if (row.getBoolean("mine")) {
                    paramView = getLayoutInflater().inflate(R.layout.item_mine_message, null);
                } else {
                    paramView = getLayoutInflater().inflate(R.layout.item_friend_message, null);
                }
                final ImageView head_img = (ImageView) paramView.findViewById(R.id.head_img);
                // Text rows show content_message; own rows also need content_layout made visible
                // in the mine layout.
                if (row.getJSONObject("message").getString("type").equals("content")) {

                    if (row.getBoolean("mine")) {
                        paramView.findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
                    }

                    paramView.findViewById(R.id.content_message).setVisibility(View.VISIBLE);
                    TextView textView = (TextView) paramView.findViewById(R.id.content_message);
                    textView.setText(message.getString("content"));

                } else if (message.getString("type").equals("image")) {

                    paramView.findViewById(R.id.image_message).setVisibility(View.VISIBLE);
                    final ImageView imgView = (ImageView) paramView.findViewById(R.id.image);

                    final String url = message.getString("image");
                    // Own images are shown with the shared options only; friend images get a
                    // listener that puts the error drawable in on failure or a null bitmap.
                    if (row.getBoolean("mine")) {
                        ImageLoader.getInstance().displayImage(url, imgView, DingDingOptions.options);
                    } else {
                        ImageLoader.getInstance().displayImage(url, imgView, DingDingOptions.options, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String arg0, View arg1) {
                            }

                            @Override
                            public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
                                Log.e("load image error", "error");
                                imgView.setImageResource(R.drawable.friend_img_receive_error);
                            }

                            @Override
                            public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
                                Log.e("load image complate", "complate  " + arg0);
                                if (arg2 == null) {
                                    Log.e("error", "error");
                                    imgView.setImageResource(R.drawable.friend_img_receive_error);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String arg0, final View arg1) {
                            }
                        });
                    }


                } else if (row.getJSONObject("message").getString("type").equals("rich_media")) {
                    paramView.findViewById(R.id.rich_media_layout).setVisibility(View.VISIBLE);
                    TextView title = (TextView) paramView.findViewById(R.id.title);
                    TextView desc = (TextView) paramView.findViewById(R.id.desc);
                    title.setText(message.getString("title"));
                    desc.setText(message.getString("content"));
                    ImageView imgView = (ImageView) paramView.findViewById(R.id.imageview);
                    String url = message.getString("image");
                    ImageLoader.getInstance().displayImage(url, imgView, DingDingOptions.options);
                } else {
                    Log.e("message type", "other" + message.getString("type"));
                }

                // Rows whose top-level type is "push" always get the push icon; others load the
                // matching head image only when its URL is non-empty, so the layout default stays
                // otherwise.
                if (row.getString("type").equals("push")) {
                    head_img.setImageResource(R.drawable.push_msg_icon);
                } else if (row.getBoolean("mine")) {
                    if (!mine_head_image.equals("")) {
                        ImageLoader.getInstance().displayImage(mine_head_image, head_img, DingDingOptions.options);
                    }
                } else {
                    if (!friend_head_image.equals("")) {
                        ImageLoader.getInstance().displayImage(friend_head_image, head_img, DingDingOptions.options);
                    }
                }

                final TextView dateView = (TextView) paramView.findViewById(R.id.datetime);
                // The first row always shows its time; a later row shows it only when more than 60
                // seconds after the row above. With the previous row at 10:00:00, a row at
                // 10:00:45 (diff 45) hides its label and one at 10:01:30 (diff 90) shows it.
                if (index == 0)
                    dateView.setText(MessageManager.DateTimeTransform(row.getString("datetime")));
                if (index > 0) {
                    String date1 = row.getString("datetime");
                    String date2 = message_list.get(index - 1).getString("datetime");
                    long diff = DatetimeDiff(date1, date2);
                    if(diff>60) {
                        dateView.setText(MessageManager.DateTimeTransform(row.getString("datetime")));
                    }else {
                        dateView.setVisibility(View.GONE);
                    }
                }

                if (row.getBoolean("mine")) {
                    // Only rows still in "undo" are posted. The state moves to "doing" before the
                    // request starts, so later redraws of this row take the "doing" branch and do
                    // not post it again.
                    if(row.has("send") && row.getString("send").equals("undo")) {
                        row.put("send", "doing");
                        message_list.set(index, row);
                        if (message.getString("type").equals("image")) {
                            final RelativeLayout process_layout = (RelativeLayout) paramView.findViewById(R.id.process);
                            process_layout.setVisibility(View.VISIBLE);
                            final ImageView error_image = (ImageView) paramView.findViewById(R.id.image_send_error);
                            final TextView processView = (TextView) paramView.findViewById(R.id.upload_process);
                            final ProgressBar pb = (ProgressBar) paramView.findViewById(R.id.progressbar);
                            pb.setVisibility(View.VISIBLE);
                            processView.setVisibility(View.VISIBLE);
                            RequestParams params = new RequestParams();
                            params.put("from_id", mine_id);
                            params.put("to_id", friend_id);
                            params.put("type", "image");
                            params.put("content", "");
                            try {
                                Log.e("image ", message.getString("send_image_path"));
                                // The upload reads the smaller copy written by SendImage; if that
                                // file is missing the exception is logged and the request is still
                                // sent without the image part.
                                params.put("image", new File(message.getString("send_image_path")));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }


                            // Images and text go to the same endpoint with the same fields; only
                            // type, content and the image part differ.
                            String url = Common.BASE_URL + "push/message.json";
                            AsyncHttpClient client = new AsyncHttpClient();
                            client.post(url, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                                    try {
                                        // The new state is written to storage and to row, the
                                        // list's own object, which a pull for older rows may have
                                        // moved from index. The list is then redrawn from it, as
                                        // a redraw during the send may have replaced this view.
                                        row.put("send", "success");
                                        MessageManager.ChatMessageUpdate(ChatActivity.this, friend_id, row);
                                        messageAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    process_layout.setVisibility(View.GONE);
                                    pb.setVisibility(View.GONE);
                                }

                                // On failure the percent text is hidden and the error icon shown
                                // in its place; the "failed" state is stored so later redraws show
                                // the same icon.
                                @Override
                                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                                    process_layout.setVisibility(View.VISIBLE);
                                    processView.setVisibility(View.GONE);
                                    error_image.setVisibility(View.VISIBLE);
                                    pb.setVisibility(View.GONE);

                                    try {
                                        row.put("send", "failed");
                                        MessageManager.ChatMessageUpdate(ChatActivity.this, friend_id, row);
                                        messageAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onProgress(int bytesWritten, int totalSize) {
                                    super.onProgress(bytesWritten, totalSize);
                                    // The share is computed in double before casting: 51200 of
                                    // 204800 bytes gives 25. If totalSize is 0 after bytes were
                                    // written, the division gives infinity, the cast yields
                                    // Integer.MAX_VALUE, and the guard skips the update.
                                    int count = (int) ((bytesWritten * 1.0 / totalSize) * 100);
                                    if(count<=100) {
                                        processView.setText(count + "%");
                                    }
                                    Log.e("byte written : total size ", bytesWritten + " : " + totalSize);
                                    Log.e("上传进度", count + "%");
                                }
                            });

                        } else if (message.getString("type").equals("content")) {

                            final ImageView content_error = (ImageView) paramView.findViewById(R.id.content_send_error);
                            RequestParams params = new RequestParams();
                            params.put("from_id", mine_id);
                            params.put("to_id", friend_id);
                            params.put("type", "content");
                            params.put("content", message.getString("content"));

                            String url = Common.BASE_URL + "push/message.json";
                            AsyncHttpClient client = new AsyncHttpClient();
                            // Text sends have no progress, so only the final state is written back
                            // to the row and storage and the list redrawn.
                            client.post(url, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
                                    try {
                                        row.put("send", "success");
                                        MessageManager.ChatMessageUpdate(ChatActivity.this, friend_id, row);
                                        messageAdapter.notifyDataSetChanged();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
                                    try {
                                        row.put("send", "failed");
                                        MessageManager.ChatMessageUpdate(ChatActivity.this, friend_id, row);
                                        messageAdapter.notifyDataSetChanged();
                                        // The error icon is set on the view this call inflated;
                                        // the stored "failed" state makes later redraws show it
                                        // too.
                                        content_error.setVisibility(View.VISIBLE);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    } else if(row.has("send") && row.getString("send").equals("doing")) {
                        if (message.getString("type").equals("image")) {
                            final RelativeLayout process_layout = (RelativeLayout) paramView.findViewById(R.id.process);
                            process_layout.setVisibility(View.VISIBLE);
                            final ImageView error_image = (ImageView) paramView.findViewById(R.id.image_send_error);
                            final TextView processView = (TextView) paramView.findViewById(R.id.upload_process);
                            processView.setVisibility(View.VISIBLE);
                        }
                    } else if(row.has("send") && row.getString("send").equals("failed")) {
                        if (message.getString("type").equals("image")) {
                            final RelativeLayout process_layout = (RelativeLayout) paramView.findViewById(R.id.process);
                            process_layout.setVisibility(View.VISIBLE);
                            final ImageView error_image = (ImageView) paramView.findViewById(R.id.image_send_error);
                            final TextView processView = (TextView) paramView.findViewById(R.id.upload_process);
                            processView.setVisibility(View.GONE);
                            error_image.setVisibility(View.VISIBLE);
                        } else if(message.getString("type").equals("content")) {
                            final ImageView error_image = (ImageView) paramView.findViewById(R.id.content_send_error);
                            error_image.setVisibility(View.VISIBLE);
                        }
                    }
                }


            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            return paramView;
        }
    }


    /**
     * Decodes the picked image at a reduced size, saves that copy through ImageProcessing, and
     * adds an outgoing image row in the "undo" state for getView to upload.
     */
    private void SendImage(String image_path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;

        File file = new File(image_path);
        // The sample size grows with file size: under 300 KB it is 1, under 800 KB it is 6, and
        // anything larger is 10. A 500 KB file therefore asks the decoder to keep about one pixel
        // in six along each side.
        if (file.length() < 1024 * 300) {
            opts.inSampleSize = 1;
        } else if (file.length() < 1024 * 800) {
            opts.inSampleSize = 6;
        } else if (file.length() < 1024 * 1024) {
            opts.inSampleSize = 10;
        } else {
            opts.inSampleSize = 10;
        }
        Log.e("image opts ", opts.inSampleSize + "");
        opts.inJustDecodeBounds = false;
        opts.inInputShareable = true;
        opts.inPurgeable = true;
        Bitmap bitmap = BitmapFactory.decodeFile(image_path, opts);

        Log.e("path", image_path);
        String path = imageProcess.saveImage(ChatActivity.this, bitmap, image_path);
        Log.e("path", path);
        JSONObject message = new JSONObject();
        try {
            message.put("mine", true);
            message.put("type", "message");
            message.put("message_id", "" + System.currentTimeMillis());
            message.put("datetime", GetDateTime());
            message.put("look_over", false);

            JSONObject mg = new JSONObject();
            mg.put("type", "image");
            mg.put("content", "");
            mg.put("title", "");
            // The bubble shows the original file through a file:/ URL, while send_image_path
            // points at the smaller saved copy that getView uploads.
            mg.put("image", "file:/" + image_path);
            mg.put("send_image_path", path);

            JSONObject usi = new JSONObject();
            usi.put("user_id", mine_id);
            usi.put("user_name", mine_name);
            usi.put("head_image", mine_head_image);

            message.put("message", mg);
            message.put("user_info", usi);

            // As in SendMessage, the row is stored before "send" is set to "undo", and only the
            // in-memory row carries that state.
            SaveMineMessage(message);

            message.put("send", "undo");
            message_list.add(message);
            messageAdapter.notifyDataSetChanged();
            listView.setSelection(130);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * peekDecorView returns null before the window's view exists, in which case there is no
     * keyboard to hide.
     */
    public void CloseKeyBoard() {
        View view = getWindow().peekDecorView();
        if (view != null) {
            InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Back first closes an enlarged image; only when none is shown does it leave the chat.
     */
    public void onBackPressed() {
        if (findViewById(R.id.big_image).getVisibility() == View.VISIBLE) {
            findViewById(R.id.big_image).setVisibility(View.GONE);
        } else {
            finish();
        }
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("on activity result", String.valueOf(requestCode));
        Log.e("on activity result", String.valueOf(resultCode));

        // Either result code 1001 or 1002 means an image path came back in the "path" extra; any
        // other result, such as a cancel, sends nothing.
        if (resultCode == 1001 || resultCode == 1002) {
            String path = data.getStringExtra("path");
            SendImage(path);
        }
    }


    /**
     * Receives broadcasts only to log them; rows for this chat come in through NewMessage instead.
     */
    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("自定义消息处理", "自定义消息处理1");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


}
