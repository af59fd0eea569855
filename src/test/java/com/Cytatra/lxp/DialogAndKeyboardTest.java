/*
 * Drives lxpCommonDialog and lxpSoftwareKeyboard against a launched activity. JUnit builds a new
 * test instance for each method, so every test gets its own controller and activity. Dialogs and
 * the keyboard are closed through their Update calls, and the main looper is idled to let posted
 * UI work run.
 */
package com.Cytatra.lxp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.Cytatra.LadyLayton.LL1Activity;

import host.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DialogAndKeyboardTest
{
    final ActivityController<LL1Activity> controller = Launcher.launch();
    final LL1Activity activity = controller.get();

    @Test
    public void alertClosesOnUpdateAfterOk()
    {
        lxpCommonDialog dialog = new lxpCommonDialog();
        assertTrue(dialog.Setup(activity));
        assertTrue(dialog.OpenAlert("Title", "Message"));
        // The dialog field is reached directly and cast, because OpenAlert keeps the shown
        // AlertDialog there.
        AlertDialog alert = (AlertDialog) dialog.dialog;
        assertTrue(alert.isShowing());
        assertEquals("Message", shadowOf(alert).getMessage());
        // Update while nothing has been pressed leaves the alert open.
        dialog.Update();
        assertTrue(dialog.IsOpening());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click only sets flags to 2, and the next Update closes the alert and resets flags to
        // 0.
        assertEquals(2, dialog.flags);
        dialog.Update();
        assertFalse(dialog.IsOpening());
        assertFalse(alert.isShowing());
        assertEquals(0, dialog.flags);
    }

    @Test
    public void progressStaysWithinItsBounds()
    {
        lxpCommonDialog dialog = new lxpCommonDialog();
        dialog.Setup(activity);
        dialog.OpenProgressHorizontal("Title", "Loading", 10);
        ProgressDialog progress = (ProgressDialog) dialog.dialog;
        // Progress is clamped to 0..10: 0 + 4 = 4, then 4 + 20 = 24 becomes 10, then 10 - 30 = -20
        // becomes 0.
        dialog.AddProgress(4);
        assertEquals(4, progress.getProgress());
        dialog.AddProgress(20);
        assertEquals(10, progress.getProgress());
        dialog.AddProgress(-30);
        assertEquals(0, progress.getProgress());

        dialog.OpenProgressSpinner("Title", "Waiting");
        // Opening the spinner takes down the horizontal dialog and shows a new ProgressDialog in
        // its place.
        assertFalse(progress.isShowing());
        assertTrue(dialog.dialog instanceof ProgressDialog && ((ProgressDialog) dialog.dialog).isShowing());
        // A spinner has no bar, so AddProgress leaves progress at 0.
        dialog.AddProgress(3);
        assertEquals(0, dialog.progress);
        dialog.Close();
        assertFalse(dialog.IsOpening());
    }

    @Test
    public void keyboardGivesTheTypedTextCutToItsMaximum()
    {
        lxpSoftwareKeyboard keyboard = new lxpSoftwareKeyboard();
        // Setup takes the activity and an integer, here 2.
        assertTrue(keyboard.Setup(activity, 2));
        assertTrue(keyboard.Open("abc", 5, 0));
        assertTrue(keyboard.IsOpening());
        assertEquals("abc", keyboard.editText.getText().toString());
        // The hint is the same text as res.Strings.keyboardHint.
        assertEquals("Enter text", keyboard.editText.getHint().toString());

        keyboard.editText.setText("abcdefgh");
        // Update cuts the typed text to the maximum given to Open: "abcdefgh" with 5 gives
        // "abcde".
        keyboard.Update();
        assertEquals("abcde", keyboard.GetText());
        // The first Close returns true, and once the looper idles the keyboard is closed, so a
        // second Close returns false.
        assertTrue(keyboard.Close());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.IsOpening());
        assertFalse(keyboard.Close());

        // With a maximum of 30, all 26 letters are kept.
        assertTrue(keyboard.Open("", 30, 0));
        keyboard.editText.setText("abcdefghijklmnopqrstuvwxyz");
        keyboard.Update();
        assertEquals("abcdefghijklmnopqrstuvwxyz", keyboard.GetText());
    }

    @Test
    public void keyboardOpensAgainAfterTheBackKeyClosedIt()
    {
        lxpSoftwareKeyboard keyboard = new lxpSoftwareKeyboard();
        keyboard.Setup(activity, 0);
        keyboard.Open("", 8, 0);
        // the back key asks for the close, then the popup dismisses itself
        keyboard.hideKeyboard();
        keyboard.popup.dismiss();
        // Update followed by idling must clear closeRequested, or the next Open would not reopen
        // the keyboard.
        keyboard.Update();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.closeRequested);
        assertTrue(keyboard.Open("", 8, 0));
        assertTrue(keyboard.IsOpening());
    }

    @Test
    public void keyboardClosesAfterAPause()
    {
        lxpSoftwareKeyboard keyboard = new lxpSoftwareKeyboard();
        keyboard.Setup(activity, 0);
        keyboard.Open("", 8, 2);
        assertTrue(keyboard.IsOpening());
        // Pausing the activity closes the open keyboard at the next Update, without leaving
        // closeRequested set.
        controller.pause();
        keyboard.Update();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keyboard.IsOpening());
        assertFalse(keyboard.closeRequested);
    }
}
