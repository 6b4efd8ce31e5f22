/*
 * Starts the splash activity under Robolectric and checks which activity it opens next, first with
 * no stored account and then after storing one.
 */
package com.sylator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sylator.main.activity.MainActivity;
import com.sylator.main.activity.SignInActivity;
import com.sylator.main.activity.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The launcher leads to sign-in, or to the main screen once an account exists. */
public class StartTest extends AppTestCase {

    private String launch() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The splash must start its successor and finish during setup(); if it started nothing,
        // getNextStartedActivity gives null and the next line fails at getComponent.
        assertTrue(splash.isFinishing());
        String landed = shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
        System.out.println("The launcher lands on " + landed);
        return landed;
    }

    @Test
    public void withoutAccountLeadsToSignIn() {
        assertEquals(SignInActivity.class.getName(), launch());
    }

    @Test
    public void withAccountLeadsToMainScreen() {
        // The account has to be stored before launch(), because the splash makes its choice while
        // setup() runs.
        storeAccount("1001");
        assertEquals(MainActivity.class.getName(), launch());
    }
}
