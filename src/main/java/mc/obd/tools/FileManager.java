/*
 * Saves up to six downloaded images into the app's private files directory in a fixed order: the
 * first save becomes the logo and the next five become ads 1 to 5. The per-instance counter picks
 * the next slot. Readers load each file back as a Drawable and fall back to that slot's
 * placeholder colour when the file is missing or cannot be decoded. fileExits reports whether all
 * six files are present.
 */
package mc.obd.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片文件管理(Logo和5张广告图)
 */
public class FileManager {
	protected final String TAG = "FileManager";
	/** 文件名,依次为Logo和广告图1..5 */
	private static final String[] NAMES = { "logo.png", "ad1.png", "ad2.png", "ad3.png", "ad4.png", "ad5.png" };
	/** 未保存时的占位颜色 */
	private static final int[] COLORS = { Color.DKGRAY, Color.BLUE, Color.GREEN, Color.RED, Color.MAGENTA,
			Color.CYAN };
	/**
	 * Supplies the files directory and the resources used to build bitmap drawables.
	 */
	private Context context;
	/** 已保存的次数 */
	private int counter = 0;

	public FileManager(Context context) {
		this.context = context;
	}

	/**
	 * 保存图片,第一次为Logo,之后依次为广告图1..5
	 * 
	 * @return 是否保存成功,null时为false
	 */
	public boolean saveByteToImage(byte[] bytes) {
		// After six saves every further call returns false. The counter belongs to this instance,
		// so a new FileManager starts again at the logo.
		if (bytes == null || counter >= NAMES.length) {
			return false;
		}
		// The counter moves on before writing, so a failed write leaves that slot empty and the
		// next call writes the following slot.
		File file = new File(context.getFilesDir(), NAMES[counter++]);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(bytes);
			return true;
		} catch (IOException e) {
			LogSwitch.e(TAG, "saveByteToImage", file.getName(), e);
			return false;
		} finally {
			// Close errors are ignored; the result was already decided by the write.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/** Logo和5张广告图是否都存在 */
	public boolean fileExits() {
		for (String name : NAMES) {
			if (!new File(context.getFilesDir(), name).exists()) {
				return false;
			}
		}
		return true;
	}

	/** 读取Logo,没有时为占位图 */
	public Drawable readImageLogoToDrawadble() {
		return readImage(0);
	}

	/** 读取5张广告图,没有的为占位图 */
	public Drawable[] readImageAdToDrawadble() {
		// Ads sit at NAMES and COLORS indexes 1 to 5, hence i + 1.
		Drawable[] drawables = new Drawable[5];
		for (int i = 0; i < drawables.length; i++) {
			drawables[i] = readImage(i + 1);
		}
		return drawables;
	}

	/** 读取第index个文件 */
	private Drawable readImage(int index) {
		File file = new File(context.getFilesDir(), NAMES[index]);
		// decodeFile returns null for unreadable data, so corrupt files get the placeholder too.
		Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
		if (bitmap == null) {
			// COLORS lines up with NAMES: for example, index 0 (logo) is dark gray and index 1
			// (first ad) is blue.
			return new ColorDrawable(COLORS[index]);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
