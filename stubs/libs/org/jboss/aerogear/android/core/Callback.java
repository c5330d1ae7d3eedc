// Stand-in for AeroGear Android 2.x (org.jboss.aerogear.android.core): the result of an
// asynchronous call. Written from the app's callers.
package org.jboss.aerogear.android.core;

public interface Callback<T> {

    void onSuccess(T data);

    void onFailure(Exception e);
}
