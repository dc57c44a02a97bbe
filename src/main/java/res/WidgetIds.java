package res;

import com.dorvotra.app.R;

public abstract class WidgetIds {
	public static int openArea = R.id.openArea;
	public static int refreshButton = R.id.refreshButton;
	public static int titleText = R.id.titleText;
	public static int unreadBadge = R.id.unreadBadge;
	public static int banksText = R.id.banksText;
	public static int message1 = R.id.message1;
	public static int message2 = R.id.message2;
	public static int message3 = R.id.message3;
	public static int message4 = R.id.message4;
	public static int updatedText = R.id.updatedText;
}
