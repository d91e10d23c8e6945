/*
 * Keeps one process-wide list of permission-name and handler pairs. When told a permission was
 * granted or refused, it calls the matching callback on each handler registered for that name. The
 * eager instance and private constructor mean all callers share one list.
 */
package com.zalrodor.catchapp.tools;

import com.zalrodor.catchapp.interfaces.IPermissionHandler;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {

    private static PermissionHelper instance = new PermissionHelper();

    private PermissionHelper() {    }

    public static PermissionHelper getInstance()
    {
        return instance;
    }

    private List<PermissionHandler> permissionHandlers = new ArrayList<>();

    class PermissionHandler{

        String permission;
        IPermissionHandler handler;

    }

    public void addHandler(String permission, IPermissionHandler handler)
    {
        PermissionHandler permissionHandler = new PermissionHandler();
        permissionHandler.permission = permission;
        permissionHandler.handler = handler;
        // There is no duplicate check, so a pair registered twice fires twice.
        permissionHandlers.add(permissionHandler);
    }

    public void removeHandler(IPermissionHandler handler)
    {
        // Matches are collected first, because removing during the for-each loop would throw
        // ConcurrentModificationException; every registration of the handler goes.
        List<PermissionHandler> delList = new ArrayList<>();
        for (PermissionHandler ph:permissionHandlers ) {
            if (ph.handler.equals(handler))
                delList.add(ph);
        }
        permissionHandlers.removeAll(delList);
    }

    public void notifySuccess(String permission)
    {
        // Callbacks run inside the loop, so handlers must not add or remove registrations from
        // them.
        for (PermissionHandler ph:permissionHandlers ) {
            if (ph.permission.equals(permission))
                ph.handler.onPermissionGranted();
        }
    }

    public void notifyFail(String permission)
    {
        for (PermissionHandler ph:permissionHandlers ) {
            if (ph.permission.equals(permission))
                ph.handler.onPermissionNotGranted();
        }
    }

}
