package org.welvitia.moteur;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NIWebView extends WebView {

	// How long the page has to pass back the value of a script
	static final long JAVASCRIPT_TIMEOUT_MS = 2000;

	/**
	 * Capacity 1: one answer waits at a time, and offer drops any second one that arrives before
	 * it is taken.
	 */
	private final BlockingQueue<String> javascriptAnswers = new ArrayBlockingQueue<String>(1);

	public NIWebView(Context context) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(this, "NIWebView");
	}

	// Called by the page, on the bridge's thread, with the value of the script
	@JavascriptInterface
	public void javascriptAnswer(String value) {
		javascriptAnswers.offer(value);
	}

	// Runs the script in the page and waits for its value; null when no answer comes
	public String stringByEvaluatingJavaScript(String script) {
		// Drops a late answer left by an earlier script that timed out, so it is not read as this
		// script's value.
		javascriptAnswers.clear();
		// quote turns the script into one JavaScript string literal, so its quotes and line breaks
		// cannot end the call; String makes undefined come back as "undefined".
		loadUrl("javascript:NIWebView.javascriptAnswer(String(eval(" + JSONObject.quote(script) + ")))");
		try {
			return javascriptAnswers.poll(JAVASCRIPT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return null;
		}
	}
}
