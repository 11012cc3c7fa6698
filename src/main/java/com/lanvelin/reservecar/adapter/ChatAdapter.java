/*
 * Renders chat messages as ListView rows, where each row inflates one layout holding both an
 * incoming and an outgoing bubble and hides the views that don't fit the message. getView picks
 * the side from the message direction, then picks text, image, location or voice by the message
 * type string. It then attaches fresh click and long-click listeners to every content view. The
 * click listener opens a full-screen image page for images and locations and plays voice clips. It
 * shares the playingFromView and playingToView fields so only one bubble's play animation runs at
 * a time.
 */
package com.lanvelin.reservecar.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.model.Message2;
import com.lanvelin.reservecar.util.AudioPlayer;
import com.lanvelin.reservecar.util.EmojiParser;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.ui.ImgPageActivity;
import com.lanvelin.reservecar.widget.CircleImageView;

import java.util.List;

import image.loader.core.ImageLoader;
import image.loader.core.ImageMemoryCache;

@SuppressLint("NewApi")
public class ChatAdapter extends BaseAdapter {
    /** 静态地图图片地址（设置 "reservecar.staticMapUrl"） */
    private static final String STATIC_MAP_URL = System.getProperty("reservecar.staticMapUrl", "http://api.map.baidu.com/staticimage");


    /**
     * Held by reference and read directly by getCount and getView, so whoever changes this list
     * must call notifyDataSetChanged for the list to redraw.
     */
    private List<Message2> chatMessages;
    private Context context;
    private ImageLoader imageLoader;

    boolean fromFlag = false;
    boolean toFlag = false;
    // 正在播放语音动画的View
    private View playingFromView;
    /**
     * Counterpart of playingFromView for outgoing bubbles; a voice click resets and clears both
     * before setting one, so after any click at most one of the two is non-null.
     */
    private View playingToView;
    private String pendingText = "";
    private AppContext appContext;
    private ImageMemoryCache imageCache;
    /**
     * Width limits in pixels for voice bubbles, fixed at construction from the display width; see
     * the worked numbers in the constructor.
     */
    private int maxBubbleWidth;
    private int minBubbleWidth;

    /**
     * The application context is cast to AppContext, so the adapter only works inside this app's
     * process; the screen is measured once here, so later size changes don't update the bubble
     * limits.
     */
    public ChatAdapter(Context context, List<Message2> chatMessages) {
        this.appContext = (AppContext) context.getApplicationContext();
        this.context = context;
        this.chatMessages = chatMessages;
        this.imageLoader = ImageLoader.getInstance(context);
        imageLoader.setDefaultImage(R.drawable.location_default);
        imageCache = new ImageMemoryCache();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(dm);
        // With a 1080 px wide screen, the maximum is 756 px (70%) and the minimum is 162 px (15%);
        // the float casts keep the fractions from truncating to zero.
        maxBubbleWidth = (int) (((float) dm.widthPixels) * 0.7f);
        minBubbleWidth = (int) (((float) dm.widthPixels) * 0.15f);
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public Object getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Together with isEnabled, this marks every row as disabled, so the ListView gives no item
     * clicks or selection; touches reach only the per-view listeners set in getView.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChatViewHolder holder = null;
        if (convertView == null) {
            holder = new ChatViewHolder();
            // Inflating with a null parent means the root layout's own layout params are not
            // applied; the list assigns its defaults.
            convertView = LayoutInflater.from(context).inflate(R.layout.chat_lv_item, null);
            holder.chatRow = (RelativeLayout) convertView.findViewById(R.id.rl_chat);
            holder.fromIcon = (CircleImageView) convertView.findViewById(R.id.chatfrom_icon);
            holder.toIcon = (CircleImageView) convertView.findViewById(R.id.chatto_icon);
            holder.fromContainer = (LinearLayout) convertView.findViewById(R.id.chart_from_container);
            holder.fromText = (TextView) convertView.findViewById(R.id.chatfrom_content);
            holder.fromImage = (ImageView) convertView.findViewById(R.id.chatfrom_img);
            holder.fromLocation = (ImageView) convertView.findViewById(R.id.chatfrom_location);
            holder.fromVoiceTime = (TextView) convertView.findViewById(R.id.chatfrom_recoder_time);
            holder.fromVoiceLength = convertView.findViewById(R.id.chatfrom_recoder_length);
            holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.progress_load);
            holder.toContainer = (RelativeLayout) convertView.findViewById(R.id.chart_to_container);
            holder.toText = (TextView) convertView.findViewById(R.id.chatto_content);
            holder.toImage=(ImageView)convertView.findViewById(R.id.chatto_img);
            holder.toLocation=(ImageView)convertView.findViewById(R.id.chatto_location);
            holder.toVoiceTime = (TextView) convertView.findViewById(R.id.chatto_recoder_time);
            holder.toVoiceLength = convertView.findViewById(R.id.chatto_recoder_length);
            holder.timeText = (TextView) convertView.findViewById(R.id.chat_time);
            convertView.setTag(holder);
        }else{
            holder = (ChatViewHolder) convertView.getTag();
        }
        final Message2 message = chatMessages.get(position);

