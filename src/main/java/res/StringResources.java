package res;

public abstract class StringResources {
	public static int urlBase = com.dorvotra.app.R.string.urlBase;
}
