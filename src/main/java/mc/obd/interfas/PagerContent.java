/*
 * Callback that switches a pager page, passing a map point and a place name.
 */
package mc.obd.interfas;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/** 切换到指定页面并传递目的地 */
public interface PagerContent {
	void index(int index, GeoPoint geoPoint, String place);
}
