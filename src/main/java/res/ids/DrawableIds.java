/*
 * Holds one public, mutable static int drawable resource id.
 */
package res.ids;

public abstract class DrawableIds {
	public static int iconId = 2131230808;
}
