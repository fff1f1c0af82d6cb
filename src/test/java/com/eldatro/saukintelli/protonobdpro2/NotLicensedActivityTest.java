/*
 * Checks under Robolectric that the not-licensed screen copies the intent's "message" extra into
 * both of its text views, and that pressing its quit button finishes the screen.
 */
package com.eldatro.saukintelli.protonobdpro2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import obd.saukintelli.com.x10obd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotLicensedActivityTest {

    @Test
    public void showsTheMessageTwiceAndQuitCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotLicensedActivity.class)
                .putExtra("message", "This copy is not licensed");
        NotLicensedActivity screen = Robolectric.buildActivity(NotLicensedActivity.class, intent).setup().get();
        TextView second = screen.findViewById(R.id.message_text2);
        assertEquals("This copy is not licensed", ((TextView) screen.findViewById(R.id.message_text)).getText().toString());
        assertEquals("This copy is not licensed", second.getText().toString());
        // The quit button is found only by position, as the third child of the second message
        // view's parent, so reordering that layout's children breaks this lookup.
        Button quit = (Button) ((ViewGroup) second.getParent()).getChildAt(2);
        quit.performClick();
        assertTrue(screen.isFinishing());
    }
}
