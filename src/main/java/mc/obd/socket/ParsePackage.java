/*
 * Turns a server response, one or more framed packets joined in one byte array, into app state or
 * a SocketResult callback. classifyType reads the command word from bytes 5 to 8 and picks a
 * parser. A login reply is read from a single frame and spread into the shared StringResource
 * fields and the Query store. An image reply is joined and written as files, and the other known
 * commands are joined and handed back as JSON text. collectPackages and addToBufferArea walk the
 * frames and concatenate their payloads in bufferArea, which those two parsers decode as UTF-8.
 */
package mc.obd.socket;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mc.obd.database.Query;
import mc.obd.interfas.SocketResult;
import mc.obd.resource.StringResource;
import mc.obd.tools.FileManager;
import mc.obd.tools.LogSwitch;
import mc.obd.tools.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * @文件名：ParsePackage.java
 * @描述：解析这个包指令
 */
public class ParsePackage {
	/**
	 * The class keeps no state between responses: collectPackages clears bufferArea before it
	 * joins a response's payloads there.
	 */
	protected final String TAG = "ParsePackage";
	/** 上下文对象 */
	private Context context;
	/** 回调 */
	private SocketResult socketResult;
	/** 缓存区域 */
	private byte[] bufferArea;

	/**
	 * The context is only passed on to Tools, FileManager and Query; nothing is read from it here.
	 */
	public ParsePackage(Context context) {
		this.context = context;
	}

	/**
	 * 根据命令字判断分辨是哪一种类型
	 * 
	 * @param orignalBuff包数据
	 * @param socketResult回调接口
	 */
	public void classifyType(byte[] orignalBuff, SocketResult socketResult) {
		// Every parser reports through this field rather than a parameter, so it is set before
		// anything else.
		this.socketResult = socketResult;
		// Nine bytes are the least that holds the command word at indexes 5 to 8; shorter input is
		// only logged and no callback is made.
		if (orignalBuff == null || orignalBuff.length < 9) {
			LogSwitch.e(TAG, "classifyType", "数据包长度不足");
			return;
		}
		FormaterByte formaterByte = new FormaterByte();
		// FormaterByte combines the four bytes into the int that the cases below compare against.
		int order = formaterByte.byteToInteger(orignalBuff[5], orignalBuff[6],
				orignalBuff[7], orignalBuff[8]);
		// Command words with no case are ignored without any callback. Every value from 0x60000003
		// to 0x6000000A gets the same JSON-result handling.
		switch (order) {
		case 0x60000001:
			parseLogin(orignalBuff);
			break;
		case 0x60000002:
			parseImage(orignalBuff);
			break;
		case 0x60000003:
			parseHistoryPath(orignalBuff);
			break;
		case 0x60000004:
			parseHistoryPath(orignalBuff);
			break;
		case 0x60000005:
			parseHistoryPath(orignalBuff);
			break;
		case 0x60000006:
			parseHistoryPath(orignalBuff);
			break;
		case 0x60000007:
			parseHistoryPath(orignalBuff);
			break;
		case 0x60000008:
			parseHistoryPath(orignalBuff);
			break;
		case 0x60000009:
			parseHistoryPath(orignalBuff);
			break;
		case 0x6000000A:
			parseHistoryPath(orignalBuff);
			break;
		}
	}

