package ecom.android.internal.util;

/**
 * 快速取整（定点运算），同 Android 内部的 com.android.internal.util.FastMath
 */
public class FastMath {

	/**
	 * Rounds x to the nearest int through 24.8 fixed point, e.g. 2.5f gives 3 and -2.5f gives -2.
	 */
	public static int round(float x) {
		long lx = (long) (x * (65536 * 256f));
		return (int) ((lx + 0x800000) >> 24);
	}
}
