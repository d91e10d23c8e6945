/*
 * Contract for a list that can be cleared and can store and return a total byte count.
 */
package com.zalrodor.catchapp.interfaces;

public interface IRefreshableScrollingList {
    void Clear();
    void SetTotalBytes(long sourceTotalBytes);
    long GetTotalBytes();
}