        // Direction 0 is drawn as the incoming ("from") side; every other value is drawn as
        // outgoing.
        if (message.getDirection() == 0) {
            // from
            holder.toContainer.setVisibility(View.GONE);
            holder.fromContainer.setVisibility(View.VISIBLE);
            holder.timeText.setText(message.getTime());

            // Types are matched as exact strings; a null type would throw here because equals is
            // called on the type.
            if (message.getMsgType().equals("msg_type_text")) {
                holder.fromText.setVisibility(View.VISIBLE);
                holder.fromImage.setVisibility(View.GONE);
                holder.fromLocation.setVisibility(View.GONE);
                holder.fromVoiceTime.setVisibility(View.GONE);
                holder.fromVoiceLength.setVisibility(View.GONE);
                // The loading bar is managed only in the incoming branches; the outgoing branches
                // leave it as it is.
                holder.loadingBar.setVisibility(View.GONE);

                // The emoji spans are set first and Linkify runs afterwards, because Linkify adds
                // link spans to the text already in the view; reversing the two calls would lose
                // the links.
                SpannableStringBuilder spannable = EmojiParser.parse(context, holder.fromText, message.getContent());
                holder.fromText.setText(spannable);
                Linkify.addLinks(holder.fromText, Linkify.ALL);

            } else if (message.getMsgType().equals("msg_type_img")) {
                holder.fromText.setVisibility(View.GONE);
                holder.fromImage.setVisibility(View.VISIBLE);
                holder.fromLocation.setVisibility(View.GONE);
                holder.fromVoiceTime.setVisibility(View.GONE);
                holder.fromVoiceLength.setVisibility(View.GONE);
                holder.loadingBar.setVisibility(View.GONE);
                // Image content is a server path, made absolute by prefixing ApiUrls.baseUrl.
                imageLoader.displayImage(holder.fromImage, ApiUrls.baseUrl + message.getContent());
            } else if (message.getMsgType().equals("msg_type_location")) {
                holder.fromText.setVisibility(View.GONE);
                holder.fromImage.setVisibility(View.GONE);
                holder.fromLocation.setVisibility(View.VISIBLE);
                holder.fromVoiceTime.setVisibility(View.GONE);
                holder.fromVoiceLength.setVisibility(View.GONE);
                holder.loadingBar.setVisibility(View.GONE);
                // The location content is used verbatim as both the map center and the marker;
                // null or empty content falls back to a fixed coordinate pair. Content "a,b" gives
                // "...?width=320&height=240&zoom=17&center=a,b&markers=|a,b&markerStyles=...".
                String location = message.getContent();
                if (TextUtils.isEmpty(location)) {
                    location = "116.404,39.915";
                }
                loadImage(holder.fromLocation,STATIC_MAP_URL + "?width=320&height=240&zoom=17&center="+location+"&markers=|"+location+"&markerStyles=l,A,0xFF0000");
            } else if(message.getMsgType().equals("msg_type_voice")){
                holder.fromText.setVisibility(View.GONE);
                holder.fromImage.setVisibility(View.GONE);
                holder.fromLocation.setVisibility(View.GONE);
                holder.fromVoiceTime.setVisibility(View.VISIBLE);
                holder.fromVoiceLength.setVisibility(View.VISIBLE);
                holder.loadingBar.setVisibility(View.GONE);
                // The length string is parsed as seconds, so non-numeric text makes Float.valueOf
                // throw NumberFormatException; null and "" skip the label and width update.
                if (message.getVoiceLength()!=null&&!"".equals(message.getVoiceLength())) {
                    float length = Float.valueOf(message.getVoiceLength());
                    // The label is the rounded seconds followed by a double quote, so "4.6" shows
                    // as 5".
                    holder.fromVoiceTime.setText(Math.round(length)+"\"");
                    LayoutParams lp = holder.fromVoiceLength.getLayoutParams();
                    // Width grows linearly from the minimum by maxBubbleWidth/60 per second, with
                    // no cap: on a 1080 px screen a 10 s clip gives 162 + 12.6 × 10 = 288 px, and
                    // a 60 s clip gives 918 px. The layout params object is changed in place.
                    lp.width =(int)(minBubbleWidth+(maxBubbleWidth/60f)*length);
                }
            }

        } else {
            // to
            holder.toContainer.setVisibility(View.VISIBLE);
            // Mirrors the incoming branch for the outgoing side, with no loading bar.
            holder.fromContainer.setVisibility(View.GONE);
            holder.timeText.setText(message.getTime());

            if (message.getMsgType().equals("msg_type_text")) {
                holder.toText.setVisibility(View.VISIBLE);
                holder.toImage.setVisibility(View.GONE);
                holder.toLocation.setVisibility(View.GONE);
                holder.toVoiceTime.setVisibility(View.GONE);
                holder.toVoiceLength.setVisibility(View.GONE);
                SpannableStringBuilder spannable = EmojiParser.parse(context, holder.toText, message.getContent());
                holder.toText.setText(spannable);

                Linkify.addLinks(holder.toText, Linkify.ALL);
            }else if(message.getMsgType().equals("msg_type_img")){
                holder.toText.setVisibility(View.GONE);
                holder.toImage.setVisibility(View.VISIBLE);
                holder.toLocation.setVisibility(View.GONE);
                holder.toVoiceTime.setVisibility(View.GONE);
                holder.toVoiceLength.setVisibility(View.GONE);
                imageLoader.displayImage(holder.toImage, ApiUrls.baseUrl + message.getContent());
            } else if(message.getMsgType().equals("msg_type_location")){
                holder.toText.setVisibility(View.GONE);
                holder.toImage.setVisibility(View.GONE);
                holder.toLocation.setVisibility(View.VISIBLE);
                holder.toVoiceTime.setVisibility(View.GONE);
                holder.toVoiceLength.setVisibility(View.GONE);
                String location = message.getContent();
                if (TextUtils.isEmpty(location)) {
                    location = "116.404,39.915";
                }
                loadImage(holder.toLocation,STATIC_MAP_URL + "?width=320&height=240&zoom=17&center="+location+"&markers=|"+location+"&markerStyles=l,A,0xFF0000");
            } else if(message.getMsgType().equals("msg_type_voice")){
                holder.toText.setVisibility(View.GONE);
                holder.toImage.setVisibility(View.GONE);
                holder.toLocation.setVisibility(View.GONE);
                holder.toVoiceTime.setVisibility(View.VISIBLE);
                holder.toVoiceLength.setVisibility(View.VISIBLE);
                if (message.getVoiceLength()!=null&&!"".equals(message.getVoiceLength())) {
                    float length = Float.valueOf(message.getVoiceLength());
                    holder.toVoiceTime.setText(Math.round(length)+"\"");
                    LayoutParams lp = holder.toVoiceLength.getLayoutParams();
                    lp.width =(int)(minBubbleWidth+(maxBubbleWidth/60f)*length);
                }
            }

        }
        // Listeners are rebuilt on every bind so they capture this row's position and message; a
        // recycled view that kept its old listener would act on the wrong message. They are set on
        // all eight views, visible or not.
        holder.fromText.setOnClickListener(new ChatItemClickListener(position, message));
        holder.fromText.setOnLongClickListener(new ChatItemLongClickListener(position));
        holder.toText.setOnClickListener(new ChatItemClickListener(position, message));
        holder.toText.setOnLongClickListener(new ChatItemLongClickListener(position));

