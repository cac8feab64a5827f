/*
 * On start, connects to a remote service through a connector that is given one callback object for
 * connect and one for disconnect. On connect, the service is stored in a static volatile field and
 * the package is reported to it, then connect listeners and queued ServiceCallbacks are notified;
 * on disconnect, the service and all manager fields are cleared. The other stub objects pass each
 * incoming call on to their matching listener lists. Managers such as the connection manager are
 * shared among clients counted in per-manager lists, created by the first client to register and
 * released by the last to unregister.
 */
package com.beldarel.andreuccicodrive.views;

import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.mirrorlink.commonapi.c_2;
import com.mirrorlink.commonapi.d_2;
import com.mirrorlink.commonapi.e_2;
import com.mirrorlink.commonapi.f_2;
import com.mirrorlink.commonapi.g;
import com.mirrorlink.commonapi.h;
import com.mirrorlink.commonapi.i;
import com.mirrorlink.commonapi.j;
import com.mirrorlink.commonapi.k;
import com.mirrorlink.commonapi.l;
import com.mirrorlink.commonapi.m;
import com.mirrorlink.commonapi.n;
import com.mirrorlink.commonapi.o;
import com.mirrorlink.commonapi.p;
import com.mirrorlink.commonapi.q;
import com.mirrorlink.commonapi.r;
import com.mirrorlink.commonapi.s;
import com.c.b_2;

import java.util.ArrayList;
import java.util.List;

public class MirrorLinkApplication extends Application
{
    /**
     * Set in onCreate and handed to every ServiceCallback; it stays null until the Application is
     * created.
     */
    private static MirrorLinkApplication instance     = null;

    /**
     * Receives the application once, either at once from registerCallback when the service is
     * already connected, or later from connectStub.
     */
    public static interface ServiceCallback {
        public void onServiceConnected(MirrorLinkApplication app);
    }
    // Callbacks waiting for the service connection
    static List<ServiceCallback> callbacks = new ArrayList<ServiceCallback>();

    String tag = MirrorLinkApplication.class.getCanonicalName();

    protected com.c.b.a_2 connector = null;
    /**
     * Static and volatile so that registerCallback, a static method, reads the latest value from
     * any thread; it is non-null between connectStub and disconnectStub.
     */
    private static volatile c_2 service    = null;
    /**
     * Manager fields start null and are all reset to null by disconnectStub; connectionManager is
     * created in registerConnectionManager.
     */
    k session = null;
    com.c.a.a.b_2 appManager = null;
    e_2  connectionManager = null;
    o   displayManager   = null;
    q  eventMappingManager = null;
    g routeInfo = null;
    m deviceStatusManager = null;
    i navigationManager  = null;
    s  positionManager   = null;

    /**
     * disconnectStub clears only the service and manager fields, so listeners in these lists stay
     * registered across a reconnection.
     */
    List<com.c.a_2> connectListeners          = new ArrayList<com.c.a_2>();
    List<b_2>  disconnectListeners       = new ArrayList<b_2>();
    List<j>   messageListeners        = new ArrayList<j>();
    List<com.c.a.a.a_2>           coreListeners           = new ArrayList<com.c.a.a.a_2>();
    List<d_2> connectionListeners     = new ArrayList<d_2>();
    List<n>       displayListeners        = new ArrayList<n>();
    List<p>   eventMappingListeners   = new ArrayList<p>();
    List<f_2>        featureListeners        = new ArrayList<f_2>();
    List<l>  deviceStatusListeners   = new ArrayList<l>();
    List<h>  routeListeners   = new ArrayList<h>();
    List<r>  notificationListeners   = new ArrayList<r>();

    /**
     * Client lists act as reference counts: a client that finds no shared manager creates it and
     * the last to unregister releases it, as done for connectionClients.
     */
    List<Object> sessionClients                 = new ArrayList<Object>();
    List<Object> appManagerClients              = new ArrayList<Object>();
    List<Object> connectionClients      = new ArrayList<Object>();
    List<Object> displayClients                 = new ArrayList<Object>();
    List<Object> eventMappingClients            = new ArrayList<Object>();
    List<Object> routeInfoClients               = new ArrayList<Object>();
    List<Object> deviceStatusClients            = new ArrayList<Object>();
    List<Object> navigationClients              = new ArrayList<Object>();
    List<Object> positionClients                = new ArrayList<Object>();

