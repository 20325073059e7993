/*
 * Runs a login screen that fills the account and password fields and the auto-login box from one
 * of three sources. onResume uses the static accountNextActivity, then clears it in onPause.
 * Complete intent extras come next, and otherwise the first of up to five locally stored records
 * is used. Each source carries a state string: "account" shows only the account, "rem" also shows
 * the password, and "auto" also ticks the box. When the fill comes from the static field or a
 * stored "auto" record, a login attempt starts at once. A login checks the field lengths and sends
 * account, password and state to LoginingActivity, or opens Wi-Fi settings when there is no
 * network.
 */
package mc.obd.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.activity.login.ForgetPwd;
import mc.activity.login.ManageAccount;
import mc.obd.baidu.ce18.R;
import mc.obd.database.Query;
import mc.obd.tools.FileManager;
import mc.obd.tools.LogSwitch;
import mc.obd.tools.Tools;

public class LoginActivity extends Activity implements View.OnClickListener {

	// ******数据成员******
	protected final String TAG = "LoginActivity";

	// ---数据对象
	private Context context;

	/**
	 * Static, holding account, password and state at indexes 0 to 2. Only onResume reads it, and
	 * onPause sets it to null, so its values are applied once per resume.
	 */
	public static String[] accountNextActivity; // 另一个界面传输过来的用户账号信息

	/**
	 * Maps keyed STATE, ACCOUNT and PWD, or null when the query gives no records.
	 */
	private List<Map<String, String>> listAccount; // 查询得到的账号信息
	/**
	 * Account, password and state from the intent, or null when there is no ACCOUNT extra.
	 */
	private String[] accountInfo; // 账号信息

	// ---layout控件
	private ImageView imageViewLogo, // Logo图片
			imageViewDelAcc, // 删除输入的账号
			imageViewDelPwd; // 删除输入的密码

	private EditText editTextAccount, // 用户输入账号
			editTextPwd; // 用户输入密码

	private TextView textViewBottom, // 底部注解文字
			textViewManageAcc, // 账号管理文字
			textViewForgetPwd, // 忘记密码文字
			textViewLogin, // 登入文字
			textViewAD; // 资源文字广告

	private CheckBox checkBoxAutoLogin; // 是否勾选自动登录

