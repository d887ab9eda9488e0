package io.arise;

/**
 * Receives the variation assigned to a tag, from ABTest.getVariationWithListener.
 */
public interface VariationListener {
	/**
	 * Called from a background thread with the stored variation, or the default.
	 * @param variation The variation for the requested tag
	 */
	void onVariationAvailable(String variation);
}
