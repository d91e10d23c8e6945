package com.zalrodor.common.interfaces;

/**
 * Row click callbacks that an adapter hands to its view holders.
 */
public interface IRVItemClickListener<T> {
    void onItemClick(T item);

    void onItemLongClick(T item);
}
