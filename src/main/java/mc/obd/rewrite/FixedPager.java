/*
 * ViewPager subclass that adds only two constructors and overrides nothing else, so it behaves as
 * a plain ViewPager.
 */
package mc.obd.rewrite;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 固定页面容器，只通过setCurrentItem切换页面
 */
public class FixedPager extends ViewPager {

	public FixedPager(Context context) {
		super(context);
	}

	public FixedPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
