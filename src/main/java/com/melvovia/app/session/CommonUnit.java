/*
 * Static helpers that look up an Android resource by name, fetch a string resource by name with
 * the name itself as fallback, and record and compare runtime permission grants. savePermission
 * stores a 0 or 1 flag per entry of Global.PERMISSIONS in the MyPreferences file, and
 * isPermissionChanged reads those flags back, so it can report a change only after savePermission
 * has run.
 */
package com.melvovia.app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import com.melvovia.app.Global;

public class CommonUnit {

    /**
     * The name goes to getIdentifier first, so pResourceName is the resource name and
     * pVariableName its type, such as "string". The call returns 0 when nothing matches.
     */
    public static int getResourcesId(Context pContext, String pVariableName, String pResourceName) {
        return pContext.getResources().getIdentifier(pResourceName, pVariableName, pContext.getPackageName());
    }

    public static String getStringMsg(Context pContext, String pMsg) {
        try {
            int id = getResourcesId(pContext, "string", pMsg);
            // An id of 0 makes getString throw, so an unknown name such as "ok_btn" comes back
            // unchanged as "ok_btn".
            return pContext.getString(id);
        } catch (Exception ex) {
            return pMsg;
        }
    }

    public static boolean isPermissionChanged(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String[] PERMISSIONS = Global.PERMISSIONS;
            SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
            for (int i = 0; i < PERMISSIONS.length; i++) {
                // A stored value of -1 means no flag was saved, so that entry cannot report a
                // change. Keys go by position, so reordering Global.PERMISSIONS pairs old flags
                // with different permissions.
                int isgrant = preferences.getInt("grant" + i, -1);
                boolean granted = ContextCompat.checkSelfPermission(context, PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED;
                if (isgrant == 1 && !granted)
                    return true;
            }
        }
        return false;
    }

    public static void savePermission(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        final String[] PERMISSIONS = Global.PERMISSIONS;
        for (int i = 0; i < PERMISSIONS.length; i++) {
            editor.putInt("grant" + i, ContextCompat.checkSelfPermission(context, PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED ? 1 : 0);
        }
        editor.commit();
    }
}
