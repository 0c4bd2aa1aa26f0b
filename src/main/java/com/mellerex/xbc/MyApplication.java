/*
 * Sets up each process at start. Every process gets its own WebView data directory, but only the
 * main process goes on to start the X5 pre-init service. That process then initializes printing,
 * Config, logging and phone auth, and sets up the X5 environment with listeners that only log.
 */
package com.mellerex.xbc;

import android.app.Application;
import android.content.Intent;

import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;
import com.tencent.smtt.sdk.WebView;

import net.posprinter.POSConnect;

public class MyApplication extends Application {

    private static final String TAG = "DemoApplication";

    @Override
    public void onCreate() {
        super.onCreate();
        // Non-main processes stop here, so nothing below runs in them.
        if (!startX5WebProcessPreinitService()){
            return;
        }
        POSConnect.init(this);
        // 初始化配置
        Config.initialize(this);
        XbcLog.init(this);
        XbcLog.installUncaughtHandler();
        PhoneAuthManager.warmUp(this);
        //x5内核初始化接口
        QbSdk.setDownloadWithoutWifi(true);
        QbSdk.setCoreMinVersion(45912);
        QbSdk.setTbsListener(new TbsListener() {
            @Override
            public void onDownloadFinish(int code) {
                XbcLog.i(TAG,"onDownloadFinished: " + code);
            }

            @Override
            public void onInstallFinish(int code) {
                XbcLog.i(TAG,"onInstallFinished: " + code);
            }

            @Override
            public void onDownloadProgress(int progress) {
                XbcLog.i(TAG,"Core Downloading: " + progress);
            }
        });
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {

            }

            @Override
            public void onViewInitFinished(boolean isX5Core) {
                XbcLog.i(TAG,"onViewInitFinished: " + isX5Core);
            }
        });
    }

    private boolean startX5WebProcessPreinitService() {
        /**
         * 按当前进程名设置 WebView 数据目录后缀
         */
        String processName = QbSdk.getCurrentProcessName(this);
        XbcLifecycleLog.logProcessStart(processName);
        // The suffix is the process name, so each process keeps its WebView data in a separate
        // directory instead of sharing one.
        WebView.setDataDirectorySuffix(QbSdk.getCurrentProcessName(this));
        XbcLog.i(TAG,processName);
        //仅在主进程启动 X5 预初始化服务
        if(processName.equals(getPackageName())){

            Intent intent = new Intent(MyApplication.this, X5ProcessInitService.class);
            startService(intent);
            return true;
        }
        return false;
    }

}
