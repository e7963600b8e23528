package com.melromex.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import com.melromex.trackwick.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    @Test
    public void minLengthNeedsSixCharacters() {
        Validator v = new MinLengthValidator();
        assertFalse(v.isValid("abcde"));
        assertTrue(v.isValid("abcdef"));
    }

    @Test
    public void appResourcesResolve() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Trackwick", c.getString(R.string.app_name));
    }
}
