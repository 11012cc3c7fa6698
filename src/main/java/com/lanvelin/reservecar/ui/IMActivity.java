/*
 * Chat screen for one conversation between the local user and one peer, tied to one order, as read
 * from the launching Intent. On create it reads the conversation keys, registers a receiver,
 * builds the emoji pager, and shows the local message history from MessageDao. It then asks the
 * server for unread messages, stores and appends them, and reports their ids back as read. Every
 * outgoing message (text, location, image or voice) follows one path: build a Message2, insert it
 * locally to get its id, append it to the list shared with ChatAdapter, post it to the server,
 * update the session row, and fetch order details if no local order exists yet. Images and voice
 * clips are uploaded first, and only the path returned by the server becomes the message content.
 */
package com.lanvelin.reservecar.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.R;
import com.lanvelin.reservecar.adapter.ChatAdapter;
import com.lanvelin.reservecar.adapter.FaceVPAdapter;
import com.lanvelin.reservecar.db.MessageDao;
import com.lanvelin.reservecar.db.OrderDao;
import com.lanvelin.reservecar.db.SessionDao;
import com.lanvelin.reservecar.model.Message2;
import com.lanvelin.reservecar.model.Order;
import com.lanvelin.reservecar.model.Session;
import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.net.JsonUtil;
import com.lanvelin.reservecar.net.XmppManager;
import com.lanvelin.reservecar.util.EmojiParser;
import com.lanvelin.reservecar.util.ImHelper;
import com.lanvelin.reservecar.util.ImageUtils;
import com.lanvelin.reservecar.util.ToastUtils;
import com.lanvelin.reservecar.widget.AudioRecorderButton;
import com.lanvelin.reservecar.widget.HeaderView;
import com.lanvelin.reservecar.widget.IMListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

@SuppressLint("NewApi")
public class IMActivity extends BaseActivity implements View.OnClickListener, IMListView.OnRefreshListener {

	/**
	 * Grid size of one emoji page: 6 columns by 4 rows, passed to both getPageCount and
	 * createFacePage.
	 */
	private int faceColumns = 6;
	private int faceRows = 4;
	private List<String> faceList;
	/**
	 * Pages for the emoji ViewPager, filled once by initFaceGrid; the dot at each index in
	 * faceDots matches the page at the same index.
	 */
	private List<View> faceViews = new ArrayList<View>();
	private LayoutInflater inflater;
	/**
	 * Registered in onCreate and unregistered in onDestroy; it triggers a reload of unread
	 * messages.
	 */
	private NoticeReceiver noticeReceiver;
	
	private AppContext appContext;
	private HeaderView header;
	private IMListView chatList;
    private EditText inputEdit;
    private ImageView faceButton;
    private ImageView addButton;
    private TextView sendButton;
    private LinearLayout faceContainer;
    private LinearLayout addContainer;
    private LinearLayout bottomBar;
    private ViewPager facePager;
    private LinearLayout faceDots;
    private ImageView audioToggle;
    private AudioRecorderButton audioButton;

    private TextView picText;
    private TextView cameraText;
    private TextView locText;
    
    /**
     * Backing list of ChatAdapter; loading, paging, sending and history all change it and then
     * notify the adapter.
     */
    private List<Message2> messages;
	private ChatAdapter chatAdapter;
	private SimpleDateFormat dateFormat;
	/**
	 * Kept equal to messages.size() after every change, and passed to getMessages when more rows
	 * are pulled in onRefresh.
	 */
	private int messageCount;
	private OrderDao orderStore;
	private SessionDao sessionStore;
	private MessageDao chatStore;
	
	private String fromUserId;
	private String toUserId;
	private String orderId;
	private String driverType;
	/**
	 * Only the exact string "true" shows the bottom input bar; a null or any other value hides it.
	 */
	private String showBottom;
	
	/**
	 * Target file handed to the camera, read back in onActivityResult when the result Intent
	 * carries no Uri.
	 */
	private File cameraFile;
	/**
	 * Set in initChatList; camera capture and compressImage both build files inside it.
	 */
	private String photoDir;
	/**
	 * Gallery path held until its upload finishes; the upload callbacks reset it to "" on both
	 * success and failure.
	 */
	String pendingPath = "";
	
