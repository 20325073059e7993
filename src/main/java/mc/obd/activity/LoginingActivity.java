/*
 * Shows a sliding login screen while it signs in with the account, password and state passed in
 * its intent. Each resume opens a SocketServer whose callback turns the server's result code into
 * success or a toast. At the same time a background loop resends the login packet and gives up
 * after about eight seconds. On success it stores the credentials in the local database and in
 * StringResource, opens MenuActivity, finishes the activity held in contextLogin and sends an
 * advert image request. Every outcome finishes this activity, and onDestroy clears stateActivity
 * so the resend loop stops.
 */
package mc.obd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import mc.obd.baidu.ce18.R;
import mc.obd.database.Query;
import mc.obd.interfas.SocketResult;
import mc.obd.resource.StringResource;
import mc.obd.socket.FormaterByte;
import mc.obd.socket.MakePackage;
import mc.obd.socket.SocketServer;
import mc.obd.tools.FileManager;
import mc.obd.tools.LogSwitch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆过渡
 * 
 */
public class LoginingActivity extends Activity implements ViewSwitcher.ViewFactory {

	protected final String TAG = "LoginingActivity";// 查找标记

	/**
	 * Not assigned in this class; controlActivity casts it to Activity and finishes it after a
	 * successful login, so by then it must hold an Activity.
	 */
	public static Context contextLogin;// 上下文
	private Context context;// 上下文
	private String loginAccount;// 登陆账号
	private String loginPwd;// 登陆密码
	/**
	 * Passed unchanged to Query.updateAccount when the login succeeds.
	 */
	private String loginState;// 登陆标记
	/**
	 * Read by the resend loop in timeToDestroy; onDestroy sets it false so the loop ends at its
	 * next 100 ms tick.
	 */
	private boolean stateActivity = true;// 状态标记

	/**
	 * Receives the formatted text of the last login or image request packet; set in timeToDestroy
	 * and isDownloadImage.
	 */
	protected String sendFormat;// 发送标记
	private ImageSwitcher imageSwitcherLeft;// 图片转换器左边
	private ImageSwitcher imageSwitcherRight;// 图片转换器右边

