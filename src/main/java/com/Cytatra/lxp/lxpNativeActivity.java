/*
 * Extends NativeActivity to pass each lifecycle callback on to listeners kept in a keyed table,
 * where each listener carries an opaque param that is handed back to its callbacks. RegistEvent
 * and RemoveEvent add and remove listeners, and every dispatch loop holds the activity's lock
 * while it runs. The uiFlag bitmask drives UpdateUI, which ORs system UI visibility bits onto the
 * decor view. UpdateUI is reapplied on create, on resume, on focus gain and whenever the system
 * changes visibility. onCreate also finds the native content view and initializes the media player
 * helper.
 */
package com.Cytatra.lxp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.util.Hashtable;

public class lxpNativeActivity extends android.app.NativeActivity {

  public static void Log(String message) {
    lxpHelper.Log(message);
  }

  public static void LogError(String message) {
    lxpHelper.LogError(message);
  }

  /**
   * Bit values: full screen is 1 and hide control bar is 2, combined in uiFlag; the default mask
   * is full screen only.
   */
  protected static final int UI_FLAG_FULL_SCREEN = 1 << 0;
  protected static final int UI_FLAG_HIDE_CTRL_BAR = 1 << 1;

  public int uiFlag = UI_FLAG_FULL_SCREEN;

  /**
   * Keys identify owners (lxpNfcReader uses itself); the first registration for a key wins until
   * it is removed. Iteration order is whatever Hashtable gives.
   */
  public Hashtable<Object, lxpEventData> events = new Hashtable<>();

  /**
   * Cleared by ReserveCancelCallParentActivityResult; onActivityResult sets it back to true after
   * each result, so a cancel covers one result only.
   */
  public boolean callParentActivityResult = true;

  public android.view.ViewGroup contentView = null;

  public android.view.View nativeView = null;

	/**
	 * コントロールバーの非表示チェック
	 */
  public boolean CheckHideCtrlBar() {
    // Example: uiFlag 3 gives 3 & 2 = 2, so true; uiFlag 1 gives 0, so false.
    return (uiFlag & UI_FLAG_HIDE_CTRL_BAR) != 0;
  }
	
	/**
	 *  コンテントビューの取得
	 */
  public android.view.ViewGroup GetContentView() {
    return contentView;
  }

	/**
	 * ネイティブビューの取得
	 */
  public android.view.View GetNativeView() {
    return nativeView;
  }

	/**
	 * UIフラッグの取得
	 */
  public int GetUIFlag() {
    return uiFlag;
  }

	/**
	 * 各種イベントフックのためのイベントの登録
	 */
  public void RegistEvent( Object key, lxpEventData event ) {
    synchronized( this ) {
      // A duplicate key is ignored and the existing event stays in place, so an owner must call
      // RemoveEvent before registering different callbacks.
      if ( !events.containsKey( key ) ) {
        events.put( key, event );
      }
    }
  }

	/**
	 * 各種イベントフックのためのイベントの登録解除
	 */
  public void RemoveEvent( Object key ) {
    synchronized( this ) {
      if ( events.containsKey( key ) ) {
        events.remove( key );
      }
    }
  }

	/**
	 * Activity resultのNativeActivityへの通知のキャンセル
	 */
  public void ReserveCancelCallParentActivityResult() {
    callParentActivityResult = false;
  }

	/**
	 * コントロールバー非表示フラッグのセット
	 */
  @Deprecated
  public void SetHideCtrlBar( boolean hide ) {
    // Example: uiFlag 1 with hide true gives 1 | 2 = 3; uiFlag 3 with hide false gives 3 & ~2 = 1.
    // The window is not touched until the next UpdateUI.
    uiFlag = hide?(uiFlag | UI_FLAG_HIDE_CTRL_BAR):(uiFlag & ~UI_FLAG_HIDE_CTRL_BAR);
  }