        holder.fromImage.setOnClickListener(new ChatItemClickListener(position, message));
        holder.fromImage.setOnLongClickListener(new ChatItemLongClickListener(position));
        holder.toImage.setOnClickListener(new ChatItemClickListener(position, message));
        holder.toImage.setOnLongClickListener(new ChatItemLongClickListener(position));

        holder.fromLocation.setOnClickListener(new ChatItemClickListener(position, message));
        holder.fromLocation.setOnLongClickListener(new ChatItemLongClickListener(position));
        holder.toLocation.setOnClickListener(new ChatItemClickListener(position, message));
        holder.toLocation.setOnLongClickListener(new ChatItemLongClickListener(position));

        holder.fromVoiceLength.setOnClickListener(new ChatItemClickListener(position, message));
        holder.fromVoiceLength.setOnLongClickListener(new ChatItemLongClickListener(position));
        holder.toVoiceLength.setOnClickListener(new ChatItemClickListener(position, message));
        holder.toVoiceLength.setOnLongClickListener(new ChatItemLongClickListener(position));

        // Only the outgoing avatar is set here. The order is the cached bitmap in AppContext, then
        // the raw avatar bytes, then the bundled drawable. fromIcon keeps the image from its
        // layout.
        if (appContext.getAvatarBitmap() != null) {
            holder.toIcon.setImageBitmap(appContext.getAvatarBitmap());
        } else if (appContext.getAvatarBytes() != null && appContext.getAvatarBytes().length > 0) {
            // While no bitmap is cached, the bytes are decoded again on every bind of every row.
            Bitmap map = BitmapFactory.decodeByteArray(appContext.getAvatarBytes(), 0,
                    appContext.getAvatarBytes().length);
            holder.toIcon.setImageBitmap(map);
        }else{
            holder.toIcon.setImageDrawable(appContext.getResources().getDrawable(R.drawable.car_man_temp));
        }

