package com.melbevan.fordowners.core.service.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.melbevan.fordowners.core.EmapApplication;
import com.melbevan.fordowners.core.domain.ContainerInfo;
import com.melbevan.fordowners.core.domain.ExtConfigInfo;
import com.melbevan.fordowners.core.domain.ServerInfo;
import com.melbevan.fordowners.core.domain.ServiceInfo;
import com.melbevan.fordowners.core.service.ResourceManager;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

public class ResourceManagerImpl extends ResourceManager {

	private ExtConfigInfo extConfigInfo;
	private ServiceInfo serviceInfo;
	
	public ResourceManagerImpl(Context context) {
		super(context);
	}

	@Override
	public ServerInfo getServerInfo() {
		EmapApplication application = (EmapApplication)context.getApplicationContext();
		ServerInfo serverInfo = new ServerInfo();

		String protocal = application.getServiceLocator().getStorageManager().getProperty("MOBI_SERVER_PROTOCAL");
		if(!TextUtils.isEmpty(protocal)){
			serverInfo.setServerProtocal(protocal);
		}
		
		String url = application.getServiceLocator().getStorageManager().getProperty("MOBI_SERVER_ROOT_URL");
		if(!TextUtils.isEmpty(url)){
			serverInfo.setServerRootUrl(url);
		}
		
		String pushServerAddress = application.getServiceLocator().getStorageManager().getProperty("MOBI_PUSH_SERVER_ADDRESS");
		if(!TextUtils.isEmpty(pushServerAddress)){
			serverInfo.setPushServerAddress(pushServerAddress);
		}
		
		String pushServerPort = application.getServiceLocator().getStorageManager().getProperty("MOBI_PUSH_SERVER_PORT");
		if(!TextUtils.isEmpty(pushServerPort)){
			// A stored port that is not a decimal integer makes parseInt throw
			// NumberFormatException out of this method.
			serverInfo.setPushServerPort(Integer.parseInt(pushServerPort));
		}
		
		return serverInfo;
	}
	
	@Override
	public void setServerInfo(ServerInfo serverInfo) {
		EmapApplication application = (EmapApplication)context.getApplicationContext();
		
		application.getServiceLocator().getStorageManager().setProperty("MOBI_SERVER_PROTOCAL", serverInfo.getServerProtocal());
		application.getServiceLocator().getStorageManager().setProperty("MOBI_SERVER_ROOT_URL", serverInfo.getServerRootUrl());
		application.getServiceLocator().getStorageManager().setProperty("MOBI_PUSH_SERVER_ADDRESS", serverInfo.getPushServerAddress());
		application.getServiceLocator().getStorageManager().setProperty("MOBI_PUSH_SERVER_PORT", Integer.toString(serverInfo.getPushServerPort()));
	}

	@Override
	public ContainerInfo getContainerInfo() {
		// Built fresh on every call, so it reflects the current locale and display metrics.
		ContainerInfo containerInfo = new ContainerInfo();
		containerInfo.setContainerLanguage(Locale.getDefault().getLanguage());
		try{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			containerInfo.setContainerVersion(packageInfo.versionName);
		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
		}
		containerInfo.setDeviceId(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		if(checkDeviceIsPhone(context)){
			containerInfo.setDeviceType("phone");
		}else{
			containerInfo.setDeviceType("pad");
		}
		
		containerInfo.setDeviceModel(Build.MODEL);
		containerInfo.setOsLanguage(Locale.getDefault().getLanguage());
		
		containerInfo.setOsVersion(Build.VERSION.RELEASE);
		containerInfo.setOsVersionCode(Build.VERSION.SDK);
		containerInfo.setScreenX(context.getResources().getDisplayMetrics().widthPixels);
		containerInfo.setScreenY(context.getResources().getDisplayMetrics().heightPixels);
		containerInfo.setDpi(context.getResources().getDisplayMetrics().densityDpi);
		return containerInfo;
	}

    private static final int TABLET_MIN_SIZE = 7;

    /**
     * Screen size classes below large (and an undefined class) count as phone, and xlarge counts
     * as pad. A large screen under 7 inches diagonal stays pad. A large screen of 7 inches or more
     * is a phone only if, with its longer side as width, it is under 1024 pixels wide or 600
     * pixels high.
     */
    private boolean checkDeviceIsPhone(Context context) {

        boolean isPhone = false;
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        int screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        if (screenSize <= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                float heightPx = dm.heightPixels;
                float widthPx = dm.widthPixels;
                // Squared screen diagonal in inches.
                float diagonalSquared = widthPx * widthPx / (dm.xdpi * dm.xdpi) + heightPx * heightPx / (dm.ydpi * dm.ydpi);
                if (!(diagonalSquared < TABLET_MIN_SIZE * TABLET_MIN_SIZE)) {
                    // Make width the longer side.
                    if (widthPx < heightPx) {
                        // Swaps without a temporary: w=800, h=1280 gives h=2080, then w=1280, then
                        // h=800.
                        heightPx += widthPx;
                        widthPx = heightPx - widthPx;
                        heightPx -= widthPx;
                    }

                    if (widthPx < TABLET_MIN_WIDTH || heightPx < TABLET_MIN_HEIGHT) isPhone = true;
                }
            } else {
                isPhone = true;
            }
        }

		return isPhone;
	}

    private static final int TABLET_MIN_WIDTH = 1024;
    private static final int TABLET_MIN_HEIGHT = 600;

	@Override
	public String getOrientation() {
		return null;
	}

	@Override
	public ServiceInfo getServiceInfo() {
		// When nothing has been set, each call returns a new empty ServiceInfo that is not stored,
		// so changes to it are lost.
		return serviceInfo != null ? serviceInfo : new ServiceInfo();
	}

	@Override
	public void setServiceInfo(ServiceInfo info) {
		serviceInfo = info;
	}

	@Override
	public JSONObject getServerSystemConfig() {
		return null;
	}

	@Override
	public boolean deleteFile(String sandboxFile) {
		String path = sandboxFile;
		if(path.toLowerCase(Locale.US).startsWith("file://")){
			path = path.substring("file://".length());
		}
		File file = new File(path);
		if(file.exists()){
			return file.delete();
		}
		// A path that does not exist gives false, as does a failed delete.
		return false;
	}

	@Override
	public ExtConfigInfo getExtConfigInfo() {
		return extConfigInfo;
	}

	@Override
	public void setExtConfigInfo(ExtConfigInfo info) {
		extConfigInfo = info;
	}
}
