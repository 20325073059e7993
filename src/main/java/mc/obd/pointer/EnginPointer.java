/*
 * Magenta dial needle; sizing and drawing come from Pointer.
 */
package mc.obd.pointer;

import android.content.Context;
import android.graphics.Color;

/** 转速指针 */
public class EnginPointer extends Pointer {
	public EnginPointer(Context context, int[] size, int angle) {
		super(context, size, angle, Color.MAGENTA);
	}
}
