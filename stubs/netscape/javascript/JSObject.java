/*
 * Stand-in for the browser Java plug-in's netscape.javascript.JSObject, which is not served
 * (the JDK's module jdk.jsobject has no getWindow; the build leaves that module out).
 * The page stand-in's objects extend it; its window object names the applet it holds.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.HashMap;
import java.util.Map;

public abstract class JSObject {
	private static final Map<Applet, JSObject> windows = new HashMap<>();

	protected JSObject() {
	}

	/* the window object of the page that holds the applet */
	protected JSObject(Applet applet) {
		windows.put(applet, this);
	}

	public static JSObject getWindow(Applet applet) {
		return windows.get(applet);
	}

	public abstract Object eval(String script);

	public abstract Object getMember(String name);

	public abstract Object call(String name, Object[] args);
}
