/*
 * Red dial needle; sizing and drawing come from Pointer.
 */
package mc.obd.pointer;

import android.content.Context;
import android.graphics.Color;

/** 速度指针 */
public class SpeedPointer extends Pointer {
	public SpeedPointer(Context context, int[] size, int angle) {
		super(context, size, angle, Color.RED);
	}
}
