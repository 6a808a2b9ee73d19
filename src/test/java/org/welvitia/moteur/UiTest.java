/*
 * Tests of Moteur's static UI calls in Google Play mode: popup, text field, URL opening, toast and
 * language. Results are read through Robolectric shadows and through the lines logged under
 * "game".
 */
package org.welvitia.moteur;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UiTest {

	@Test
	public void popupShowsTitleAndButtonsAndTellsTheChoice() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_GOOGLEPLAY");
		// Show and hide before any create must show no dialog and leave the popup disabled.
		Moteur.sPopupShow();
		Moteur.sPopupHide();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Moteur.sPopupIsEnabled());

		Moteur.sPopupCreate();
		Moteur.sPopupSetTitle("Quit?");
		Moteur.sPopupAddButton("Yes");
		Moteur.sPopupAddButton("No");
		Moteur.sPopupShow();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Quit?", dialog.getTitle().toString());
		// Items are expected in the order they were added, so clicking item 1 ("No") must report
		// "popupSelect 1".
		assertArrayEquals(new CharSequence[] {"Yes", "No"}, dialog.getItems());
		assertTrue(Moteur.sPopupIsEnabled());
		dialog.clickOnItem(1);
		assertTrue(Harness.gameWasTold("popupSelect 1"));
		Moteur.sPopupHide();
		assertFalse(Moteur.sPopupIsEnabled());
		controller.destroy();
	}

	@Test
	public void textFieldTellsTheGameWhatIsTypedAndReturned() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_GOOGLEPLAY");
		Moteur moteur = controller.get();
		// The arguments are x, y, width, height, font and size, so the margins are 10 and 20, the
		// width is 200 and the text size is 18.
		Moteur.sTxtViewCreate(10, 20, 200, 40, "sans-serif", 18);
		EditText field = Moteur.textView;
		// The field is attached straight to the window's decor view.
		assertSame(moteur.getWindow().getDecorView(), field.getParent());
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) field.getLayoutParams();
		assertEquals(10, params.leftMargin);
		assertEquals(20, params.topMargin);
		assertEquals(200, params.width);
		assertEquals(18f, field.getTextSize(), 0.01f);
		// The params object read earlier is checked again, so sTxtViewSetFrame must change the
		// existing LayoutParams in place rather than set new ones.
		Moteur.sTxtViewSetFrame(30, 40, 100, 50);
		assertEquals(30, params.leftMargin);
		assertEquals(100, params.width);

		field.setText("Bob");
		// Any text change is expected to send the text to the game for validation, spelled
		// txtViewCallIsValidCharaters as in the code.
		assertTrue(Harness.gameWasTold("txtViewCallIsValidCharaters Bob"));
		// The IME Done action must send the current text as txtViewCallReturn.
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(Harness.gameWasTold("txtViewCallReturn Bob"));

		InputMethodManager keyboard = (InputMethodManager) moteur.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(moteur).setCurrentFocus(field);
		Moteur.sTxtViewStartKeyboard();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		Moteur.sTxtViewStopKeyboard();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		Moteur.sTxtViewDestroy();
		// Destroy must detach the field from the decor view.
		assertNull(field.getParent());
		controller.destroy();
	}

	@Test
	public void urlOpensInABrowserWhenOneHandlesIt() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_GOOGLEPLAY");
		Moteur moteur = controller.get();
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/"));
		Moteur.sURLOpen("https://example.org/");
		// No activity resolves the view intent yet, so nothing may be started.
		assertNull(shadowOf(moteur).getNextStartedActivity());

		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "org.browser";
		browser.activityInfo.name = "Browser";
		// This registers a browser for exactly this intent. An empty URL must still start nothing.
		shadowOf(moteur.getPackageManager()).addResolveInfoForIntent(view, browser);
		Moteur.sURLOpen("");
		assertNull(shadowOf(moteur).getNextStartedActivity());
		Moteur.sURLOpen("https://example.org/");
		Intent started = shadowOf(moteur).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.org/"), started.getData());
		controller.destroy();
	}

	@Test
	public void toastShowsOnlyAMessage() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_GOOGLEPLAY");
		Moteur.sShowToast("");
		// An empty message shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
		Moteur.sShowToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		controller.destroy();
	}

	@Test
	public void languageIsTheDisplayNameOfTheDevicesOne() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_GOOGLEPLAY");
		// The locale is changed after start, so getLangage must read it at call time and return
		// its display name in that language.
		Locale.setDefault(Locale.FRANCE);
		assertEquals("français", Moteur.getLangage());
		controller.destroy();
	}
}