        return convertView;
    }

    /**
     * 消息item项点击事件
     */
    class ChatItemClickListener implements OnClickListener {

        int position;
        Message2 message;

        public ChatItemClickListener(int position, Message2 message) {
            this.position = position;
            this.message = message;
        }

        @Override
        public void onClick(View view) {
            // Dispatches on the message type; text messages match no branch, so clicking a text
            // bubble does nothing here.
            String message_content = message.getContent();
            if(message.getMsgType().equals("msg_type_img")){
                Intent intent = new Intent(context,ImgPageActivity.class);
                // ImgPageActivity receives the full image address under the "url" extra.
                intent.putExtra("url",ApiUrls.baseUrl+message_content);
                context.startActivity(intent);
            }else if(message.getMsgType().equals("msg_type_location")){
                String location = message.getContent();
                if (TextUtils.isEmpty(location)) {
                    location = "116.404,39.915";
                }
                Intent intent = new Intent(context,ImgPageActivity.class);
                // The click shows the same static map as the row, requested at 480x800 instead of
                // the 320x240 thumbnail, with the same fallback coordinates.
                intent.putExtra("url",STATIC_MAP_URL + "?width=480&height=800&zoom=17&center="+location+"&markers=|"+location+"&markerStyles=l,A,0xFF0000");
                context.startActivity(intent);
            } else if(message.getMsgType().equals("msg_type_voice")){
                // The clicked view's id tells which side was tapped; the animation view is looked
                // up among that bubble's descendants.
                if(view.getId()==R.id.chatfrom_recoder_length){
                    if(ChatAdapter.this.playingFromView != null) {
                        // Idle backgrounds are adj_right for incoming and adj_left for outgoing
                        // bubbles; both previous views are reset first so a new click stops the
                        // old animation on either side.
                        playingFromView.setBackgroundResource(R.drawable.adj_right);
                        ChatAdapter.this.playingFromView = null;
                    }
                    if(ChatAdapter.this.playingToView != null) {
                        playingToView.setBackgroundResource(R.drawable.adj_left);
                        ChatAdapter.this.playingToView = null;
                    }
                    ChatAdapter.this.playingFromView = view.findViewById(R.id.chatfrom_recoder_anim);
                    ChatAdapter.this.playingFromView.setBackgroundResource(R.drawable.play_anim_right);
                    // This cast requires the play_anim_right background to be an
                    // AnimationDrawable; it must be started after being set as the background.
                    AnimationDrawable anim = (AnimationDrawable) ChatAdapter.this.playingFromView.getBackground();
                    anim.start();
                    // The completion callback reads the field when playback ends, not the view
                    // captured at click time, so it resets whichever incoming view is current at
                    // that moment.
                    AudioPlayer.play(ApiUrls.baseUrl+message.getContent(), new OnCompletionListener(){

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            ChatAdapter.this.playingFromView.setBackgroundResource(R.drawable.adj_right);
                        }});

                }else if(view.getId()==R.id.chatto_recoder_length){
                    if(ChatAdapter.this.playingToView != null) {
                        playingToView.setBackgroundResource(R.drawable.adj_left);
                        ChatAdapter.this.playingToView = null;
                    }
                    if(ChatAdapter.this.playingFromView != null) {
                        playingFromView.setBackgroundResource(R.drawable.adj_right);
                        ChatAdapter.this.playingFromView = null;
                    }
                    ChatAdapter.this.playingToView = view.findViewById(R.id.chatto_recoder_anim);
                    // Outgoing bubbles use the play_anim animation and return to adj_left on
                    // completion, with the same reset order as the incoming case.
                    ChatAdapter.this.playingToView.setBackgroundResource(R.drawable.play_anim);
                    AnimationDrawable anim = (AnimationDrawable) ChatAdapter.this.playingToView.getBackground();
                    anim.start();
                    AudioPlayer.play(ApiUrls.baseUrl+message.getContent(), new OnCompletionListener(){

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            ChatAdapter.this.playingToView.setBackgroundResource(R.drawable.adj_left);
                        }});

                }
            }
        }
    }

    /**
     * 消息item项长按事件
     */
    class ChatItemLongClickListener implements OnLongClickListener {
        int position;

        public ChatItemLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View view) {
            ToastUtils.showToast(context, "长按");
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

    }

    /**
     * 每条消息的元素
     */
    class ChatViewHolder {
        public RelativeLayout chatRow;
        public CircleImageView fromIcon, toIcon;
        public LinearLayout fromContainer;
        public RelativeLayout toContainer;
        public TextView fromText, toText;
        public TextView toVoiceTime;
        public TextView fromVoiceTime;
        public ImageView fromImage,fromLocation,toImage,toLocation;
        public ProgressBar loadingBar;
        public TextView timeText;
        /**
         * These are the voice bubbles themselves: their width is scaled by clip length, they
         * receive the voice click, and they contain the recoder_anim views.
         */
        public View fromVoiceLength, toVoiceLength;
    }

    /**
     * An empty path falls back to the launcher icon; getView always passes a non-empty map
     * address, so that branch is not reached from there.
     */
    void loadImage(ImageView view,String path){
        if(!TextUtils.isEmpty(path)){
            imageLoader.displayImage(view, path);
        }else{
            view.setImageResource(R.drawable.ic_launcher);
        }
    }
}
