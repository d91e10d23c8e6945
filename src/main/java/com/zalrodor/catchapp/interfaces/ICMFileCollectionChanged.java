/*
 * Single-method callback telling a listener that a file collection changed, with no details
 * attached.
 */
package com.zalrodor.catchapp.interfaces;

public interface ICMFileCollectionChanged {
    void onFileCollectionChanged();
}