    @SuppressLint("SimpleDateFormat")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im);
        
        appContext = (AppContext)getApplicationContext();
        // A missing network only shows a warning; setup goes on, and the later server calls report
        // their own failures.
        if(!appContext.isNetworkConnected()){
        	ToastUtils.showToast(this, "无可用网络连接，请检查网络！");
		}
        
        Intent intent = getIntent();
        // Any of these extras may be null if the caller did not set it.
        fromUserId = intent.getStringExtra("from");
        toUserId = intent.getStringExtra("to");
        orderId = intent.getStringExtra("orderId");
        driverType = intent.getStringExtra("driverType");
        showBottom = intent.getStringExtra("showT");
        
        inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss"); 
        chatStore = new MessageDao(this);
        orderStore = new OrderDao(this);
        sessionStore = new SessionDao(this);
        
		noticeReceiver = new NoticeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanvelin.driver.Action.Notice");
		this.registerReceiver(noticeReceiver, filter);
		
        // 加载表情数据
		faceList = EmojiParser.loadFaceList(this);
		
		// Order matters: initViews binds faceDots, facePager and inputEdit, which initFaceGrid
		// needs, and chatList, which initChatList needs; initChatList also sets photoDir for the
		// camera.
		initViews();
		initFaceGrid();
		initAttachmentButtons();
		initChatList();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

	@Override
	public void onRefresh() {
		// Pulls further local rows using the current count, so repeated pulls keep extending the
		// list.
		List<Message2> moreList = chatStore.getMessages(fromUserId, toUserId, messageCount);
		// With no more rows, the refresh indicator is closed and the list scrolls to the top.
		if(moreList.size() <= 0) {
			chatList.setSelection(0);
			chatList.onRefreshComplete();
		} else { 
			messages.addAll(0, moreList);
			messageCount = messages.size();
			chatList.onRefreshComplete();
			chatAdapter.notifyDataSetChanged();
			// Keeps the item that was on top in view: with 20 rows shown and 10 more prepended,
			// selection 10 is that same first item.
			chatList.setSelection(moreList.size());
		}
	}
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(noticeReceiver);
	}
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean consumed = false;
		// Back first closes an open face or attachment panel; the activity finishes only when
		// neither is open. The key counts as handled either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			hideKeyboard();
			if (faceContainer.getVisibility() == View.VISIBLE) {
				faceContainer.setVisibility(View.GONE);
			} else if(addContainer.getVisibility() == View.VISIBLE){
				addContainer.setVisibility(View.GONE);
			} else finish();
			
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		
		return consumed;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
        	// Request code 2 is the gallery picker launched from tv_pic.
        	if(requestCode == 2){
				if(data != null){
					Uri uri = data.getData();
					
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// Resolves the picked Uri to a file path through the DATA column; when the
					// query returns no cursor, ImageUtils supplies another Uri, which is queried
					// for all columns.
					Cursor cursor = this.getContentResolver().query(uri,filePathColumn, null, null, null);
					if(cursor == null){
						uri = ImageUtils.getImageUri(this, data);
						cursor = this.getContentResolver().query(uri, null, null, null, null);
					}
					// getColumnIndexOrThrow throws IllegalArgumentException if the cursor has no
					// DATA column.
					int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					pendingPath = cursor.getString(columnIndex);
					
					// An empty or missing path stops here without any upload.
					if(pendingPath == null || "".equals(pendingPath)){
						pendingPath = "";
						return;
					}
					uploadMedia(pendingPath, "msg_type_img", 0);
				}
			}else if (requestCode == 1) {
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					
					String path = "";
					// When the result carries a Uri it is resolved to a path; otherwise the photo
					// is expected in cameraFile, the EXTRA_OUTPUT target.
					if (data != null && data.getData() != null) {
						Uri uri = data.getData();
						String[] filePathColumn = { MediaStore.Images.Media.DATA };

						Cursor cursor = this.getContentResolver().query(uri,filePathColumn, null, null, null);
						if(cursor == null){
							uri = ImageUtils.getImageUri(this, data);
						}
						path = ImageUtils.getPath(this, uri);
					} else {
						path = cameraFile.getPath();
					}
					
					if(path == null || "".equals(path)) return;

					uploadMedia(path, "msg_type_img", 0);
				} else {
					Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
				}
			}
        }
    }
	
	/**
	 * 按钮点击事件
	 */
    @Override
    public void onClick(View v) {
    	
    	switch (v.getId()) {
    	// Toggles between voice and text input and closes both panels.
    	case R.id.image_text_audio: 
    		hideKeyboard();
    		switchInputMode();
    		faceContainer.setVisibility(View.GONE);
    		addContainer.setVisibility(View.GONE);
    		break;
    	case R.id.image_face: 
    		hideKeyboard();
    		if(addContainer.getVisibility() == View.VISIBLE){
    			addContainer.setVisibility(View.GONE);
    		}
    		if (faceContainer.getVisibility() == View.GONE){
    			faceContainer.setVisibility(View.VISIBLE);
    		} else {
    			faceContainer.setVisibility(View.GONE);
    		}
    		// Setting the tag to "audio" before switchInputMode always lands in text mode, so the
    		// text field is visible next to the open panel.
    		audioToggle.setTag("audio"); 
    		switchInputMode();
    		break;
    	// Tapping the text field closes any open panel so the keyboard has room.
    	case R.id.input_sms:
    		if (faceContainer.getVisibility() == View.VISIBLE){
    			faceContainer.setVisibility(View.GONE);
    		}
    		if(addContainer.getVisibility() == View.VISIBLE){
    			addContainer.setVisibility(View.GONE);
    		}
    		break;
    	case R.id.image_add:
    		hideKeyboard();
    		if (faceContainer.getVisibility() == View.VISIBLE){
    			faceContainer.setVisibility(View.GONE);
    		}
    		if (addContainer.getVisibility() == View.GONE){
    			addContainer.setVisibility(View.VISIBLE);
    		} else {
    			addContainer.setVisibility(View.GONE);
    		}
    		audioToggle.setTag("audio"); 
    		switchInputMode();
    		break;
    	case R.id.send_sms: //发送文本消息
    		String messageText = inputEdit.getText().toString();
    		// Empty input sends nothing; after a send the input returns to text mode.
    		if (!TextUtils.isEmpty(messageText)) {
    			sendText(messageText);
    			audioToggle.setTag("audio"); 
        		switchInputMode();
    		}
    		break;
    	case R.id.tv_pic://发送图片
    		Intent intent1 = new Intent();
        	intent1.setType("image/*");
        	intent1.setAction(Intent.ACTION_PICK);
        	intent1.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        	// Request code 2 must match the gallery branch in onActivityResult.
        	startActivityForResult(intent1, 2); // 打开相册
    		break;
    	case R.id.tv_camera://拍摄图片
    		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				
				// Each capture reuses the same file name in photoDir, so the previous temporary
				// photo is overwritten.
				cameraFile = new File(photoDir,"temp_photo.jpg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(cameraFile));
				startActivityForResult(intent, 1);
			} else {
				Toast.makeText(this, "未找到存储卡，无法存储照片！", Toast.LENGTH_SHORT).show();
			}
    		break;
    	case R.id.tv_loc://发送坐标
    		ImHelper helper = new ImHelper(getApplicationContext());
    		// Reads the stored login position and offsets it; parseDouble throws
    		// NumberFormatException if a stored value is not numeric.
    		double[] xy = offsetCoordinate(Double.parseDouble(helper.getValue("LOGIN_LNG")), Double.parseDouble(helper.getValue("LOGIN_LAT")));
    		
    		// Content format is "lng,lat", with longitude first.
    		String str = xy[0] + "," +  xy[1];
    		// A "0.0,0.0" result is replaced by a fixed default pair.
    		if (str == null || str.equals("0.0,0.0")) {
    			str = "116.404,39.915";// 默认坐标
    		}
    		sendLocation(str);
    		break;
    	default: break;
    	}
    }
	
    /**
	 * 初始化界面
	 */
	private void initViews() {
		chatList = (IMListView) findViewById(R.id.message_chat_listview);
		
        faceButton = (ImageView)findViewById(R.id.image_face);
        addButton = (ImageView)findViewById(R.id.image_add);
        
        audioToggle = (ImageView) findViewById(R.id.image_text_audio);
        // The tag holds the current input mode; "text" means the next switchInputMode call shows
        // the voice recorder.
        audioToggle.setTag("text");
        
        faceContainer = (LinearLayout) findViewById(R.id.chat_face_container);
        addContainer = (LinearLayout) findViewById(R.id.chat_add_container);
        
        facePager = (ViewPager) findViewById(R.id.face_viewpager);
        facePager.setOnPageChangeListener(new PageChangeListener());
        faceDots = (LinearLayout) findViewById(R.id.face_dots_container);
        
        inputEdit = (EditText) findViewById(R.id.input_sms);
        inputEdit.clearFocus();
        sendButton = (TextView) findViewById(R.id.send_sms);
        
        inputEdit.setOnClickListener(this);  
        // Any text change, including clearing the field, shows the send button and hides the add
        // button.
        inputEdit.addTextChangedListener(new TextWatcher() { //内容改变时显示发送按钮
        	public void onTextChanged(CharSequence s, int start, int before, int count) {
        	}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				sendButton.setVisibility(View.VISIBLE);
            	addButton.setVisibility(View.GONE);
			}
        });
        
        faceButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        audioToggle.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        chatList.setOnRefreshListenerHead(this);
        // 消息列表
        chatList.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN) {
					if(faceContainer.getVisibility() == View.VISIBLE) faceContainer.setVisibility(View.GONE);
					if(addContainer.getVisibility() == View.VISIBLE) addContainer.setVisibility(View.GONE);
					hideKeyboard();
				}
				return false;
			}
		});
        
        header = (HeaderView)findViewById(R.id.im_hearder_div);
        header.showBackButton(this);
        header.showTitle(toUserId);
        
        
        // 语音按钮
        audioButton = (AudioRecorderButton) findViewById(R.id.input_audio);
        // A finished recording is uploaded as a voice message along with its duration in seconds.
        audioButton.setAudioFinishRecorderListener(new AudioRecorderButton.RecordFinishListener(){//录音成功(时间/文件名称)
			@Override
			public void onRecordFinished(float seconds, String name) {
				uploadMedia(name, "msg_type_voice", seconds);
			}
        });
        
        bottomBar = (LinearLayout)findViewById(R.id.bottom);
        if("true".equals(showBottom)){
        	bottomBar.setVisibility(View.VISIBLE);
        }else{
        	bottomBar.setVisibility(View.GONE);
        }
	}
	
	/**
	 * Routes the three attachment actions (picture, camera, location) to onClick.
	 */
	public void initAttachmentButtons(){
		picText = (TextView) findViewById(R.id.tv_pic);
        cameraText = (TextView) findViewById(R.id.tv_camera);
        locText = (TextView) findViewById(R.id.tv_loc);
        
        picText.setOnClickListener(this);
        cameraText.setOnClickListener(this);
        locText.setOnClickListener(this);
	}
	
	public void initChatList(){
		// The photo directory on external storage is created on first use.
		String imgPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DIDA/reservecar/photo";

		File imgDir = new File(imgPath);
		if (!imgDir.exists()) {
			imgDir.mkdirs();
		}
		photoDir = imgDir.getAbsolutePath();	// 图片存储目录
		
		// The first local page starts at count 0; the list then scrolls to the newest item at the
		// bottom.
		messageCount = 0;
		messages = chatStore.getMessages(fromUserId, toUserId, messageCount);
		messageCount = messages.size();
		chatAdapter = new ChatAdapter(this, messages);
		chatList.setAdapter(chatAdapter);
		chatList.setSelection(messages.size());
		
		// Server-side unread messages are fetched after the local load, so they append below the
		// stored history.
		loadChatHistory();
	}
	
	/** 
	 * 语音与文本切换
	 */
	public void switchInputMode() {
		// A tag of "text" switches to voice: the recorder is shown, the field hidden, and the tag
		// becomes "audio". Any other tag switches back to text.
		if ("text".equals(audioToggle.getTag())) {
			audioToggle.setImageDrawable(getResources().getDrawable(R.drawable.btn_chat_text_selector));
			audioButton.setVisibility(View.VISIBLE);
			inputEdit.setVisibility(View.GONE);
			audioToggle.setTag("audio");
		} else {
			audioToggle.setImageDrawable(getResources().getDrawable(R.drawable.btn_chat_audio_selector));
			audioButton.setVisibility(View.GONE);
			inputEdit.setVisibility(View.VISIBLE);
			audioToggle.setTag("text");
		}
	}
	
	/**
	 * 表情图标适配
	 */
	private void initFaceGrid() {
		
		// One page per grid of faceColumns by faceRows faces; each page gets a 16 by 16 pixel
		// indicator dot at the same index.
		int viewSize = EmojiParser.getPageCount(faceList.size(), faceColumns, faceRows);
        for (int i = 0; i < viewSize; i++) {
            faceViews.add(EmojiParser.createFacePage(this, i, faceList, faceColumns, faceRows, inputEdit));
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(16, 16);
            faceDots.addView(createDot(i), params);
        }
        
        FaceVPAdapter mVpAdapter = new FaceVPAdapter(faceViews);
		facePager.setAdapter(mVpAdapter);
		// Needs at least one face page; with none, getChildAt(0) returns null.
		faceDots.getChildAt(0).setSelected(true);
	}
	
	/**
	 * 发送文本信息
	 */
	void sendText(String message){
		Message2 cm = createMessage(message, "msg_type_text");
        //首先将消息存储数据库，再显示到聊天框
		cm.setId(chatStore.insertMessage(cm));
		messages.add(cm);
		messageCount = messages.size();
		//更新chatList
		chatAdapter.notifyDataSetChanged();
		//清空输入框
		inputEdit.setText("");
		// This must follow setText(""), because clearing the field fires the TextWatcher, which
		// would show the send button again.
		sendButton.setVisibility(View.GONE);
		addButton.setVisibility(View.VISIBLE);
		
		//服务器上传
		uploadChatMessage(cm);

		//更新交互中心的session
		saveMessage("msg_type_text", message);
        
        // Checked on every send; once an order row is stored, later sends skip the request.
        if(!hasOrder(orderId, driverType)) uploadOrderInfo();
	}
	
	/**
	 * 发送经纬度
	 */
	void sendLocation(String str){
		Message2 cm = createMessage(str, "msg_type_location");
		
        //首先将消息存储数据库，再显示到聊天框
		cm.setId(chatStore.insertMessage(cm));
		messages.add(cm);
		messageCount = messages.size();
		//更新chatList
		chatAdapter.notifyDataSetChanged();
		
		//服务器上传
		uploadChatMessage(cm);
		
		//更新交互中心的session
		saveMessage("msg_type_text", "[位置]");
		
		if(!hasOrder(orderId, driverType)) uploadOrderInfo();
	}
	
	/**
	 * 发送图片
	 */
	void sendImage(String str){
		// The content here is the server path returned by uploadMedia, not the local file.
		Message2 cm = createMessage(str, "msg_type_img");
		
        //首先将消息存储数据库，再显示到聊天框
		cm.setId(chatStore.insertMessage(cm));
		messages.add(cm);
		messageCount = messages.size();
		//更新chatList
		chatAdapter.notifyDataSetChanged();
		
		//服务器上传
		uploadChatMessage(cm);

		//更新交互中心的session
		saveMessage("msg_type_text", "[图片]");
		
		if(!hasOrder(orderId, driverType)) uploadOrderInfo();
	}
	
	/**
	 * 发送语音
	 */
	void sendVoice(String str, float seconds){
		Message2 cm = createMessage(str, "msg_type_voice");
		// The clip length in seconds is kept in bak2; uploadChatMessage sends it as voiceTime.
		cm.setBak2(String.valueOf(seconds));
		
        //首先将消息存储数据库，再显示到聊天框
		cm.setId(chatStore.insertMessage(cm));
		messages.add(cm);
		messageCount = messages.size();
		//更新chatList
		chatAdapter.notifyDataSetChanged();
		
		//服务器上传
		uploadChatMessage(cm);

		//更新交互中心的session
		saveMessage("msg_type_text", "[音频]");
		
		if(!hasOrder(orderId, driverType)) uploadOrderInfo();
	}
	
	/**
	 * isComing 1 marks a message sent from this screen, while loadChatHistory sets 0 for received
	 * ones. bak1 and bak3 carry the order id and type, which uploadChatMessage later sends as
	 * orderId and orderType.
	 */
	private Message2 createMessage(String message, String msgType){
        String date = dateFormat.format(new Date());
        Message2 cm = new Message2();
        cm.setFrom(fromUserId);
        cm.setTo(toUserId);
        cm.setType(msgType);
        cm.setIsComing(1);
        cm.setContent(message);
		cm.setDate(date);
		cm.setBak1(orderId);
		cm.setBak3(driverType);
		
		return cm;
	}
	
	/**
	 * Sets only the order key fields; uploadOrderInfo fills the rest from the server reply.
	 */
	private Order buildOrderInfo(){
		Order order = new Order();
		order.setOrderId(orderId);
		order.setOrderType(driverType);
		
		return order;
	}
	
	/**
	 * 对话列表,消息更新
	 * @param message
	 */
	void saveMessage(String type, String message) {
        // The session row uses the reversed pair (from = peer, to = local user), and hasSession is
        // checked with the same order, so each conversation keeps a single row that is updated on
        // every message.
        String date = dateFormat.format(new Date());
        Session session = new Session();
        session.setFrom(toUserId);
        session.setTo(fromUserId);
        session.setReserved("");
        session.setContent(message);
        session.setTime(date);
        session.setType(type);
        
    	if(sessionStore.hasSession(toUserId, fromUserId)) {//更新session
    		sessionStore.updateSession(session);
    	} else {//新建用户
    		sessionStore.insertSession(session);
    	}
    	
    	// A fixed-action broadcast is sent after each session write.
    	this.sendBroadcast(new Intent("com.android.qq.addfriend"));
    }
    
	/**
     * 切换表情indicater,实现表情翻页更新底部
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {
 
        @Override
        public void onPageScrollStateChanged(int state) {
             
        }
 
        @Override
        public void onPageScrolled(int position, float positionOffset,
                int positionOffsetPixels) {
        }
 
        @Override
        public void onPageSelected(int position) {
             // Clears every dot and then selects the one for the shown page, which relies on dot
             // index equalling page index.
             for (int i = 0; i < faceDots.getChildCount(); i++) {
            	 faceDots.getChildAt(i).setSelected(false);
            }
            faceDots.getChildAt(position).setSelected(true);
        }
         
    }
	
	private ImageView createDot(int viewId) {
        // Inflates a fresh dot layout on each call; the view id is set to the page index.
        View layout = inflater.inflate(R.layout.dot_image, null);
        ImageView v = (ImageView) layout.findViewById(R.id.face_dot);
        v.setId(viewId);
 
        return v;
    }
	
	public void hideKeyboard() {
		// Hides the keyboard only when the window's soft input state is not already hidden and a
		// view has focus, since the window token comes from the focused view.
		if(getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if(getCurrentFocus() != null) 
				((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * 上传图片或语音文件，成功后发送对应消息
	 */
	private void uploadMedia(String path, final String filetype, final float seconds){
		final File file;
		// Images are compressed to a temporary file before upload; voice files go up unchanged;
		// any other type returns without doing anything.
		if(filetype.equals("msg_type_img")){
			file = compressImage(new File(path));
		}else if(filetype.equals("msg_type_voice")){
			file = new File(path);
		}else{
			return;
		}
		
		// A missing or zero-length file ends here, so no message is sent.
		if(file == null || !file.exists() || file.length() <= 0){
			return;
		}
		
		try {
			RequestParams params = new RequestParams();
			// Both images and voice clips are posted under the "imgFile" field to the same upload
			// URL.
			params.put("imgFile", file);
			HttpHelper.getClient().post(ApiUrls.uploadImgUrl, params, new TextHttpResponseHandler() {
				@Override
				public void onProgress(int bytesWritten, int totalSize) {
					int count = bytesWritten * 100 / totalSize;
				}
				@Override
				public void onFailure(int error, Header[] head, String result, Throwable e) {
					ToastUtils.showToast(IMActivity.this, "网络异常，请重试。");
					pendingPath = "";
				}
				@Override
				public void onSuccess(int statuCode, Header[] head, String result) {
					Map<String, String> resultMap = JsonUtil.parseMap(result);
					String code = resultMap.get("error");
					// An "error" value of "0" means success; the returned path then becomes the
					// content of an image or voice message.
					if ("0".equals(code)) {
						String imgPath = resultMap.get("imgPath");
						if(filetype.equals("msg_type_img")){
							sendImage(imgPath);
						}else if(filetype.equals("msg_type_voice")){
							sendVoice(imgPath, seconds);
						}
					}
					pendingPath = "";
				}
			});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				chatAdapter.notifyDataSetChanged();
				break;
			}
		};
	};
	
	/**
	 * 服务器获取未读消息
	 */
	private void loadChatHistory() {
		// Asks for the unread messages of this conversation and order; it also runs again whenever
		// NoticeReceiver gets a new-chat notice.
		RequestParams params = new RequestParams();
		params.put("fromUserId", fromUserId);
		params.put("toUserId", toUserId);
		params.put("orderId", orderId);
		HttpHelper.getClient().post(ApiUrls.newMsgUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int count = bytesWritten * 100 / totalSize;
			}
			@Override
			public void onFailure(int error, Header[] head, String result, Throwable e) {
				ToastUtils.showToast(IMActivity.this, "网络异常，请重试。");
			}
			@Override
			public void onSuccess(int statuCode, Header[] head, String result) {
				Map<String, String> resultMap = JsonUtil.parseMap(result);
				String errorCode = resultMap.get("error");
				if ("0".equals(errorCode)) {
					String chats = resultMap.get("chats");
					List<Map<String, String>> listMap = JsonUtil.parseList(chats);
					
					String read_chatIds = "";
					for(Map<String, String> map : listMap){
						Message2 cm = new Message2();
						// The server's from/to fields are swapped into the local from/to.
						cm.setFrom(map.get("toUserId"));
						cm.setTo(map.get("fromUserId"));
						// sendType codes 1 to 4 map to text, image, voice and location, the same
						// table uploadChatMessage uses; any other code leaves the type unset.
						if("1".equals(map.get("sendType"))){
							cm.setType("msg_type_text");
						}else if("2".equals(map.get("sendType"))){
							cm.setType("msg_type_img");
						}else if("3".equals(map.get("sendType"))){
							cm.setType("msg_type_voice");
						}else if("4".equals(map.get("sendType"))){
							cm.setType("msg_type_location");
						}
						cm.setIsComing(0);
						cm.setContent(map.get("content"));
						cm.setDate(map.get("sendTime"));
						cm.setBak1(map.get("orderId"));
						cm.setBak2(map.get("voiceTime"));
						cm.setBak3(driverType);
						
						// Each received message is stored locally before it is appended, so later
						// local paging includes it.
						cm.setId(chatStore.insertMessage(cm));
						//更新界面
						messages.add(cm);
						messageCount = messages.size();
						//更新chatList
						chatAdapter.notifyDataSetChanged();
						
						//标注为已读
						read_chatIds += map.get("chatId") + ",";
					}
					
					// Nothing is marked read when the reply has no messages.
					if(!"".equals(read_chatIds)){
						read_chatIds = read_chatIds.substring(0, read_chatIds.lastIndexOf(","));
						markChatsRead(read_chatIds);
					}
				}
			}
		});
	}
	
	/**
	 * 请求订单的司机信息并存入本地订单
	 */
	private void uploadOrderInfo() {
		// Fetches driver details for the order and stores them as a local Order row, so hasOrder
		// finds it on later sends.
		RequestParams params = new RequestParams();
		params.put("orderId", orderId);
		params.put("orderType", driverType);
		HttpHelper.getClient().post(ApiUrls.driverInfoUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int count = bytesWritten * 100 / totalSize;
			}
			@Override
			public void onFailure(int error, Header[] head, String result, Throwable e) {
				ToastUtils.showToast(IMActivity.this, "网络异常，请重试。");
			}
			@Override
			public void onSuccess(int statuCode, Header[] head, String result) {
				Map<String, String> resultMap = JsonUtil.parseMap(result);
				String errorCode = resultMap.get("error");
				if ("0".equals(errorCode)) {
					Order order = buildOrderInfo();
					order.setCreateTime(resultMap.get("orderTime"));
					order.setUserFace(resultMap.get("driverHead"));
					order.setUserName(resultMap.get("driverName"));
					order.setUserId(resultMap.get("driverId"));
					// The order row is tagged with the current user's id from AppContext.
					order.setOpenfireUid(appContext.getOpenfireUid());
					
					orderStore.insertOrder(order);
				}
			}
		});
	}
	
	private void uploadChatMessage(Message2 message) {
		RequestParams params = new RequestParams();
		params.put("fromUserId", message.getFrom());
		// fromUserType is always "1" for messages sent from this screen.
		params.put("fromUserType", "1");
		params.put("toUserId", message.getTo());
		params.put("content", message.getContent());
		// Maps the message type to the server's sendType code; only voice also sends voiceTime.
		if(message.getType().equals("msg_type_text")){
			params.put("sendType", "1");
		}else if(message.getType().equals("msg_type_img")){
			params.put("sendType", "2");
		}else if(message.getType().equals("msg_type_voice")){
			params.put("sendType", "3");
			params.put("voiceTime", message.getBak2());
		}else if(message.getType().equals("msg_type_location")){
			params.put("sendType", "4");
		}
		
		// The order id and type come from bak1 and bak3, set in createMessage.
		params.put("orderId", message.getBak1());
		params.put("orderType", message.getBak3());
		
		HttpHelper.getClient().post(ApiUrls.sendNewMsgUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int count = bytesWritten * 100 / totalSize;
			}
			@Override
			public void onFailure(int error, Header[] head, String result, Throwable e) {
			}
			@Override
			public void onSuccess(int statuCode, Header[] head, String result) {
			}
		});
	}
	
	private void markChatsRead(String chatIds) {
		RequestParams params = new RequestParams();
		// Takes the comma-separated chat ids built in loadChatHistory.
		params.put("read_chatIds", chatIds);
		
		HttpHelper.getClient().post(ApiUrls.readNewMsgUrl, params, new TextHttpResponseHandler() {
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				int count = bytesWritten * 100 / totalSize;
			}
			@Override
			public void onFailure(int error, Header[] head, String result, Throwable e) {
			}
			@Override
			public void onSuccess(int statuCode, Header[] head, String result) {
			}
		});
	}
	
	public File compressImage(File file) {
		// Always writes to the same file name in photoDir, overwriting the previous compressed
		// image; the result may be null, which uploadMedia checks.
		File compressFile = new File(photoDir, "temp_compress_photo.jpg");
		Log.i("TAG", file.getPath());
		return ImageUtils.compressToFile(ImageUtils.decodeImage(file.getPath(), 100), 100, compressFile);
	}
	
	private boolean hasOrder(String orderId, String driverType){
		Order order = new Order();
		order.setOrderId(orderId);
		order.setOrderType(driverType);
		// Looks up the local order by id and type; any match counts as present.
		Order order2 = orderStore.getOrder(order);

		if(order2 != null) return true;
		else return false;
	}
	
	// 坐标偏移算法
	private double[] offsetCoordinate(double lng, double lat) {
		// Converts the point to a radius and an angle, adds small sine and cosine terms, converts
		// back, and shifts by 0.0065 and 0.006. For input (0, 0): z = 0, theta = 0.000003, so the
		// result is (0.0065, 0.006). Index 0 holds longitude and index 1 latitude.
		double x = lng, y = lat;
		double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 52.35987755982988);
		double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 52.35987755982988);
		double bd_lon = z * Math.cos(theta) + 0.0065;
		double bd_lat = z * Math.sin(theta) + 0.006;
		
		double[] xy = new double[2];
		xy[0] = bd_lon;
		xy[1] = bd_lat;
		
		return xy;
	}
	
	private class NoticeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a notice whose message extra equals XmppManager.newChat reloads unread
			// messages; other notices are ignored.
			if("com.lanvelin.driver.Action.Notice".equals(intent.getAction())) {
				String type = intent.getStringExtra("message");
				String id = intent.getStringExtra("operateId");
				
				if(type!=null && type.equals(XmppManager.newChat)){
					loadChatHistory();
				}
			}
		}
	}
	
}
