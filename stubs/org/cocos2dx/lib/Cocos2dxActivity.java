/*
 * Stand-in for the cocos2d-x engine's activity, which no registry serves. The engine (its GL view,
 * renderer and native loop) is not rebuilt here: Moteur only needs an Activity to extend.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
