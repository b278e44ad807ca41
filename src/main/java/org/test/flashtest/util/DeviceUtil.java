package org.test.flashtest.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import org.test.flashtest.ImageViewerApp;

public class DeviceUtil {
	
	/**
	 * vibrate
	 */
	public static void vibrate2(){
		try {
			Vibrator v = (Vibrator) ImageViewerApp.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
			// The vibration lasts 50 ms.
			v.vibrate(50);
		} catch (Exception e) {
			ErrorLogger.logException(e);
		} catch (Error e) {
			ErrorLogger.logException(e);
		}
	}
	
	/**
	 * clean up memory(call GC)
	 */
	public static void requestGc() {
		try{
			System.gc();
		}catch(Exception e){
		}
	}
	
	/**
	 * Returns the system's available memory in MB.
	 * 
	 * @param context
	 * @return int
	 */
	public static int getAvailableMemoryMb(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(outInfo);
		long reminder = outInfo.availMem;
		// Integer division truncates. For example, 1,610,612,736 bytes gives 1536 MB.
		reminder = reminder/(1024*1024);
		return (int)reminder;
	}
	
		/**
	 * The heap, in MB, that the system grants each app on this device.
	 */
	public static int getMemoryClass(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return am.getMemoryClass();
	}

/**
	 * 삼성 디바이스인지 확인
	 * @return
	 */
	public static boolean isSamsungDevice(){
		boolean result = false;
		try {
			// A null MANUFACTURER throws here. It is logged, and false is returned.
			if(Build.MANUFACTURER.toLowerCase().contains("samsung"))
				result = true;
		} catch (Exception e) {
			ErrorLogger.logException(e);
		}
		return result ;
	}
}
