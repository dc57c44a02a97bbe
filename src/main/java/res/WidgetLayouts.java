package res;

public abstract class WidgetLayouts {
	public static int chatWidget = com.dorvotra.app.R.layout.chat_widget;
}
