package it.brinotor.digitalSearch;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host part: Robolectric's own TabActivity/TabHost shadows keep the tabs as records and never start the tab
 * activities. These shadows let the framework's TabHost and LocalActivityManager run them, as a device
 * does: a tab activity's parent is the tab host, and its finish ends the tab host too. The SDK sandbox check
 * of a local activity start needs a package manager call Robolectric lacks.
 */
public class ShadowTabs {
	@Implements(Activity.class)
	public static class Child extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(real, "mParent");
		}

		@Implementation
		protected void finish() {
			super.finish();
			if (getParent() != null)
				getParent().finishFromChild(real);
		}
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Child {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
			return false;
		}
	}
}