	/**
	 * 登录数据解析
	 * 
	 * @param orignalBuff
	 *            数据包
	 */
	private void parseLogin(byte[] orignalBuff) {
		// A login reply is read as one frame of 53 header bytes, the JSON payload and 2 trailing
		// bytes, so 55 is the smallest length, with an empty payload.
		if (orignalBuff.length < 55) {
			LogSwitch.e(TAG, "parseLogin", "数据包长度不足");
			return;
		}
		// For example a 100-byte packet gives a 45-byte payload copied from indexes 53 to 97,
		// leaving out the last 2 bytes.
		byte[] bufferPackage = new byte[orignalBuff.length - 55];
		System.arraycopy(orignalBuff, 53, bufferPackage, 0,
				bufferPackage.length);
		String jsonStr = null;
		try {
			jsonStr = new String(bufferPackage, "UTF-8");
			LogSwitch.i(TAG, "parseLogin", "登录JSON=" + jsonStr);
		} catch (UnsupportedEncodingException e) {
			LogSwitch.e(TAG, "parseLogin", "转化为字符串出错", e);
			return;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonStr);
			// 终端号
			try {
				// A missing TerminalNo or Result throws into the catch below, so parsing goes on
				// to the server addresses without a Result callback; only an empty terminal number
				// reports -3 and stops.
				String terminalNo = jsonObject.getString("TerminalNo");
				if (terminalNo == null || terminalNo.length() <= 0) {
					socketResult.result(-3, null);
					return;
				} else {
					StringResource.terminalNumber = terminalNo;
				}
				// 登录结果
				int result = jsonObject.getInt("Result");
				// Here a login goes on only with Result 0, while the image and JSON parsers take 1
				// as success; the code is reported before any address or vehicle data is stored.
				socketResult.result(result, null);
				if (result != 0) {
					return;
				}
			} catch (Exception e) {
				LogSwitch.e(TAG, "parseLogin", "回调函数为空", e);
			}
			// GPS服务器地址
			String addressGPS = jsonObject.getString("DataServerAddr") + ":"
					+ jsonObject.getString("DataServerPort");
			// A missing address or port key throws to the outer catch; an address Tools rejects
			// stops parsing and leaves the earlier addressGPS in StringResource.
			if (new Tools(context).checkAddressIsRight(addressGPS) != null) {
				StringResource.addressGPS = addressGPS;
			} else {
				LogSwitch.e(TAG, "parseLogin", "GPS服务器地址无效");
				return;
			}
			// 聊天服务器地址
			String addressOBD = jsonObject.getString("ChatAddr") + ":"
					+ jsonObject.getString("ChatPort");
			// The chat address is checked and stored for ChatService. An invalid one stops parsing
			// before the vehicle, company, service, insurance and ad data.
			if (new Tools(context).checkAddressIsRight(addressOBD) == null) {
				LogSwitch.e(TAG, "parseLogin", "聊天服务器地址无效");
				return;
			}
			StringResource.addressOBD = addressOBD;

			// 车辆信息
			try {
				// listVehicle is only replaced after the whole array parses, but vehicleNumber may
				// already be set by an entry before a failing one.
				JSONArray jsonArrayCar = jsonObject.getJSONArray("VehInfo");
				List<Map<String, String>> listCar = new ArrayList<Map<String, String>>();
				for (int i = 0; i < jsonArrayCar.length(); i++) {
					Map<String, String> mapCar = new HashMap<String, String>();
					JSONObject jsonObjectCar = jsonArrayCar.getJSONObject(i);
					mapCar.put("TITLE", jsonObjectCar.getString("Name"));
					mapCar.put("CONTENT", jsonObjectCar.getString("Value"));
					listCar.add(mapCar);
					// If several entries have this Name, the last one sets vehicleNumber.
					if (jsonObjectCar.getString("Name").equals("车牌号码")) {
						StringResource.vehicleNumber = jsonObjectCar
								.getString("Value");
					}
				}
				StringResource.listVehicle = listCar;
			} catch (Exception e) {
				LogSwitch.e(TAG, "parseLogin", "解析JSON出错", e);
			}

			// 公司信息
			try {
				// Company and service data share one try, so a missing company key also skips the
				// service list; listCompany is stored before ServiceReminder is read, so it is
				// kept when that part fails.
				List<Map<String, String>> listCompany = new ArrayList<Map<String, String>>();
				Map<String, String> mapCompany = new HashMap<String, String>();
				mapCompany.put("NAME", jsonObject.getString("CompanyName"));
				mapCompany.put("ADDRESS",
						jsonObject.getString("CompanyAddress"));
				mapCompany.put("ORDER", jsonObject.getString("ReservationTel"));
				mapCompany.put("ORDER2",
						jsonObject.getString("ReservationTelTwo"));
				mapCompany.put("INTRODUCE",
						jsonObject.getString("CompanyIntroduce"));
				mapCompany.put("HELP", jsonObject.getString("AssistTel"));
				mapCompany.put("SERVER", jsonObject.getString("ServerTel"));
				mapCompany.put("WEBADDRESS",
						jsonObject.getString("WebAddress"));
				listCompany.add(mapCompany);
				StringResource.listCompany = listCompany;

				// 服务信息
				JSONArray jsonArrayServer = jsonObject
						.getJSONArray("ServiceReminder");
				List<Map<String, String>> listServer = new ArrayList<Map<String, String>>();
				for (int i = 0; i < jsonArrayServer.length(); i++) {
					Map<String, String> mapServer = new HashMap<String, String>();
					JSONObject jsonObjectServer = jsonArrayServer
							.getJSONObject(i);
					mapServer.put("TITLE", jsonObjectServer.getString("Name"));
					mapServer.put("CONTENT", jsonObjectServer.getString("Value"));
					listServer.add(mapServer);
				}
				StringResource.listServer = listServer;
			} catch (Exception e) {
				LogSwitch.e(TAG, "parseLogin", "解析JSON出错", e);
			}

			// 车险信息
			try {
				// Insurance has its own try, so a failure here leaves the lists stored above in
				// place.
				JSONArray jsonArrayInsurance = jsonObject
						.getJSONArray("InsuranceInfo");
				List<Map<String, String>> listInsurance = new ArrayList<Map<String, String>>();
				for (int i = 0; i < jsonArrayInsurance.length(); i++) {
					Map<String, String> mapInsurance = new HashMap<String, String>();
					JSONObject jsonObjectInsurance = jsonArrayInsurance
							.getJSONObject(i);
					mapInsurance.put("TITLE",
							jsonObjectInsurance.getString("Name"));
					mapInsurance.put("CONTENT",
							jsonObjectInsurance.getString("Value"));
					listInsurance.add(mapInsurance);
				}
				StringResource.listInsurance = listInsurance;
			} catch (Exception e) {
				LogSwitch.e(TAG, "parseLogin", "解析JSON出错", e);
			}

			// 广告
			try {
				// An empty MsgOne leaves the stored ad/login value untouched by this call.
				String ad = jsonObject.getString("MsgOne");
				if (ad != null && ad.length() > 0) {
					new Query(context).update("ad", "login", ad);
				}
			} catch (Exception e) {
				LogSwitch.e(TAG, "parseLogin", "获取广告", e);
			}
		} catch (JSONException e1) {
			LogSwitch.e(TAG, "parseLogin", "解析JSON出错", e1);
		}
	}

	/**
	 * 解析下载图片
	 * 
	 * @param orignalBuff
	 *            数据包
	 */
	private void parseImage(byte[] orignalBuff) {
		// No path of this method calls socketResult; a caller sees only the saved files and the
		// stored image version.
		if (!collectPackages(orignalBuff)) {
			LogSwitch.e(TAG, "parseImage", "数据包长度无效");
			return;
		}
		try {
			String jsonStr = new String(bufferArea, "UTF-8");
			JSONObject jsonObject = new JSONObject(jsonStr);
			int result = jsonObject.getInt("Result");
			// Any other Result, including the 0 that lets login go on, saves nothing.
			if (result == 1) {
				FileManager fileManager = new FileManager(context);
				String logo = jsonObject.getString("Logo");
				// Each image is sent as a bracketed list of decimal numbers. The first and last
				// characters are cut off and the rest is split on commas. The cast keeps the low 8
				// bits, so 200 becomes -56. An empty list "[]" fails as a number, and then nothing is
				// saved and the version is not stored.
				logo = logo.substring(1, logo.length() - 1);
				String[] arrayLogo = logo.split(",");
				byte[] BytesLogo = new byte[arrayLogo.length];
				for (int j = 0; j < BytesLogo.length; j++) {
					BytesLogo[j] = (byte) Integer.parseInt(arrayLogo[j]);
				}
				String image1 = jsonObject.getString("Image1");
				image1 = image1.substring(1, image1.length() - 1);
				String[] arrayImage1 = image1.split(",");
				byte[] BytesImage1 = new byte[arrayImage1.length];
				for (int j = 0; j < BytesImage1.length; j++) {
					BytesImage1[j] = (byte) Integer.parseInt(arrayImage1[j]);
				}
				String image2 = jsonObject.getString("Image2");
				image2 = image2.substring(1, image2.length() - 1);
				String[] arrayImage2 = image2.split(",");
				byte[] BytesImage2 = new byte[arrayImage2.length];
				for (int j = 0; j < BytesImage2.length; j++) {
					BytesImage2[j] = (byte) Integer.parseInt(arrayImage2[j]);
				}
				String image3 = jsonObject.getString("Image3");
				image3 = image3.substring(1, image3.length() - 1);
				String[] arrayImage3 = image3.split(",");
				byte[] BytesImage3 = new byte[arrayImage3.length];
				for (int j = 0; j < BytesImage3.length; j++) {
					BytesImage3[j] = (byte) Integer.parseInt(arrayImage3[j]);
				}
				String image4 = jsonObject.getString("Image4");
				image4 = image4.substring(1, image4.length() - 1);
				String[] arrayImage4 = image4.split(",");
				byte[] BytesImage4 = new byte[arrayImage4.length];
				for (int j = 0; j < BytesImage4.length; j++) {
					BytesImage4[j] = (byte) Integer.parseInt(arrayImage4[j]);
				}
				String image5 = jsonObject.getString("Image5");
				image5 = image5.substring(1, image5.length() - 1);
				String[] arrayImage5 = image5.split(",");
				byte[] BytesImage5 = new byte[arrayImage5.length];
				for (int j = 0; j < BytesImage5.length; j++) {
					BytesImage5[j] = (byte) Integer.parseInt(arrayImage5[j]);
				}
				// 依次保存,前一张保存失败则停止;全部保存成功才记下版本
				if (fileManager.saveByteToImage(BytesLogo)
						&& fileManager.saveByteToImage(BytesImage1)
						&& fileManager.saveByteToImage(BytesImage2)
						&& fileManager.saveByteToImage(BytesImage3)
						&& fileManager.saveByteToImage(BytesImage4)
						&& fileManager.saveByteToImage(BytesImage5)) {
					// Version is read only after all six saves succeed; if it is missing, the
					// images stay saved but no version is stored.
					String version = jsonObject.getString("Version");
					new Query(context).update("ad", "image", version);
				}
			}
		} catch (JSONException e) {
			LogSwitch.e(TAG, "parseImage", "JSONException", e);
		} catch (NumberFormatException e) {
			LogSwitch.e(TAG, "parseImage", "NumberFormatException", e);
		} catch (UnsupportedEncodingException e) {
			LogSwitch.e(TAG, "parseImage", "UnsupportedEncodingException", e);
		}

	}

	/**
	 * 解析返回JSON结果的包
	 * 
	 * @param orignalBuff
	 *            数据包
	 */
	private void parseHistoryPath(byte[] orignalBuff) {
		// A frame walk that fails or finds no frame reports -2, the same code as unparseable JSON.
		if (!collectPackages(orignalBuff)) {
			LogSwitch.e(TAG, "parseHistoryPath", "数据包长度无效");
			socketResult.result(-2, null);
			return;
		}
		try {
			String jsonStr = new String(bufferArea, "UTF-8");
			JSONObject jsonObject = new JSONObject(jsonStr);
			int result = jsonObject.getInt("Result");
			// Only Result 1 passes the full JSON text on; any other code, including 0, reaches the
			// callback with null data.
			if (result != 1) {
				socketResult.result(result, null);
			} else {
				socketResult.result(result, jsonStr);
			}
		} catch (UnsupportedEncodingException e) {
			// This branch only logs and makes no callback.
			LogSwitch.e(TAG, "parseHistoryPath", "", e);
		} catch (JSONException e) {
			socketResult.result(-2, null);
			e.printStackTrace();
		}
	}

	/**
	 * 拆分数据包并放入缓存区
	 * 
	 * @param orignalBuff
	 *            数据包
	 * @return 包长度是否有效
	 */
	private boolean collectPackages(byte[] orignalBuff) {
		// Each frame holds 3 lead bytes, a 2-byte length N, then N bytes: 48 header bytes, N - 50
		// payload bytes and 2 trailing bytes. With index 0, the length sits at bytes 3 and 4; N =
		// 70 gives a 20-byte payload from index 53 to 72, and the next frame starts at 3 + 70 + 2
		// = 75.
		int index = 0;// 解析包位置
		bufferArea = null;
		while (index < orignalBuff.length) {
			index = index + 3;
			// Both length bytes must lie inside the array; a tail too short for them fails the
			// whole response, even after earlier frames were read.
			if (index + 1 >= orignalBuff.length) {
				return false;
			}
			int packageLength0 = new FormaterByte().byteToInteger(
					orignalBuff[index], orignalBuff[index + 1]);
			int size = packageLength0 - 48 - 2;
			int start = index + 1 + 49;
			// size is compared with the room left after start instead of being added to it, so a
			// large length cannot overflow; an N below 50 fails here.
			if (size < 0 || start > orignalBuff.length
					|| size > orignalBuff.length - start) {
				return false;
			}
			byte[] bufferPackage = new byte[size];
			System.arraycopy(orignalBuff, start, bufferPackage, 0,
					bufferPackage.length);
			addToBufferArea(bufferPackage);
			index = index + packageLength0 + 1 + 1;
		}
		// N of exactly 50 appends an empty payload, which still counts as found, and the empty
		// text then fails as JSON.
		return bufferArea != null;
	}

	/**
	 * Each call copies the whole buffer into a new array grown by the payload, keeping frame
	 * order; 20 then 30 bytes give 50, with the second payload starting at index 20.
	 */
	private void addToBufferArea(byte[] buff) {
		LogSwitch.d(TAG, "addToBufferArea", null);
		if (bufferArea == null) {
			bufferArea = new byte[buff.length];
			System.arraycopy(buff, 0, bufferArea, 0, buff.length);
		} else {
			int length = bufferArea.length + buff.length;
			byte[] buffTemp = bufferArea;
			bufferArea = new byte[length];
			System.arraycopy(buffTemp, 0, bufferArea, 0, buffTemp.length);
			System.arraycopy(buff, 0, bufferArea, length - buff.length,
					buff.length);
		}
	}

}
