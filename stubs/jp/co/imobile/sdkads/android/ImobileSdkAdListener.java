/*
 * Stand-in for the i-mobile ad SDK's listener (an outside ad service that is not rebuilt here).
 * It holds only the callback that the app overrides.
 */
package jp.co.imobile.sdkads.android;

public interface ImobileSdkAdListener {

	void onAdCloseCompleted();
}
