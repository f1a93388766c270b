/*
 * Lets CommonBase reach its hosting activity: its CommonBase, the view class to use, and the
 * framework's own key handling.
 */
package it.brinotor;

import android.view.KeyEvent;

public interface MainActivityInterface {
	
CommonBase getBase();
Class getMainViewCls();
public boolean superOnKeyDown(int keyCode, KeyEvent event);
}
