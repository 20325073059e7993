package mc.obd.resource;

import android.app.Activity;

import java.util.List;
import java.util.Map;

import mc.obd.activity.CompanyActivity;
import mc.obd.activity.DriveActivity;
import mc.obd.activity.FormActivity;
import mc.obd.activity.GuradActivity;
import mc.obd.activity.HelpActivity;
import mc.obd.activity.HistoryActivity;
import mc.obd.activity.RealtimeActivity;
import mc.obd.activity.RepairActivity;
import mc.obd.activity.S4Activity;

/**
 * 全局共享数据
 */
public class StringResource {
	/** 终端号 */
	public static String terminalNumber;
	/** 车牌号 */
	public static String vehicleNumber;
	/** GPS服务器地址 IP:端口 */
	public static String addressGPS;
	/** 聊天服务器地址 IP:端口 */
	public static String addressOBD;
	/** 平台服务器地址 IP:端口 */
	public static String addressServer = "203.0.113.10:30000";
	/** 网络类型,无网络时为null */
	public static String state_net;
	/** 登录账号 */
	public static String account;
	/** 登录密码 */
	public static String pwd;
	/** 车辆、公司、服务、车险信息 */
	public static List<Map<String, String>> listVehicle, listCompany, listServer, listInsurance;
	/** 百度地图Key */
	public static String keyDebug_baiduMap = "";
	/** 菜单顺序 */
	public static int[] menuInt = { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
	/** 菜单对应的界面 */
	public static Activity[] menuActivity = { new RealtimeActivity(), new DriveActivity(), new S4Activity(),
			new CompanyActivity(), new HistoryActivity(), new HelpActivity(), new GuradActivity(),
			new RepairActivity(), new FormActivity() };
}
