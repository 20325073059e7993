/*
 * Lists up to five saved accounts from the login table, newest first. Tapping one stores its
 * {account, password, state} array in LoginActivity.accountNextActivity and closes this screen, so
 * the login screen reads the choice after this activity finishes. listAccount and names are filled
 * in the same loop, so a list position indexes both.
 */
package mc.activity.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mc.obd.activity.LoginActivity;
import mc.obd.baidu.ce18.R;
import mc.obd.database.Query;
import mc.obd.tools.LogSwitch;

/**
 * 账号管理: 列出保存的账号,选中后交给登录界面
 */
public class ManageAccount extends Activity {
	protected final String TAG = "ManageAccount";

	/** 账号信息,每项为{账号, 密码, 状态} */
	private List<String[]> listAccount = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_account);
		LogSwitch.w(TAG, "onCreate", "...");

		// 返回
		findViewById(R.id.activity_manage_account_textview_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 读取账号,每行为"STATE/ACCOUNT/PWD"
		List<String> names = new ArrayList<String>();
		String[] rows = new Query(this).selectOnAmount("login", 5);
		if (rows != null) {
			for (String row : rows) {
				// The limit of 3 keeps any further '/' inside the password. For example,
				// "1/user1/a/b" splits into {"1", "user1", "a/b"} and is stored as {"user1",
				// "a/b", "1"}. A row with fewer than three parts is left out of both lists.
				String[] item = row.split("/", 3);
				if (item.length == 3) {
					listAccount.add(new String[] { item[1], item[2], item[0] });
					names.add(item[1]);
				}
			}
		}

		ListView listView = (ListView) findViewById(R.id.activity_manage_account_listview);
		listView.setEmptyView(findViewById(R.id.activity_manage_account_textview_empty));
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LoginActivity.accountNextActivity = listAccount.get(position);
				finish();
			}
		});
	}
}
