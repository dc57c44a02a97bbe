/*
 * Fifteen public static int fields that hold string resource ids; they are not final, so any code
 * can reassign them at runtime.
 */
package res.ids;

public abstract class StringIds {
	public static int resId0 = 2131689510;
	public static int resId1 = 2131689511;
	public static int resId2 = 2131689512;
	public static int resId3 = 2131689513;
	public static int resId4 = 2131689514;
	public static int resId5 = 2131689515;
	public static int resId6 = 2131689516;
	public static int resId7 = 2131689517;
	public static int resId8 = 2131689519;
	public static int resId9 = 2131689520;
	public static int resId10 = 2131689521;
	public static int resId11 = 2131689522;
	public static int resId12 = 2131689523;
	public static int resId13 = 2131689524;
	public static int resId14 = 2131689525;
}
