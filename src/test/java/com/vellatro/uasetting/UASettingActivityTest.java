/*
 * Robolectric tests for UASettingActivity, a screen that picks a user agent from three sources:
 * the WebView default, an entry in a text file on external storage, or custom typed text. Each
 * test seeds the saved settings through start, launches the activity, and drives its radio
 * buttons, dialog and buttons with clicks. Tests then check the editor's text, editability and
 * colour, and the result Intent that OK returns. Tests that need the file must write it before the
 * click that reads it.
 */
package com.vellatro.uasetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebSettings;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UASettingActivityTest {

    /**
     * Seeds all three saved settings before setup runs onCreate, so the activity restores from
     * them. Distinct strings let each test tell restored text apart from the WebView default.
     */
    private UASettingActivity start(int choice) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Settings.System.putInt(resolver, "user_agent_choice", choice);
        Settings.System.putString(resolver, "other_user_agent_string", "saved other");
        Settings.System.putString(resolver, "custom_user_agent_string", "saved custom");
        return Robolectric.buildActivity(UASettingActivity.class).setup().get();
    }

    private static EditText editor(Activity activity) {
        return activity.findViewById(R.id.ua_editor);
    }

    /**
     * Fails unless OK finishes the activity with RESULT_OK, so every caller also checks that path
     * before reading the result extras.
     */
    private static Intent clickOk(Activity activity) {
        activity.findViewById(R.id.btn_ok).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Marks storage as mounted first, because userAgentRead returns null on unmounted storage.
     * mkdirs creates the documents folder, which FileWriter needs before it can open the file.
     */
    private static void writeUserAgentFile(String text) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File file = new File(Environment.getExternalStorageDirectory(), "documents/UserAgent.txt");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Test
    public void opensWithSavedChoiceRestored() {
        // Saved value 7 lies outside 0 to 2 and is expected to fall back to the default: the
        // default button is checked and the WebView agent is shown.
        int[] saved = {0, 1, 2, 7};
        int[] checked = {R.id.default_ua, R.id.other_ua, R.id.custom_ua, R.id.default_ua};
        for (int i = 0; i < saved.length; i++) {
            UASettingActivity activity = start(saved[i]);
            String defaultUa = WebSettings.getDefaultUserAgent(activity);
            String[] text = {defaultUa, "saved other", "saved custom", defaultUa};
            EditText editor = editor(activity);
            assertEquals(checked[i], ((RadioGroup) activity.findViewById(R.id.ua_group)).getCheckedRadioButtonId());
            assertEquals(text[i], editor.getText().toString());
            // Only the custom choice (2) makes the editor touch-focusable with a white background;
            // every other case is gray and read-only.
            assertEquals(saved[i] == 2, editor.isFocusableInTouchMode());
            assertEquals(saved[i] == 2 ? Color.WHITE : Color.GRAY, ((ColorDrawable) editor.getBackground()).getColor());
        }
        // The cursor is placed at the end of the restored custom text, so offset 12 for "saved
        // custom".
        assertEquals("saved custom".length(), editor(start(2)).getSelectionStart());
        // An out-of-range saved choice is reported as 0 on OK, not as 7.
        assertEquals(0, clickOk(start(7)).getIntExtra("user_agent_choice", -1));
    }

    @Test
    public void pickDefaultShowsWebViewUserAgent() {
        UASettingActivity activity = start(2);
        activity.findViewById(R.id.default_ua).performClick();
        assertEquals(WebSettings.getDefaultUserAgent(activity), editor(activity).getText().toString());
        assertFalse(editor(activity).isFocusableInTouchMode());
        assertEquals(0, clickOk(activity).getIntExtra("user_agent_choice", -1));
    }

    @Test
    public void pickOtherListsFileEntriesAndTakesTheChosenOne() throws IOException {
        // Three entries cover a name=value pair, a pair with spaces around '=', and a bare value.
        // The list shows the trimmed name "Second", or the value itself when there is no name, as
        // with "ua three".
        writeUserAgentFile("<First=ua one/>\n<Second = ua two/>\n<ua three/>\n");
        UASettingActivity activity = start(0);
        activity.findViewById(R.id.other_ua).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals(activity.getString(R.string.ua_other_title), shadow.getTitle().toString());
        assertEquals(3, shadow.getItems().length);
        assertEquals("Second", shadow.getItems()[1].toString());
        assertEquals("ua three", shadow.getItems()[2].toString());
        // Selects the second entry, then the positive button applies it; idling runs the queued
        // work from those clicks before the editor is read.
        shadow.clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ua two", editor(activity).getText().toString());
        // Reopened, the dialog preselects the first entry, and OK takes that one.
        activity.findViewById(R.id.default_ua).performClick();
        activity.findViewById(R.id.other_ua).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = clickOk(activity);
        // The preselected first entry gives choice 1 with its value "ua one", replacing the
        // earlier "ua two".
        assertEquals(1, result.getIntExtra("user_agent_choice", -1));
        assertEquals("ua one", result.getStringExtra("other_user_agent_string"));
    }

    @Test
    public void pickOtherWithoutFileShowsError() {
        // Storage is mounted but no file is written, so the read fails. No dialog appears, an
        // error toast shows, and OK still reports the other choice (1).
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UASettingActivity activity = start(0);
        activity.findViewById(R.id.other_ua).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(activity.getString(R.string.read_ua_error), ShadowToast.getTextOfLatestToast());
        assertEquals(1, clickOk(activity).getIntExtra("user_agent_choice", -1));
    }

    @Test
    public void pickCustomAndTypeReturnsTypedText() {
        UASettingActivity activity = start(0);
        EditText editor = editor(activity);
        activity.findViewById(R.id.custom_ua).performClick();
        assertEquals("saved custom", editor.getText().toString());
        assertTrue(editor.isFocusableInTouchMode());
        // Clicking the editor once it is editable gives it focus, which is what lets the user
        // type.
        editor.performClick();
        assertTrue(editor.hasFocus());
        editor.setText("typed agent");
        Intent result = clickOk(activity);
        assertEquals(2, result.getIntExtra("user_agent_choice", -1));
        assertEquals("typed agent", result.getStringExtra("custom_user_agent_string"));
        // Only the chosen source's string travels in the result, so the other-string extra is
        // absent for a custom pick.
        assertFalse(result.hasExtra("other_user_agent_string"));
    }

    @Test
    public void okReturnsRestoredOtherChoice() {
        Intent result = clickOk(start(1));
        assertEquals(1, result.getIntExtra("user_agent_choice", -1));
        assertEquals("saved other", result.getStringExtra("other_user_agent_string"));
        assertFalse(result.hasExtra("custom_user_agent_string"));
    }

    @Test
    public void cancelFinishesWithoutResult() {
        UASettingActivity activity = start(2);
        // Cancel also finishes the activity, but with RESULT_CANCELED, so the caller must ignore
        // any extras.
        activity.findViewById(R.id.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void userAgentReadNeedsMountedStorageAndFile() throws IOException {
        UASettingActivity activity = start(0);
        // userAgentRead takes a path relative to the external storage root. It returns the file's
        // text, or null when the file is missing or storage is unmounted.
        writeUserAgentFile("<A=ua/>");
        assertTrue(activity.userAgentRead("documents/UserAgent.txt").startsWith("<A=ua/>"));
        assertNull(activity.userAgentRead("documents/Missing.txt"));
        // Unmounting after the file exists shows that the null comes from the storage state alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(activity.userAgentRead("documents/UserAgent.txt"));
    }
}