	/**
	 * スクリーンOnフラッグのセット
	 */
  public void SetScreenKeepOn(boolean keepOn) {

    // Window flags are changed on the UI thread, so callers may invoke this from any thread;
    // keepOn is captured by the Runnable.
    runOnUiThread( new Runnable() {
      @Override
      public void run() {
        if (keepOn) {
          lxpNativeActivity.this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        } else {
          lxpNativeActivity.this.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }
      }
    } );
  }

  /**
	 * UIフラッグのセット
	 */
  public void SetUIFlag(int flag) {
    // Replaces the whole mask and does not call UpdateUI; the change appears on the next resume,
    // focus gain or visibility change.
    uiFlag = flag;
  }

	/**
	 * UIの表示の更新
	 */
  public void UpdateUI() {
    try {
      View decorView = getWindow().getDecorView();
      // Starts from the current visibility, so bits are only ever added here. Clearing a uiFlag
      // bit does not bring the bars back.
      int visibility = decorView.getSystemUiVisibility();
      if ((uiFlag & UI_FLAG_FULL_SCREEN) != 0) {
        visibility |= View.SYSTEM_UI_FLAG_FULLSCREEN;
      }
      if ((uiFlag & UI_FLAG_HIDE_CTRL_BAR) != 0) {
        // Sticky immersive mode with hidden navigation lets the user swipe the bars in briefly,
        // after which they hide again.
        visibility |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
      }
      // Setting only on a real change avoids redundant calls, since the listener registered in
      // registerUiVisibilityListener runs UpdateUI again on each visibility change.
      if (decorView.getSystemUiVisibility() != visibility) {
        decorView.setSystemUiVisibility(visibility);
      }
    }
    catch(Exception e) {
      // Failures are only logged, so lifecycle callbacks that call this continue.
      LogError(e.toString());
    }
  }

