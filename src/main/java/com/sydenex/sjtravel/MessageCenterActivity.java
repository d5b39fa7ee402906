/*
 * Lists message entries kept by MessageManager in a swipeable list, where each row can be deleted
 * through a swipe menu. onCreate builds the list view and adapter first, then loads the data and
 * refreshes. The adapter reads the message_list field on every call, so it follows whichever list
 * DataInit stores there. Each entry is a JSON object with an id: "sjtravel" marks push notices,
 * "fans" marks the follower helper, and any other id marks a chat. Opening an entry clears its new
 * flag and count, then starts either the fans list or a chat screen that receives the entry as
 * JSON text. Deleting an entry removes it from the store and from the list.
 */
package com.sydenex.sjtravel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.sydenex.sjtravel.util.DingdingData;
import com.sydenex.sjtravel.util.MessageManager;
import com.sydenex.sjtravel.view.SlideView;
import com.igexin.sdk.PushManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class  MessageCenterActivity extends Activity {
    private MessageAdapter messageAdapter;
    /**
     * Backing list for the adapter. DataInit may replace this reference, so code must read the
     * field each time rather than keep its own reference.
     */
    private ArrayList<JSONObject> message_list = new ArrayList<JSONObject>();
    private SwipeMenuListView message_listView;
    private SlideView mLastSlideViewWithStatusOn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);
        listViewInit();
        bindClick();
        DataInit();

        messageAdapter.notifyDataSetChanged();

        // Logs the push client id of this device.
        Log.e("get tui client id ",PushManager.getInstance().getClientid(MessageCenterActivity.this));

    }

    private void DataInit(){
        // Clearing matters only in the logged-out branch, because the logged-in branch replaces
        // the reference.
        message_list.clear();
        ArrayList<JSONObject> tmp_list = MessageManager.MessageList(this);
        // When logged in, every stored entry is shown. Otherwise only the entry at index 1 is
        // shown, so the stored list needs at least two entries or get(1) throws.
        if(DingdingData.getData("isLogin",MessageCenterActivity.this).equals("true")){
            message_list = tmp_list;
        }
        else{
            message_list.add(tmp_list.get(1));
        }

    }

    private void listViewInit(){
        message_listView = (SwipeMenuListView) findViewById(R.id.message_list);
        // The adapter is attached before any data is loaded; it starts with the empty list and is
        // refreshed in onCreate after DataInit.
        messageAdapter = new MessageAdapter();
        message_listView.setAdapter(messageAdapter);

        // step 1. create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getApplicationContext());
                // set item background
                deleteItem.setBackground(new ColorDrawable(Color.parseColor("#ff3b30")));
                // set item width
                deleteItem.setWidth(dp2px(69));
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(17);
                deleteItem.setTitleColor(Color.WHITE);
                // add to menu
                menu.addMenuItem(deleteItem);
            }
        };
