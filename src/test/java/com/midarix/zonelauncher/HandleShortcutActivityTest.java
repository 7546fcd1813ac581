/*
 * Checks that the confirm screen accepts a pinned-shortcut request and then closes. The request
 * object is built the way the platform delivers it, around a dynamic proxy of its hidden binder
 * interface. The proxy records the name of every method called on it and answers true to boolean
 * calls, the prepared ShortcutInfo to calls that return one, and null otherwise.
 */
package com.midarix.zonelauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A pinned-shortcut request as the system hands it to the launcher's confirm screen; the platform's
 * request object is built around a stand-in for its inner binder, which records the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class HandleShortcutActivityTest {

    @Test
    public void aPinnedShortcutRequestIsAcceptedAndTheScreenCloses() throws Exception {
        // A shortcut with a label, a 48x48 bitmap icon and a view intent, returned whenever the
        // screen asks the request for its ShortcutInfo.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(RuntimeEnvironment.getApplication(), "compose")
                .setShortLabel("Compose")
                .setIcon(Icon.createWithBitmap(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888))).setIntent(new Intent(Intent.ACTION_VIEW)).build();
        List<String> answers = new ArrayList<>();
        // IPinItemRequest is not public API, so it is loaded by name and then proxied.
        Class<?> binderType = Class.forName("android.content.pm.IPinItemRequest");
        Object binder = Proxy.newProxyInstance(binderType.getClassLoader(), new Class<?>[]{binderType},
                (proxy, method, args) -> {
                    answers.add(method.getName());
                    return method.getReturnType() == boolean.class ? true
                            : method.getReturnType() == ShortcutInfo.class ? shortcut : null;
                });
        // PinItemRequest's constructor is hidden, so ReflectionHelpers calls it with the proxy and
        // the shortcut request type.
        LauncherApps.PinItemRequest request = ReflectionHelpers.callConstructor(LauncherApps.PinItemRequest.class,
                ClassParameter.from(binderType, binder),
                ClassParameter.from(int.class, LauncherApps.PinItemRequest.REQUEST_TYPE_SHORTCUT));
        Intent confirm = new Intent(LauncherApps.ACTION_CONFIRM_PIN_SHORTCUT)
                .putExtra(LauncherApps.EXTRA_PIN_ITEM_REQUEST, request);

        HandleShortcutActivity screen = Robolectric.buildActivity(HandleShortcutActivity.class, confirm).setup().get();
        // "accept" in the log shows that the screen called accept on the request.
        assertTrue(answers.contains("accept"));
        assertTrue(screen.isFinishing());
    }
}
