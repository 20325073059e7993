/*
 * Green dial needle; sizing and drawing come from Pointer.
 */
package mc.obd.pointer;

import android.content.Context;
import android.graphics.Color;

/** 电压指针 */
public class VoltagePointer extends Pointer {
	public VoltagePointer(Context context, int[] size, int angle) {
		super(context, size, angle, Color.GREEN);
	}
}
