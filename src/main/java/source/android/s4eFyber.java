package source.android;

/**
 * The rewarded-video result for the game; the game's native side implements these.
 */
public class s4eFyber {

	/**
	 * Calling these before the game's native library is loaded throws UnsatisfiedLinkError.
	 */
	public static native void videoComplete();

	public static native void videoRequestError();
}
