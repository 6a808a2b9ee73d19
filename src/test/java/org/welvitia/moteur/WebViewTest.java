/*
 * Tests of Moteur's web views, which are addressed by their index in the private mActiveWebView
 * list. They cover placement, content, alpha, frame, interaction, height and destroy, including
 * calls on destroyed or unknown indices. They also check JavaScript evaluation through NIWebView's
 * bridge and a web view created from another thread after pause and resume.
 */
package org.welvitia.moteur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	private static NIWebView webView(Moteur moteur, int idx) throws Exception {
		return (NIWebView) ((List<?>) Harness.field(moteur, "mActiveWebView")).get(idx);
	}

	private static void assertFrame(View view, int x, int y, int width, int height) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		assertEquals(x, params.leftMargin);
		assertEquals(y, params.topMargin);
		assertEquals(width, params.width);
		assertEquals(height, params.height);
	}

	@Test
	public void webViewsArePlacedFilledAndDestroyed() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_GOOGLEPLAY");
		Moteur moteur = controller.get();
		// Indices are handed out in creation order, starting at 0.
		assertEquals(0, Moteur.sWebViewCreate(10, 20, 300, 200));
		assertEquals(1, Moteur.sWebViewCreate(0, 0, 50, 50));
		NIWebView view = webView(moteur, 0);
		assertSame(moteur.getWindow().getDecorView(), view.getParent());
		assertFrame(view, 10, 20, 300, 200);

		Moteur.sWebViewSetContent(0, "<p>Help</p>", "assets/help");
		ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(view).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/help/", loaded.baseUrl);
		assertEquals("<p>Help</p>", loaded.data);
		Moteur.sWebViewSetAlpha(0, 0.5f);
		// An alpha of 0.5 is expected to hide the view entirely, and an alpha of 1 to show it
		// again.
		assertEquals(View.INVISIBLE, view.getVisibility());
		Moteur.sWebViewSetAlpha(0, 1);
		assertEquals(View.VISIBLE, view.getVisibility());
		Moteur.sWebViewSetFrame(0, 5, 6, 70, 80);
		assertFrame(view, 5, 6, 70, 80);
		Moteur.sWebViewUserInteraction(0, false);
		assertFalse(view.isEnabled());
		// Robolectric's WebView takes no frame from layout: give it the one the layout would
		view.setTop(6);
		// The height is read as bottom minus top: 86 - 6 = 80.
		view.setBottom(86);
		assertEquals(80, Moteur.sWebViewGetHeight(0));

		Moteur.sWebViewDestroy(0);
		// After destroy, index 0 is dead and detached, while index 1 keeps its index, so indices
		// are not shifted.
		assertFalse(Moteur.sWebViewIsLive(0));
		assertNull(view.getParent());
		assertTrue(Moteur.sWebViewIsLive(1));
		// Calls on destroyed index 0 and unknown index 7 must not throw. Height gives 0, liveness
		// gives false, and view 1 is left as it was.
		Moteur.sWebViewSetFrame(0, 1, 1, 1, 1);
		Moteur.sWebViewSetAlpha(7, 0);
		assertEquals(0, Moteur.sWebViewGetHeight(7));
		assertFalse(Moteur.sWebViewIsLive(7));
		assertEquals(View.VISIBLE, webView(moteur, 1).getVisibility());
		controller.destroy();
	}

	// Robolectric runs no JavaScript: once the script is handed to the page, its value comes
	// through NIWebView's JavaScript interface from this thread, as from the bridge's
	private static void pageAnswers(final NIWebView view, final String script, final String value) {
		// A separate thread is needed because stringByEvaluatingJavaScript blocks the caller for
		// up to 2 s. It polls up to 100 times at 10 ms for the javascript: URL containing the
		// script, which is sent quoted, so "6*7" appears as it is. Answering only after that URL
		// has loaded means the answer comes after the queue is cleared.
		new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < 100; i++) {
					String url = shadowOf(view).getLastLoadedUrl();
					if (url != null && url.startsWith("javascript:") && url.contains(script)) {
						((NIWebView) shadowOf(view).getJavascriptInterface("NIWebView")).javascriptAnswer(value);
						return;
					}
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
	}

	@Test
	public void javascriptValueComesBackAsAnInt() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_GOOGLEPLAY");
		int idx = Moteur.sWebViewCreate(0, 0, 100, 100);
		NIWebView view = webView(controller.get(), idx);
		pageAnswers(view, "6*7", "42");
		// The string "42" from the page must come back as the int 42.
		assertEquals(42, Moteur.sWebViewExecuteJavascript(idx, "6*7"));
		pageAnswers(view, "void 0", "undefined");
		// "undefined" does not parse as a number and is expected to give 0.
		assertEquals(0, Moteur.sWebViewExecuteJavascript(idx, "void 0"));
		controller.destroy();
	}

	@Test
	public void gameThreadWaitsForItsJobAfterPauseAndResume() throws Exception {
		ActivityController<Moteur> controller = Harness.start("PAIEMENT_GOOGLEPLAY");
		controller.pause().resume();
		// The create call runs on its own thread, as the game would make it.
		FutureTask<Integer> create = new FutureTask<Integer>(() -> Moteur.sWebViewCreate(0, 0, 10, 10));
		new Thread(create).start();
		// The main looper is idled in this loop so that work the call posts to the UI thread can
		// run. Without it the loop would not end.
		while (!create.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(0, (int) create.get());
		assertTrue(Moteur.sWebViewIsLive(0));
		controller.destroy();
	}
}
