/*
 * Passes Baidu reverse-geocoding results to a SearchResult. A failure sends the error code alone,
 * and a success sends a short place name and the full address joined by '|'. callBack must be set
 * before any result arrives. POI results are ignored.
 */
package mc.obd.map;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearchListener;

import mc.obd.interfas.SearchResult;

/** 反地理编码结果: 成功 result(0, "地点|地址"), 失败 result(错误码, null) */
public class SearchAddress implements MKSearchListener {

	private SearchResult searchResult;

	public void callBack(SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	@Override
	public void onGetAddrResult(MKAddrInfo result, int error) {
		if (error != 0) {
			searchResult.result(error, null);
			return;
		}
		MKAddrInfo.Component c = result.addressComponents;
		// 地点取最短的可用名称: 街道, 区, 城市, 否则整个地址
		String place = c.street != null ? c.street : c.district != null ? c.district
				: c.city != null ? c.city : result.strAddr;
		searchResult.result(0, place + "|" + result.strAddr);
	}

	/** 只做反地理编码, 不搜索地点 */
	@Override
	public void onGetPoiResult(MKPoiResult result, int type, int error) {
	}
}
