/*
 * Lists storage root paths by type and tests whether a path lies under an external root by prefix
 * match.
 */
package trashcan.recyclebin;

import android.os.Environment;

import java.util.List;

import org.test.flashtest.systeminfo.DeviceInfo;

public class StorageUtils {
	
	public static String[] getStoragePaths(String storageType)
	{
        String[] roots = null;
        // Any type other than "internal" returns the storage volumes reported by DeviceInfo.
        if("internal".equals(storageType))
        {
            String appRootPath = Environment.getRootDirectory().getAbsolutePath();
            String appDataPath = Environment.getDataDirectory().getAbsolutePath();
            roots = new String[] {appRootPath, appDataPath};
        }
        else 
        {
        	List<String> storages = DeviceInfo.getStorageVolumes(false);
        	roots = new String[storages.size()];
        	storages.toArray(roots);
        }
        return roots;
	}
	
	public static boolean isOnExternalStorage(String path)
    {
        boolean ret = false;
        if(path != null)
        {
            String[] externalRoot = getStoragePaths("external");
            for(int ix = 0; ix < externalRoot.length; ++ix)
            {
                // This is a plain string prefix test. A null path returns false, and a root of
                // /storage/sd1 also matches /storage/sd10/a.
                if(path.startsWith(externalRoot[ix]))
                {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }
}
