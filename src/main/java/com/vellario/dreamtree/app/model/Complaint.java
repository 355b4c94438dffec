/*
 * Complaint about a message, created only through the nested Builder: the private constructor
 * blocks direct creation, and build copies the builder's type, detail, messageType and messageId
 * into a new instance. With private fields and only getters, a built Complaint cannot change. The
 * int constants are message-type codes, and the EXTRA_ strings are key names.
 */
package com.vellario.dreamtree.app.model;

public class Complaint {
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final int SCHOOL_NEWS = 1;
    public static final int CLASS_NEWS = 2;
    public static final int MOMENT = 3;
    public static final int HOMEWORK = 5;
    public static final int SCHOOL_NEWS_INTERNAL = 6;

    private String type_;
    /**
     * detail is the empty string when Builder.detail is never called, while type stays null.
     */
    private String detail_ = "";
    private int messageType_;
    private int messageId_;

    private Complaint() {

    }

    public String type() {
        return type_;
    }

    public String detail() {
        return detail_;
    }

    public int messageType() {
        return messageType_;
    }

    public int messageId() {
        return messageId_;
    }

    public static class Builder {
        private String type_;
        private String detail_ = "";
        private int messageType_;
        private int messageId_;

        public Builder() {

        }

        public Builder type(String type) {
            type_ = type;
            return this;
        }

        public Builder detail(String detail) {
            detail_ = detail;
            return this;
        }

        public Builder messageType(int messageType) {
            messageType_ = messageType;
            return this;
        }

        public Builder messageId(int messageId) {
            messageId_ = messageId;
            return this;
        }

        /**
         * Each call returns a new Complaint, so one Builder can produce several instances, and
         * later builder changes do not affect ones already built.
         */
        public Complaint build() {
            Complaint complaint = new Complaint();
            complaint.type_ = type_;
            complaint.detail_ = detail_;
            complaint.messageType_ = messageType_;
            complaint.messageId_ = messageId_;
            return complaint;
        }
    }
}
