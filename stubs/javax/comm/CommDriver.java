/*
 * Stand-in for the Java Communications API's javax.comm.CommDriver, whose jar is not served.
 * The applet's lookup of the Win32 driver fails here and is ignored, as the applet intends.
 */
package javax.comm;

public interface CommDriver {
	void initialize();
}
