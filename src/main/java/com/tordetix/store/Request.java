/*
 * Holds one posted request: op type, key, payload, result, completion flag, callback and owning
 * worker.
 */
package com.tordetix.store;

class Request {
    public byte type;
    public boolean done;
    public int requestId;
    public String key;
    public byte[] data;
    public Object result;
    public Object callback;
    public int mode;
    final RequestWorker owner;

    Request(RequestWorker worker) {
        this.owner = worker;
    }
}
