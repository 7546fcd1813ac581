// The overlay service's binder: the screens that edit triggers hide and show its edge windows.
package com.midarix.zonelauncher;

interface IMainService {
    void setTriggersVisible(boolean visible);
    void onEditorStopped();
}
