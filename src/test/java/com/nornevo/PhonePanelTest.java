/*
 * Tests PhonePanel as the car would show it: built with the application context and set as the
 * content of a bare Activity. One test checks that contacts appear in sorted order and that
 * tapping a row places a call. It also checks that the call falls back to the dialer once
 * CALL_PHONE is denied. The other test checks that, without contact access, the hint opens this
 * app's settings page, and that an empty book shows a message after refresh.
 */
package com.nornevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nornevo.stubs.PhoneSystem;
import com.nornevo.stubs.RunApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhonePanelTest {

    /**
     * JUnit creates a fresh instance for each test, so each test gets its own PhoneSystem.
     */
    private final PhoneSystem phone = new PhoneSystem();

    /** 和车机上一样用应用的 Context（不是 Activity）建，放进一个窗口里显示 */
    private PhonePanel show() {
        PhonePanel panel = new PhonePanel(phone.app);
        Robolectric.buildActivity(android.app.Activity.class).setup().get().setContentView(panel);
        return panel;
    }

    @Test public void listsContactsSortedAndDialsWithOrWithoutCallPermission() {
        phone.grant("", "READ_CONTACTS", "CALL_PHONE");
        PhonePanel panel = show();
        String texts = texts(panel);
        // texts keeps on-screen order, so the indices prove the sort order.
        assertTrue(texts, texts.indexOf("Anna") < texts.indexOf("李雷") && texts.indexOf("李雷") < texts.indexOf("王芳"));

        ((View) RunApp.find(panel, "Anna").getParent().getParent()).performClick();
        Intent call = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The '#' characters in the number are percent-encoded as %23 in the tel: URI.
        assertEquals("tel:%2331%2310086", call.getDataString());

        shadowOf(phone.app).denyPermissions(android.Manifest.permission.CALL_PHONE);
        ((View) RunApp.find(panel, "Anna").getParent().getParent()).performClick();
        // With the permission revoked, the same tap opens the dialer instead of calling.
        assertEquals(Intent.ACTION_DIAL, shadowOf(phone.app).getNextStartedActivity().getAction());
    }

    @Test public void withoutContactsPermissionTheCarOpensAppSettingsAndAnEmptyBookSaysSo() {
        PhonePanel panel = show();
        RunApp.find(panel, "点这里允许读取联系人").performClick();
        Intent settings = shadowOf(phone.app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.nornevo", settings.getDataString());

        // Clearing the rows before granting READ_CONTACTS lets refresh reach the empty-book
        // message.
        PhoneSystem.Contacts.rows.clear();
        phone.grant("", "READ_CONTACTS");
        panel.refresh();
        assertTrue(texts(panel).contains("联系人是空的"));
    }

    /**
     * Depth-first walk that appends each TextView's text and a newline in child order. Other leaf
     * views add nothing.
     */
    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}
