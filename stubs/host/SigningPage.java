/*
 * Stand-in for the browser, its Java plug-in and the signing page (hosts not here).
 * Arguments: appid tasid stpid signer... It starts the upload service stand-in, puts the page at
 * http://localhost:<port>/app/tasks/sign, and loads the applet in a window as the plug-in does;
 * closing the window leaves the page. An object of this class is the page's window object.
 */
package host;

import com.ralvezo.SigPlusApplet;

import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSObject;

public class SigningPage extends JSObject {
	private static final Pattern GET_ELEMENT = Pattern.compile("document\\.getElementById\\('(\\w+)'\\)");
	final String location;
	final String[] signers;
	final Map<String, Element> elements = new HashMap<>();
	int current;

	SigningPage(Applet applet, String location, String... args) {
		super(applet);
		this.location = location;
		signers = Arrays.copyOfRange(args, 3, args.length);
		elements.put("appid", new Element("value", args[0]));
		elements.put("tasid", new Element("value", args[1]));
		elements.put("stpid", new Element("value", args[2]));
		elements.put("sigid", new Element("value", "0"));
		elements.put("spanActualSigner", new Element("innerHTML", signers[0]));
	}

	public Object eval(String script) {
		if (script.equals("iSigners")) {
			return signers.length;
		}
		Matcher m = GET_ELEMENT.matcher(script);
		return m.matches() ? elements.get(m.group(1)) : null;
	}

	public Object getMember(String name) {
		return name.equals("location") ? location : null;
	}

	/* the page's function checkSignatures() */
	public Object call(String name, Object[] args) {
		System.out.println(signers[current++] + " has signed");
		boolean more = current < signers.length;
		elements.get("spanActualSigner").text = more ? signers[current] : "";
		elements.get("sigid").text = more ? String.valueOf(current) : "";
		return null;
	}

	static class Element extends JSObject {
		final String member;
		String text;

		Element(String member, String text) {
			this.member = member;
			this.text = text;
		}

		public Object getMember(String name) {
			return name.equals(member) ? text : null;
		}

		public Object eval(String script) {
			return null;
		}

		public Object call(String name, Object[] args) {
			return null;
		}
	}

	static Frame open(Applet applet, String location, String... args) {
		new SigningPage(applet, location, args);
		Frame frame = new Frame("Signing page");
		frame.add(applet);
		applet.init();
		applet.start();
		frame.pack();
		frame.setVisible(true);
		return frame;
	}

	public static void main(String[] args) throws IOException {
		UploadService service = new UploadService(new File(System.getProperty("uploads", "uploads")));
		Applet applet = new SigPlusApplet();
		open(applet, "http://localhost:" + service.port + "/app/tasks/sign", args).addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
	}
}
