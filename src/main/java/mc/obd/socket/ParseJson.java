/*
 * Parses the platform's message reply and stores each message through QueryMsg. A reply whose
 * Result is not 1 is ignored. Malformed JSON is logged rather than thrown.
 */
package mc.obd.socket;

import android.content.Context;

import mc.obd.database.QueryMsg;
import mc.obd.tools.LogSwitch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析平台返回的JSON
 */
public class ParseJson {
	protected final String TAG = "ParseJson";

	/**
	 * 保存消息回复中的每条消息(已保存的ID不重复保存)
	 * 
	 * @param json
	 *            {"Result":1,"Messages":[{"MsgID","Title","Content","Time"}]}
	 */
	public void message(Context context, String json) {
		try {
			JSONObject jsonObject = new JSONObject(json);
			// getInt throws if Result is missing, which lands in the catch and logs.
			if (jsonObject.getInt("Result") != 1) {
				return;
			}
			JSONArray messages = jsonObject.getJSONArray("Messages");
			QueryMsg queryMsg = new QueryMsg(context);
			// A bad item throws and stops the loop, but items already inserted stay stored.
			for (int i = 0; i < messages.length(); i++) {
				JSONObject item = messages.getJSONObject(i);
				queryMsg.insert(item.getLong("MsgID"), item.getString("Title"), item.getString("Content"),
						item.getString("Time"));
			}
		} catch (JSONException e) {
			LogSwitch.e(TAG, "message", "解析消息出错", e);
		}
	}
}
