/*
 * Checks that the package's launch intent resolves to WelcomeActivity and that its two buttons
 * open the login and registration screens.
 */
package com.dormemex.privatecoach;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.dormemex.privatecoach.activity.LoginActivity;
import com.dormemex.privatecoach.activity.UserRegisterActivity;
import com.dormemex.privatecoach.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WelcomeTest extends AppTestBase {

	@Test
	public void launcherShowsWelcomeWhoseButtonsOpenLoginAndRegister() {
		// Resolving through the package manager checks the manifest's launcher entry, not just
		// that WelcomeActivity can start.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dormemex.privatecoach");
		assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
		Activity welcome = start(WelcomeActivity.class);
		// Each tap is checked against the next started activity, one intent per button.
		welcome.findViewById(R.id.phone_sign_in_button).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
		welcome.findViewById(R.id.register_button).performClick();
		assertEquals(UserRegisterActivity.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}
}
