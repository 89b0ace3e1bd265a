/*
 * Stand-in for the NorroVia module framework's (the host's) ULEvent: one dispatched event (its type
 * and data); a listener may stop the remaining listeners from getting it.
 */
package cn.norrovia.events;

public class ULEvent {
    public String type;
    public Object data;
    private boolean stopped = false;

    public ULEvent(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    /** No listener after the current one gets this event. */
    public void stopImmediatePropagation() {
        stopped = true;
    }

    boolean isStopped() {
        return stopped;
    }

    public interface EventCallBack {
        void callEvent(ULEvent event);
    }
}
