package com.google.android.gms.ads;

/**
 * Stand-in for the ad request: ads are not rebuilt here, so it carries nothing and does nothing.
 */
public class AdRequest {

	public static class Builder {

		public Builder addKeyword(String keyword) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
