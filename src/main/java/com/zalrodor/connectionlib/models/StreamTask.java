/*
 * Pairs a task id with the single FSItem to stream; both are set once in the constructor and
 * exposed only through getters.
 */
package com.zalrodor.connectionlib.models;

public class StreamTask {
    private int taskId;
    private FSItem fsItem;

    public StreamTask(int taskId, FSItem fsItem){
        this.taskId = taskId;
        this.fsItem = fsItem;
    }

    public int getTaskId(){
        return this.taskId;
    }

    public FSItem getFsItem(){
        return this.fsItem;
    }
}