    /**
     * Each stub passes one callback to every listener in its list in registration order, and
     * catches and prints each listener's exception so the rest still run; this one does so for
     * a(Bundle).
     */
    j              messageStub                = new j.a_2()
    {
        @Override public void a(Bundle message)
        {
            for (j listener : messageListeners) {
                try {
                    listener.a(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    com.c.a.a.a_2           coreStub                  = new com.c.a.a.a_2.a_3() {

        @Override public void a() {
            for (com.c.a.a.a_2 listener : coreListeners) {
                try {
                    listener.a();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Passes all three a overloads (boolean, Bundle, int) to connectionListeners; this is the
     * object handed to service.a when the connection manager is created.
     */
    d_2           connectionStub             = new d_2.a_2()
    {
        @Override public void a(boolean ready) {
            for (d_2 listener : connectionListeners) {
                try {
                    listener.a(ready);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override public void a(Bundle info) {
            for (d_2 listener : connectionListeners) {
                try {
                    listener.a(info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override public void a(int status) {
            for (d_2 listener : connectionListeners) {
                try {
                    listener.a(status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    n displayStub              = new n.a_2()
    {
        @Override public void a(Bundle display) {
            for (n listener : displayListeners) {
                try {
                    listener.a(display);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override public void b(Bundle display) {
            for (n listener : displayListeners) {
                try {
                    listener.b(display);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    p            eventMappingStub             = new p.a_2()
    {
        @Override public void a(Bundle eventMapping) {
            for (p listener : eventMappingListeners) {
                try {
                    listener.a(eventMapping);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override public void b(Bundle eventMapping) {
            for (p listener : eventMappingListeners) {
                try {
                    listener.b(eventMapping);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    f_2             featureStub                = new f_2.a_2()
    {
        @Override public void a(int feature, Bundle info) {
            for (f_2 listener : featureListeners) {
                try {
                    listener.a(feature, info);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override public void a(int feature) {
            for (f_2 listener : featureListeners) {
                try {
                    listener.a(feature);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override public void a() {
            for (f_2 listener : featureListeners) {
                try {
                    listener.a();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override public void b() {
            for (f_2 listener : featureListeners) {
                try {
                    listener.b();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    l        deviceStatusStub           = new l.a_2()
    {
        @Override public void a(boolean ready) {
            for (l listener : deviceStatusListeners) {
                try {
                    listener.a(ready);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override public void b(boolean disconnected) {
            for (l listener : deviceStatusListeners) {
                try {
                    listener.b(disconnected);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override public void c(boolean connected) {
            for (l listener : deviceStatusListeners) {
                try {
                    listener.c(connected);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Passes each of its five a overloads to routeListeners with the arguments unchanged.
     */
    h routeStub = new h.a_2() {
        @Override
        public void a(int first, int second, boolean flag, int third, int fourth)
        {
            for (h listener : routeListeners) {
                try {
                    listener.a(first, second, flag, third, fourth);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void a(int first, int second, boolean flag) {
            for (h listener : routeListeners) {
                try {
                    listener.a(first, second, flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void a(int first, boolean flag) {
            for (h listener : routeListeners) {
                try {
                    listener.a(first, flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void a(int first, int second, boolean flag, Bundle bundle) {
            for (h listener : routeListeners) {
                try {
                    listener.a(first, second, flag, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void a(List<Bundle> list) {
            for (h listener : routeListeners) {
                try {
                    listener.a(list);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    r notificationStub = new r.a_2() {
        @Override
        public void a(boolean flag) {
            for (r listener : notificationListeners) {
                try {
                    listener.a(flag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void a(Bundle bundle) {
            for (r listener : notificationListeners) {
                try {
                    listener.a(bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void a(int first, int second) {
            for (r listener : notificationListeners) {
                try {
                    listener.a(first, second);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs when the connector reports the service; because service is assigned first, a
     * registerCallback made during the loops below calls back at once instead of adding to the
     * callbacks list being iterated.
     */
    com.c.a_2 connectStub = new com.c.a_2() {
        @Override
        public void a(c_2 mlkService) {
            service = mlkService;
            try{
                // A RemoteException here is printed, and the listeners are still notified with the
                // service.
                service.a(getPackageName(), 1);
            } catch (RemoteException e){
                e.printStackTrace();
            }
            // Null entries in connectListeners are skipped.
            for (com.c.a_2 listener : connectListeners) {
                if (listener != null) {
                    listener.a(mlkService);
                }
            }
            for(ServiceCallback sc: callbacks){
                sc.onServiceConnected(instance);
            }
            // Clearing after the loop makes each queued callback run once; a later connection
            // reaches only callbacks registered while the service was null.
            callbacks.clear();
        }
    };

    /**
     * Calls cb at once with the application when the service is connected; otherwise queues it
     * until connectStub runs.
     */
    static public void registerCallback(ServiceCallback cb){
        if(service != null) {
            Log.d("getContext", "Service already connected");
            cb.onServiceConnected(instance);
        }else {
            Log.d("getContext", "Service not connected, register callback");
            callbacks.add(cb);
        }
    }

    /**
     * Clears the service and every manager field so later register calls create fresh managers,
     * then notifies non-null disconnect listeners; client lists are kept, so earlier clients still
     * count toward releasing the connection manager.
     */
    b_2 disconnectStub = new b_2() {
        @Override
        public void a() {
            service = null;
            session = null;
            appManager = null;
            connectionManager  = null;
            displayManager   = null;
            eventMappingManager  = null;
            routeInfo = null;
            deviceStatusManager = null;
            navigationManager  = null;
            positionManager   = null;
            for (b_2 listener : disconnectListeners) {
                if (listener != null) {
                    listener.a();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before connectService, so instance is already set whenever connectStub runs
        // after this point.
        instance  = (MirrorLinkApplication) getApplicationContext();
        connectService();
    }

    /**
     * Creates a new connector on each call and replaces the one held in connector; a false result
     * from a() is only logged and not retried.
     */
    public void connectService() {
        Log.v(tag, "Connect to service");
        connector = new com.c.b.a_2(
            MirrorLinkApplication.this,
            connectStub,
            disconnectStub
        );
        if (!connector.a()) {
            Log.d(tag, "Unable to get MirrorLink service");
        }
    }

    /**
     * Removes client from connectionClients (only the first equal entry, so a client registered
     * twice must unregister twice) and its listener from connectionListeners; a null listener is
     * allowed.
     */
    public void unregisterConnectionManager(Object client, d_2 listener) {
        connectionClients.remove(client);
        if (listener != null)
            connectionListeners.remove(listener);
        Log.v(tag, "unregisterConnectionManager local " + client.getClass().getName());
        // Release the shared connection manager once the last client is gone
        if (connectionClients.size() == 0) {
            Log.v(tag, "unregisterConnectionManager global");
            try {
                // With no clients left, remaining listeners are dropped and the manager is
                // released through d(); if d() throws RemoteException, the field keeps the old
                // manager because the null assignment is skipped.
                connectionListeners.clear();
                if (connectionManager != null) {
                    connectionManager.d();
                    connectionManager = null;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the shared connection manager and creates it through the service with connectionStub
     * when none exists. Example: A registers and creates it (clients 1), B gets the same one (2),
     * A unregisters (1, kept), B unregisters (0, released).
     */
    public e_2 registerConnectionManager(Object client, d_2 listener) {

        Log.v(tag, "registerConnectionManager local " + client.getClass().getName());
        // Listeners are added without a duplicate check, so registering one listener twice makes
        // connectionStub call it twice per event.
        if (listener != null)
            connectionListeners.add(listener);
        // A client that finds no manager (none made yet, creation failed, or dropped on a
        // disconnect) creates it; later clients get the same instance.
        if (connectionManager == null) {
            Log.v(tag, "registerConnectionManager global ");
            try {
                // With no service connected, service is null and this throws; the exception is
                // caught and printed like a failed creation, and connectionManager stays null.
                connectionManager =service.a(this.getPackageName(), connectionStub);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Counted after the creation check; unregistering the last client releases the manager.
        connectionClients.add(client);
        // This can be null when creation failed; the client is still counted, so it must
        // unregister as well.
        return connectionManager ;
    }
}
