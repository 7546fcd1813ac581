/*
 * Takes a pin-shortcut request from its launching intent, rasterises the shortcut's icon to a
 * bitmap and passes the request to PinRequestHelper. The activity shows nothing of its own and
 * finishes on every path that returns normally, so it only exists long enough to process the
 * intent.
 */
package com.midarix.zonelauncher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.midarix.zonelauncher.activities.ShortcutIconLoader;

import d.BaseActivity;

import e3.PinRequestHelper;

public class HandleShortcutActivity extends BaseActivity {

  public HandleShortcutActivity() {
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent shortcutIntent = getIntent();
    Context context = getApplicationContext();

    LauncherApps launcherApps = context.getSystemService(LauncherApps.class);
    Log.d("TAG", "onCreate_Shortcutttt: " + shortcutIntent.getAction());
    // getPinItemRequest needs API 26, so on older releases the activity just finishes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      LauncherApps.PinItemRequest request =
          launcherApps.getPinItemRequest(shortcutIntent);
      ShortcutInfo shortcutInfo;

      // A missing request, or any request that is not for a shortcut, skips straight to finish().
      if (request != null && request.getRequestType() == LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT) {
        shortcutInfo = request.getShortcutInfo();
        Bitmap bitmap;
        Drawable icon = ShortcutIconLoader.load(launcherApps, shortcutInfo);

        // An existing bitmap is reused. Otherwise the drawable is drawn into a new ARGB bitmap at
        // its intrinsic size, or 1x1 when either dimension is not positive, since createBitmap
        // rejects zero or negative sizes.
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
          bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
          bitmap = (icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0)
              ? Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888)
              : Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

          Canvas canvas = new Canvas(bitmap);
          // Bounds must be set before draw(), so the drawable fills the whole canvas.
          icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
          icon.draw(canvas);
        }

        if (shortcutInfo.getShortLabel() != null) {
          String shortLabel = shortcutInfo.getShortLabel().toString();
          CharSequence longLabel = shortcutInfo.getLongLabel();
          if (longLabel != null) {
            if (longLabel.toString().startsWith(shortLabel)) {
              longLabel.toString();
            } else {
              longLabel.toString();
            }
          }
        }

        PinRequestHelper.handle(request);
      }
    }

    finish();
  }
}
