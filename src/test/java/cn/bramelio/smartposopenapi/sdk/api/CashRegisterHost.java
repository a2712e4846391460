package cn.bramelio.smartposopenapi.sdk.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cn.bramelio.smartpos.service.SmartPosOpenApiService;

/**
 * The host's part on Robolectric: installs the stand-in cash-register app, with the given API
 * level as its meta-data (none when null), and serves its service's binder.
 */
public final class CashRegisterHost {

    public static final ComponentName SERVICE = new ComponentName("cn.bramelio.smartpos",
            "cn.bramelio.smartpos.service.SmartPosOpenApiService");

    public static void install(Integer apiLevel) {
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE.getPackageName();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // With null no meta-data Bundle is made at all. The API then counts the app as installed
        // but reports no supported level.
        if (apiLevel != null) {
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putInt("cn.bramelio.smartpos.BuildInfo.OPEN_SDK_VERSION", apiLevel);
        }
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).installPackage(info);
        // setupService runs the service's creation lifecycle, so its Messenger exists before
        // onBind hands out the binder.
        SmartPosOpenApiService service = Robolectric.setupService(SmartPosOpenApiService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(SERVICE, service.onBind(new Intent()));
    }
}