	/**
	 * Message code the resend loop posts when no answer came in time; handleMessage turns it into
	 * a toast and a finish.
	 */
	private final int HANDLERFAIL = 1;// 登录失败消息
	private SocketServer socketServer;// tcp

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logining);

		context = this;
		Intent intent = getIntent();
		loginAccount = intent.getStringExtra("ACCOUNT");
		loginPwd = intent.getStringExtra("PWD");
		loginState = intent.getStringExtra("STATE");

		initWidget();
	}

	/** 启动开始 */
	protected void onStart() {
		super.onStart();
		LogSwitch.w(TAG, "onStart", "...");

		// All three extras feed the login packet and the database update; if any is missing the
		// activity shows a toast and finishes without a successful login.
		if ((loginAccount == null) || (loginPwd == null) || (loginState == null)) {
			controlActivity("未识别的账号", false);
		}
	}

	protected void onResume() {
		super.onResume();
		LogSwitch.w(TAG, "onResume", "...");

		// Runs on every resume, so each resume creates a new connection and a new resend loop.
		timeToDestroy();
	}

	protected void onPause() {
		super.onPause();
		LogSwitch.w(TAG, "onPause", "...");
	}

	protected void onRestart() {
		super.onRestart();
		LogSwitch.w(TAG, "onRestart", "...");
	}

	protected void onStop() {
		super.onStop();
		LogSwitch.w(TAG, "onStop", "...");

	}

	/** 活动释放 */
	protected void onDestroy() {
		super.onDestroy();
		LogSwitch.w(TAG, "onDestroy", "...");
		stateActivity = false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogSwitch.d(TAG, "onKeyDown", "...");
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 返回按键
			((Activity) context).finish();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Called by each ImageSwitcher through setFactory to build the views it switches between.
	 */
	@Override
	public View makeView() {
		// 透明、填满的图片视图
		ImageView imageView = new ImageView(this);
		imageView.setBackgroundColor(Color.TRANSPARENT);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		imageView.setLayoutParams(new ImageSwitcher.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		return imageView;
	}

	/**
	 * 活动控制器
	 * 
	 * @param remind
	 *            提示语
	 */
	private void controlActivity(String remind, boolean state) {
		// 内容
		if (remind != null) {
			Toast.makeText(context, remind, Toast.LENGTH_SHORT).show();
		}
		
		// true means the server accepted the login: the account is saved under the key login with
		// loginState, the credentials stay in StringResource for later screens, the menu opens
		// with a fade and the advert request is sent. Whatever state is, this activity is finished
		// afterwards.
		if (state) {
			Query query = new Query(context);
			query.updateAccount("login", loginState, loginAccount + "/" + loginPwd);

			StringResource.account = loginAccount;
			StringResource.pwd = loginPwd;

			startActivity(new Intent(context, MenuActivity.class));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			((Activity) contextLogin).finish();
			
			// finish only schedules destruction, so this request still runs to completion.
			isDownloadImage();
		}
		((Activity) context).finish();
	}

	/**
	 * 计时销毁
	 */
	private void timeToDestroy() {
		// tcp连接
		socketServer = new SocketServer(StringResource.addressServer, context, 1000, new SocketResult() {
			public void result(int state, String result) {
				// Result codes: 0 is success, -1 an unknown account, 1 a wrong password, and any
				// other value a generic retry toast; every nonzero code finishes the activity
				// without logging in.
				if (state == 0) {
					controlActivity(null, true);
				} else if (state == -1) {
					controlActivity("账号不存在", false);
				} else if (state == 1) {
					controlActivity("密码错误", false);
				} else {
					controlActivity("登录失败,请重试", false);
				}
			}
		});
		FormaterByte formaterByte = new FormaterByte();
		MakePackage makePackage = new MakePackage();
		// Only the formatted text is kept here; the loop below builds its own packet for sending.
		sendFormat = formaterByte.sendPkgFormat(makePackage.makeLoginServer(loginAccount, loginPwd));

		// 登录定时包
		new Thread(new Runnable() {
			public void run() {
				try {
					int timeCounter = 0;
					while (stateActivity) {
						// Ticks are 100 ms apart, so the packet goes out at ticks 0, 30 and 60
						// (about 0 s, 3 s and 6 s). Tick 81 is the first tick above 80 that is not
						// a multiple of 30, so after about 8.1 s the failure message is posted and
						// the loop ends before tick 90 could resend.
						if ((timeCounter % 30) == 0) {
							socketServer.sendPackage(new MakePackage().makeLoginServer(loginAccount, loginPwd));
						} else if (timeCounter > 80) {
							Message msg = new Message();
							msg.what = HANDLERFAIL;
							// Posting through handler moves the toast and finish onto the thread
							// that created the handler, the UI thread.
							handler.sendMessage(msg);
							break;
						}
						Thread.sleep(100);
						timeCounter++;
					}
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	/*
	 * 定义handler处理消息
	 */
	private Handler handler = new Handler() {
		// 处理信息
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLERFAIL:
				controlActivity("网速不给力", false);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 初始化控件
	 */
	private void initWidget() {

		imageSwitcherLeft = (ImageSwitcher) findViewById(R.id.activity_logining_imageswitcher_left);
		imageSwitcherLeft.setFactory(this);
		imageSwitcherRight = (ImageSwitcher) findViewById(R.id.activity_logining_imageswitcher_right);
		imageSwitcherRight.setFactory(this);

		// 延时一秒发送消息
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(1000);
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				} catch (InterruptedException e) {
				}
			}
		}).start();

		// true shows the login artwork on both sides.
		slideImageSwitcher(true);
	}

	/**
	 * 图片转换器
	 * 
	 * @param state
	 */
	private void slideImageSwitcher(boolean state) {

		// Animations are set before the drawables so that the image change slides in.
		imageSwitcherLeft.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_come_left));
		imageSwitcherLeft.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_go_left));
		imageSwitcherRight.setInAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_come_right));
		imageSwitcherRight.setOutAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_go_right));

		// false would show transparent images on both sides.
		if (!state) {
			imageSwitcherLeft.setImageDrawable(getResources().getDrawable(R.drawable.bg_trans));
			imageSwitcherRight.setImageDrawable(getResources().getDrawable(R.drawable.bg_trans));
		} else {
			imageSwitcherLeft.setImageDrawable(getResources().getDrawable(R.drawable.bg_login_left));
			imageSwitcherRight.setImageDrawable(getResources().getDrawable(R.drawable.bg_login_right));
		}

	}

	/**
	 * 是否下载广告图片
	 */
	private void isDownloadImage() {

		// A separate connection with no result callback.
		SocketServer socketServer = new SocketServer(StringResource.addressServer, context, 3000, null);
		MakePackage makePackage = new MakePackage();
		FormaterByte formaterByte = new FormaterByte();
		FileManager fileManager = new FileManager(this);
		// Stays "0" when no advert file exists or the database has no ad/image value; otherwise
		// the stored value is sent.
		String version = "0";
		if (fileManager.fileExits()) {
			Query query = new Query(context);
			String tempStr = query.select("ad", "image");
			if (tempStr != null) {
				version = tempStr;
			}
		}

		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("Version", version);
			// sendFormat keeps a readable form of the same packet that is sent on the next line.
			sendFormat = formaterByte.toString("下载图片", makePackage.makeImagePkg(jsonBody.toString()));
			socketServer.sendPackage(makePackage.makeImagePkg(jsonBody.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
