/*
 * Plain data holder for one stored network task: its id, target uri, request body text and task
 * kind, plus a short form for logs.
 */
package com.evralix.familysafe.location;

/**
 * One queued network task (a row of NetTaskTable): the service it goes to and its request body.
 */
public class NetTask {
    public enum NetTaskType {
        checkin
    }

    private long id;
    private String uri;
    private String data;
    /**
     * The type tells how a task is handled; checkin is the only kind defined.
     */
    private NetTaskType type;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public NetTaskType getType() {
        return type;
    }

    public void setType(NetTaskType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The body is left out, so logging a task never prints its payload.
        return "NetTask[" + id + ", " + uri + ", " + type + "]";
    }
}
