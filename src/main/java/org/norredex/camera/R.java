package org.norredex.camera;

public final class R {
	private R() {}

	public static final class xml {
		private xml() {}

		public static final int provider_paths = 2131820550;
	}
}
