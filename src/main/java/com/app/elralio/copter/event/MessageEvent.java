/*
 * Carries an event type and an untyped payload through EventBus; either may be left null,
 * depending on the constructor used.
 */
package com.app.elralio.copter.event;

public class MessageEvent {
    private EventType eventType;
    private Object args;

    public MessageEvent(EventType eventType, Object args) {
        this.eventType = eventType;
        this.args = args;
    }

    /**
     * This constructor and the Object-only one leave eventType null; a subscriber that switches on
     * getEventType() then throws NullPointerException.
     */
    public MessageEvent() {
    }

    public MessageEvent(Object args) {
        this.args = args;
    }

    public MessageEvent(EventType eventType) {
        this.eventType = eventType;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public Object getArgs() {
        return args;
    }

    public void setArgs(Object args) {
        this.args = args;
    }

}