  public final void registerUiVisibilityListener() {
    try {
      View decorView = getWindow().getDecorView();
      // When the system shows the bars again, for example after a user swipe, UpdateUI reapplies
      // the flags.
      decorView.setOnSystemUiVisibilityChangeListener(
              new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                  lxpNativeActivity.this.UpdateUI();
                }
              });
    }
    catch(Exception e) {
      LogError(e.toString());
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log("onActivityResult");
    // Listeners run before super and under the activity's lock, the same lock RegistEvent and
    // RemoveEvent take.
    synchronized( this ) {
      java.util.Collection<lxpEventData> values = events.values();
      for (java.util.Iterator<lxpEventData> it = values.iterator(); it.hasNext(); ) {
        lxpEventData event = it.next();
        lxpEventData.EventOnActivityResult methodEvent = event.onActivityResult;
        if ( methodEvent != null ) {
          methodEvent.run( event.param, requestCode, resultCode, data );
        }
      }
    }
    // super is skipped only when ReserveCancelCallParentActivityResult ran before this point,
    // including from a listener just above.
    if ( callParentActivityResult ) {
      super.onActivityResult( requestCode, resultCode, data );
    }
    // Reset unconditionally so the cancel applies to this one result only.
    callParentActivityResult = true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerUiVisibilityListener();
    Log("onCreate");
    super.onCreate(savedInstanceState);
    UpdateUI();
    // The content frame's child search runs after super.onCreate, when the content view exists.
    contentView = (android.view.ViewGroup)(findViewById( android.R.id.content ));
    nativeView = lxpHelper.SearchViewInChildren(contentView, "NativeContentView");
    // Falls back to the first child when no view matches the searched name; with no children,
    // nativeView stays null.
    if ( nativeView == null && contentView.getChildCount() > 0 ) {
      nativeView = contentView.getChildAt( 0 );
    }
    lxpMediaPlayer.init( this );
  }

  @Override
  public void onDestroy() {
    Log("onDestroy");
    synchronized( this ) {
      java.util.Collection<lxpEventData> values = events.values();
      for (java.util.Iterator<lxpEventData> it = values.iterator(); it.hasNext(); ) {
        lxpEventData event = it.next();
        lxpEventData.EventOnDestroy methodEvent = event.onDestroy;
        if ( methodEvent != null ) {
          // Listeners are told about destruction before super.onDestroy runs.
          methodEvent.run( event.param );
        }
      }
    }
    super.onDestroy();
  }

  @Override
  public void onNewIntent(Intent intent) {
    Log("onNewIntent");
    synchronized( this ) {
      java.util.Collection<lxpEventData> values = events.values();
      for (java.util.Iterator<lxpEventData> it = values.iterator(); it.hasNext(); ) {
        lxpEventData event = it.next();
        lxpEventData.EventOnNewIntent methodEvent = event.onNewIntent;
        if ( methodEvent != null ) {
          methodEvent.run( event.param, intent );
        }
      }
    }
    super.onNewIntent(intent);
  }

  @Override
  public void onPause() {
    Log("onPause");
    synchronized( this ) {
      java.util.Collection<lxpEventData> values = events.values();
      for (java.util.Iterator<lxpEventData> it = values.iterator(); it.hasNext(); ) {
        lxpEventData event = it.next();
        lxpEventData.EventOnPause methodEvent = event.onPause;
        if ( methodEvent != null ) {
          methodEvent.run( event.param );
        }
      }
    }
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Log("onRequestPermissionsResult");
    synchronized( this ) {
      java.util.Collection<lxpEventData> values = events.values();
      for (java.util.Iterator<lxpEventData> it = values.iterator(); it.hasNext(); ) {
        lxpEventData event = it.next();
        lxpEventData.EventOnRequestPermissionsResult methodEvent = event.onRequestPermissionsResult;
        if ( methodEvent != null ) {
          methodEvent.run( event.param, requestCode, permissions, grantResults );
        }
      }
    }
    super.onRequestPermissionsResult( requestCode, permissions, grantResults );
  }

  @Override
  public void onRestart() {
    Log("onRestart");
    synchronized( this ) {
      java.util.Collection<lxpEventData> values = events.values();
      for (java.util.Iterator<lxpEventData> it = values.iterator(); it.hasNext(); ) {
        lxpEventData event = it.next();
        lxpEventData.EventOnRestart methodEvent = event.onRestart;
        if ( methodEvent != null ) {
          methodEvent.run( event.param );
        }
      }
    }
    super.onRestart();
  }

  @Override
  public void onResume() {
    Log("onResume");
    // UI flags are reapplied before listeners and before super.onResume.
    UpdateUI();
    synchronized( this ) {
      java.util.Collection<lxpEventData> values = events.values();
      for (java.util.Iterator<lxpEventData> it = values.iterator(); it.hasNext(); ) {
        lxpEventData event = it.next();
        lxpEventData.EventOnResume methodEvent = event.onResume;
        if ( methodEvent != null ) {
          methodEvent.run( event.param );
        }
      }
    }
    super.onResume();
  }
  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log("onSaveInstanceState");
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStart() {
    Log("onStart");
    synchronized( this ) {
      java.util.Collection<lxpEventData> values = events.values();
      for (java.util.Iterator<lxpEventData> it = values.iterator(); it.hasNext(); ) {
        lxpEventData event = it.next();
        lxpEventData.EventOnStart methodEvent = event.onStart;
        if ( methodEvent != null ) {
          methodEvent.run( event.param );
        }
      }
    }
    super.onStart();
  }

  @Override
  public void onStop() {
    Log("onStop");
    synchronized( this ) {
      java.util.Collection<lxpEventData> values = events.values();
      for (java.util.Iterator<lxpEventData> it = values.iterator(); it.hasNext(); ) {
        lxpEventData event = it.next();
        lxpEventData.EventOnStop methodEvent = event.onStop;
        if ( methodEvent != null ) {
          methodEvent.run( event.param );
        }
      }
    }
    super.onStop();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Only gaining focus reapplies the flags, since the system may reset visibility while the
    // window lacks focus.
    if ( hasFocus ) {
      UpdateUI();
    }
    super.onWindowFocusChanged(hasFocus);
  }

}