// set creator
        message_listView.setMenuCreator(creator);
        //隐藏ListView的分割线
        message_listView.setDivider(null);
        // Handles taps on chat rows. Push and fans rows consume their own touch events in getView,
        // so they act through that listener instead.
        message_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                // The unread badge on the tapped row is hidden at once, before the change is
                // saved.
                view.findViewById(R.id.note_img).setVisibility(View.GONE);
                Log.e("click index",index+"");
                JSONObject object = message_list.get(index);
                String entry_id = "";
                try {
                    entry_id = object.getString("id");
                    // Marking an entry read sets new to false and count to 0 and saves it under
                    // its id. If the id cannot be read, nothing is saved and the second try block
                    // throws too, so no screen opens.
                    object.put("new", false);
                    object.put("count",0);
                    MessageManager.UpdateMessageList(getApplicationContext(),entry_id,object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                message_list.set(index, object);
                try {
                    if(object.getString("id").equals("fans")){
                        Intent intent = new Intent(MessageCenterActivity.this,FansListActivity.class);
                        startActivity(intent);
                        view.findViewById(R.id.note_img).setVisibility(View.GONE);
                    }
                    else {
                        Intent intent = new Intent(MessageCenterActivity.this,ChatActivity.class);
                        // The chat screen receives the whole entry as JSON text in the "info"
                        // extra.
                        intent.putExtra("info", object.toString());
                        startActivity(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        message_listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                Log.e("on menu item click","delete   index : "+position);
                DeleteMessageItem(position);
            }
        });

        message_listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
            @Override
            public void onSwipeStart(int position) {
                // swipe start
                Log.e("swip start",position+"");
            }
            @Override
            public void onSwipeEnd(int position) {
                // swipe end
            }
        });

    }

    private void DeleteMessageItem(int index){
        // The store is updated by id before the row is removed. If the id cannot be read, only the
        // in-memory row goes and the entry stays stored.
        JSONObject msg = message_list.get(index);
        Log.e("delete message item ",msg.toString());
        try {
            MessageManager.RemoveMessageList(getApplicationContext(),msg.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        message_list.remove(index);
        messageAdapter.notifyDataSetChanged();
    }

    protected int pointToPosition(int x, int y) {
        return 0;
    }
    private void bindClick(){
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View view) {
                                                           MessageCenterActivity.this.finish();
                                                       }
                                                   }
        );

    }

    /**
     * Binds each JSON entry in message_list to a recycled row and chooses which row parts to show
     * by the entry's id.
     */
    class MessageAdapter extends BaseAdapter {

        private LayoutInflater mInflater = getLayoutInflater();

        public MessageAdapter() {

        }
        @Override
        public int getCount() {
            return message_list.size();
        }

        @Override
        public Object getItem(int position) {

            return message_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item ids are positions, so they shift after a deletion.
            return position;
        }

        @Override
        public View getView(final int index, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_message, null);
                new ViewHolder(convertView);
            }
            // The last row shows line1 and hides line2; every other row does the opposite.
            if(index == message_list.size()-1 ){
                convertView.findViewById(R.id.line1).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.line2).setVisibility(View.GONE);
            }else{
                convertView.findViewById(R.id.line1).setVisibility(View.GONE);
                convertView.findViewById(R.id.line2).setVisibility(View.VISIBLE);
            }
            TextView nickname = (TextView) convertView.findViewById(R.id.nickname);
            ImageView head_image = (ImageView) convertView.findViewById(R.id.head_img);
            final JSONObject object = message_list.get(index);
            Log.e("message center ", object.toString());
            ImageView note = (ImageView)convertView.findViewById(R.id.note_img);

            TextView datetime= (TextView)convertView.findViewById(R.id.time);

            // A recycled row may come from any entry, so the text views start from the layout's
            // state: the content shown, the fans count and its unit hidden.
            convertView.findViewById(R.id.textview1).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.textview2).setVisibility(View.GONE);
            convertView.findViewById(R.id.textview3).setVisibility(View.GONE);
            try {
                // Every entry needs datetime and id. A missing key throws a JSONException that is
                // caught below, which leaves the row partly bound and its badge as the recycled
                // row had it.
                datetime.setText(MessageManager.DateTimeTransform(object.getString("datetime")));
                convertView.setTag(object.getString("id"));
                // Push rows use a fixed name and icon; empty content hides the text and clears the
                // time.
                if(object.getString("id").equals("sjtravel")){
                    nickname.setText("舌尖旅行");
                    head_image.setImageResource(R.drawable.push_msg_icon);
                    TextView content = (TextView) convertView.findViewById(R.id.textview1);
                    content.setText(object.getJSONObject("message").getString("content"));
                    if(object.getJSONObject("message").getString("content").equals("")){
                        content.setVisibility(View.GONE);
                        datetime.setText("");
                    }
                }
                else if (object.getString("id").equals("fans")){
                    nickname.setText("粉丝助手");
                    head_image.setImageResource(R.drawable.fans_helper_icon);
                    ((TextView) convertView.findViewById(R.id.textview1)).setText("新增粉丝 ");
                    // Fans rows show a label, the count and a unit text; for example, a count of 3
                    // puts "3" between them. A count of 0 hides all three, and an entry not marked
                    // new shows no time.
                    TextView count = (TextView) convertView.findViewById(R.id.textview2);
                    count.setVisibility(View.VISIBLE);
                    count.setText(object.getInt("count")+"");
                    convertView.findViewById(R.id.textview3).setVisibility(View.VISIBLE);
                    if(object.getInt("count") == 0) {
                        convertView.findViewById(R.id.textview1).setVisibility(View.GONE);
                        convertView.findViewById(R.id.textview2).setVisibility(View.GONE);
                        convertView.findViewById(R.id.textview3).setVisibility(View.GONE);
                    }
                    if(!object.getBoolean("new")){
                        datetime.setText("");
                    }
                }
                else{
                    // Chat rows read user_name, head_image and content from the nested message
                    // object; ImageLoader loads the avatar from that URL into the row.
                    nickname.setText(object.getJSONObject("message").getString("user_name"));
                    String url =object.getJSONObject("message").getString("head_image");
                    Log.e("head_image",url);
                    TextView content = (TextView) convertView.findViewById(R.id.textview1);
                    content.setText(object.getJSONObject("message").getString("content"));
                    ImageLoader.getInstance().displayImage(url, head_image);
                    if(object.getJSONObject("message").getString("content").equals("")){
                        content.setVisibility(View.GONE);
                    }

                }
                // Push and fans rows get a touch listener that returns true for every event, so
                // they act on ACTION_UP themselves instead of through the list's item click.
                if(object.getString("id").equals("sjtravel") || object.getString("id").equals("fans")){
                    convertView.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_UP:

                                    try {
                                        // The in-memory entry is marked read and the list is
                                        // redrawn. Only a push entry is also saved through
                                        // UpdateMessageList; a fans entry changes in memory only.
                                        object.put("new",false);
                                        object.put("count",0);
                                        message_list.set(index, object);
                                        messageAdapter.notifyDataSetChanged();
                                        if(object.getString("id").equals("fans")){
                                            Intent intent = new Intent(MessageCenterActivity.this,FansListActivity.class);
                                            startActivity(intent);
                                        }else{
                                            Intent intent = new Intent(MessageCenterActivity.this,ChatActivity.class);
                                            intent.putExtra("info",object.toString());
                                            String entry_id = object.getString("id");
                                            object.put("new", false);
                                            object.put("count",0);
                                            MessageManager.UpdateMessageList(getApplicationContext(),entry_id,object);
                                            startActivity(intent);
                                        }


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    break;
                            }

                            return true;
                        }
                    });
                }else{
                    // A chat row drops the listener a recycled push or fans row left on it, so
                    // its taps reach the list's item-click listener.
                    convertView.setOnTouchListener(null);
                }

                // The badge is set both ways because rows are recycled.
                if(object.getBoolean("new")){
                    note.setVisibility(View.VISIBLE);
                }else{
                    note.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        /**
         * 存放控件
         *
         */
        class ViewHolder {
            TextView tv_name;

            public ViewHolder(View view) {

            }

        }
    }
    /**
     * applyDimension multiplies dp by the display density, and the cast drops the fraction: 69 dp
     * at density 1.5 gives 103.5, so 103.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
