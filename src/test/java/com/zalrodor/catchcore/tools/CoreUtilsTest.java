/*
 * Checks the two input validators: each returns null for valid input and a localized error string
 * for the first rule the input breaks.
 */
package com.zalrodor.catchcore.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zalrodor.catchcore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void validatePortAcceptsTrimmedRangeAndRejectsTheRest() {
        // Spaces around the number are accepted. 0 and 65536 fall just outside 1 to 65535 and,
        // like non-numeric text, get the same range message.
        assertNull(CoreUtils.validatePort(context, " 8080 "));
        String message = context.getString(R.string.err_port_range);
        assertEquals(message, CoreUtils.validatePort(context, "0"));
        assertEquals(message, CoreUtils.validatePort(context, "65536"));
        assertEquals(message, CoreUtils.validatePort(context, "abc"));
    }

    @Test
    public void validateDeviceNameReportsTheFirstBrokenRule() {
        assertNull(CoreUtils.validateDeviceName(context, "Phone"));
        // Whitespace-only input counts as empty, the illegal-character message names the forbidden
        // set, and 33 characters is rejected as too long.
        assertEquals(context.getString(R.string.err_cant_be_empty), CoreUtils.validateDeviceName(context, "  "));
        assertEquals(context.getString(R.string.err_illegal_characters_param, "\\/:*?\"<>|%"),
                CoreUtils.validateDeviceName(context, "a/b"));
        assertEquals(context.getString(R.string.err_name_too_long),
                CoreUtils.validateDeviceName(context, "x".repeat(33)));
    }
}