	// ******方法******

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);

		LogSwitch.w(TAG, "onStart", "...");

		context = this;

		// 接收Intent传递过来的账号信息
		Intent intent = this.getIntent();
		// Only ACCOUNT is tested here. If PWD or STATE is null, writeAccount treats the intent
		// info as incomplete and falls back to the stored record.
		if (intent.getStringExtra("ACCOUNT") != null) {
			accountInfo = new String[3];
			accountInfo[0] = intent.getStringExtra("ACCOUNT");
			accountInfo[1] = intent.getStringExtra("PWD");
			accountInfo[2] = intent.getStringExtra("STATE");
		}

		// 账号信息已接收,显示时用得到
		initWidget();
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogSwitch.w(TAG, "onStart", "...");
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogSwitch.w(TAG, "onResume", "...");
		// Re-enabled on every resume, since onStop and a started login both disable it.
		textViewLogin.setEnabled(true);

		if (accountNextActivity != null) {
			editTextAccount.setText(accountNextActivity[0]);
			editTextPwd.setText(accountNextActivity[1]);

			// Both "account" and "rem" untick the box, and only "auto" ticks it.
			if (accountNextActivity[2].equals("account")) {
				checkBoxAutoLogin.setChecked(false);
			} else if (accountNextActivity[2].equals("rem")) {
				checkBoxAutoLogin.setChecked(false);
			} else if (accountNextActivity[2].equals("auto")) {
				checkBoxAutoLogin.setChecked(true);
			}

			// With -1, writeAccount skips filling and only runs the auto-login check, so an "auto"
			// state starts a login right away.
			writeAccount(-1);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		LogSwitch.w(TAG, "onPause", "...");
		accountNextActivity = null;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		LogSwitch.w(TAG, "onRestart", "...");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogSwitch.w(TAG, "onStop", "...");

		textViewLogin.setEnabled(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogSwitch.w(TAG, "onStart", "...");
		// Runs readyMethod after the superclass has torn down.
		readyMethod();
	}

	/** 强制规定Menu按钮无实际功能 */;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/** 屏蔽系统返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogSwitch.d(TAG, "onKeyDown", "...");

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			((Activity) context).finish();

			break;
		default:
		}
		// Back finishes the activity here and still falls through to super.onKeyDown, whose result
		// is returned.
		return super.onKeyDown(keyCode, event);
	}

	/** 按钮事件监听器 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.activity_login_imageview_deleteaccount:
			editTextAccount.setText("");

			break;
		case R.id.activity_login_imageview_deletepwd:
			editTextPwd.setText("");

			break;
		case R.id.activity_login_textview_manageacc:// 账号管理
		{
			Intent intent = new Intent(context, ManageAccount.class);
			startActivity(intent);
		}
			break;
		case R.id.activity_login_textview_forgetpwd: {
			Intent intent = new Intent(context, ForgetPwd.class);
			startActivity(intent);
		}
			break;
		case R.id.activity_login_imageview_login: // 启动登录
			// The private no-argument startActivity returns true only when it started a screen.
			// The button is disabled then and stays enabled after a failed length check, so the
			// user can try again.
			boolean work = startActivity();
			textViewLogin.setEnabled(work ? false : true);
			break;
		case R.id.activity_login_checkbox_auto:
			if (checkBoxAutoLogin.isChecked()) {
				checkBoxAutoLogin.setChecked(false);
			} else {
				checkBoxAutoLogin.setChecked(true);
			}
			break;
		default:
		}
	}

	/** 初始化控件 */
	private void initWidget() {
		// 获取Logo组件并设置图片
		imageViewLogo = (ImageView) this
				.findViewById(R.id.activity_login_imageview_logo);
		// The logo drawable comes from FileManager and is stretched to the view bounds.
		imageViewLogo.setImageDrawable(new FileManager(context)
				.readImageLogoToDrawadble());
		imageViewLogo.setScaleType(ImageView.ScaleType.FIT_XY);

		// 获取底部注
		textViewBottom = (TextView) this
				.findViewById(R.id.activity_login_textview_bottom);

		// 获取删除账号
		imageViewDelAcc = (ImageView) this
				.findViewById(R.id.activity_login_imageview_deleteaccount);
		imageViewDelAcc.setOnClickListener(this);

		// 获取删除密码
		imageViewDelPwd = (ImageView) this
				.findViewById(R.id.activity_login_imageview_deletepwd);
		imageViewDelPwd.setOnClickListener(this);

		// 获取输入账号EditText
		editTextAccount = (EditText) this
				.findViewById(R.id.activity_login_edittext_account);
		editTextAccount.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence contain, int start,
					int before, int count) {
				// The delete icon shows only while the field has text. Clearing the field with the
				// icon goes through this watcher and hides the icon again.
				if (contain.toString().length() > 0) {
					imageViewDelAcc.setVisibility(View.VISIBLE);
				} else {
					imageViewDelAcc.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 获取输入密码EditText
		editTextPwd = (EditText) this
				.findViewById(R.id.activity_login_edittext_password);
		editTextPwd.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence contain, int start,
					int before, int count) {
				if (contain.toString().length() > 0) {
					imageViewDelPwd.setVisibility(View.VISIBLE);
				} else {
					imageViewDelPwd.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// 获取账号管理TextView
		textViewManageAcc = (TextView) this
				.findViewById(R.id.activity_login_textview_manageacc);
		textViewManageAcc.setOnClickListener(this);

		// 获取忘记密码
		textViewForgetPwd = (TextView) this
				.findViewById(R.id.activity_login_textview_forgetpwd);
		textViewForgetPwd.setOnClickListener(this);

		// 获取自动登入CheckBox
		checkBoxAutoLogin = (CheckBox) this
				.findViewById(R.id.activity_login_checkbox_auto);

		// 获取登入TextView
		textViewLogin = (TextView) this
				.findViewById(R.id.activity_login_imageview_login);
		textViewLogin.setOnClickListener(this);

		// 获取AD文字
		textViewAD = (TextView) findViewById(R.id.activity_login_textview_ad);
		// Ad text is read from the local query. When it is null, the layout's own text stays.
		String str = new Query(context).select("ad", "login");
		if (str != null) {
			textViewAD.setText(str);
		}

		initWidgetData();
	}

	/** 为控件数据显示做准备 */
	private void initWidgetData() {

		// Up to five stored records are read and entry 0 fills the form. When the list is null or
		// empty, nothing is filled and no auto-login check runs.
		listAccount = searchAccount(5);
		if (listAccount != null && listAccount.size() > 0) {
			writeAccount(0);
		}

	}

	/**
	 * 读取本地数据库中暂存的账号信息
	 * 
	 * @param amount
	 *            : 要读取的账号数目
	 * @return 读取的账号信息列表
	 */
	private List<Map<String, String>> searchAccount(int amount) {
		List<Map<String, String>> listResult = new ArrayList<Map<String, String>>();

		// 从本地数据库读取login表的信息
		try {
			// Each record is "state/account/password". For example, "rem/abc/123" gives STATE rem,
			// ACCOUNT abc and PWD 123, while "rem/abc/12/3" keeps only "12" as PWD. A record with
			// fewer than three parts throws, and the catch returns the entries built so far.
			String[] account = new Query(context).selectOnAmount(
					"login", amount);
			if (account == null) {
				listResult = null;

			} else {
				for (int i = 0; i < account.length; ++i) {
					Map<String, String> item = new HashMap<String, String>();
					String[] accountSingle = account[i].split("/");

					item.put("STATE", accountSingle[0]);
					item.put("ACCOUNT", accountSingle[1]);
					item.put("PWD", accountSingle[2]);

					listResult.add(item);
				}
			}
		} catch (Exception e) {
			LogSwitch.e(TAG, "searchAccount", "没有查询到账号信息", e);
		}

		return listResult;
	}

	/** 将账号相关信息写入EditText */
	private void writeAccount(int item) {
		// -1 skips all filling and goes straight to the auto-login check.
		if (item > -1) {
			// 获取用户登录信息
			String account = listAccount.get(item).get("ACCOUNT");
			String password = listAccount.get(item).get("PWD");
			String state = listAccount.get(item).get("STATE");

			// 其他Activity返回的登录信息优先显示
			if (this.accountInfo == null || this.accountInfo[0] == null
					|| this.accountInfo[1] == null || this.accountInfo[2] == null) {
				// Any missing stored field clears the form. An unknown state leaves the fields and
				// the box as they were.
				if (account == null || password == null || state == null) {
					editTextAccount.setText("");
					editTextPwd.setText("");

					checkBoxAutoLogin.setChecked(false);
				} else {
					if (state.equals("account")) {
						editTextAccount.setText(account);
						editTextPwd.setText("");

						checkBoxAutoLogin.setChecked(false);
					} else if (state.equals("rem")) {
						editTextAccount.setText(account);
						editTextPwd.setText(password);

						checkBoxAutoLogin.setChecked(false);
					} else if (state.equals("auto")) {
						editTextAccount.setText(account);
						editTextPwd.setText(password);

						checkBoxAutoLogin.setChecked(true);
					}

				}
			} else if (this.accountInfo != null && this.accountInfo[0] != null
					&& this.accountInfo[1] != null
					&& this.accountInfo[2] != null) {
				// The intent info is complete, so its account and password are shown as its state
				// picks. The box is always unticked, and the method returns before the auto-login
				// check.
				account = this.accountInfo[0];
				password = this.accountInfo[1];
				editTextAccount.setText(account);
				editTextPwd.setText(password);

				if (this.accountInfo[2].equals("account")) {
					editTextAccount.setText(account);
					editTextPwd.setText("");

					checkBoxAutoLogin.setChecked(false);
					return;
				} else if (this.accountInfo[2].equals("rem")) {
					editTextAccount.setText(account);
					editTextPwd.setText(password);

					checkBoxAutoLogin.setChecked(false);
					return;
				} else if (this.accountInfo[2].equals("auto")) {
					editTextAccount.setText(account);
					editTextPwd.setText(password);

					checkBoxAutoLogin.setChecked(false);
					return;
				}
				return;
			}
		}

		// 检查是否勾选自动登入
		if (checkBoxAutoLogin.isChecked()) {
			startActivity();
		}

	}

	/** 检查输入并启动登录界面 */
	private boolean startActivity() {
		boolean ok = false;

		Intent intent = new Intent(context, LoginingActivity.class);
		String account = editTextAccount.getText().toString();
		String password = editTextPwd.getText().toString();
		// Each field needs at least three characters: "ab" is rejected and "abc" is accepted.
		if (account == null || account.length() < 3) {
			Toast.makeText(context, "账号长度不正确", Toast.LENGTH_SHORT).show();

		} else if (password == null || password.length() < 3) {
			Toast.makeText(context, "密码长度不正确", Toast.LENGTH_SHORT).show();
		} else {
			intent.putExtra("ACCOUNT", account);
			intent.putExtra("PWD", password);

			// Only "rem" or "auto" is ever sent, never "account".
			String state = "rem"; // 保留密码
			if (checkBoxAutoLogin.isChecked()) {
				state = "auto"; // 自动登录
			}
			intent.putExtra("STATE", state);

			// Set before either screen is started, including when Wi-Fi settings open instead.
			LoginingActivity.contextLogin = context;

			// 检查网络设置
			if (new Tools(context).netState() == null) {
				// 无网络时跳转至Wifi设置页面
				intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
			}

			startActivity(intent);

			ok = true;
		}

		return ok;
	}

	/** 销毁前的处理 */
	private void readyMethod() {
		// Calls screenSize on a new Tools for this activity while it is being destroyed.
		new Tools(context).screenSize();
	}

}
