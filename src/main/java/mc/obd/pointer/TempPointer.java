/*
 * Blue dial needle; sizing and drawing come from Pointer.
 */
package mc.obd.pointer;

import android.content.Context;
import android.graphics.Color;

/** 温度指针 */
public class TempPointer extends Pointer {
	public TempPointer(Context context, int[] size, int angle) {
		super(context, size, angle, Color.BLUE);
	}
}
