/*
 * Stand-in for the hybrid WebView engine's plug-in base class, which is not available here: only
 * what ContentsPlugin calls. The engine creates the plug-in, calls initialize, then execute for
 * each call from the page, and hands back activity and permission results.
 */
package matrix.mobile.base.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.util.Map;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import matrix.mobile.config.WebViewEngineOptions;
import matrix.mobile.view.core.CallbackContext;
import matrix.mobile.view.core.CoreInterface;
import matrix.mobile.view.core.CoreWebView;

/**
 * Keeps the core passed to initialize and answers the activity, context, options and resource
 * lookups through it, so these getters fail with a NullPointerException before initialize;
 * requestPermissions ignores its plugin argument and asks the activity directly.
 */
public abstract class MatrixMobilePlugin {
    private final CoroutineScope matrixMobileScope = CoroutineScopeKt.MainScope();
    private CoreInterface matrixMobileCore;

    public void initialize(CoreInterface coreInterface, CoreWebView coreWebView) {
        matrixMobileCore = coreInterface;
    }

    public abstract boolean execute(String action, String rawArgs, CallbackContext callbackContext);

    public void onRequestPermissionResult(int requestCode, Map<String, Boolean> permissions) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public CoreInterface getMatrixMobileCore() {
        return matrixMobileCore;
    }

    public WebViewEngineOptions getEngineOptions() {
        return matrixMobileCore.getEngineOptions();
    }

    public Activity getPluginActivity() {
        return matrixMobileCore.getActivity();
    }

    public Context getPluginContext() {
        return matrixMobileCore.getActivity();
    }

    public CoroutineScope getMatrixMobileScope() {
        return matrixMobileScope;
    }

    public int getResourceID(String name, String type) {
        Activity activity = getPluginActivity();
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    public void requestPermissions(MatrixMobilePlugin plugin, int requestCode, String[] permissions) {
        getPluginActivity().requestPermissions(permissions, requestCode);
    }

    public void startActivityForResult(MatrixMobilePlugin plugin, Intent intent, int requestCode) {
        matrixMobileCore.startActivityForResult(plugin, intent, requestCode);
    }
}
