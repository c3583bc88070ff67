/*
 * Checks that SelectionActivity saves the tapped device type as device_type in user_preferences
 * and then starts Login, or starts MainActivity when isLogged in preferenciasLogin is "1".
 */
package com.solmedor.androidtv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SelectionActivityTest {

    @Test
    public void tappingTvStoresTheChoiceAndOpensLogin() {
        SelectionActivity activity = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        activity.findViewById(R.id.ll_tv).performClick();

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("tv", context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getString("device_type", null));
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aLoggedInUserGoesToMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        // isLogged is stored as the string "1", and it is committed before the activity is built,
        // so the choice already sees it.
        context.getSharedPreferences("preferenciasLogin", Context.MODE_PRIVATE).edit().putString("isLogged", "1").commit();
        SelectionActivity activity = Robolectric.buildActivity(SelectionActivity.class).setup().get();
        // The phone option is stored as "phone", just as the TV option is stored as "tv".
        activity.findViewById(R.id.ll_phone).performClick();

        assertEquals("phone", context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE).getString("device_type", null));
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
